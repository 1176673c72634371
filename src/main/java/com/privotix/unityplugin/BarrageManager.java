/*
 * Lets a Unity caller attach scrolling text-comment overlays to existing web-view dialogs and
 * control them by numeric id. CreateBarrageView parses a JSON parameter string, builds a
 * DanmakuContext, wraps it with the dialog in a BarrageWrapper and stores that wrapper in a static
 * map under the string form of a counter. AddBarrage, the show, hide, pause and resume calls, and
 * DestroyBarrageView look the wrapper up by that id, and DestroyBarrageView also removes it. View
 * creation is posted to the UI thread, so until that posted work runs the view-dependent wrapper
 * methods do nothing or return defaults.
 */
package com.privotix.unityplugin;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.onevcat.uniwebview.UniWebViewDialog;
import com.onevcat.uniwebview.UniWebViewManager;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.Duration;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

import org.json.JSONObject;

public final class BarrageManager {
    /**
     * Owns one danmaku view together with its parser, context and host dialog. init creates the
     * view on the UI thread and adds it to the dialog. fini releases the view and drops every
     * reference, so later calls fall into the null checks.
     */
    static class BarrageWrapper {
        private BaseDanmakuParser mParser;
        private Dialog mDialog;
        private DanmakuContext mDanmakuContext;
        /**
         * Stays null until init has run and again after fini. Every method that reads it checks
         * for null first, and the prepared callback does too.
         */
        IDanmakuView mDanmakuView;

        public BarrageWrapper(Dialog dialog, DanmakuContext danmakuContext) {
            mDialog = dialog;
            mDanmakuContext = danmakuContext;

            // init, including adding the view to the dialog, runs later on the UI thread through
            // runSafelyOnUiThread. The constructor therefore returns before mDanmakuView is set.
            runSafelyOnUiThread(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            });
        }

        /**
         * Builds an unattached item of the given type from the context's factory. It returns null
         * after fini or when the factory throws, and AddBarrage then skips the item.
         */
        public BaseDanmaku createDanmaku(int type) {
            if (mDanmakuContext == null) return null;

            BaseDanmaku danmaku = null;
            try {
                danmaku = mDanmakuContext.mDanmakuFactory.createDanmaku(type, mDanmakuContext);
            } catch (Throwable e) {
            }
            return danmaku;
        }

        /**
         * AddBarrage uses this as the new item's start time so the item appears at the current
         * playback position. It is 0 before init has set the view or after fini.
         */
        public long getCurrentTime() {
            return (mDanmakuView != null) ? mDanmakuView.getCurrentTime() : 0;
        }

        public float getDensity() {
            float density = 1;
            try {
                // Text sizes in AddBarrage are scaled by the displayer density minus 0.6, so a
                // density of 3.0 gives 2.4. If the parser is not created yet or was released, this
                // line throws and the default of 1 is kept.
                density = mParser.getDisplayer().getDensity() - 0.6f;
            } catch (Throwable e) {
            }
            return density;
        }

        /**
         * An item that arrives before init has created the view is dropped, not queued.
         */
        public void addDanmaku(BaseDanmaku danmaku) {
            if (danmaku == null) return;
            if (mDanmakuView == null) return;

            mDanmakuView.addDanmaku(danmaku);
        }

        /**
         * show, hide, pause and resume act only once the view reports it is prepared. Calls made
         * earlier are ignored, not deferred.
         */
        public void show() {
            if (mDanmakuView != null && mDanmakuView.isPrepared()) {
                mDanmakuView.show();
            }
        }

        public void hide() {
            if (mDanmakuView != null && mDanmakuView.isPrepared()) {
                mDanmakuView.hide();
            }
        }

        public void pause() {
            if (mDanmakuView != null && mDanmakuView.isPrepared()) {
                // The paused check makes pause and resume idempotent, so a repeated call has the
                // same effect as a single one.
                if (!mDanmakuView.isPaused()) {
                    mDanmakuView.pause();
                }
            }
        }

