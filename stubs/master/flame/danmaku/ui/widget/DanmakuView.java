// Stand-in for DanmakuFlameMaster (a barrage renderer, not rebuilt): only the members BarrageManager calls.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Keeps its items and draws each one on screen from its time for its duration: scrolling items
 * move right to left, top items stay centred, one line per item of each type.
 */
public class DanmakuView extends View implements IDanmakuView {
    private final IDanmakus items = new Danmakus();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DrawHandler.Callback callback;
    private DanmakuContext context;
    private boolean prepared, running, paused, released;
    private long base, pausedAt;

    public DanmakuView(Context context) {
        super(context);
    }

    @Override
    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    /** Takes the parser's items, gives it this screen's displayer, then reports prepared later. */
    @Override
    public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
        this.context = context;
        parser.setDisplayer(new BaseDanmakuParser.Displayer(getResources().getDisplayMetrics().density));
        IDanmakus first = parser.getDanmakus();
        if (first != null) for (BaseDanmaku item : first.items()) items.addItem(item);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (released) return;
                prepared = true;
                if (callback != null) callback.prepared();
            }
        });
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public void start() {
        running = true;
        paused = false;
        base = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    public void addDanmaku(BaseDanmaku item) {
        items.addItem(item);
        invalidate();
    }

    public List<BaseDanmaku> getItems() {
        return items.items();
    }

    /** Play time in ms since start, held while paused; 0 before start. */
    @Override
    public long getCurrentTime() {
        if (!running) return 0;
        return paused ? pausedAt : SystemClock.uptimeMillis() - base;
    }

    /** Callable from any thread, as the library's: the change is posted to the view. */
    @Override
    public void show() {
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(VISIBLE);
            }
        });
    }

    @Override
    public void hide() {
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(INVISIBLE);
            }
        });
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void pause() {
        if (!running || paused) return;
        pausedAt = getCurrentTime();
        paused = true;
    }

    @Override
    public void resume() {
        if (!paused) return;
        base = SystemClock.uptimeMillis() - pausedAt;
        paused = false;
        invalidate();
    }

    @Override
    public void release() {
        released = true;
        prepared = running = paused = false;
        callback = null;
        items.clear();
        invalidate();
    }

    /**
     * Does nothing in this stub, unlike DanmakuFlameMaster's DanmakuView, which draws the frame
     * rate on the view when this is turned on.
     */
    @Override
    public void showFPS(boolean show) {
    }

    /**
     * Ignores its argument in this stub, unlike DanmakuFlameMaster, where turning this on makes
     * items be drawn from cached bitmaps rather than redrawn each frame.
     */
    @Override
    public void enableDanmakuDrawingCache(boolean enable) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!running || context == null) return;
        long now = getCurrentTime();
        Map<Integer, Integer> lines = new HashMap<>();
        for (BaseDanmaku item : items.items()) {
            long age = now - item.getTime();
            long duration = item.duration != null ? item.duration.value : 0;
            if (age < 0 || age >= duration || item.text == null) continue;
            Integer line = lines.get(item.type);
            line = line == null ? 0 : line;
            lines.put(item.type, line + 1);
            Integer maxLines = context.maximumLines.get(item.type);
            if (maxLines != null && line >= maxLines) continue;

            String text = item.text.toString();
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(item.textSize * context.scaleTextSize);
            paint.setColor(item.textColor);
            paint.setShadowLayer(2, 1, 1, item.textShadowColor);
            float width = paint.measureText(text);
            float height = paint.descent() - paint.ascent();
            float x = item.type == BaseDanmaku.TYPE_SCROLL_RL
                    ? getWidth() - (getWidth() + width) * Math.min(1f, age * context.scrollSpeedFactor / duration)
                    : (getWidth() - width) / 2;
            float top = context.margin + line * (height + 2 * item.padding + context.margin);
            canvas.drawText(text, x + item.padding, top + item.padding - paint.ascent(), paint);
            if (item.borderColor != 0) {
                paint.clearShadowLayer();
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(item.borderColor);
                canvas.drawRect(x, top, x + width + 2 * item.padding, top + height + 2 * item.padding, paint);
            }
        }
        if (!paused) postInvalidateOnAnimation();
    }
}
