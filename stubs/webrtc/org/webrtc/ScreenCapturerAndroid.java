// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: captures the screen at the size asked for; stopping it ends the media projection,
// whose callback hears onStop as on a device.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid extends FrameCapturer {
    private final MediaProjection.Callback mediaProjectionCallback;
    private boolean projecting;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        super.startCapture(width, height, framerate);
        projecting = true;
    }

    @Override
    public synchronized void stopCapture() {
        super.stopCapture();
        if (projecting) {
            projecting = false;
            mediaProjectionCallback.onStop();
        }
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
