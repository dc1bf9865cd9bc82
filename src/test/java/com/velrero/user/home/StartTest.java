/*
 * Walks the launcher path end to end using HomeTest's helpers. On first run the launcher finishes
 * itself and hands off to the guide. The guide leads to MainActivity, which shows the lpapp
 * dialog. Accepting the dialog is remembered, declining is not. The last test checks that back
 * must be pressed twice on the home to leave.
 */
package com.velrero.user.home;

import androidx.fragment.app.FragmentActivity;
import com.soltafen.user.fragments.MainFragment;
import com.soltafen.user.ui.GuideActivity;
import com.soltafen.user.ui.MainActivity;
import com.velrero.user.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 2 and jobs 1-2: the launcher leads through the guide and the privacy policy to the home map. */
public class StartTest extends HomeTest {

    @Test
    public void firstRunShowsGuideThenPolicyThenHome() {
        FragmentActivity first = launch();
        // On first run the launcher finishes itself once it has started the guide.
        assertTrue(first.isFinishing());
        GuideActivity guide = follow(first, GuideActivity.class);
        enterButton(guide).performClick();
        assertTrue(guide.isFinishing());
        MainActivity main = follow(guide, MainActivity.class);
        policyButton(main, R.id.tv_ok).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("lpapp") == null);
        // After accepting, the home is hosted by a MainFragment tagged "main".
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("main") instanceof MainFragment);
        assertNotNull(main.findViewById(R.id.tv_start_address));
    }

    @Test
    public void laterStartsGoStraightHome() {
        // Accepting once is what lets the next launch skip both the guide and the dialog.
        openHome();
        FragmentActivity again = launch();
        // On later starts the launcher itself stays open as the home.
        assertTrue(again instanceof MainActivity);
        assertFalse(again.isFinishing());
        // Draining the looper lets any delayed dialog be added before its absence is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("lpapp"));
    }

    @Test
    public void declinedPolicyIsAskedAgain() {
        FragmentActivity first = launch();
        GuideActivity guide = follow(first, GuideActivity.class);
        enterButton(guide).performClick();
        MainActivity main = follow(guide, MainActivity.class);
        policyButton(main, R.id.tv_cancel).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("lpapp") == null);
        // The new launcher instance must show the dialog again.
        assertNotNull(policyButton(launch(), R.id.tv_ok));
    }

    @Test
    public void backTwiceLeavesTheApp() {
        MainActivity main = openHome();
        main.onBackPressed();
        // The first back press only shows a toast and keeps the activity open. The second one
        // finishes it.
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
