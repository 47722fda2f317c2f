package com.solvelin.ImageEditor.activities;

import com.solvelin.TextureEditor.activities.TEPreferenceActivity;

/**
 * The settings screen of this app: the editor's settings as they are.
 */
public class IEPreferenceActivity extends TEPreferenceActivity {
}
