package com.javax.genericclasses;

import static org.junit.Assert.assertArrayEquals;

import com.solvelin.ImageEditor.activities.app.IEApplication;
import com.solvelin.ImageEditor.activities.search.IESearchActivity;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationState;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.activities.search.TESearchFragment;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityState;

import org.junit.Test;

public class GenericClassesTest {

	/**
	 * The classes the program instantiates from type arguments (state, fragment, tab), resolved
	 * through its real class chains, where type variables are bound several classes down.
	 */
	@Test
	public void resolvesTypeArgumentsThroughTheProgramsClassChains() {
		assertArrayEquals(new Class<?>[]{TEApplicationState.class},
				GenericClasses.resolveRawArguments(BaseApplication.class, IEApplication.class));
		assertArrayEquals(new Class<?>[]{TEApplication.class, TESearchFragment.class, BaseActivityState.class},
				GenericClasses.resolveRawArguments(ContentBaseActivity.class, IESearchActivity.class));
		assertArrayEquals(new Class<?>[]{TEApplication.class, BaseActivityState.class},
				GenericClasses.resolveRawArguments(BaseActivity.class, IESearchActivity.class));
		assertArrayEquals(new Class<?>[]{TEApplication.class, TEApplicationTab.class, TabbedBaseActivityState.class},
				GenericClasses.resolveRawArguments(TabbedBaseActivity.class, TEEditorActivity.class));
	}
}
