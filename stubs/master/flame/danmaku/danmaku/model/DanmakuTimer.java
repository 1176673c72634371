// Stand-in for DanmakuFlameMaster (a barrage renderer, not rebuilt): only the members BarrageManager calls.
package master.flame.danmaku.danmaku.model;

/** A view's play time. */
public class DanmakuTimer {
    public long currMillisecond;
}