        public void resume() {
            if (mDanmakuView != null && mDanmakuView.isPrepared()) {
                if (mDanmakuView.isPaused()) {
                    mDanmakuView.resume();
                }
            }
        }

        /**
         * This method is synchronized with init, so release cannot overlap view construction. If
         * fini runs before the posted init, init throws on the null dialog inside its catch and
         * adds no view.
         */
        public synchronized void fini() {
            if (mDanmakuView != null) {
                mDanmakuView.release();
                mDanmakuView = null;
            }
            this.mParser = null;
            this.mDanmakuContext = null;
            this.mDialog = null;
        }

        final synchronized void init() {
            try {
                // The parser yields an empty Danmakus collection. The view starts with no items,
                // and everything it shows comes from addDanmaku.
                mParser = new BaseDanmakuParser() {
                    @Override
                    protected IDanmakus parse() {
                        return new Danmakus();
                    }
                };

                mDanmakuView = new DanmakuView(mDialog.getContext());
                // Only the prepared callback does anything: it starts playback once preparation
                // completes. Its null check covers a fini that ran in the meantime.
                mDanmakuView.setCallback(new master.flame.danmaku.controller.DrawHandler.Callback() {
                    @Override
                    public void updateTimer(DanmakuTimer timer) {
                    }

                    @Override
                    public void drawingFinished() {
                    }

                    @Override
                    public void danmakuShown(BaseDanmaku danmaku) {
                    }

                    @Override
                    public void prepared() {
                        if (mDanmakuView != null) {
                            mDanmakuView.start();
                        }
                    }
                });
                // prepare hands the parser and context to the view. Completion is reported through
                // the prepared callback set above, which calls start.
                mDanmakuView.prepare(mParser, mDanmakuContext);
                mDanmakuView.showFPS(false);
                mDanmakuView.enableDanmakuDrawingCache(true);
                // Dialog.addContentView adds the full-size view on top of the dialog's existing
                // content rather than replacing it.
                mDialog.addContentView((View) mDanmakuView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } catch (Throwable e) {
            }
        }

    }

    private static final String TAG = "BarrageManager";
    private static String mGameObjectName = "";
    private static boolean mDebug = false;
    /**
     * Maps the decimal string of a view id to its wrapper. The map is created lazily by
     * addBarrageWrapper, so lookups before the first successful create return null.
     */
    private static HashMap<String/*id*/, BarrageWrapper> mBarrageWrapperDic;

    /**
     * Last id handed out. Ids start at 1 and rise by one per created wrapper, which leaves 0 free
     * to signal failure.
     */
    private static long mInstanceCount = 0;

    /**
     * Checks whether the danmaku library is present by loading one of its classes. Class.forName
     * throws rather than returning null when the class is absent, so the catch yields false.
     */
    public static boolean IsAvailable() {
        try {
            return Class.forName("master.flame.danmaku.danmaku.model.android.DanmakuContext") != null;
        } catch (Throwable e) {
        }
        return false;
    }

    public static void SetDebug(boolean debug) {
        mDebug = debug;
    }

    /**
     * Only records the game object name and logs when debug is on. A null name keeps the previous
     * one, and the parameter JSON is logged but not read.
     */
    public static void Init(String gameObjectName, String parametersJson) {
        if (gameObjectName != null) mGameObjectName = gameObjectName;
        if (mDebug) Utile.LogDebug(TAG, "Init, gameObjectName: " + mGameObjectName + ", parametersJson: " + parametersJson);
    }

