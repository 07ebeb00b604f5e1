/*
 * Mirrors the screen to a USB display adapter as JPEG frames, running as a foreground service that
 * needs a media projection already set in MediaContext. onStartCommand starts usb_detect, which
 * finds and opens the device, places two frame-buffer addresses from its RAM size, picks a
 * resolution and video timing, then creates a virtual display backed by an ImageReader and starts
 * Sendvideo_thread. The image listener encodes each captured RGBA frame to JPEG and queues it in
 * videoList under semph; Sendvideo_thread takes frames off that queue and flips each one to the
 * device. onDestroy clears both loop flags, powers the monitor off and releases the display,
 * reader and projection.
 */
package com.example.luke.t6dongle;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

public class DongleService extends Service
{
    /**
     * With PUBLIC set, OWN_CONTENT_ONLY stops the display from falling back to mirroring another
     * display when it has no content of its own.
     */
    private static final int VIRTUAL_DISPLAY_FLAGS =
            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    /**
     * Created in step 1 of usb_detect and null until then, which is why onDestroy checks it; every
     * device command goes through it.
     */
    private t6usb mTrigger;
    /**
     * Keeps usb_detect looping; cleared once capture has started, or by onDestroy.
     */
    private volatile boolean g_thread_flag=true;
    /**
     * State for usb_detect: 1 finds and opens the device, 2 configures resolution and starts
     * capture.
     */
    private int usb_step = 1;
    private UsbDeviceConnection mConnection = null;
    private UsbRequest inRequest;
    private UsbEndpoint mEndpointRead;
    private UsbEndpoint mEndpointWrite;
    private UsbManager mUsbManager ;
    private UsbInterface mInterface ;
    private UsbDevice mUsbDevice;
    /**
     * Default size only; step 2 of usb_detect replaces width and height before the ImageReader and
     * virtual display are created with them.
     */
    private int mWidth = 1920;
    private int mHeight = 1080;
    /**
     * Counts frames flipped since CAddr last wrapped, and is reset to 0 together with it.
     */
    private int frameId = 0;
    private ImageReader mImageReader;
    private Handler ScrnHandler;
    /**
     * Defaults assume 50 MiB of device RAM, giving 30 MiB here and 40 MiB below; step 1 recomputes
     * both from the reported size.
     */
    private int FbAddr = 50*0x100000-0x1400000;
    private int FbAddr2 =50*0x100000-0xa00000;
    /**
     * Starts equal to FbAddr so the first frame goes to FbAddr2.
     */
    private int tmpAddr = FbAddr;
    /**
     * Running offset passed with each frame; it grows by a slot size per successful flip and wraps
     * at FbAddr.
     */
    private int CAddr =0;
    /**
     * Keeps Sendvideo_thread looping; cleared only by onDestroy.
     */
    private volatile boolean g_threadstart=true;
    boolean  fliptransfer = true;
    /**
     * Counts failed one-second waits in step 1; onDestroy resets it.
     */
    private int usbconnect_timeout = 0;
    private VirtualDisplay mVirtualDisplay;
    Service T6service;
    TurboJpegEncoder tje;
    /**
     * Counts EDID reads that returned a positive status while in auto resolution mode.
     */
    private int getedidcount = 0;
    /**
     * Shared by the image listener (producer) and Sendvideo_thread (consumer); every add and poll
     * happens while holding semph.
     */
    LinkedList<ByteArrayOutputStream> videoList = new LinkedList<ByteArrayOutputStream>();
    /**
     * With one permit this semaphore acts as a lock around videoList.
     */
    private final Semaphore semph = new Semaphore(1);

