// Stand-in for the watermark-reader SDK's camera helper: a plain camera device whose "frames"
// are fed as text through see(), and handed to the readers attached to the running camera.
package com.digimarc.capture.camera;

import android.Manifest;
import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.digimarc.dms.readers.BaseReader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraHelper {
    /** Receives each frame the camera sees; readers attach one of these. */
    public interface FrameConsumer {
        void onFrame(String text, BaseReader.ImageSymbology symbology);
    }

    // The device has one camera: the last built helper owns it.
    private static CameraHelper latest;

    private final CameraNotifyListener notifyListener;
    private final List<FrameConsumer> consumers = new CopyOnWriteArrayList<>();
    private boolean previewing;
    private boolean torchOn;
    public int focusRequests;

    private CameraHelper(CameraNotifyListener notifyListener) {
        this.notifyListener = notifyListener;
    }

    public static Builder Builder() {
        return new Builder();
    }

    public static class Builder {
        private CameraNotifyListener notifyListener;

        public Builder setNotifyListener(CameraNotifyListener listener) {
            notifyListener = listener;
            return this;
        }

        public CameraHelper build() {
            CameraHelper helper = new CameraHelper(notifyListener);
            helper.startPreview();
            return helper;
        }
    }

    /** Feeds a Digimarc image watermark carrying {@code text} to the running camera. */
    public static void see(String text) {
        see(text, BaseReader.ImageSymbology.Image_Digimarc);
    }

    /** Feeds a code of the given kind carrying {@code text} to the running camera. */
    public static void see(String text, BaseReader.ImageSymbology symbology) {
        CameraHelper camera = running();
        if (camera != null) {
            for (FrameConsumer consumer : camera.consumers) {
                consumer.onFrame(text, symbology);
            }
        }
    }

    public static boolean haveCameraPermission() {
        return app().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean deviceHasCamera() {
        return app().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public boolean isTorchSupported() {
        return app().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public synchronized void setTorch(boolean on) {
        torchOn = on && isTorchSupported();
    }

    public synchronized void triggerCenterFocus() {
        focusRequests++;
    }

    public void stopPreview() {
        synchronized (CameraHelper.class) {
            previewing = false;
        }
        setTorch(false);
    }

    public void addFrameConsumer(FrameConsumer consumer) {
        if (!consumers.contains(consumer)) {
            consumers.add(consumer);
        }
    }

    public void removeFrameConsumer(FrameConsumer consumer) {
        consumers.remove(consumer);
    }

    static CameraHelper latest() {
        synchronized (CameraHelper.class) {
            return latest;
        }
    }

    static CameraHelper running() {
        synchronized (CameraHelper.class) {
            return latest != null && latest.previewing ? latest : null;
        }
    }

    /** Takes over the camera and, once started, notifies the listener on the main thread. */
    void startPreview() {
        synchronized (CameraHelper.class) {
            if (latest == this && previewing) {
                return;
            }
            latest = this;
            previewing = true;
        }
        if (notifyListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (running() == this) {
                    notifyListener.onCameraStarted();
                }
            });
        }
    }

    private static Context app() {
        return ActivityThread.currentApplication();
    }
}
