/*
 * Base for the Robolectric tests: before each test it calls MirrorStart.boot() and puts the app's
 * static settings back to their defaults, so no test sees what an earlier one chose. After each
 * test it destroys the main activity and any running DongleService. Its helpers give the
 * application, the text of a view, and the class name of a started activity.
 */
package com.example.luke.t6dongle;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import com.example.luke.t6dongle.host.MirrorStart;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each test runs on a freshly booted phone, with the app's shared state as a new process has it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> main;

    @Before
    public void boot() {
        MirrorStart.boot();
        // Index 0 is the automatic choice, the one radioButton_ad sets in ScreensTest.
        resolution_setting.index = resolution_setting.width = resolution_setting.height = 0;
        // Flag 0 means no size has been detected yet; fixedResolutionIsUsedInsteadOfTheEdid relies
        // on it staying 0.
        auto_resolution.flag = auto_resolution.width = auto_resolution.height = 0;
        // 75 is what radioButton_normal stores and 100 is what radioButton_good stores.
        encoder_quality.value = 75;
        frame_rate.value = 10;
        // 0 lets UsbHostActivity start MainActivity, as
        // pluggedAdapterStartsMainOnlyWhenItIsInactive checks.
        IsMainClassActive.active = 0;
        MediaContext.mediaProjection = null;
    }

    /** Ends the app's threads as the app does. */
    @After
    public void shutDown() {
        // Null in tests that never launch MainActivity.
        if (main != null)
            main.destroy();
        // Null when no service was started or stopService already cleared it.
        if (MirrorStart.service != null)
            MirrorStart.service.destroy();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String started(Intent intent) {
        // getNextStartedActivity gives null when nothing was started, so this gives null too.
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
