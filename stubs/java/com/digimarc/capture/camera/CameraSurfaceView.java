// Stand-in for the watermark-reader SDK's camera preview view: starts and stops the preview of
// the camera helper that owns the (single) camera.
package com.digimarc.capture.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CameraSurfaceView extends View {
    public CameraSurfaceView(Context context) {
        super(context);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The preview surface is ready: resume the preview of the last built camera helper. */
    public void notifySurfaceTextureAvailable() {
        CameraHelper camera = CameraHelper.latest();
        if (camera != null) {
            camera.startPreview();
        }
    }

    public boolean isCameraRunning() {
        return CameraHelper.running() != null;
    }

    public void stopCamera() {
        CameraHelper camera = CameraHelper.running();
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
