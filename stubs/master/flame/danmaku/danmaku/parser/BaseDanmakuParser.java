// Stand-in for DanmakuFlameMaster (a barrage renderer, not rebuilt): only the members BarrageManager calls.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.IDanmakus;

/** Gives a view its first items; the view hands it its displayer when it prepares. */
public abstract class BaseDanmakuParser {
    private Displayer displayer;

    protected abstract IDanmakus parse();

    public final IDanmakus getDanmakus() {
        return parse();
    }

    public Displayer getDisplayer() {
        return displayer;
    }

    public void setDisplayer(Displayer displayer) {
        this.displayer = displayer;
    }

    /** The screen a view draws on. */
    public static class Displayer {
        private final float density;

        public Displayer(float density) {
            this.density = density;
        }

        public float getDensity() {
            return density;
        }
    }
}