    /**
     * Consumer loop, started once from step 2 of usb_detect: it polls videoList without sleeping
     * until a frame is queued, then sends that frame, so each pass handles at most one JPEG.
     */
    Thread Sendvideo_thread = new Thread()
    {
        @Override
        public void run()
        {
           while(g_threadstart)
           {
               try
               {
                   semph.acquire();
                   if (videoList.isEmpty())
                   {
                       // The permit is released before continue so the image listener can still
                       // add frames.
                       semph.release();
                       continue;
                   }
               }
               catch (InterruptedException e)
               {
                   e.printStackTrace();
               }
               // Polled while the permit is held, so the listener cannot add at the same moment.
               ByteArrayOutputStream tmpjpg = videoList.poll();
               semph.release();
               // Toggles tmpAddr on every frame, so consecutive flips alternate between the two
               // addresses.
               if((tmpAddr == FbAddr2))
                   tmpAddr = FbAddr;
               else
                   tmpAddr = FbAddr2;
               // CAddr is a running offset; it wraps to 0 with frameId once it reaches FbAddr,
               // e.g. 30 one-MiB slots with the 50 MiB default.
               if(CAddr >= FbAddr)
               {
                   CAddr = 0;
                   frameId = 0;
               }
               // A false result is taken as loss of the connection and ends the loop below.
               if(mTrigger.FlipJpegFrame(mWidth,mHeight,tmpjpg.toByteArray(),frameId,tmpAddr, CAddr,(byte)0x00))
               {
                   frameId++;
                   // Slot size is picked from the JPEG length plus 1072: e.g. 1,048,000 bytes
                   // gives 1,049,072, which is at least 1 MiB, so CAddr advances 2 MiB.
                   int tmplen = tmpjpg.toByteArray().length + 1072;
                   if (tmplen < 1048576)//1M
                       CAddr += 0x100000 ;
                   else if(tmplen < 2097152)//2M
                       CAddr += 0x200000 ;
                   else
                       CAddr += 0x300000 ;
                   // The stream is closed only after a successful flip; on failure the loop ends
                   // right after.
                   if (tmpjpg != null)
                       try
                       {
                           tmpjpg.close();
                       }
                       catch (IOException e)
                       {
                           e.printStackTrace();
                       }
               }
               else
               {
                   Log.i("T6","usb close =" + fliptransfer);
                   // stopSelf leads to onDestroy, which closes the device and clears the loop
                   // flags.
                   T6service.stopSelf();
                   break;
               }
           }
        }
    };

