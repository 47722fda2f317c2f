/*
 * Opens the app's image search activity and, when a result comes back, either opens the picked
 * image in a new document tab or adds it as a new image layer on the current tab. The destination
 * comes from a flag given at construction, which onPrepare passes into run, where the serializable
 * callback captures it as a parameter until the result arrives.
 */
package com.solvelin.TextureEditor.tools;

import android.content.Intent;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.TextureEditor.helpers.MediaHelper;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.utils.ImageShare;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SearchTool extends Tool<Layer, Tool.Info<Layer>> {
	public final static long serialVersionUID = 897525941186941728l;

	/**
	 * True sends the picked image to a new tab; false adds it as a layer to the current tab.
	 */
	private boolean insertInNewDoc;

	private SearchTool() {
		super(getNewInfo());
	}

	public SearchTool(boolean insertInNewDoc) {
		this();
		this.insertInNewDoc = insertInNewDoc;
	}

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.t_App_gallery, R.drawable.baseline_photo_library_24, "$labelOpt_Search", "main menu") {
			private static final long serialVersionUID = 2439593186867259563L;

			@Override
			public SearchTool createTool(Layer layer) {
				// Tools built from the menu info use the private constructor, so the flag keeps
				// its default false and the image becomes a layer.
				return new SearchTool();
			}
		};
	}

	@Override
	public boolean onPrepare() {
		// The search is launched directly from preparation, and false is returned whatever the
		// search later does.
		run(insertInNewDoc);
		return false;
	}

	public void run(boolean insertInNewDoc) {
		TEEditorActivity editor = TEApplication.getEditor();
		// The result is not returned here; it arrives later through onSuccess on the callback.
		MediaHelper.showImageSearchActivity(editor, editor.getSearchClass(), new StaticRequestCallback() {
			public static final long serialVersionUID = -8480948919784953996L;

			// The callback reads its captured flag and outer tool with default serialization.
			private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
				input.defaultReadObject();
			}

			// Writes the default fields, to match readObject above.
			private void writeObject(ObjectOutputStream out) throws IOException {
				out.defaultWriteObject();
			}

			@Override
			public void onSuccess(BaseActivity activity, Intent data) {
				// A null intent carries no image, so nothing is added.
				if (data == null) return;
				// The image is built against the editor current when the result arrives, not the
				// one read at the start of run.
				ImageShare image = new ImageShare(TEApplication.getEditor(), data);
				// This reads run's parameter, which shadows the field, so the value passed to run
				// decides the destination.
				if (insertInNewDoc) EditorHelper.addTab(image);
				else EditorHelper.addNewImageLayerAndRefreshAsync(getTab(), image);
			}
		});
	}
}
