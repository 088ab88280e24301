// Stand-in for the watermark-reader SDK's video reader: takes the frames of its attached camera
// helper and reports, on the main thread, each not-yet-reported code of an enabled symbology.
package com.digimarc.dms.readers.image;

import android.os.Handler;
import android.os.Looper;

import com.digimarc.capture.camera.CameraHelper;
import com.digimarc.dms.SdkSession;
import com.digimarc.dms.payload.Payload;
import com.digimarc.dms.readers.BaseReader;
import com.digimarc.dms.readers.ReaderException;
import com.digimarc.dms.readers.ReaderOptions;
import com.digimarc.dms.readers.ReaderResult;
import com.digimarc.dms.readers.ResultListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class VideoCaptureReader {
    private final ResultListener listener;
    private final ReaderOptions options;
    private final CameraHelper.FrameConsumer frameConsumer = this::onFrame;
    // Payload texts already reported; cleared by clearCache so they are reported again.
    private final Set<String> reported = new HashSet<>();
    private volatile int symbologies;
    private volatile boolean released;
    private CameraHelper camera;

    private VideoCaptureReader(ResultListener listener, int symbologies, ReaderOptions options) {
        this.listener = listener;
        this.symbologies = symbologies;
        this.options = options;
    }

    public static Builder Builder() {
        return new Builder();
    }

    public static class Builder {
        private SdkSession session;
        private int symbologies;
        private ResultListener listener;
        private CameraHelper camera;
        private ReaderOptions options = new ReaderOptions();

        public Builder setSdkSession(SdkSession session) {
            this.session = session;
            return this;
        }

        public Builder setSymbologies(int symbologies) {
            this.symbologies = symbologies;
            return this;
        }

        public Builder setResultListener(ResultListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setCameraHelper(CameraHelper camera) {
            this.camera = camera;
            return this;
        }

        public Builder setReaderOptions(ReaderOptions options) {
            this.options = options;
            return this;
        }

        public VideoCaptureReader build() throws ReaderException {
            if (session == null) {
                throw new ReaderException("An SdkSession is required to build a reader");
            }
            if (listener == null) {
                throw new ReaderException("A ResultListener is required to build a reader");
            }
            checkMask(symbologies);
            VideoCaptureReader reader = new VideoCaptureReader(listener, symbologies, options);
            if (camera != null) {
                reader.attachCamera(camera);
            }
            return reader;
        }
    }

    private static void checkMask(int mask) throws ReaderException {
        int known = BaseReader.buildSymbologyMask(BaseReader.ImageSymbology.values());
        if ((mask & known) == 0) {
            throw new ReaderException("No supported image symbology in mask 0x" + Integer.toHexString(mask));
        }
    }

    public void setSymbologies(int symbologies) throws ReaderException {
        checkMask(symbologies);
        this.symbologies = symbologies;
    }

    public synchronized void clearCache() {
        reported.clear();
    }

    public synchronized void attachCamera(CameraHelper helper) {
        releaseCamera();
        if (helper != null && !released) {
            camera = helper;
            helper.addFrameConsumer(frameConsumer);
        }
    }

    public synchronized void releaseCamera() {
        if (camera != null) {
            camera.removeFrameConsumer(frameConsumer);
            camera = null;
        }
    }

    public synchronized void release() {
        released = true;
        releaseCamera();
        reported.clear();
    }

    /**
     * Frames reach this stub as ready text with a symbology, so no image is decoded here, unlike
     * the SDK's reader, which reads codes from camera images.
     */
    private void onFrame(String text, BaseReader.ImageSymbology symbology) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (released || (symbologies & symbology.getBitmaskValue()) == 0) {
                return;
            }
            synchronized (this) {
                if (!reported.add(text)) {
                    return;
                }
            }
            listener.onReaderResult(new ReaderResult(Collections.singletonList(new Payload(text, symbology))),
                    BaseReader.ResultType.Image);
        });
    }
}
