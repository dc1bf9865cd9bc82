/*
 * Drives start-up under Robolectric the way a person would. launch builds whatever activity the
 * manifest marks as launcher. follow takes the intent that activity started and builds its target
 * with that same intent. The button helpers wait for the guide's enter button or the lpapp
 * fragment before handing back a view to click. openHome chains these in a fixed order (launch,
 * guide, enter, home, accept) and returns only once lpapp is gone. Subclasses reuse the helpers
 * and rely on Robolectric keeping each activity's queue of started intents.
 */
package com.velrero.user.home;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import com.soltafen.user.ui.GuideActivity;
import com.soltafen.user.ui.MainActivity;
import com.velrero.user.AppTest;
import com.velrero.user.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Start-up as a person goes through it: the manifest's launcher, the guide, the privacy dialog. */
public abstract class HomeTest extends AppTest {

    /** Starts the activity the manifest names as launcher (location already allowed). */
    static FragmentActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its onCreate already sees both permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Resolves the manifest's launcher entry. If there is none, this yields null and the next
        // line fails with a NullPointerException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start and resume. The cast throws if the
        // launcher is not a FragmentActivity.
        return (FragmentActivity) Robolectric.buildActivity(activityClass(intent), intent).setup().get();
    }

    /** Follows the activity the given one started: it must be of the expected class. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Takes the intent off the activity's started queue. A second call on the same activity
        // sees the next one, or null, which then fails in getComponent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Building with the captured intent keeps its extras, so the new activity starts as the
        // real hand-off would start it.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The guide's last page "enter" (the page must be showing). */
    static View enterButton(GuideActivity guide) {
        ((ViewPager) guide.findViewById(R.id.mViewPager)).setCurrentItem(2, false);
        // Changing the page does not attach the target fragment's view at once, so the lookup is
        // polled and then repeated for the return value.
        waitFor(() -> visibleEnter(guide) != null);
        return visibleEnter(guide);
    }

    /**
     * Scans every fragment because the pager keeps neighbouring pages alive. Fragments with no
     * view yet are skipped. The first one whose tv_enter is VISIBLE wins, and null means none is.
     */
    private static View visibleEnter(GuideActivity guide) {
        for (Fragment f : guide.getSupportFragmentManager().getFragments()) {
            View v = f.getView() == null ? null : f.getView().findViewById(R.id.tv_enter);
            if (v != null && v.getVisibility() == View.VISIBLE) return v;
        }
        return null;
    }

    /** First run through guide and privacy policy to the home screen. */
    public static MainActivity openHome() {
        FragmentActivity first = launch();
        GuideActivity guide = follow(first, GuideActivity.class);
        enterButton(guide).performClick();
        MainActivity main = follow(guide, MainActivity.class);
        // Accepting removes the lpapp fragment. The wait below makes sure the home is usable
        // before it is returned.
        policyButton(main, R.id.tv_ok).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("lpapp") == null);
        return main;
    }

    /**
     * Waits for both the fragment and its view, since a fragment can be added before its view
     * exists. Returns null if the id is not in that view.
     */
    static View policyButton(FragmentActivity a, int id) {
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("lpapp") != null
                && a.getSupportFragmentManager().findFragmentByTag("lpapp").getView() != null);
        return a.getSupportFragmentManager().findFragmentByTag("lpapp").getView().findViewById(id);
    }

    /**
     * Throws if the id is missing or is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Turns a missing class into an AssertionError, so a bad manifest entry fails the test
            // without a checked exception.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
