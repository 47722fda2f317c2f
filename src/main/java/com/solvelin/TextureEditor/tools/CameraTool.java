/*
 * Starts a camera capture and, when a photo comes back, loads it from the camera file path. It
 * then either opens the photo as a new tab or adds it as an image layer to the current tab. The
 * choice comes from insertInNewDoc, fixed at construction. The Info factory uses the private
 * no-argument constructor, so tools it creates always add a layer to the current tab. The capture
 * starts from onPrepare.
 */
package com.solvelin.TextureEditor.tools;

import android.content.Intent;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.helpers.DrawerHelper;
import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.utils.ImageShare;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Tool that opens the camera and imports the captured photo
 */
public class CameraTool extends Tool<Layer, Tool.Info<Layer>> {
	public static final long serialVersionUID = -6008592906464904176L;

	/**
	 * Chooses between a new tab and a new layer in the current document for the captured photo.
	 */
	private boolean insertInNewDoc;

	/**
	 * To let the Info access the default constructor
	 */
	private CameraTool() {
		super(getNewInfo());
	}

	public CameraTool(boolean insertInNewDoc) {
		this();
		this.insertInNewDoc = insertInNewDoc;
	}

    public static Tool.Info<Layer> getNewInfo() {
        return new Tool.Info<Layer>(R.string.t_Camera, R.drawable.baseline_camera_alt_24, "$labelOpt_Import_camera", "main menu") {
            private static final long serialVersionUID = -5002212159848605259L;

            @Override
            public CameraTool createTool(Layer layer) {
				// Goes through the no-argument constructor, so insertInNewDoc stays false.
				return new CameraTool();
            }
        };
    }

    /**
	 * Opens the camera to capture a new photo
	 * @param insertInNewDoc
	 * 	whether the photo is loaded in a new doc
	 */
    public static void run(final boolean insertInNewDoc) {
		// The callback captures insertInNewDoc and declares its own serialisation hooks, so it can
		// be written out together with the flag.
		DrawerHelper.showImageCaptureActivity(TEApplication.getEditor(), new StaticRequestCallback() {
			private static final long serialVersionUID = 1036921108358771225L;

			private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
				stream.defaultReadObject();
			}

			private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
				stream.defaultWriteObject();
			}

			@Override
			public void onSuccess(BaseActivity activity, Intent data) {
				// Load the captured photo from the camera file
				final ImageShare doc = new ImageShare(TEApplication.getEditor(), DrawerHelper.getCameraFilePath());
				if (insertInNewDoc)
					EditorHelper.addTab(doc).isOpenedFromTempFile = true;
				else
					EditorHelper.addNewImageLayerAndRefreshAsync(getTab(), doc);
			}
		});
	}

	@Override
	public boolean onPrepare() {
		run(insertInNewDoc);
		// The capture is started here, before false is returned.
		return false;
	}
}
