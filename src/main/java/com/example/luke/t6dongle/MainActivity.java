/*
 * Starts a screen-capture-and-USB handoff. If DongleService is already running, it opens
 * SettingActivity and finishes. Otherwise it asks for screen-capture consent; once granted, it
 * stores the projection in MediaContext, mirrors the screen into a 1920x1080 ImageReader, and
 * starts a thread that polls the USB device list once a second. That thread reports its state to
 * clockHandler, which updates the status text and permission button on the main thread, while
 * permission_flag tells the button which consent to ask for again. A matching device with
 * permission starts DongleService and finishes the activity; more than 60 failed polls finish it
 * without starting the service.
 */
package com.example.luke.t6dongle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.Iterator;

public class MainActivity extends Activity {
    /**
     * Created on the main thread in onActivityResult; the virtual display callbacks and
     * image-available callbacks are posted to it.
     */
    private Handler ScrnHandler;
    private ImageReader mImageReader;
    /**
     * Capture size shared by the ImageReader, the virtual display and the row-padding math in the
     * image listener.
     */
    private int mWidth = 1920;
    private int mHeight = 1080;
    private MediaProjectionManager mMediaProjectionManager;
    private static final int REQUEST_CODE = 1;
    /**
     * Stopped in onDestroy only when no device was handed off, so it stays live after
     * DongleService is started and MediaContext still refers to it.
     */
    MediaProjection mediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private Context context;
    private TextView Msg;
    private ImageButton Imgbtn;

    private UsbDevice mUsbDevice;
    private UsbManager mUsbManager;
    private static final String ACTION_USB_PERMISSION = "com.mct.mctbus.USB_PERMISSION";
    /**
     * Volatile because onDestroy clears it on the main thread while mainusb_detect reads it on
     * each pass; clearing it ends the polling loop.
     */
    private volatile boolean g_usb_detect_thread = true;
    /**
     * Counts one-second polls that found no device or a device without permission; once it exceeds
     * 60 the thread finishes the activity.
     */
    private int usbconnect_timeout = 0;
    /**
     * Set when the service is already running or a permitted device is found; it disables the
     * settings button and keeps onDestroy from stopping the projection.
     */
    private boolean T6Dongledevfound = false;
    /**
     * 0 means nothing to retry, 1 means screen-capture consent was refused, and 2 means the device
     * lacks USB permission; the permission button acts on this value.
     */
    private int permission_flag = 0;
    private ImageButton btn_permission;