    /**
     * Connection state machine: step 1 finds and opens the device, step 2 sets the mode and starts
     * capture. More than 10 one-second waits for a device, permission or connection stop the service.
     */
    private Thread usb_detect = new Thread()
    {
        @Override
        public void run()
        {
           while(g_thread_flag)
           {
               // The count rises only in step 1's failure paths, so a missing, unpermitted or
               // unopenable device stops the service after 11 failed waits, about 11 seconds.
               if (usbconnect_timeout > 10)
               {
                   T6service.stopSelf();
                   break;
               }
               switch (usb_step)
               {
                   case 1:
                   {
                       // The device list is read again on every pass, so a device plugged in
                       // during the wait is found.
                       mUsbManager =  (UsbManager) getSystemService(Context.USB_SERVICE);
                       Collection<UsbDevice> deviceset = mUsbManager.getDeviceList().values();
                       // A non-matching device resets mUsbDevice to null, so after the loop it
                       // holds the first device whose vendor and product IDs are in the accepted
                       // set, or null if the last one examined did not match.
                       for (Iterator<UsbDevice> it = deviceset.iterator(); it.hasNext();)
                       {
                           mUsbDevice = it.next();
                           if((mUsbDevice.getVendorId() ==  0x0711&&mUsbDevice.getProductId() ==  0x5600)||
                              (mUsbDevice.getVendorId() ==  0x0711&&mUsbDevice.getProductId() ==  0x56b0)||
                              (mUsbDevice.getVendorId() ==  0x0711&&mUsbDevice.getProductId() ==  0x5601)||
                              (mUsbDevice.getVendorId() ==  0x0711&&mUsbDevice.getProductId() ==  0x5621)||
                              (mUsbDevice.getVendorId() ==  0x0711&&mUsbDevice.getProductId() ==  0x5604))
                               break;
                           else
                               mUsbDevice = null;
                       }
                       if (mUsbDevice == null)
                       {
                           Log.d("T6"," usb devices null");
                           try
                           {
                               sleep(1000,0);
                           }
                           catch (InterruptedException e)
                           {
                               e.printStackTrace();
                           }
                           usbconnect_timeout++;
                           break;
                       }
                       // Without permission the thread only waits and counts; it does not ask for
                       // permission itself.
                       if(!mUsbManager.hasPermission(mUsbDevice))
                       {
                           Log.d("T6","hasPermission");
                           try
                           {
                               sleep(1000,0);
                           }
                           catch (InterruptedException e)
                           {
                               e.printStackTrace();
                           }
                           usbconnect_timeout++;
                           break;
                       }
                       // Endpoints are taken by index on the first interface, index 1 for writing
                       // and index 2 for reading, not by their direction.
                       mInterface = mUsbDevice.getInterface(0);
                       mEndpointWrite = mInterface.getEndpoint(1);
                       mEndpointRead = mInterface.getEndpoint(2);
                       Log.d("T6","epout=" + mEndpointWrite.getAddress());
                       Log.d("T6","epin= " + mEndpointRead.getAddress());
                       mConnection = mUsbManager.openDevice(mUsbDevice);
                       if (mConnection == null)
                       {
                           Log.d("T6","mConnection null");
                           try
                           {
                               sleep(1000,0);
                           }
                           catch (InterruptedException e)
                           {
                               e.printStackTrace();
                           }
                           usbconnect_timeout++;
                           break;
                       }
                       // force true detaches any kernel driver; on failure the connection is
                       // closed so the next pass opens it afresh.
                       if (!mConnection.claimInterface(mInterface, true))
                       {
                           Log.d("T6", "claimInterface  fail");
                           mConnection.close();
                           try
                           {
                               sleep(1000,0);
                           }
                           catch (InterruptedException e)
                           {
                               e.printStackTrace();
                           }
                           usbconnect_timeout++;
                           break;
                       }
                       inRequest = new UsbRequest();
                       inRequest.initialize(mConnection, mEndpointRead);
                       mTrigger = new t6usb(mConnection,mEndpointWrite,(byte)0x00);
                       mTrigger.SetRomDispInterface();
                       // The size is treated as MiB: e.g. 64 gives FbAddr 44 MiB and FbAddr2 54
                       // MiB, and a non-positive answer falls back to 50, giving the same 30 and
                       // 40 MiB as the defaults.
                       int memory_size = mTrigger.GetRamSize();
                       if(memory_size <= 0)
                           memory_size = 50;
                       FbAddr = (memory_size - 20)*0x100000;
                       FbAddr2 =(memory_size - 10)*0x100000;
                       usb_step = 2;
                       break;
                   }
                   case 2:
                   {
                       // The same buffer is filled by GetDisplayEdid and then passed to
                       // GetResolutionTiming and SetVideoTiming.
                       byte edid[] = new byte[1024];
                       /*Resolution Setting
                            0:Auto Resolution
                            otherwise:Specify Resolution*/
                       Log.i("T6" , "resolution_setting.index =" + resolution_setting.index);//Resolution Setting
                       // Negative status reopens from step 1; positive retries after one second.
                       // On the tenth positive, 1024x768 is stored, and the next pass has
                       // getedidcount at 10, so it takes the else branch with those values.
                       if((resolution_setting.index == 0) && (getedidcount < 10))
                       {
                           int getedidstatus = mTrigger.GetDisplayEdid(edid);
                           if (getedidstatus < 0)
                           {
                               // A negative status closes the device and goes back to step 1,
                               // which opens it again; this path does not raise
                               // usbconnect_timeout.
                               mTrigger.close();
                               usb_step = 1; break;
                           }
                           else
                           {
                               if(getedidstatus > 0)
                               {
                                   usb_step = 2;
                                   if(++getedidcount <10)
                                   {
                                       try
                                       {
                                           sleep(1000,0);
                                       }
                                       catch (InterruptedException e)
                                       {
                                           e.printStackTrace();
                                       }
                                       break;
                                   }
                                   else
                                   {
                                       resolution_setting.width = 1024;
                                       resolution_setting.height = 768;
                                       auto_resolution.flag = 1;
                                       auto_resolution.width = resolution_setting.width;
                                       auto_resolution.height = resolution_setting.height;
                                       break;
                                   }
                               }

                               // Width and height are read as two longs in that order and
                               // truncated to int. Anything at least 1920 wide or 1080 high is
                               // capped: 1280x720 when frame_rate.value is below 25, otherwise
                               // 1920x1080; e.g. 2560x1440 at 20 becomes 1280x720, and 1920x1200
                               // at 30 becomes 1920x1080.
                               ByteBuffer getOptimalResolution = mTrigger.GetOptimalResolution(edid);
                               getOptimalResolution.rewind();
                               mWidth  = (int)getOptimalResolution.getLong();
                               mHeight = (int)getOptimalResolution.getLong();
                               if(mWidth >= 1920 || mHeight >= 1080)
                               {
                                   if (frame_rate.value < 25)
                                   {
                                       mWidth = 1280;
                                       mHeight = 720;
                                   }
                                   else
                                   {
                                       mWidth = 1920;
                                       mHeight = 1080;
                                   }
                               }
                               // auto_resolution records the chosen size; onDestroy clears it.
                               auto_resolution.flag = 1;
                               auto_resolution.width = mWidth;
                               auto_resolution.height= mHeight;
                           }
                       }
                       else
                       {
                           // Reached in manual mode, or in auto mode once getedidcount has reached
                           // 10.
                           mWidth = resolution_setting.width;
                           mHeight =resolution_setting.height;
                       }
                       Log.i("T6", "mWidth=" + mWidth);
                       Log.i("T6", "mHeight= " + mHeight);
                       try
                       {
                           sleep(500,0);
                       }
                       catch (InterruptedException e1)
                       {
                           e1.printStackTrace();
                       }

                       // break here leaves only the switch, so the loop goes on until onDestroy,
                       // run after stopSelf, clears g_thread_flag.
                       if (mTrigger.GetResolutionTiming(mWidth,mHeight,edid) < 0)
                       {
                           T6service.stopSelf();
                           break;
                       }
                       if (!mTrigger.SetVideoTiming(edid))
                       {
                           T6service.stopSelf();
                           break;
                       }
                       // RGBA_8888 matches the 4 bytes per pixel handed to the encoder; at most two
                       // images are held at once.
                       mImageReader = ImageReader.newInstance(mWidth,mHeight,PixelFormat.RGBA_8888, 2);
                       // Density 1 with the reader's surface as target; ScrnHandler was created in
                       // onStartCommand, so display and image callbacks run on that thread's
                       // looper.
                       mVirtualDisplay = MediaContext.mediaProjection.createVirtualDisplay("T6", mWidth,mHeight,1,
                                                                                  VIRTUAL_DISPLAY_FLAGS, mImageReader.getSurface(), null, ScrnHandler);
                       mImageReader.setOnImageAvailableListener(new ImageAvailableListener(),ScrnHandler);
                       // Clearing g_thread_flag after the start ends usb_detect, leaving
                       // Sendvideo_thread and the listener to carry frames.
                       Sendvideo_thread.start();
                       g_thread_flag = false;
                       break;
                   }
               }
           }
        }
    };
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("T6", " Dongle service start");
        // Only MainActivity gets a projection: a service that the system recreates after killing
        // the process has none, and onDestroy clears the one it stopped.
        if (MediaContext.mediaProjection == null)
        {
            stopSelf();
            return START_NOT_STICKY;
        }
        // T6service and ScrnHandler must be set before usb_detect starts, because that thread uses
        // both. usb_detect can start only once per instance, so a repeated start leaves it running.
        T6service = this;
        ScrnHandler = new Handler();
        tje = new TurboJpegEncoder();
        if (usb_detect.getState() == Thread.State.NEW)
        {
            // Drops any frames still queued before capture begins.
            videoList.clear();
            usb_detect.start();
        }

