/*
 * Host stand-in for the system's screen capture: the MediaProjection binder that the capture
 * dialog hands back when the user taps Start, and the screen's pixels for ImageReader images,
 * taken from a picture that the caller gives and posted as frames through the readers' surfaces.
 */
package com.example.luke.t6dongle.host;

import android.compat.Compatibility;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScreenCapture {
    /** What the phone's screen shows. */
    public static volatile BufferedImage screen;
    /** Bytes added to each row of a captured image, as a device's buffers have. */
    private static final int ROW_PADDING = 64;
    static final List<ImageReader> readers = new CopyOnWriteArrayList<>();

    /** The capture session that the dialog grants; stop() ends it. */
    private static class Projection extends IMediaProjection.Stub {
        private volatile boolean stopped;

        @Override public void start(IMediaProjectionCallback callback) { }
        @Override public void stop() { stopped = true; }
        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) { }
        @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
        @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) { }
        @Override public void setTaskId(int taskId) { }
        @Override public boolean isValid() { return !stopped; }
        @Override public void notifyVirtualDisplayCreated(int displayId) { }
    }

    /** The result data of the capture dialog when the user taps Start. */
    public static Intent grant() {
        // A device asks for a callback before capture (change 269849258) only from targetSdk 34;
        // Robolectric turns every change on, so it is set back, once a test, to what a device does.
        try {
            Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(),
                    Collections.singleton(269849258L)));
        } catch (IllegalStateException alreadySet) {
        }
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection());
        return new Intent().putExtras(extras);
    }

    /** The screen shows one new frame: each open reader's surface posts it. */
    public static void post() {
        for (ImageReader reader : readers) {
            Surface surface = reader.getSurface();
            if (surface == null)
                continue;
            Canvas canvas = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(canvas);
        }
    }

    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @RealObject private ImageReader reader;

        @Implementation
        protected Surface nativeGetSurface() {
            readers.add(reader);
            return super.nativeGetSurface();
        }
    }

    /** The screen's pixels, RGBA at the reader's size, each row padded by ROW_PADDING bytes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Pixels extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Image image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
            ImageReader reader = ReflectionHelpers.callInstanceMethod(image, "getReader");
            int width = reader.getWidth(), height = reader.getHeight(), stride = width * 4 + ROW_PADDING;
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.drawImage(screen, 0, 0, width, height, null);
            g.dispose();
            ByteBuffer pixels = ByteBuffer.allocateDirect(stride * height);
            int[] row = new int[width];
            for (int y = 0; y < height; y++) {
                scaled.getRGB(0, y, width, 1, row, 0, width);
                pixels.position(y * stride);
                for (int p : row)
                    pixels.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
            }
            pixels.rewind();
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", true,
                    image.getClass().getClassLoader());
            Constructor<?> make = plane.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            make.setAccessible(true);
            Object planes = Array.newInstance(plane, 1);
            Array.set(planes, 0, make.newInstance(image, stride, 4, pixels));
            return planes;
        }
    }
}
