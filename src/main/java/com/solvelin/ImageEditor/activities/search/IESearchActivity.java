/*
 * Binds the inherited search screen to the image editor's own editor and preference activity
 * classes by overriding both class getters.
 */
package com.solvelin.ImageEditor.activities.search;

import com.solvelin.ImageEditor.activities.IEPreferenceActivity;
import com.solvelin.ImageEditor.activities.editor.IEEditorActivity;
import com.solvelin.TextureEditor.activities.search.TESearchActivity;

public class IESearchActivity extends TESearchActivity {

	@Override
	public Class<?> getEditorClass() {
		return IEEditorActivity.class;
	}

	@Override
	public Class<?> getPreferenceClass() {
		return IEPreferenceActivity.class;
	}

}
