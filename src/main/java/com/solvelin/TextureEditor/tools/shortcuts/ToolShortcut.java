/*
 * Turns one tool's info into a clickable compact item; a click opens that tool on the document of
 * the editor's currently selected tab.
 */
package com.solvelin.TextureEditor.tools.shortcuts;

import android.content.Context;
import android.view.View;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.widgets.CompactItemView;
import com.solvelin.TextureEditor.widgets.ThumbMaterialCardView;
import com.solvelin.appsupport.helper.OH;

class ToolShortcut <TI extends Tool.Info<L>, L extends Layer> extends Shortcut {

	// fields
	private static final long serialVersionUID = 6903848604309657837L;

	// variables
	TI toolInfo;

	// ------------------- constructor

	ToolShortcut(final TI toolInfo) {
		this.toolInfo = toolInfo;
	}

	// ------------------- Shortcut implementation

	@Override
	public View createView(final Context context) {
		CompactItemView v = new CompactItemView(context);
		v.setText(toolInfo.getTitle());
		v.setIconResource(toolInfo.getIconRes());

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				// The tab is looked up at click time, not when the view is built, so the tool
				// opens on whichever tab is selected then; with no selected tab the click does
				// nothing.
				TEApplicationTab tab = TEApplication.getEditor().getSelectedTab();
				if (tab == null)
					return;
				tab.interactHandled(new Runnable() {
					@Override
					public void run() {
						// Runs inside the Runnable handed to interactHandled, using the tab
						// captured above.
						toolInfo.open(tab.getDocument());
					}
				});
			}
		});


		// Sets the minimum height from ThumbMaterialCardView.getHeight for the same context.
		v.setMinimumHeight(ThumbMaterialCardView.getHeight(context));
		return v;
	}

	@Override
	public boolean isVisible() {
		// Always true, so no state ever hides a tool shortcut.
		return true;
	}

	// ------------------- Object override

	@Override
	public String toString() {
		return OH.format(this, "toolInfo=%s", toolInfo);
	}
}
