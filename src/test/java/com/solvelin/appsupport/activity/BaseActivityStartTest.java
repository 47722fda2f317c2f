package com.solvelin.appsupport.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.navigation.NavigationView;
import com.solvelin.ImageEditor.activities.app.IEApplication;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.ads.AdHelperTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityStartTest {

	/** The first start tries the install interstitial; its ads are static, so none is left for later tests */
	@After
	public void leaveNoAdState() throws ReflectiveOperationException {
		AdHelperTest.freshAdState();
	}

	/**
	 * The program's start: the manifest's application is created and loads its settings, then the
	 * manifest's launcher activity comes up resumed, in the chosen theme, with the drawer and its
	 * content fragment.
	 */
	@Test
	public void launcherActivityComesUpThemedWithDrawerAndFragment() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(context instanceof IEApplication);
		BaseApplication<?> app = (BaseApplication<?>) context;
		assertNotNull(ThemeInfo.themes);
		assertEquals(context.getString(R.string.default_theme), app.settTheme);

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends BaseActivity> launcherClass =
				Class.forName(launch.getComponent().getClassName()).asSubclass(BaseActivity.class);
		ActivityController<? extends BaseActivity> controller = Robolectric.buildActivity(launcherClass, launch).setup();
		shadowOf(Looper.getMainLooper()).idle();
		BaseActivity<?, ?> activity = controller.get();

		assertSame(app, activity.app);
		assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());

		// theme: the activity resolves the colours of the theme the settings name
		assertEquals(AH.getThemeResId(activity, app.settTheme), app.settThemeResid);
		TypedValue actual = new TypedValue(), expected = new TypedValue();
		activity.getTheme().resolveAttribute(R.attr.colorPrimary, actual, true);
		AH.getTheme(activity, app.settThemeResid).resolveAttribute(R.attr.colorPrimary, expected, true);
		assertEquals(expected.data, actual.data);

		// drawer with the settings entry, and the content fragment in the container
		assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
		NavigationView nav = activity.findViewById(R.id.nav_view);
		assertNotNull(nav.getMenu().findItem(R.id.actionSettings));
		Fragment frag = activity.getSupportFragmentManager().findFragmentByTag("frag");
		assertTrue(frag instanceof BaseContentFragment);
		View fragView = frag.getView();
		assertNotNull(fragView);
		assertSame(activity.findViewById(R.id.container), fragView.getParent());
		assertTrue(((BaseContentFragment<?, ?>) frag).initialised);
	}
}
