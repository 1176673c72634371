// Stand-in for PLDroidShortVideo: microphone settings (the stand-in records no sound).
package com.qiniu.pili.droid.shortvideo;

public class PLMicrophoneSetting {
}
