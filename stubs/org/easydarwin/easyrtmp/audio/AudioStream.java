// Stand-in for EasyRTMP's audio stream (microphone capture and AAC encoding in the native library,
// a device that isn't here): it records nothing, so no audio reaches the pusher.
package org.easydarwin.easyrtmp.audio;

import org.easydarwin.easyrtmp.push.EasyRTMP;

public class AudioStream {
    public AudioStream(EasyRTMP pusher) {
    }

    public void startRecord() {
    }

    public void stop() {
    }
}
