// Stand-in for EasyRTMP's audio stream (microphone capture and AAC encoding in the native library,
// a device that isn't here): it only keeps whether it is recording; no audio reaches the pusher.
package org.easydarwin.easyrtmp.audio;

import org.easydarwin.easyrtmp.push.EasyRTMP;

public class AudioStream {
    private boolean mRecording;

    public AudioStream(EasyRTMP pusher) {
    }

    public void startRecord() {
        mRecording = true;
    }

    public void stop() {
        mRecording = false;
    }
}
