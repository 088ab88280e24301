// Stand-in for the watermark-reader SDK's camera notification: called once the camera is started.
package com.digimarc.capture.camera;

public interface CameraNotifyListener {
    void onCameraStarted();
}
