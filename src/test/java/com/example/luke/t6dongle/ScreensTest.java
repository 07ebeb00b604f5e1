/*
 * Checks the screens without an adapter plugged in. MainActivity asks for the capture grant and
 * shows the waiting status, and its settings button opens SettingActivity. The settings radio
 * buttons write resolution_setting and encoder_quality, and the screen reopens with the stored
 * choice and the detected size. It also checks the hidden OK button and the return menu, and that
 * UsbHostActivity starts MainActivity only while it is inactive.
 */
package com.example.luke.t6dongle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.view.View;
import android.widget.RadioButton;
import com.example.luke.t6dongle.host.MirrorStart;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTest {
    @Test
    public void startAsksForCaptureAndShowsTheStatus() {
        main = MirrorStart.launch();
        // The first activity started for a result is the capture consent dialog; it is matched by
        // component with the platform's own intent.
        Intent dialog = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        MediaProjectionManager manager = (MediaProjectionManager) app().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        assertEquals(manager.createScreenCaptureIntent().getComponent(), dialog.getComponent());
        // usb_status is shown while no adapter has been found.
        assertEquals(app().getString(R.string.usb_status), text(main.get(), R.id.MsgText));
    }

    @Test
    public void settingsButtonOpensSettingsAndClosesMain() {
        main = MirrorStart.launch();
        main.get().findViewById(R.id.imageButton2).performClick();
        assertEquals(SettingActivity.class.getName(), started(shadowOf(main.get()).getNextStartedActivity()));
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void settingButtonsSetResolutionAndQuality() {
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        // Each row holds a button id and the width and height that button stores.
        int[][] fixed = {{R.id.radioButton_1080, 1920, 1080}, {R.id.radioButton_1050, 1680, 1050},
                {R.id.radioButton_1024, 1280, 1024}, {R.id.radioButton_768, 1024, 768}, {R.id.radioButton_720, 1280, 720}};
        for (int[] button : fixed) {
            settings.findViewById(button[0]).performClick();
            // Every fixed size stores index 1.
            assertArrayEquals(new int[] {1, button[1], button[2]}, chosen());
        }
        settings.findViewById(R.id.radioButton_ad).performClick();
        // The auto button stores index 0, and the size stays 1280×720, which the 720 button
        // clicked just before left there.
        assertArrayEquals(new int[] {0, 1280, 720}, chosen());
        settings.findViewById(R.id.radioButton_good).performClick();
        assertEquals(100, encoder_quality.value);
        settings.findViewById(R.id.radioButton_normal).performClick();
        assertEquals(75, encoder_quality.value);
    }

    private static int[] chosen() {
        return new int[] {resolution_setting.index, resolution_setting.width, resolution_setting.height};
    }

    @Test
    public void settingsOpenWithTheStoredChoiceAndTheDetectedSize() {
        // A stored fixed choice of 1280×1024, good quality, and a detected size of 1366×768.
        resolution_setting.index = 1;
        resolution_setting.width = 1280;
        resolution_setting.height = 1024;
        encoder_quality.value = 100;
        auto_resolution.flag = 1;
        auto_resolution.width = 1366;
        auto_resolution.height = 768;
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        assertTrue(((RadioButton) settings.findViewById(R.id.radioButton_1024)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.radioButton_good)).isChecked());
        // The label is the resolution_auto string followed by " :1366x768".
        assertEquals(app().getString(R.string.resolution_auto) + " :1366x768", text(settings, R.id.radioButton_ad));
        // Opening the screen must leave the stored choice unchanged.
        assertArrayEquals(new int[] {1, 1280, 1024}, chosen());
    }

    @Test
    public void withoutServiceOkIsHiddenAndReturnRelaunchesMain() {
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        // OK stays hidden while no service runs.
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.button_ok).getVisibility());
        // Menu item 0 returns: it starts MainActivity and finishes the settings screen.
        shadowOf(settings).clickMenuItem(0);
        assertEquals(MainActivity.class.getName(), started(shadowOf(settings).getNextStartedActivity()));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void pluggedAdapterStartsMainOnlyWhenItIsInactive() {
        UsbHostActivity host = Robolectric.setupActivity(UsbHostActivity.class);
        assertEquals(MainActivity.class.getName(), started(shadowOf(host).getNextStartedActivity()));
        // 1 marks MainActivity as active, so the host activity starts nothing and only finishes.
        IsMainClassActive.active = 1;
        host = Robolectric.setupActivity(UsbHostActivity.class);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(host.isFinishing());
    }
}
