// Stand-in for DanmakuFlameMaster (a barrage renderer, not rebuilt): only the members BarrageManager calls.
package master.flame.danmaku.danmaku.model;

import java.util.List;

/** A view's items. */
public interface IDanmakus {
    void addItem(BaseDanmaku item);

    List<BaseDanmaku> items();

    void clear();
}