    /**
     * Returns 0 when the JSON is invalid or lacks uniWebViewName, when no dialog is registered
     * under that name, or when construction throws.
     */
    public static long CreateBarrageView(String parametersJson) {
        long barrageViewId = 0;
        BarrageWrapper barrageWrapper = null;
        try {
            JSONObject parameters = new JSONObject(parametersJson);
            String uniWebViewName = parameters.getString("uniWebViewName");

			UniWebViewDialog dialog = UniWebViewManager.getInstance().getUniWebViewDialog(uniWebViewName);
            

			if (dialog == null) return 0;

            // Overlap prevention is enabled for right-to-left scrolling items and top-fixed items
            // only.
            HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<Integer, Boolean>();
            overlappingEnablePair.put(BaseDanmaku.TYPE_SCROLL_RL, true);
            overlappingEnablePair.put(BaseDanmaku.TYPE_FIX_TOP, true);

            DanmakuContext danmakuContext = DanmakuContext.create();
            danmakuContext.setDanmakuStyle(2, 3).setDuplicateMergingEnabled(false).setScrollSpeedFactor(1.0f).setScaleTextSize(1.0f).preventOverlapping(overlappingEnablePair).setDanmakuMargin(10);
            try {
                // maxLines is optional. When it is missing or not an integer, the inner catch
                // skips the limit; with "4", right-to-left scrolling items are limited to 4 lines.
                String maxLines = parameters.getString("maxLines");
                HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
                maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, Integer.valueOf(maxLines));
                danmakuContext.setMaximumLines(maxLinesPair);
            } catch (Throwable e) {
            }

            barrageWrapper = new BarrageWrapper(dialog, danmakuContext);

            // The counter advances only after the wrapper is built, so a failure earlier in this
            // method does not use up an id.
            mInstanceCount++;
            barrageViewId = mInstanceCount;

            addBarrageWrapper(String.valueOf(barrageViewId), barrageWrapper);
        } catch (Throwable e) {
            if (mDebug) Utile.LogError(TAG, "CreateBarrageView, Throwable: " + e.toString());
        }