        // From Android O a foreground notification needs a channel; creating it again with the
        // same ID on a later start does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "id";
            String CHANNEL_ONE_NAME = "name";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) T6service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(T6service, CHANNEL_ONE_ID)
                    .build();
            startForeground(2, notification);
        } else {
            startForeground(300, new Notification());
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        Log.d("T6", "service onDestroy");
        // Clearing both flags ends usb_detect and Sendvideo_thread at their next loop check.
        stopForeground(true);
        g_thread_flag = false;
        g_threadstart = false;
        usbconnect_timeout = 0;
        auto_resolution.flag = 0;
        auto_resolution.width = 0;
        auto_resolution.height = 0;
        if (mTrigger != null)
        {
            // The monitor is powered off while the connection is still open, before close releases
            // it.
            mTrigger.SetMonitorPower((byte)0);
            mTrigger.close();
        }
        // The listener is removed before the display and reader are released, so no callback reads
        // from a closed reader.
        if(mImageReader != null)
            mImageReader.setOnImageAvailableListener(null,null);
        if(mVirtualDisplay != null)
            mVirtualDisplay.release();
        if(mImageReader != null)
            mImageReader.close();
        // The projection is stopped and cleared, so a later start without a new projection stops
        // at the check in onStartCommand.
        if (MediaContext.mediaProjection != null)
        {
            MediaContext.mediaProjection.stop();
            MediaContext.mediaProjection = null;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * Producer side: turns each captured frame into a JPEG and queues it for Sendvideo_thread.
     */
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener
    {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            try
            {
                // Taking the latest image discards older pending ones, and the finally block
                // always closes it, so the reader's two slots are freed even for dropped frames.
                image = mImageReader.acquireLatestImage();
                // Frames that arrive while two JPEGs are already queued are dropped.
                if(image != null && videoList.size() < 2)
                {
                    ByteArrayOutputStream jpeg_stream = new ByteArrayOutputStream();
                    // 格式 RGBA_8888
                    Image.Plane[] imgps = image.getPlanes();
                    ByteBuffer buffer = imgps[0].getBuffer();
                    // 每个像素的间距
                    int pixelStride = imgps[0].getPixelStride();
                    // 总的间距
                    int rowStride = imgps[0].getRowStride();
                    // rowPadding is the extra bytes at the end of each row, and realWidth is the
                    // row length in pixels including them, so realWidth * 4 is the stride given to
                    // the encoder; e.g. width 1080 with rowStride 4352 gives 32 bytes of padding
                    // and realWidth 1088.
                    int rowPadding = rowStride - pixelStride * mWidth;
                    // 获取幕布实际宽
                    int realWidth = mWidth + rowPadding / pixelStride;
                    // Copies the whole plane, row padding included, into a heap array for the
                    // encoder.
                    byte [] rgbaimg = new byte[buffer.remaining()];
                    // 3 MiB output buffer; the encoder returns the JPEG length, and a non-positive
                    // result drops the frame.
                    byte [] jpg_out = new byte[1024*1024*3];
                    buffer.get(rgbaimg, 0, rgbaimg.length);
                    int iJpegSize = tje.JpegturboEncode(mWidth,mHeight,realWidth * 4,0,rgbaimg,jpg_out,encoder_quality.value);
                    if ( iJpegSize > 0)
                    {
                        jpeg_stream.write(jpg_out,0,iJpegSize);
                        // Added while the permit is held, so the consumer's poll cannot run at the
                        // same moment.
                        semph.acquire();
                        videoList.add(jpeg_stream);
                        semph.release();
                    }
                    else
                    {
                        try
                        {
                            jpeg_stream.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (image != null)
                    image.close();
            }
        }
    }
}