    /**
     * Returns true at the first running service whose class name is DongleService, and false if
     * none matches.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.example.luke.t6dongle.DongleService".equals(service.service.getClassName())) {
                Log.d("T6", "We found the same apk was execture. " + service.service.getClassName());
                return true;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // A running service means a handoff already happened, so no capture or USB scan is set up
        // here.
        if (isMyServiceRunning()) {
            T6Dongledevfound = true;
            Intent intent = new Intent();
            intent.setClass(context, SettingActivity.class);
            startActivity(intent);
            finish();
        } else {
            Log.i("T6", "onCreate ");
            // Placeholder until the image listener measures an encode time.
            frame_rate.value = 10; //initial value
            // Marks the activity as open; UsbHostActivity launches this activity only while the
            // value is 0, and onDestroy puts it back to 0.
            IsMainClassActive.active = 1;
            setContentView(R.layout.activity_main);
            mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            // The user's answer comes back through onActivityResult.
            startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);

            Msg = (TextView) findViewById(R.id.MsgText);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Once a dongle is found or the service is running, the settings shortcut does
                    // nothing.
                    if (T6Dongledevfound)
                        return;
                    Intent intent = new Intent();
                    intent.setClass(context, SettingActivity.class);
                    startActivity(intent);
                    finish();
                }
            };
            Imgbtn = (ImageButton) findViewById(R.id.imageButton2);
            Imgbtn.setOnClickListener(listener);

            Msg.setText(R.string.usb_status);

            btn_permission = (ImageButton) findViewById(R.id.btn_permission);
            View.OnClickListener listener2 = new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onClick(View v) {
                    // Asks again for screen capture, whose result also goes through
                    // onActivityResult.
                    if (permission_flag == 1) {
                        mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                        Intent intent = mMediaProjectionManager.createScreenCaptureIntent();
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                    if (permission_flag == 2) {
                        // mUsbDevice here is the device the polling thread last found without
                        // permission; FLAG_ONE_SHOT lets this PendingIntent be sent only once.
                        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(MainActivity.this, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_ONE_SHOT);
                        mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
                    }
                }
            };
            btn_permission.setOnClickListener(listener2);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("T6", "onDestroy");
        IsMainClassActive.active = 0;
        // The polling thread sees this at the top of its next pass and leaves its loop; with
        // T6Dongledevfound still false it then neither starts the service nor finishes.
        g_usb_detect_thread = false;
        if (!T6Dongledevfound && mediaProjection != null) {
            mediaProjection.stop();
        }
        if (mImageReader != null)
            mImageReader.close();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked; a refused or cancelled request yields null, and that case
        // offers the retry button.
        mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
        if (mediaProjection == null) {
            Log.e("T6", "media projection is null");
            Msg.setText(R.string.usb_status2);
            Msg.setTextColor(Color.WHITE);

            permission_flag = 1;
            btn_permission.setVisibility(View.VISIBLE);
        } else {
            btn_permission.setVisibility(View.INVISIBLE);

            // Published before capture starts, so code outside this activity reaches the same
            // projection.
            MediaContext.mediaProjection = mediaProjection;

            ScrnHandler = new Handler();
            // RGBA_8888 is 4 bytes per pixel, which the listener relies on when it passes
            // bufferwidth * 4 as the pitch; up to 2 images can be held at once.
            mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
            // Density 1 with the flags defined below; frames render into the ImageReader's
            // surface, with callbacks on ScrnHandler.
            mVirtualDisplay = MediaContext.mediaProjection.createVirtualDisplay("T6",
                    mWidth, mHeight, 1,
                    VIRTUAL_DISPLAY_FLAGS, mImageReader.getSurface(), null, ScrnHandler);

            mImageReader.setOnImageAvailableListener(new MainActivity.ImageAvailableListener_test(), ScrnHandler);

            // USB polling starts only after screen capture is granted.
            mainusb_detect.start();
        }
    }

    private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;

    /**
     * Built during construction on the main thread, so it handles messages on the main looper and
     * may touch views; what 1 is no device, 2 is a device without permission, and 3 is a device
     * ready.
     */
    Handler clockHandler = new Handler() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Msg.setText(R.string.usb_status);
                    Msg.setTextColor(Color.WHITE);
                    break;
                case 2:

