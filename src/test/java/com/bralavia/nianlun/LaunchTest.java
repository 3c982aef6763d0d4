/*
 * Checks where the launch screen goes next. With no book id in preferences it should start the
 * book chooser, and with one stored it should start the main screen. In both cases the launcher
 * should finish. Robolectric gives each test a fresh application, so the first test starts with
 * empty preferences.
 */
package com.bralavia.nianlun;

import android.content.Intent;
import android.os.Looper;

import com.bralavia.nianlun.activity.BookActivity;
import com.bralavia.nianlun.activity.LauncherActivity;
import com.bralavia.nianlun.activity.MainActivity;
import com.bralavia.nianlun.base.Constans;
import com.bralavia.nianlun.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private LauncherActivity launch() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Robolectric's paused main looper runs posted work only as its clock advances, so the 400
        // ms lets any delayed start happen before the assertions read the started intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return activity;
    }

    @Test
    public void withoutStoredBookGoesToBookChooser() {
        LauncherActivity activity = launch();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withStoredBookGoesHome() {
        // Written before launch() so the book id is already stored when the launcher runs.
        PreferenceUtil.getPreference(RuntimeEnvironment.getApplication()).put(Constans.BOOK_ID, "cet4");
        LauncherActivity activity = launch();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
