/*
 * Serializable application state for the tabbed editor. The constructor gives it a fresh
 * Toolchain. userManualLayersShow is a three-valued flag that starts as null, so "not set yet"
 * stays distinct from an explicit false.
 */
package com.solvelin.TextureEditor.activities.app;

import com.solvelin.TextureEditor.tools.Toolchain;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplicationState;

public class TEApplicationState extends TabbedBaseApplicationState<TEApplicationTab> {

	private static final long serialVersionUID = -4568163150812030407L;

	private int saveDialogQualityValue;
	private Toolchain toolchain;
	private Boolean userManualLayersShow = null;

	public TEApplicationState() {
		super();
		toolchain = new Toolchain();
	}

	public Toolchain getToolchain() {
		return toolchain;
	}

	public Boolean getUserManualLayersShow() {
		return userManualLayersShow;
	}

	public void setUserManualLayersShow(Boolean value) {
		userManualLayersShow = value;
	}
}
