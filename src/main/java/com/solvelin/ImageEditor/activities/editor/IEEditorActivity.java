package com.solvelin.ImageEditor.activities.editor;

import com.solvelin.ImageEditor.activities.IEPreferenceActivity;
import com.solvelin.ImageEditor.activities.search.IESearchActivity;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;

/**
 * The Image Editor's editor screen: the simple mode (the tools groups lead the shortcuts bar),
 * paired with the Image Editor's gallery and settings screens.
 */
public class IEEditorActivity extends TEEditorActivity {

	@Override
	public boolean isAdvanced() {
		return false;
	}

	@Override
	public Class<?> getSearchClass() {
		return IESearchActivity.class;
	}

	@Override
	public Class<?> getPreferenceClass() {
		return IEPreferenceActivity.class;
	}

}
