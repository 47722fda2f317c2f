// Stands in for the Android launcher: starts the program as Android does (Robolectric), prints the screen.
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.zalvotec.ImageSearchActivity.media.DeviceMediaStore;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Run with -Dtest=Launcher; -Dstart.images=a.png,b.jpg puts those files into MediaStore first. */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void start() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        DeviceMediaStore.addImages(System.getProperty("start.images", ""));
        // the user allows what the manifest asks for
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf((Application) app).grantPermissions(asked);

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        String name = launchers.get(0).activityInfo.name;
        main.setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();

        long end = System.currentTimeMillis() + Long.getLong("start.wait", 5000);
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("== " + activity.getClass().getName() + " ==");
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("== dialog ==");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent)
    {
        if (view.getVisibility() != View.VISIBLE)
        { return; }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && view.getId() > 0)
        {
            try { line.append(" #").append(view.getResources().getResourceEntryName(view.getId())); }
            catch (RuntimeException e) { /* an id made in code */ }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        { line.append(" \"").append(((TextView) view).getText()).append('"'); }
        System.out.println(line);
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            { print(group.getChildAt(i), indent + "  "); }
        }
    }
}
