/*
 * Holds the state of a tabbed activity; it adds only a serialVersionUID to BaseActivityState.
 */
package com.solvelin.appsupport.activity.tabbed;

import com.solvelin.appsupport.activity.state.BaseActivityState;

/** State object of a TabbedBaseActivity */
public class TabbedBaseActivityState extends BaseActivityState {

	private static final long serialVersionUID = -1482034416985374046L;

}
