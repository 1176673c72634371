/*
 * Builds the setup screen entirely in code for one Activity and then drives it. build() creates
 * the root FrameLayout and keeps references to the title, percent, detail, step and tip views, the
 * custom Steps indicator and the Bar, so it must run before update(), showNotice() or stop() are
 * used. Tips rotate through a Handler loop that rotateTip() starts and stop() cancels.
 * showNotice() lays a blocking overlay onto that same root and records acceptance in the
 * SharedPreferences file named by brand.prefs. On API 28+ a window-insets listener adds the cutout
 * safe insets to the edge margins.
 */
package com.obdatia.f21;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// Setup screen: full-bleed brand art, a progress panel at the bottom with a
// step indicator, animated progress bar (pure Canvas) and rotating tips, plus a
// one-time notice overlay. Margins follow the display-cutout safe insets.
final class SetupUi {

    /**
     * Plain holder filled in by the caller. tips must be non-null, because rotateTip() reads its
     * length. accent is a full ARGB colour reused with swapped alpha. logoDp is the logo height in
     * dp.
     */
    static final class Brand {
        int accent;
        String wordmark, app, version, sizeText, prefs, site;
        int logoDp = 64;
        String[] tips;
    }

    private final Activity activity;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, and
     * the tip rotation runs on that thread.
     */
    private final Handler handler = new Handler();
    private final Brand brand;
    /**
     * Null until build() runs; showNotice() and the insets listener both attach to or mutate it.
     */
    private FrameLayout root;
    private Bar bar;
    private Steps steps;
    private TextView title, percent, detail, stepOf, tip;
    /**
     * Non-null exactly while the overlay is attached, which is what the early return in
     * showNotice() checks.
     */
    private View notice;
    private static final String NOTICE_KEY = "notice_v1";

    // "Before you play" pop-up: shown once, full-screen dimmer over the setup
    // art. Accept dismisses it for good.
    boolean noticeAccepted() {
        // Reads false when the key was never written, so a fresh install reports the notice as not
        // yet accepted.
        return activity.getSharedPreferences(brand.prefs, Context.MODE_PRIVATE).getBoolean(NOTICE_KEY, false);
    }

    /**
     * Requires build() to have run, since the scrim is added to root. A second call while the
     * overlay is up returns at once, and its onAccept is never run.
     */
    void showNotice(final Runnable onAccept) {
        if (notice != null) return;                              // already up
        FrameLayout scrim = new FrameLayout(activity);
        scrim.setBackgroundColor(0xD9060810);                    // dim the art
        scrim.setClickable(true);                                // swallow taps

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(26), dp(22), dp(26), dp(20));
        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(0xF2121722);
        cbg.setCornerRadius(dp(14));
        // Masks off the accent's alpha and substitutes 0x55, e.g. 0xFF33AAFF becomes 0x5533AAFF,
        // giving a faint tinted border.
        cbg.setStroke(dp(1), (brand.accent & 0x00FFFFFF) | 0x55000000);
        card.setBackground(cbg);

