package com.zalvotec.BitmapEditor;

import com.solvelin.appsupport.activity.state.BaseActivityState;

/** State object of the BitmapEditor's activities */
public class BEState extends BaseActivityState {

	private static final long serialVersionUID = 4619254875208815313L;

}