        return barrageViewId;
    }

    /**
     * Builds one right-to-left scrolling item from danmakuJson and adds it at the view's current
     * time. Only text is required. Each optional field falls back to a default in its own catch,
     * so one bad field does not drop the item.
     */
    public static void AddBarrage(long barrageViewId, String danmakuJson) {
        BarrageWrapper barrageWrapper = getBarrageWrapper(String.valueOf(barrageViewId));
        if (barrageWrapper == null) return;

        try {
            JSONObject danmaku = new JSONObject(danmakuJson);
            String text = danmaku.getString("text");
            BaseDanmaku baseDanmaku = barrageWrapper.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
            if (baseDanmaku != null) {
                baseDanmaku.padding = 5;

                try {
                    // priority is cast to a byte, so values outside -128..127 wrap around; for
                    // example, 200 becomes -56. A missing or non-numeric value gives 0.
                    baseDanmaku.priority = (byte) Integer.parseInt(danmaku.getString("priority"));
                } catch (Throwable e) { baseDanmaku.priority = 0; }
                baseDanmaku.isLive = false;
                baseDanmaku.setTime(barrageWrapper.getCurrentTime());

                // Duration defaults to 6000 ms and is replaced only by a positive parsed value.
                // For example, "0" or "abc" keeps 6000, while "3000" gives 3000.
                long duration = 6000;
                try {
                    String miliseconds = danmaku.getString("durationMiliseconds");
                    if (miliseconds != null && !miliseconds.isEmpty()) {
                        Long durationMilisecondsParsed = Long.parseLong(miliseconds);
                        if (durationMilisecondsParsed > 0) {
                            duration = durationMilisecondsParsed;
                        }
                    }
                } catch (Throwable e) {}
                baseDanmaku.setDuration(new Duration(duration));
                baseDanmaku.text = text;

                try {
                    // The requested size is multiplied by getDensity. For example, "20" with a
                    // displayer density of 3.0 gives 20 × 2.4 = 48. Without a valid textSize the
                    // base is 25.
                    baseDanmaku.textSize = Float.parseFloat(danmaku.getString("textSize")) * (barrageWrapper.getDensity());
                } catch (Throwable e) { baseDanmaku.textSize = 25 * (barrageWrapper.getDensity()); }

                try {
                    // A "0x" prefix is rewritten to "#" before Color.parseColor, so "0xFF0000"
                    // parses as red. A missing or invalid value gives white, and the same pattern
                    // applies to the shadow and border colors.
                    baseDanmaku.textColor = Color.parseColor(danmaku.getString("textColor").replace("0x", "#"));
                } catch (Throwable e) { baseDanmaku.textColor = Color.WHITE; }

                try {
                    baseDanmaku.textShadowColor = Color.parseColor(danmaku.getString("textShadowColor").replace("0x", "#"));
                } catch (Throwable e) { baseDanmaku.textShadowColor = Color.WHITE; }

                try {
                    // borderColor is read only when hasBorder parses as true, case-insensitively.
                    // Otherwise the item keeps the border color it was created with.
                    boolean hasBorder = Boolean.parseBoolean(danmaku.getString("hasBorder"));
                    if (hasBorder) {
                        try {
                            baseDanmaku.borderColor = Color.parseColor(danmaku.getString("borderColor").replace("0x", "#"));
                        } catch (Throwable e) { baseDanmaku.borderColor = Color.WHITE; }
                    }
                } catch (Throwable e) {}

                barrageWrapper.addDanmaku(baseDanmaku);
            }
        } catch (Throwable e) {
            if (mDebug) Utile.LogError(TAG, "AddBarrage, Throwable: " + e.toString());
        }
    }

    public static void ShowBarrageView(long barrageViewId) {
        BarrageWrapper barrageWrapper = getBarrageWrapper(String.valueOf(barrageViewId));
        if (barrageWrapper != null) {
            barrageWrapper.show();
        }
    }

    public static void HideBarrageView(long barrageViewId) {
        BarrageWrapper barrageWrapper = getBarrageWrapper(String.valueOf(barrageViewId));
        if (barrageWrapper != null) {
            barrageWrapper.hide();
        }
    }

    public static void PauseBarrageView(long barrageViewId) {
        BarrageWrapper barrageWrapper = getBarrageWrapper(String.valueOf(barrageViewId));
        if (barrageWrapper != null) {
            barrageWrapper.pause();
        }
    }

    public static void ResumeBarrageView(long barrageViewId) {
        BarrageWrapper barrageWrapper = getBarrageWrapper(String.valueOf(barrageViewId));
        if (barrageWrapper != null) {
            barrageWrapper.resume();
        }
    }

    public static void DestroyBarrageView(long barrageViewId) {
        // The wrapper is removed before it is released, so later calls with the same id find
        // nothing and return at once.
        BarrageWrapper barrageWrapper = removeBarrageWrapper(String.valueOf(barrageViewId));
        if (barrageWrapper != null) {
            barrageWrapper.fini();
        }
    }

    private static void addBarrageWrapper(String key, BarrageWrapper wrapper) {
        try {
            // The map is created on first use.
            if (mBarrageWrapperDic == null) mBarrageWrapperDic = new HashMap<String, BarrageWrapper>();
            mBarrageWrapperDic.put(key, wrapper);
        } catch (Throwable e) {
            if (mDebug) Utile.LogError(TAG, "addBarrageWrapper, Throwable: " + e.toString());
        }
    }

    private static BarrageWrapper removeBarrageWrapper(String key) {
        if (mBarrageWrapperDic == null) return null;

        BarrageWrapper result = null;
        try {
            result = mBarrageWrapperDic.remove(key);
        } catch (Throwable e) {
            if (mDebug) Utile.LogError(TAG, "removeBarrageWrapper, Throwable: " + e.toString());
        }
        return result;
    }

    private static BarrageWrapper getBarrageWrapper(String key) {
        if (mBarrageWrapperDic == null) return null;

        BarrageWrapper result = null;
        try {
            result = mBarrageWrapperDic.get(key);
        } catch (Throwable e) {
            if (mDebug) Utile.LogError(TAG, "getBarrageWrapper, Throwable: " + e.toString());
        }
        return result;
    }

    private static void runSafelyOnUiThread(Runnable action) {

		// Runs action on the current Unity activity's UI thread and swallows anything it throws.
		// It logs only when Utile.isDebug() is true, not according to this class's mDebug.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					action.run();
				} catch (Throwable e) {
					if (Utile.isDebug()) Utile.LogError(TAG, "runSafelyOnUiThread, Throwable: " + e.toString());
				}
			}
		});
    }

}
