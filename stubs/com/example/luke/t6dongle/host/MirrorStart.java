/*
 * The start: runs the app on this host, where Robolectric stands in for Android. It does only what
 * Android and a user would: launches MainActivity as the launcher does, taps Start in the capture
 * dialog, plugs in the adapter (DisplayAdapter) with a monitor of the given mode and taps OK when
 * the app asks for USB permission, starts and stops DongleService as the system does, and lets
 * the screen (ScreenCapture) show the given picture. It prints what the app showed and what the
 * adapter received, and saves the last frame received as target/last-frame.jpg.
 *
 *   mvn -q test -Dtest=MirrorStart -Dmonitor=1920x1080 -Dpicture=stubs/screen.png -Dseconds=5
 */
package com.example.luke.t6dongle.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.luke.t6dongle.DongleService;
import com.example.luke.t6dongle.MainActivity;
import com.example.luke.t6dongle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MirrorStart {
    /** DongleService while the system runs it. */
    public static ServiceController<DongleService> service;

    /** The phone as it boots: no adapter, no permission request, no capture, no service. */
    public static void boot() {
        DisplayAdapter.plugged = null;
        DisplayAdapter.Usb.asked = null;
        ScreenCapture.readers.clear();
        service = null;
    }

    public static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** The user answers the capture dialog that the activity opened: Start, or Cancel. */
    public static void answerCapture(Activity activity, boolean start) {
        ShadowActivity shadow = shadowOf(activity);
        Intent dialog = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(dialog, start ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                start ? ScreenCapture.grant() : null);
    }

    /**
     * A moment on the phone: the screen shows a frame, the main thread runs what was posted to it,
     * and the system starts or stops DongleService as the app asked.
     */
    public static void tick() throws InterruptedException {
        Thread.sleep(20);
        ScreenCapture.post();
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && service == null) {
            service = Robolectric.buildService(DongleService.class, started).create().startCommand(0, 1);
            listRunning(true);
        }
        if (service != null && (shadowOf(service.get()).isStoppedBySelf() || shadowOf(app).getNextStoppedService() != null)) {
            service.destroy();
            service = null;
            listRunning(false);
        }
    }

    public static void listRunning(boolean running) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, DongleService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** Lets the phone run until the condition holds; false when it did not within the time. */
    public static boolean waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            tick();
        }
        return true;
    }

    @Test
    public void run() throws Exception {
        boot();
        Application app = RuntimeEnvironment.getApplication();
        ScreenCapture.screen = ImageIO.read(new File(System.getProperty("picture", "stubs/screen.png")));
        String[] monitor = System.getProperty("monitor", "1920x1080").split("x");
        long seconds = Long.parseLong(System.getProperty("seconds", "5"));

        ActivityController<MainActivity> main = launch();
        TextView status = main.get().findViewById(R.id.MsgText);
        View permission = main.get().findViewById(R.id.btn_permission);
        String shown = status.getText().toString();
        System.out.println("app shows: " + shown);
        answerCapture(main.get(), true);
        DisplayAdapter adapter = DisplayAdapter.plugIn(app, Integer.parseInt(monitor[0]), Integer.parseInt(monitor[1]), false);
        System.out.println("adapter plugged in, monitor " + monitor[0] + "x" + monitor[1]);
        boolean tapped = false;
        long end = System.currentTimeMillis() + 15000;
        while (service == null && System.currentTimeMillis() < end) {
            tick();
            if (!shown.equals(status.getText().toString()))
                System.out.println("app shows: " + (shown = status.getText().toString()));
            if (permission.getVisibility() == View.VISIBLE && !tapped) {
                System.out.println("user taps the permission button");
                tapped = permission.performClick();
            }
            if (DisplayAdapter.Usb.asked != null) {
                System.out.println("user taps OK in the USB permission dialog");
                ((UsbManager) app.getSystemService(Context.USB_SERVICE)).grantPermission(DisplayAdapter.Usb.asked);
                DisplayAdapter.Usb.asked = null;
            }
        }
        System.out.println("main screen " + (main.get().isFinishing() ? "closed" : "open")
                + ", DongleService " + (service != null ? "started" : "not started"));
        waitUntil(() -> service == null, seconds * 1000);
        System.out.println("monitor shows " + adapter.shownWidth + "x" + adapter.shownHeight
                + ", power " + adapter.power + ", ready " + adapter.ready);
        if (service != null) {
            service.destroy();
            listRunning(false);
            System.out.println("DongleService stopped by the system: monitor power " + adapter.power
                    + ", connection closed " + adapter.closed);
        }
        List<DisplayAdapter.Frame> frames = new ArrayList<>(adapter.frames);
        TreeSet<String> offsets = new TreeSet<>();
        for (DisplayAdapter.Frame frame : frames) {
            offsets.add(String.format("0x%X", frame.offset));
            System.out.println("frame fence " + frame.fenceId + " target 0x" + Integer.toHexString(frame.offset)
                    + " pitch " + frame.pitch + " jpeg " + frame.jpeg.length + " bytes");
        }
        System.out.println(frames.size() + " frames received, target offsets " + offsets);
        if (!frames.isEmpty()) {
            File last = new File("target/last-frame.jpg");
            Files.write(last.toPath(), frames.get(frames.size() - 1).jpeg);
            System.out.println("last frame saved as " + last);
        }
    }
}