        card.addView(text("Before you play", 21, 0xFFFFFFFF, true));
        TextView sub = text(brand.app + " is a free fan project. Please read this once.", 13, 0xB3FFFFFF, false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sp.topMargin = dp(4); sp.bottomMargin = dp(14);
        card.addView(sub, sp);

        // 2-column grid so the points sit two-across
        final String[][] points = {
                {"Not affiliated with Lanrevo", brand.app + " is fan-made and non-commercial. It is not made, endorsed or supported by Lanrevo, the makers of Mobile Legends."},
                {"Free, always", "Everything in " + brand.app + " is free. Nobody can sell you the game, an account, Diamonds or skins. Anyone asking you to pay is scamming you."},
                {"Official downloads only", brand.site + " and cdn.downloads.example (or the FlyPlay app). Other sites, other-mirror.example included, are not ours and may carry malware."},
                {"Keep your password", "Staff will never ask for your password or a code. Don't share them with anyone."},
        };
        // Walks the points two at a time, so four points make two rows. An odd count leaves a
        // final row with one cell, which takes the full width through its weight.
        for (int i = 0; i < points.length; i += 2) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int j = i; j < i + 2 && j < points.length; j++) {
                View cell = point(points[j][0], points[j][1]);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
                // Only the first cell in a row gets the 18dp gutter, so the pair stays flush with
                // the card edges.
                cp.rightMargin = (j == i) ? dp(18) : 0;
                cp.bottomMargin = dp(12);
                row.addView(cell, cp);
            }
            card.addView(row);
        }

        TextView ok = text("I understand", 15, 0xFF0B0F18, true);
        ok.setGravity(Gravity.CENTER);
        GradientDrawable obg = new GradientDrawable();
        obg.setColor(brand.accent);
        obg.setCornerRadius(dp(24));
        ok.setBackground(obg);
        // Cancels the drop shadow that text() adds, because this label is dark text on the accent
        // pill.
        ok.setShadowLayer(0, 0, 0, 0);
        ok.setPadding(dp(28), dp(12), dp(28), dp(12));
        LinearLayout.LayoutParams okp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        okp.gravity = Gravity.END;
        okp.topMargin = dp(10);
        card.addView(ok, okp);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // apply() writes asynchronously. The overlay is then detached and the field
                // cleared before onAccept runs, so the callback is free to call showNotice()
                // again.
                activity.getSharedPreferences(brand.prefs, Context.MODE_PRIVATE).edit()
                        .putBoolean(NOTICE_KEY, true).apply();
                root.removeView(notice);
                notice = null;
                onAccept.run();
            }
        });

        // centered, capped width, scrollable if the screen is short
        ScrollView scroll = new ScrollView(activity);
        // The card keeps its own wrapped height and is only scrolled when it is taller than the
        // space available.
        scroll.setFillViewport(false);
        scroll.addView(card);
        // Width is the smaller of 720dp and the screen minus 16dp a side. At density 2 on a
        // 720px-wide screen, dp(720)=1440 and 720-64=656, so the card gets 656px.
        FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(
                Math.min(dp(720), screenW() - dp(32)), WRAP_CONTENT, Gravity.CENTER);
        wp.topMargin = wp.bottomMargin = dp(12);
        scrim.addView(scroll, wp);

        notice = scrim;
        root.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    // accent lead dot followed by a headline and body text
    private View point(String head, String body) {
        // The text column takes the remaining width through its weight, so long bodies wrap beside
        // the dot instead of pushing past the cell.
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        View dot = new View(activity);                          // accent lead dot
        GradientDrawable db = new GradientDrawable();
        db.setShape(GradientDrawable.OVAL);
        db.setColor(brand.accent);
        dot.setBackground(db);
        LinearLayout.LayoutParams dp_ = new LinearLayout.LayoutParams(dp(7), dp(7));
        dp_.topMargin = dp(7); dp_.rightMargin = dp(12);
        row.addView(dot, dp_);
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(text(head, 14, 0xFFFFFFFF, true));
        TextView b = text(body, 12.5f, 0xB9FFFFFF, false);
        b.setLineSpacing(0, 1.12f);
        col.addView(b);
        row.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        return row;
    }

    /**
     * Raw pixels, the same unit dp() returns, so the two can be compared directly.
     */
    private int screenW() {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Only stores its arguments; no views exist until build().
     */
    SetupUi(Activity activity, Brand brand) {
        this.activity = activity;
        this.brand = brand;
    }

    // Primary visual: full-bleed art, scrims, brand mark, progress panel.
    View build() {
        // Replaces any earlier root, so build() is meant to be called once and its result set as
        // the content view.
        root = new FrameLayout(activity);
        root.setBackgroundColor(Color.rgb(8, 10, 18));
        // let the art reach under the notch (applyCutout consumes it below)
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams wlp =
                    activity.getWindow().getAttributes();
            wlp.layoutInDisplayCutoutMode = WindowManager.LayoutParams
                    .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(wlp);
        }

        ImageView art = new ImageView(activity);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // asset() yields null on any failure, which leaves the ImageView empty so the dark root
        // colour shows.
        Bitmap bmp = asset("flylm/setup_bg.jpg");
        if (bmp != null) art.setImageBitmap(bmp);
        root.addView(art, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // top scrim so the brand mark reads over any art
        View tscrim = new View(activity);
        tscrim.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x99000000, 0x00000000}));
        root.addView(tscrim, new FrameLayout.LayoutParams(MATCH_PARENT, dp(110), Gravity.TOP));

        // bottom scrim so the progress panel always reads
        View scrim = new View(activity);
        scrim.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0xB0000000, 0xE6000000}));
        root.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, dp(250), Gravity.BOTTOM));

        // top-left mark
        LinearLayout mark = new LinearLayout(activity);
        mark.setOrientation(LinearLayout.HORIZONTAL);
        mark.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(activity);
        logo.setAdjustViewBounds(true);
        Bitmap lb = asset("flylm/setup_logo.png");
        if (lb != null) logo.setImageBitmap(lb);
        // Height is fixed at brand.logoDp, and adjustViewBounds lets the width follow the bitmap's
        // aspect ratio.
        mark.addView(logo, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(brand.logoDp)));
        // The wordmark is optional; without it the mark is the logo alone.
        if (brand.wordmark != null) {
            TextView word = text(brand.wordmark, 26, 0xFFFFFFFF, true);
            word.setLetterSpacing(0.04f);
            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            wp.leftMargin = dp(12);
            mark.addView(word, wp);
        }
        FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        mp.topMargin = dp(18); mp.leftMargin = dp(28);
        root.addView(mark, mp);

        // version tag top-right
        TextView ver = text(brand.version, 11, 0x99FFFFFF, false);
        FrameLayout.LayoutParams vp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        vp.topMargin = dp(16); vp.rightMargin = dp(20);
        root.addView(ver, vp);

        // progress panel at the bottom
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        // These 40dp side margins are the base values applyCutout() snapshots before adding the
        // insets.
        cp.leftMargin = cp.rightMargin = dp(40);
        cp.bottomMargin = dp(14);
        root.addView(card, cp);

        steps = new Steps(activity);
        // Fixed 330dp by 26dp; Steps.onDraw() spreads its three columns across this width.
        card.addView(steps, new LinearLayout.LayoutParams(dp(330), dp(26)));

        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.BOTTOM);
        title = text("Getting ready", 17, 0xFFFFFFFF, true);
        head.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        // Left blank here; update() fills it only for stages 1 and above.
        percent = text("", 26, 0xFFFFFFFF, false);
        percent.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        head.addView(percent);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hp.topMargin = dp(10);
        card.addView(head, hp);

        bar = new Bar(activity);
        LinearLayout.LayoutParams br = new LinearLayout.LayoutParams(MATCH_PARENT, dp(5));
        br.topMargin = dp(6); br.bottomMargin = dp(7);
        card.addView(bar, br);

        LinearLayout meta = new LinearLayout(activity);
        meta.setOrientation(LinearLayout.HORIZONTAL);
        // One line with an end ellipsis keeps a long status message from growing the panel.
        detail = text("Connecting…", 12.5f, 0xD9FFFFFF, false);
        detail.setSingleLine(true);
        detail.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(detail, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        stepOf = text("", 12.5f, 0x99FFFFFF, false);
        meta.addView(stepOf);
        card.addView(meta);

        tip = text("", 12, 0xB3FFFFFF, false);
        tip.setSingleLine(true);
        tip.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tp.topMargin = dp(12);
        card.addView(tip, tp);
        // Shows the first tip at once and schedules the next, starting a loop that keeps running
        // until stop() is called.
        rotateTip();

        // Passes the same LayoutParams objects already attached above; the listener edits them in
        // place.
        applyCutout(mark, mp, ver, vp, card, cp);
        return root;
    }

    // Snapshot the base margins and re-apply them plus the reported cutout
    // safe insets so the UI clears the notch (API 28+).
    private void applyCutout(final View mark, final FrameLayout.LayoutParams mp,
                             final View ver, final FrameLayout.LayoutParams vp,
                             final View card, final FrameLayout.LayoutParams cp) {
        // Below API 28 there is no cutout information, and the base margins stay as set.
        if (Build.VERSION.SDK_INT < 28) return;
        // Base margins are captured once, so each inset dispatch computes base plus inset instead
        // of adding to the last result. With a 56px base and an 80px inset, every dispatch yields
        // 136px rather than 136, then 216.
        final int mL = mp.leftMargin, vR = vp.rightMargin, cL = cp.leftMargin,
                cR = cp.rightMargin;
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                DisplayCutout dc = insets.getDisplayCutout();
                int left = (dc != null) ? dc.getSafeInsetLeft() : 0;
                int right = (dc != null) ? dc.getSafeInsetRight() : 0;
                mp.leftMargin = mL + left;
                vp.rightMargin = vR + right;
                cp.leftMargin = cL + left;
                cp.rightMargin = cR + right;
                mark.setLayoutParams(mp);
                ver.setLayoutParams(vp);
                card.setLayoutParams(cp);
                // Returns the insets object it was given.
                return insets;
            }
        });
    }

    /**
     * Counts the tips shown so far; the modulo in rotateTip() maps it onto the array.
     */
    private int tipAt;
    /**
     * Fades the tip out over 250ms, swaps the text when that finishes, then fades back in. Because
     * rotateTip() reposts this runnable, the cycle continues.
     */
    private final Runnable nextTip = new Runnable() {
        public void run() {
            tip.animate().alpha(0f).setDuration(250).withEndAction(new Runnable() {
                public void run() {
                    rotateTip();
                    tip.animate().alpha(1f).setDuration(250).start();
                }
            }).start();
        }
    };

    /**
     * Removing pending callbacks before posting keeps at most one rotation queued. With three
     * tips, tipAt values 0,1,2,3 show indexes 0,1,2,0. An empty array leaves the line blank, but
     * the timer still reposts.
     */
    private void rotateTip() {
        if (brand.tips.length > 0) {
            tip.setText("ⓘ  " + brand.tips[tipAt++ % brand.tips.length]);
        }
        handler.removeCallbacks(nextTip);
        handler.postDelayed(nextTip, 6500);
    }

    void stop() {
        // Cancels only the queued rotation; nothing else is torn down.
        handler.removeCallbacks(nextTip);
    }

    // stage 0 = idle, 1-3 = download/extract/verify, 4 = done.
    void update(int stage, int filePercent, String detailText) {
        // Stages 1 to 3 show filePercent, stage 4 and above show 100, and anything else shows 0
        // with a blank percent. For update(2, 40, null), the bar aims at 40, the title reads
        // "Extracting files", the percent shows "40%", the step line shows "Step 2 of 3", and the
        // detail is left unchanged.
        steps.set(stage);
        bar.setProgress(stage >= 1 && stage <= 3 ? filePercent : (stage >= 4 ? 100 : 0));
        switch (stage) {
            case 1: title.setText("Downloading game data"); break;
            case 2: title.setText("Extracting files"); break;
            case 3: title.setText("Verifying files"); break;
            case 4: title.setText("Ready"); break;
            default: title.setText("Getting ready");
        }
        percent.setText(stage >= 1 && stage <= 3 ? filePercent + "%"
                : (stage >= 4 ? "100%" : ""));
        stepOf.setText(stage >= 1 && stage <= 3 ? "Step " + stage + " of 3" : "");
        // A null detailText keeps whatever message was shown before.
        if (detailText != null) detail.setText(detailText);
    }

    // ---------------- views ----------------

    private static final String[] STEPS = {"Download", "Extract", "Verify"};

    /**
     * Draws three numbered dots joined by dashes. Step i+1 counts as done when stage is greater
     * than i+1 and as current when it is equal, so stage 4 marks all three done and stage 0 none.
     */
    final class Steps extends View {
        private int stage;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        Steps(Context c) { super(c); }

        void set(int s) {
            // Skips the redraw when the stage has not changed.
            if (s == stage) return;
            stage = s;
            invalidate();
        }

        protected void onDraw(Canvas cv) {
            float h = getHeight(), w = getWidth();
            float r = dp(8.5f);
            float y = h / 2f;
            p.setTextSize(dp(12.5f));
            p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

            // columns are packed, and only as wide as the labels need
            float[] cols = new float[3];
            float used = 0;
            for (int i = 0; i < 3; i++) {
                // A column is the dot's diameter, a 6dp spacer and the measured label width.
                cols[i] = r * 2 + dp(6) + p.measureText(STEPS[i]);
                used += cols[i];
            }
            // Leftover width is split into the two gaps between the three columns, with 1px kept
            // clear at each side and a 16dp minimum. For w=660 and used=500, the gap is
            // (660-500-2)/2=79px.
            float gap = Math.max(dp(16), (w - used - 2) / 2f);

            float x = 1;
            for (int i = 0; i < 3; i++) {
                boolean done = stage > i + 1, cur = stage == i + 1;
                float cx = x + r;
                if (i > 0) {    // connector dash from the previous dot
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(stage >= i + 1 ? brand.accent : 0x40FFFFFF);
                    // The dash runs from 8dp past the end of the previous column to 8dp before
                    // this dot. It turns accent once the stage has reached this step.
                    cv.drawRect(x - gap + dp(8), y - dp(0.75f),
                            x - dp(8), y + dp(0.75f), p);
                }
                // ring / fill
                if (done || cur) {
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(brand.accent);
                    cv.drawCircle(cx, y, r, p);
                } else {
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(dp(1.2f));
                    p.setColor(0x80FFFFFF);
                    cv.drawCircle(cx, y, r - dp(0.6f), p);
                }
                p.setStyle(Paint.Style.FILL);
                p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                // numeral / check
                p.setTextAlign(Paint.Align.CENTER);
                p.setColor((done || cur) ? 0xFF0B0F18 : 0xB3FFFFFF);
                p.setTextSize(dp(10.5f));
                // A check mark replaces the numeral when the step is done. The 3.8dp baseline
                // offset roughly centres the glyph in the dot.
                cv.drawText(done ? "✓" : String.valueOf(i + 1), cx,
                        y + dp(3.8f), p);
                // label
                p.setTextAlign(Paint.Align.LEFT);
                p.setTextSize(dp(12.5f));
                p.setColor(cur ? 0xFFFFFFFF : (done ? 0xD9FFFFFF : 0x80FFFFFF));
                p.setShadowLayer(dp(2), 0, dp(1), 0x99000000);
                cv.drawText(STEPS[i], cx + r + dp(6), y + dp(4.3f), p);
                // The Paint is shared by every draw call, so the label shadow is cleared to keep
                // the next dot and numeral unshadowed.
                p.clearShadowLayer();
                x += cols[i] + gap;
            }
        }
    }

    // Smoothly-animating accent progress bar.
    final class Bar extends View {
        /**
         * target is the clamped requested percent, and shown is the eased value actually drawn.
         */
        private float target, shown;
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        Bar(Context c) {
            super(c);
            track.setColor(0x33FFFFFF);
        }

        void setProgress(int pct) {
            // Clamps the input to 0..100, so -5 becomes 0 and 120 becomes 100.
            float value = Math.max(0, Math.min(100, pct));
            // A drop, such as going from a finished download at 100 to extraction at 0, snaps
            // straight down instead of animating backwards.
            if (value < target) shown = value;      // new stage restarts lower
            target = value;
            invalidate();
        }

        protected void onDraw(Canvas cv) {
            float h = getHeight(), w = getWidth(), rad = h / 2f;
            rect.set(0, 0, w, h);
            cv.drawRoundRect(rect, rad, rad, track);
            // Each frame closes 20% of the remaining gap. Moving from 0 towards 50 draws 10, then
            // 18, then 24.4, and so on.
            shown += (target - shown) * 0.2f;   // ease toward target
            // The fill is never narrower than the bar's height, so a round dot shows even at 0%.
            float frac = Math.max(h, w * shown / 100f);
            // The gradient spans only the filled width, fading from the accent at alpha 0xB0 to
            // the solid accent.
            fill.setShader(new LinearGradient(0, 0, frac, 0,
                    (brand.accent & 0x00FFFFFF) | 0xB0000000, brand.accent,
                    Shader.TileMode.CLAMP));
            rect.set(0, 0, frac, h);
            cv.drawRoundRect(rect, rad, rad, fill);
            // Keeps scheduling frames until shown is within 0.1 of target, and then stops
            // redrawing.
            if (Math.abs(target - shown) > 0.1f) postInvalidateOnAnimation();
        }
    }

    // ---------------- helpers ----------------

    private int dp(float v) {
        // Rounds to the nearest pixel. At density 2.75, 8.5dp is 23.375, plus 0.5 is 23.875, which
        // truncates to 23.
        return (int) (v * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns null on any Throwable while opening or decoding, so callers only need a null check.
     * The stream is closed in the finally block whether or not decoding succeeds.
     */
    private Bitmap asset(String name) {
        try {
            InputStream in = activity.getAssets().open(name);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The float setTextSize uses sp, so the text sizes passed here follow the user's font scale.
     */
    private TextView text(String s, float sp, int color, boolean medium) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        // drop shadow keeps text legible over the art
        t.setShadowLayer(dp(3), 0, dp(1), 0x99000000);
        t.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif",
                Typeface.NORMAL));
        return t;
    }
}
