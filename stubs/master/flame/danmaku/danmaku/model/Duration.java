// Stand-in for DanmakuFlameMaster (a barrage renderer, not rebuilt): only the members BarrageManager calls.
package master.flame.danmaku.danmaku.model;

/** How long an item stays on screen, in ms. */
public class Duration {
    public final long value;

    public Duration(long value) {
        this.value = value;
    }
}
