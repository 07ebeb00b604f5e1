/*
 * Mirrors a red and blue test picture to a DisplayAdapter, from the capture grant through to the
 * frames the adapter rebuilds from its bulk transfers. Each test plugs an adapter for a given
 * monitor size. The capture grant is either answered through MainActivity or stored in
 * MediaContext before DongleService is started directly. The tests then check the mode shown, the
 * frame offsets and colours, the resolution chosen from the EDID or the settings, the fallback for
 * a bad EDID, the permission button, and how the service stops. MirrorStart.service and the static
 * settings are shared with the app under test.
 */
package com.example.luke.t6dongle;

import static com.example.luke.t6dongle.EncoderTest.assertColour;
import static com.example.luke.t6dongle.host.MirrorStart.answerCapture;
import static com.example.luke.t6dongle.host.MirrorStart.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.view.View;
import com.example.luke.t6dongle.host.DisplayAdapter;
import com.example.luke.t6dongle.host.MirrorStart;
import com.example.luke.t6dongle.host.ScreenCapture;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class MirrorTest extends AppTest {
    /**
     * Set by plug(); the lambdas passed to waitUntil read it.
     */
    DisplayAdapter adapter;

    /** The screen: red on the left half, blue on the right. */
    @Before
    public void showPicture() {
        // 64 × 36 has the same 16:9 shape as the monitor modes tried.
        BufferedImage picture = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 36; y++)
                picture.setRGB(x, y, x < 32 ? 0xFF0000 : 0x0000FF);
        ScreenCapture.screen = picture;
    }

    DisplayAdapter plug(int width, int height) {
        // With permission granted the app can open the device without asking the user.
        return adapter = DisplayAdapter.plugIn(app(), width, height, true);
    }

    /** Starts DongleService as MainActivity does once capture is granted, and waits for its first frame. */
    void startService() throws Exception {
        MediaProjectionManager manager = (MediaProjectionManager) app().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Stores a granted projection where the service reads it, as the comment on startService
        // says MainActivity does.
        MediaContext.mediaProjection = manager.getMediaProjection(Activity.RESULT_OK, ScreenCapture.grant());
        app().startService(new Intent(app(), DongleService.class));
        // frames grows only once bulkOut has received a whole payload, so this waits for a
        // complete first frame.
        assertTrue(waitUntil(() -> !adapter.frames.isEmpty(), 15000));
    }

    void stopService() {
        MirrorStart.service.destroy();
        // Cleared so that AppTest.shutDown does not destroy the same service a second time.
        MirrorStart.service = null;
        MirrorStart.listRunning(false);
    }

    int[] shown() {
        // The adapter sets these from the set-mode request 0x08 or from the timing block 0x12.
        return new int[] {adapter.shownWidth, adapter.shownHeight};
    }

    @Test
    public void mirrorsTheScreenToTheAdapter() throws Exception {
        // The adapter answers request 0x88 with 32, and the frame offsets checked below are
        // counted from that size.
        plug(1920, 1080).ramMiB = 32;
        main = MirrorStart.launch();
        // The assertion that follows needs a positive rate, so the negative one must be replaced
        // while mirroring.
        frame_rate.value = -1;
        answerCapture(main.get(), true);
        assertTrue(waitUntil(() -> adapter.frames.size() >= 3, 15000));
        assertTrue(frame_rate.value > 0);
        assertTrue(main.get().isFinishing());
        assertEquals(1, adapter.power);
        // On a 1920×1080 monitor, a rate below 25 must give 1280×720; otherwise the full size is
        // kept.
        assertArrayEquals(frame_rate.value < 25 ? new int[] {1280, 720} : new int[] {1920, 1080}, shown());
        for (int i = 0; i < 3; i++) {
            DisplayAdapter.Frame frame = adapter.frames.get(i);
            // Frames alternate between two buffers counted back from the top of 32 MiB: even
            // frames at 22 << 20 = 23068672, odd frames at 12 << 20.
            assertEquals((i % 2 == 0 ? 32 - 10 : 32 - 20) << 20, frame.offset);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(frame.jpeg));
            assertEquals(adapter.shownWidth, image.getWidth());
            // Points a quarter and three quarters of the way across fall in the red and blue
            // halves, whatever mode was chosen.
            assertColour(0xFF0000, image.getRGB(image.getWidth() / 4, image.getHeight() / 2));
            assertColour(0x0000FF, image.getRGB(image.getWidth() * 3 / 4, image.getHeight() / 2));
        }
    }

    @Test
    public void autoResolutionFollowsTheMonitorsEdid() throws Exception {
        // Each row holds the monitor width, the monitor height, the frame rate, and the expected
        // width and height. 2560×1440 is larger than every entry in DisplayAdapter.modes and must
        // end at 1920×1080.
        int[][] cases = {{1366, 768, 60, 1366, 768}, {2560, 1440, 30, 1920, 1080}, {1920, 1080, 20, 1280, 720}};
        for (int[] c : cases) {
            frame_rate.value = c[2];
            plug(c[0], c[1]);
            startService();
            assertArrayEquals(new int[] {c[3], c[4]}, shown());
            assertArrayEquals(new int[] {1, c[3], c[4]}, new int[] {auto_resolution.flag, auto_resolution.width, auto_resolution.height});
            SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
            // The auto button's label ends with " :" and the detected size.
            assertTrue(text(settings, R.id.radioButton_ad).endsWith(" :" + c[3] + "x" + c[4]));
            // Stopped before the next plug() replaces DisplayAdapter.plugged.
            stopService();
        }
    }

    @Test
    public void fixedResolutionIsUsedInsteadOfTheEdid() throws Exception {
        // Index 1 with a size is how the fixed radio buttons store a choice in ScreensTest.
        resolution_setting.index = 1;
        resolution_setting.width = 1280;
        resolution_setting.height = 1024;
        plug(1920, 1080);
        startService();
        assertArrayEquals(new int[] {1280, 1024}, shown());
        assertEquals(0, auto_resolution.flag);
    }

    @Test
    public void badEdidIsAskedTenTimesThen1024x768IsUsed() throws Exception {
        // Byte 0 breaks the EDID header and, left unsealed, the checksum as well, so every read is
        // rejected.
        plug(1920, 1080).edid[0] = 1;
        long start = System.currentTimeMillis();
        startService();
        // The ten reads are spread out, so starting the service takes no less than 9 s.
        assertTrue(System.currentTimeMillis() - start >= 9000);
        assertArrayEquals(new int[] {1024, 768}, shown());
        assertArrayEquals(new int[] {1, 1024, 768}, new int[] {auto_resolution.flag, auto_resolution.width, auto_resolution.height});
    }

    @Test
    public void refusedCaptureShowsTheButtonThatAsksAgain() {
        main = MirrorStart.launch();
        answerCapture(main.get(), false);
        View button = main.get().findViewById(R.id.btn_permission);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(app().getString(R.string.usb_status2), text(main.get(), R.id.MsgText));
        button.performClick();
        // Clicking must start a new request for the capture grant.
        assertNotNull(shadowOf(main.get()).getNextStartedActivityForResult());
    }

    @Test
    public void withoutUsbPermissionTheButtonAsksForIt() throws Exception {
        // The device is present, but the app lacks permission to open it.
        adapter = DisplayAdapter.plugIn(app(), 1920, 1080, false);
        main = MirrorStart.launch();
        answerCapture(main.get(), true);
        View button = main.get().findViewById(R.id.btn_permission);
        assertTrue(waitUntil(() -> button.getVisibility() == View.VISIBLE, 5000));
        assertEquals(app().getString(R.string.usb_status2), text(main.get(), R.id.MsgText));
        button.performClick();
        // The Usb shadow keeps the device passed to requestPermission.
        assertSame(adapter.device, DisplayAdapter.Usb.asked);
    }

    @Test
    public void serviceStopsWhenAFrameFailsAndTurnsTheMonitorOffWhenDestroyed() throws Exception {
        plug(1280, 720);
        startService();
        // Once unplugged, control and bulkOut return -1, so the next frame fails; the test then
        // waits for MirrorStart.service to be cleared.
        adapter.unplug(app());
        assertTrue(waitUntil(() -> MirrorStart.service == null, 5000));

        plug(1280, 720);
        startService();
        stopService();
        // Request 0x03 with index 0 turns the monitor off, and Connection.close sets closed.
        assertEquals(0, adapter.power);
        assertTrue(adapter.closed);
    }

    @Test
    public void serviceStartedAgainKeepsMirroringAndOneRecreatedWithoutCaptureStops() throws Exception {
        plug(1280, 720);
        startService();
        // A second start command for the running service, with start id 2.
        MirrorStart.service.startCommand(0, 2);
        int sent = adapter.frames.size();
        // More than two further frames within 5 s shows that mirroring went on.
        assertTrue(waitUntil(() -> adapter.frames.size() > sent + 2, 5000));
        stopService();
        // A null intent is what a restarted service receives; with it the service must stop
        // itself.
        ServiceController<DongleService> recreated = Robolectric.buildService(DongleService.class, null).create().startCommand(0, 3);
        assertTrue(shadowOf(recreated.get()).isStoppedBySelf());
        recreated.destroy();
    }

    @Test
    public void withServiceRunningTheAppOpensSettingsWhoseOkRestartsIt() throws Exception {
        plug(1280, 720);
        startService();
        main = MirrorStart.launch();
        // With the service running, launching the app goes straight to settings and finishes
        // MainActivity.
        assertEquals(SettingActivity.class.getName(), started(shadowOf(main.get()).getNextStartedActivity()));
        assertTrue(main.get().isFinishing());
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        // OK is shown only while the service runs; clicking it must stop the service and open
        // MainActivity again.
        settings.findViewById(R.id.button_ok).performClick();
        assertTrue(waitUntil(() -> MirrorStart.service == null, 2000));
        assertEquals(MainActivity.class.getName(), started(shadowOf(settings).getNextStartedActivity()));
    }

    @Test
    public void withoutAdapterMainWaitsAMinuteThenClosesWithoutService() throws Exception {
        main = MirrorStart.launch();
        answerCapture(main.get(), true);
        long start = System.currentTimeMillis();
        // The 70 s limit leaves room beyond the one-minute wait checked next.
        assertTrue(waitUntil(() -> main.get().isFinishing(), 70000));
        assertTrue(System.currentTimeMillis() - start >= 60000);
        assertEquals(app().getString(R.string.usb_status), text(main.get(), R.id.MsgText));
        assertNull(MirrorStart.service);
    }
}