                    Msg.setText(R.string.usb_status2);
                    Msg.setTextColor(Color.WHITE);
                    // From now on the permission button requests USB permission rather than screen
                    // capture.
                    permission_flag = 2;
                    btn_permission.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    Msg.setText(R.string.usb_status2);
                    Msg.setTextColor(Color.WHITE);
                    btn_permission.setVisibility(View.INVISIBLE);
                    break;

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Polls once per second until a permitted device is found, onDestroy clears the flag, or the
     * timeout passes.
     */
    private Thread mainusb_detect = new Thread() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        public void run() {
            while (g_usb_detect_thread) {
                // The counter rises once per failed pass, so the 61st failure ends the activity,
                // roughly a minute after polling starts.
                if (usbconnect_timeout > 60) {
                    T6Dongledevfound = false;
                    g_usb_detect_thread = false;
                    finish();
                    break;
                }
                mUsbManager = (UsbManager) getSystemService(USB_SERVICE);
                Iterator<UsbDevice> deviceIterator = mUsbManager.getDeviceList().values().iterator();
                // The scan uses a local, so the permission button never reads a device mid-scan.
                UsbDevice device = null;
                while (deviceIterator.hasNext()) {
                    device = deviceIterator.next();
                    // Only a device with this vendor ID and one of these two product IDs counts as
                    // a match.
                    if ((device.getVendorId() == 0x0711) &&
                            ((device.getProductId() == 0x5600) || (device.getProductId() == 0x56B0)))
                        break;
                    // Clearing it after each non-match leaves device null when the list holds no
                    // match.
                    device = null;
                }
                mUsbDevice = device;
                if (mUsbDevice == null) {
                    Log.d("T6", " usb devices null =" + usbconnect_timeout);
                    try {
                        Thread.sleep(1000, 0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    usbconnect_timeout++;
                    Message msg = new Message();
                    msg.what = 1;
                    clockHandler.sendMessage(msg);
                } else {
                    // A matching device without permission also counts toward the timeout, and
                    // message 2 shows the permission button.
                    if (mUsbManager.hasPermission(mUsbDevice) == false) {
                        Log.d("T6", "hasPermission");
                        try {
                            Thread.sleep(1000, 0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Message msg = new Message();
                        msg.what = 2;
                        clockHandler.sendMessage(msg);
                        usbconnect_timeout++;
                    } else {
                        T6Dongledevfound = true;
                        g_usb_detect_thread = false;
                    }
                }
            }
            // Reached after a found device, a timeout or onDestroy; only a found device starts the
            // service.
            if (T6Dongledevfound) {
                Message msg = new Message();
                msg.what = 3;
                clockHandler.sendMessage(msg);
                // Message 3 hides the button, and the one-second pause keeps the status on screen
                // before the service starts and the activity finishes.
                try {
                    Thread.sleep(1000, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(context, DongleService.class);
                startService(intent);
                finish();
            }
        }
    };

    /**
     * Reads one frame from the ImageReader and JPEG-encodes it, setting frame_rate.value from how
     * long that single encode takes.
     */
    private class ImageAvailableListener_test implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            try {
                image = mImageReader.acquireLatestImage();
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();

                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows may be wider than the image: with rowStride 7936, pixelStride 4 and
                    // mWidth 1920, rowPadding is 7936 - 7680 = 256 bytes and bufferwidth is 1920 +
                    // 64 = 1984 pixels.
                    int rowPadding = rowStride - pixelStride * mWidth;
                    int bufferwidth = mWidth + rowPadding / pixelStride;

                    // Copies the whole plane, row padding included, which is why the encoder is
                    // given the pitch rather than the width.
                    byte[] buffer_image = new byte[buffer.remaining()];
                    buffer.get(buffer_image, 0, buffer_image.length);

                    // The output buffer is as large as a raw 1920x1080 frame at 4 bytes per pixel
                    // (8,294,400 bytes), whatever mWidth holds.
                    int length_jpeg = 1920 * 1080 * 4;
                    byte[] buffer_jpeg = new byte[length_jpeg];

                    TurboJpegEncoder turbojpegencoder = new TurboJpegEncoder();
                    long timelast = System.currentTimeMillis();
                    // Format 0 and quality 100; a positive return is treated as the encoded
                    // length, and anything else as a failed encode.
                    int length_encoder = turbojpegencoder.JpegturboEncode(mWidth, mHeight, bufferwidth * 4, 0, buffer_image, buffer_jpeg, 100);
                    if (length_encoder > 0) {
                        // Integer math: an encode taking 25 ms gives 1000 / 25 = 40.
                        frame_rate.value = 1000 / (System.currentTimeMillis() - timelast);

                    }
                    Log.d("T6", "frame_rate.value  = " + frame_rate.value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // This block always runs, so after the first callback the reader stops notifying
                // and the virtual display is released.
                if (image != null) {
                    image.close();
                }
                if (mImageReader != null) {
                    mImageReader.setOnImageAvailableListener(null, null);
                }
                if (mVirtualDisplay != null)
                    mVirtualDisplay.release();
            }
        }

    }
}
