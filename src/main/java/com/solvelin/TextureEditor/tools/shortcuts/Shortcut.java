/*
 * Base type for serializable entries that build their own view for a context and report whether
 * they are shown.
 */
package com.solvelin.TextureEditor.tools.shortcuts;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

public abstract class Shortcut implements Serializable {
	private static final long serialVersionUID = -4958290719899290920L;

	public abstract View createView(Context context);

	public abstract boolean isVisible();
}
