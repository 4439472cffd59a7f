// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: captures from one of the cameras its enumerator lists.
package org.webrtc;

import java.util.Arrays;

class CameraCapturer extends FrameCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private String cameraName;

    CameraCapturer(CameraEnumerator enumerator, String cameraName) {
        this.enumerator = enumerator;
        this.cameraName = cameraName;
    }

    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            if (handler != null) handler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        int index = Arrays.asList(names).indexOf(cameraName);
        switchCamera(handler, names[(index + 1) % names.length]);
    }

    @Override
    public void switchCamera(CameraSwitchHandler handler, String name) {
        if (!Arrays.asList(enumerator.getDeviceNames()).contains(name)) {
            if (handler != null) handler.onCameraSwitchError("Attempted to switch to unknown camera device " + name);
            return;
        }
        cameraName = name;
        if (handler != null) handler.onCameraSwitchDone(enumerator.isFrontFacing(name));
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
