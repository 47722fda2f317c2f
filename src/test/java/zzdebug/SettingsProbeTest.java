package zzdebug;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.Preference;
import com.solvelin.ImageEditor.activities.IEPreferenceActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsProbeTest {
	static void dump(Preference p, String ind) {
		System.out.println(ind + p.getClass().getSimpleName() + " key=" + p.getKey() + " title=" + p.getTitle() + " sum=" + p.getSummary() + " vis=" + p.isVisible());
		if (p instanceof PreferenceGroup) for (int i = 0; i < ((PreferenceGroup) p).getPreferenceCount(); i++) dump(((PreferenceGroup) p).getPreference(i), ind + "  ");
	}
	@Test public void probe() throws Exception {
		IEPreferenceActivity a = Robolectric.buildActivity(IEPreferenceActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentByTag("frag");
		System.out.println("frag=" + f);
		dump(f.getPreferenceScreen(), "");
	}
}
