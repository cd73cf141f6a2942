/*
 * Root-based tuning screen built entirely in code. A startup thread asks for su and runs probeAll,
 * which finds the GPU devfreq node, a GPU cooling device, a block-device scheduler file, CPU
 * clusters and display refresh rates; it then posts buildDynamic to the UI thread. buildDynamic
 * rebuilds the scrolling content for the tab chosen in the custom nav bar. Kernel reads and writes
 * go through sh, which runs one "su -c" command and returns trimmed stdout. Button actions run on
 * new threads via mkBtn and post rebuilds back through the ui Handler. A one-time startup snapshot
 * lets restoreAll write original GPU and CPU limits back, and background styling persists in
 * SharedPreferences.
 */
package com.dallerix;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {

    /**
     * An empty value means the node has not been found yet. probeAll retries discovery only while
     * a path is empty, so once set, a path is kept for the life of the activity. DISK_PATH holds
     * the full path of the scheduler file, not the device directory.
     */
    private String GPU_PATH = "", THERMAL_GPU = "", DISK_PATH = "";
    /**
     * These are the default scheduler names shown as buttons. probeIoSchedulers replaces them with
     * the names the kernel lists for the chosen disk, but only when that list is non-empty.
     */
    private String[] IO_SCHEDULERS = {"mq-deadline","bfq","kyber","none"};
    /**
     * saveConfig overwrites this text file with per-cluster CPU percentages and creates the parent
     * directories first.
     */
    private static final String CFG = "/sdcard/ETA工作区/DalleRix.conf";
    /**
     * The position in this array is the tab index used by curTab, by the switch in buildDynamic
     * and by the nav bar cells. Its length sets how many equal-width cells the bar is divided
     * into.
     */
    private static final String[] TAB_NAMES = {"GPU","CPU","帧率","存储","日志","设置"};

    private boolean gpuSupported = false;
    private boolean ioSupported  = false;

    /**
     * root is the container that addText, card, buildLog and buildActionRow append to.
     * buildDynamic points it back at contentRoot before every rebuild.
     */
    private LinearLayout root;
    private LinearLayout contentRoot;  // inside ScrollView
    private LinearLayout tabBar;
    private LinearLayout outerLayout;  // root LinearLayout of entire app
    private LinearLayout logBar;

    /**
     * On return to the activity, only the frame-rate tab (index 2) is rebuilt, after 300 ms.
     * buildFpsCard reads the overlay permission and the service's running flag only at build time,
     * so this refresh picks up changes made in system settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (rooted && curTab == 2) {
            ui.postDelayed(this::buildDynamic, 300);
        }
    }

    // ── UI ──
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Each build of the GPU tab or log panel creates a new view and stores it here.
     * updateGpuStatus and log check for null because neither view exists until its tab has been
     * built once.
     */
    private TextView gpuStatus, logView;

    // ── 状态 ──
    private boolean rooted = false;
    /**
     * These values are read from GPU sysfs nodes and treated as Hz by fmt. A value of 0 means the
     * read failed or returned nothing.
     */
    private long gpuMaxHw=0, gpuMaxNow=0, gpuCur=0;
    /**
     * These hold cur_state and max_state of the THERMAL_GPU cooling device and fall back to 0 when
     * unreadable.
     */
    private int thermalState=0, thermalMax=0;
    /**
     * This flag is written to the config file as 0 or 1 and is cleared by restoreAll.
     */
    private boolean gpuThermalLocked = false;

    // ── 启动快照 ──
    private long snapGpuMax=0, snapGpuMin=0;
    /**
     * snapThermal and snapThermalPath are parallel: entry i holds {cur_state, max_state} and
     * "path|type" of the same cooling device.
     */
    private final List<int[]> snapThermal = new ArrayList<>();
    private final List<String> snapThermalPath = new ArrayList<>();
    /**
     * There is one entry per CPU directory that has scaling_max_freq, in ascending CPU number.
     * restoreAll pairs entries with CPUs by walking the numbers in the same order with the same
     * existence check.
     */
    private final List<Integer> snapCpuMax = new ArrayList<>();
    private final List<Integer> snapCpuMin = new ArrayList<>();
    /**
     * takeSnapshot runs only while this is false. Later probes therefore never overwrite the
     * original values with tuned ones.
     */
    private boolean snapshotReady = false;
    /**
     * These are defaults until probeRefresh replaces them. curRefresh is also the lock target
     * chosen on the frame-rate slider.
     */
    private int curRefresh = 60, peakRefresh = 120;

    // ── 帧率锁定 ──
    private String fpsTargetPkg = "";
    /**
     * This is set by applyFpsLock and cleared by releaseFpsLock. It lives only in memory, so a new
     * activity instance always starts unlocked.
     */
    private boolean fpsLockOn = false;

    // ── 背景样式 ──
    // 0=纯色 1=渐变 2=图片
    private int bgMode = 0;
    /**
     * These two defaults are repeated in loadTheme's fallbacks and in the restore-default button.
     * Changing one place without the others makes them disagree.
     */
    private int bgColor1 = 0xFF0E1015;  // 默认深色
    private int bgColor2 = 0xFF1A1D26;
    private String bgImagePath = "";
    private Bitmap bgBitmap = null;
    private ImageView bgImageView = null;
    private LinearLayout bgLayer = null;

    /** 从磁盘加载背景图片并缩放 */
    private void loadBgImage() {
        // Decodes bgImagePath into bgBitmap. Any failure, a missing path or an undecodable file
        // leaves bgBitmap null, and applyBackground then falls back to the solid colour.
        try {
            if (bgImagePath.isEmpty()) { bgBitmap = null; return; }
            File f = new File(bgImagePath);
            if (!f.exists()) { bgBitmap = null; return; }
            // 缩放以节省内存：解码为适中尺寸
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A sample size of 2 keeps every second pixel in each dimension. A 4000×3000 image
            // decodes as 2000×1500, about a quarter of the full-size memory.
            opts.inSampleSize = 2; // 半尺寸
            bgBitmap = BitmapFactory.decodeFile(bgImagePath, opts);
        } catch (Exception e) { bgBitmap = null; }
    }

    /** 应用背景到主布局 */
    private void applyBackground() {
        // Guard for calls made before onCreate has assigned the outer layout.
        if (outerLayout == null) return;
        // Image mode needs a decoded bitmap. When bgMode is 2 but the bitmap is null, the bgMode
        // == 1 test fails and the solid-colour branch runs.
        if (bgMode == 2 && bgBitmap != null) {
            // 图片模式：position=0 图片, position=1 暗化蒙版
            BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), bgBitmap);
            ColorDrawable overlay = new ColorDrawable(0x66000000); // 40% 黑色蒙版
            LayerDrawable stack = new LayerDrawable(new Drawable[]{bmpDrawable, overlay});
            // A zero inset on layer 1 makes the dimming overlay cover exactly the same bounds as
            // the image under it.
            stack.setLayerInset(1, 0, 0, 0, 0);
            outerLayout.setBackground(stack);
        } else if (bgMode == 1) {
            // 渐变模式
            GradientDrawable grad = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{bgColor1, bgColor2}
            );
            outerLayout.setBackground(grad);
        } else {
            // 纯色模式
            outerLayout.setBackgroundColor(bgColor1);
        }
    }

    /** 保存背景配置 */
    private void saveTheme() {
        // Writes all four theme keys in one editor; apply() commits them asynchronously. loadTheme
        // reads the same keys back with the same defaults.
        try {
            // 存入 SharedPreferences
            android.content.SharedPreferences p =
                getSharedPreferences(PREF, MODE_PRIVATE);
            p.edit()
                .putInt("mode", bgMode)
                .putInt("c1", bgColor1)
                .putInt("c2", bgColor2)
                .putString("img", bgImagePath)
                .apply();
        } catch(Exception e) {}
    }
    /**
     * This preference file name is shared by saveTheme and loadTheme.
     */
    private static final String PREF = "ls_theme";

    /** 加载背景配置 */
    private void loadTheme() {
        try {
            android.content.SharedPreferences p =
                getSharedPreferences(PREF, MODE_PRIVATE);
            // The fallback values match the field initialisers, so a first launch with no saved
            // theme behaves like "restore default".
            bgMode = p.getInt("mode", 0);
            bgColor1 = p.getInt("c1", 0xFF0E1015);
            bgColor2 = p.getInt("c2", 0xFF1A1D26);
            bgImagePath = p.getString("img", "");
            // Only image mode decodes a bitmap at load time. Nothing is painted here because the
            // layout does not exist yet.
            if (bgMode == 2 && !bgImagePath.isEmpty()) loadBgImage();
        } catch(Exception e) {}
    }

    // ══════════════════════════════════════════
    // 生命周期
    // ══════════════════════════════════════════

    @Override
    protected void onCreate(Bundle b) {
        // The order matters here. loadTheme runs first so the saved theme is already loaded
        // when the outer layout is painted.
        super.onCreate(b);
        loadTheme();
        // 主布局：背景色 + 内容 + Tab 栏
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // The saved solid, gradient or image background is painted at creation by
        // applyBackground, which the settings actions also call.
        outerLayout = content;
        applyBackground();

        // The scroll view gets zero height with weight 1, so it takes all vertical space left over
        // after the tab bar added below it.
        SmartScrollView sv = new SmartScrollView(this);
        sv.setBackgroundColor(0x00000000);
        LinearLayout.LayoutParams svWeight = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        content.addView(sv, svWeight);

        contentRoot = new LinearLayout(this);
        contentRoot.setOrientation(LinearLayout.VERTICAL);
        // 状态栏高度（全面屏打孔/刘海兼容）
        int statusBarH = 0;
        // The status_bar_height dimen is looked up by name. If it is missing the identifier is 0
        // and the top padding is just 8dp.
        try {
            int id = getResources().getIdentifier("status_bar_height","dimen","android");
            if (id > 0) statusBarH = getResources().getDimensionPixelSize(id);
        } catch(Exception ignored) {}
        contentRoot.setPadding(dp(16), statusBarH + dp(8), dp(16), dp(16));
        sv.addView(contentRoot);
        // root must point at contentRoot before any build helper runs, because they all append to
        // root.
        root = contentRoot; // 后续 build 方法往 contentRoot 里加

        // Tab 栏
        tabBar = new LinearLayout(this);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setBackgroundColor(0x00000000);
        tabBar.setPadding(dp(4), dp(6), dp(4), dp(6));
        LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The tab bar is added after the scroll view, so it sits at the bottom of the vertical
        // layout.
        content.addView(tabBar, tabLp);
        buildTabBar();

        setContentView(content);

        // 显示加载提示
        // This placeholder is posted so it runs after setContentView. It stays until the root
        // thread posts buildDynamic, which clears contentRoot.
        ui.post(() -> {
            contentRoot.removeAllViews();
            root = contentRoot;
            TextView tv = new TextView(this);
            tv.setText("LS 线程优化");
            tv.setTextColor(0xFFFFFFFF); tv.setTextSize(22); tv.setTypeface(null, Typeface.BOLD);
            tv.setGravity(Gravity.CENTER); tv.setPadding(0, dp(40), 0, dp(12));
            contentRoot.addView(tv);
            TextView tip = new TextView(this);
            tip.setText("正在申请 Root 权限...\n请在弹窗中点击「允许」");
            tip.setTextColor(0xFF9CA3AF); tip.setTextSize(13);
            tip.setGravity(Gravity.CENTER);
            contentRoot.addView(tip);
        });

        // requestRoot may wait up to 15 seconds per attempt for the su prompt, and every probe
        // starts processes, so all of this runs off the main thread. The rooted flag and the
        // probed fields are set here and read on the UI thread after buildDynamic is posted.
        new Thread(() -> {
            rooted = requestRoot();
            probeAll();
            ui.post(this::buildDynamic);
        }).start();
    }

    // Tab bar
    private void buildTabBar() {
        // Clearing first prevents a second nav bar being stacked if this method is called again.
        tabBar.removeAllViews();
        LiquidGlassNav nav = new LiquidGlassNav(this);
        // The listener runs on the UI thread from a touch. curTab is updated before buildDynamic
        // so the new tab's content is built, then the indicator is animated to the tab.
        nav.setOnTabSelectedListener(tab -> {
            curTab = tab;
            buildDynamic();
            nav.setSelected(tab, true);
        });
        // At construction the view has no width yet, so this call parks the indicator at 0.
        // onSizeChanged places it correctly once the bar is laid out.
        nav.setSelected(curTab, false);
        tabBar.addView(nav, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(72)));
    }

    private interface OnTabSelected { void onSelect(int tab); }

    // Liquid Ether 导航栏
    private class LiquidGlassNav extends View {
        /**
         * The custom bar draws a rounded glass panel, two drifting radial glows driven by phase, a
         * capsule centred at indX, and an icon plus label per tab. A tap or horizontal drag picks
         * a tab by dividing the touch x by the cell width.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path path = new Path();

        /**
         * indX is the capsule's current centre in pixels and indTarget is its destination. phase
         * is the glow angle from 0 to 2π supplied by flowAnim.
         */
        private float indX = 0, indTarget = 0, phase = 0;
        private float touchX = 0;
        private boolean touching = false;
        private ValueAnimator indAnim, flowAnim;
        private OnTabSelected onTabSelected;

        /**
         * The icons follow the order of TAB_NAMES. onDraw draws "●" for any tab index without an
         * icon.
         */
        private final String[] icons = {"▣","▤","◈","▥","≡","⚙"};

        /**
         * onDraw uses setShadowLayer on a rounded rect. Shadows on non-text shapes render only in
         * software on hardware-accelerated views before API 28, hence the software layer. The glow
         * animation starts immediately.
         */
        LiquidGlassNav(Context c) { super(c); setLayerType(LAYER_TYPE_SOFTWARE, null); startFlow(); }

        void setOnTabSelectedListener(OnTabSelected l) { onTabSelected = l; }

        private void startFlow() {
            // One full 2π cycle takes 4.2 s and repeats forever. A null interpolator makes the
            // progression linear, so the glows move at constant angular speed.
            flowAnim = ValueAnimator.ofFloat(0, (float)(Math.PI*2));
            flowAnim.setDuration(4200); flowAnim.setRepeatCount(ValueAnimator.INFINITE);
            flowAnim.setInterpolator(null);
            flowAnim.addUpdateListener(a -> { phase = (float)a.getAnimatedValue(); invalidate(); });
            flowAnim.start();
        }

        /**
         * Computes the centre x of a tab cell. With width 1080 px and 6 tabs, cellW is 180 and tab
         * 2 gives 2×180+90 = 450.
         */
        void setSelected(int tab, boolean animate) {
            int w = getWidth();
            // Before layout the width is 0, so the indicator is parked at 0. onSizeChanged calls
            // this again with the real width.
            if (w <= 0) { indTarget = 0; indX = 0; return; }
            float cellW = w / (float)TAB_NAMES.length;
            indTarget = tab * cellW + cellW * 0.5f;
            // The nav listener and onTouchEvent both call this with animate true for one release.
            // The second call cancels the first animator and starts again from the current indX
            // toward the same target.
            if (animate && indAnim != null && indAnim.isRunning()) indAnim.cancel();
            if (!animate) { indX = indTarget; invalidate(); return; }
            // Animating from the current indX lets an interrupted drag or animation continue from
            // wherever the capsule is now.
            indAnim = ValueAnimator.ofFloat(indX, indTarget);
            indAnim.setDuration(320);
            indAnim.setInterpolator(new DecelerateInterpolator(1.6f));
            indAnim.addUpdateListener(a -> { indX = (float)a.getAnimatedValue(); invalidate(); });
            indAnim.start();
        }

        /**
         * After any resize the indicator is re-placed on the current tab without animation.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w,h,ow,oh); setSelected(curTab, false); }

        /**
         * Detaching, when the activity is destroyed, stops the endless glow animation, which
         * would otherwise keep running and hold this view and the activity.
         */
        @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); flowAnim.cancel(); }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // r is half the inner height, so the panel ends are full semicircles. At h = 216 px
            // with a 18 px pad, bh is 180 and r is 90.
            float pad = dp(6), bh = h - pad*2, r = bh/2;
            int n = TAB_NAMES.length;
            float cellW = w / n;

            // 玻璃底板
            rect.set(pad, pad, w-pad, h-pad);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x991A1D26);
            canvas.drawRoundRect(rect, r, r, paint);
            paint.setShader(new LinearGradient(0, pad, 0, h-pad,
                new int[]{0x44FFFFFF, 0x11FFFFFF, 0x00000000},
                new float[]{0f,0.42f,1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, r, r, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setShader(new LinearGradient(0, pad, 0, h-pad,
                new int[]{0x55FFFFFF, 0x11FFFFFF, 0x33FFFFFF},
                null, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, r, r, paint);
            paint.setShader(null);

            // 液体光团
            paint.setStyle(Paint.Style.FILL);
            // The first glow centre swings ±32% of the width and ±22% of the height, with its y
            // frequency 1.4 times x. Filling the panel rect with the radial shader keeps the glow
            // inside the panel shape.
            float light1X = w*0.5f + (float)Math.cos(phase)*w*0.32f;
            float light1Y = h*0.5f + (float)Math.sin(phase*1.4)*h*0.22f;
            glowPaint.setShader(new RadialGradient(light1X, light1Y, cellW*0.95f,
                new int[]{0x336366F1, 0x113366F1, 0x00000000},
                new float[]{0f,0.5f,1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, r, r, glowPaint);
            glowPaint.setShader(null);
            // The second glow is offset by 2.2 rad with different swing ratios and a smaller
            // radius, so the two centres never coincide in a fixed pattern.
            float light2X = w*0.5f + (float)Math.cos(phase+2.2f)*w*0.30f;
            float light2Y = h*0.5f + (float)Math.sin(phase*1.1f+1.4f)*h*0.24f;
            glowPaint.setShader(new RadialGradient(light2X, light2Y, cellW*0.80f,
                new int[]{0x22A855F7, 0x08A855F7, 0x00000000},
                new float[]{0f,0.5f,1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, r, r, glowPaint);
            glowPaint.setShader(null);

            // 选中胶囊
            float indW = cellW*0.72f, indH = bh - dp(4);
            float indL = indX - indW/2, indT = pad+dp(2);
            rect.set(indL, indT, indL+indW, indT+indH);
            float indR = indH/2;
            // The shadow is set only for the capsule fill and cleared right after, so the sheen
            // and border drawn next carry no shadow.
            paint.setShadowLayer(dp(8), 0, dp(2), 0x886366F1);
            paint.setShader(new LinearGradient(indL, indT, indL, indT+indH,
                new int[]{0x556366F1, 0x336366F1}, null, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, indR, indR, paint);
            paint.setShader(null);
            paint.clearShadowLayer();
            paint.setColor(0x33FFFFFF);
            // The highlight covers the top 45% of the capsule, inset 2dp, with slightly tighter
            // corners.
            rect.set(indL+dp(2), indT+dp(2), indL+indW-dp(2), indT+indH*0.45f);
            canvas.drawRoundRect(rect, indR*0.8f, indR*0.8f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(0x66A5B4FC);
            rect.set(indL, indT, indL+indW, indT+indH);
            canvas.drawRoundRect(rect, indR, indR, paint);
            paint.setStyle(Paint.Style.FILL);

            // 图标 + 文字
            for (int i = 0; i < n; i++) {
                float cx = i*cellW+cellW*0.5f;
                boolean on = i == curTab;
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(dp(19));
                textPaint.setTypeface(on?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);
                if (on) {
                    textPaint.setColor(0xFFFFFFFF);
                    textPaint.setShadowLayer(dp(6), 0,0, 0xAA6366F1);
                } else {
                    textPaint.setColor(0xFF6B7280);
                    textPaint.clearShadowLayer();
                }
                canvas.drawText(i<icons.length?icons[i]:"●", cx, h*0.46f, textPaint);
                // The shadow is cleared before the label, so only the selected icon glows.
                textPaint.clearShadowLayer();
                textPaint.setTextSize(dp(10));
                textPaint.setTypeface(Typeface.DEFAULT);
                textPaint.setColor(on?0xFFE0E7FF:0xFF4B5563);
                canvas.drawText(i<TAB_NAMES.length?TAB_NAMES[i]:"", cx, h*0.76f, textPaint);
            }
        }

        private float downX = 0, downY = 0;
        /**
         * moved and dragging are always set together, so any release without a drag takes the tap
         * branch.
         */
        private boolean moved = false;
        private boolean dragging = false;

        /**
         * Returning true on ACTION_DOWN makes this view receive the rest of the gesture.
         * ACTION_CANCEL is handled like ACTION_UP, so a cancelled gesture also selects the tab
         * under its last x.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float w = getWidth(), cellW = w/TAB_NAMES.length;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX(); downY = e.getY();
                    touchX = downX; touching = true; moved = false; dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // 移动距离超过阈值才开始拖拽
                    if (Math.abs(e.getX() - downX) > dp(8)) {
                        moved = true;
                        dragging = true;
                        indX = e.getX(); invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touching = false;
                    if (dragging) {
                        // 拖拽结束→吸附最近 tab
                        int nt = (int)(e.getX() / cellW);
                        if (nt < 0) nt = 0; if (nt >= TAB_NAMES.length) nt = TAB_NAMES.length - 1;
                        if (onTabSelected != null) onTabSelected.onSelect(nt);
                        setSelected(nt, true);
                    } else if (!moved) {
                        // 轻点→直接跳转到点击位置
                        int nt = (int)(e.getX() / cellW);
                        if (nt < 0) nt = 0; if (nt >= TAB_NAMES.length) nt = TAB_NAMES.length - 1;
                        if (onTabSelected != null) onTabSelected.onSelect(nt);
                        setSelected(nt, true);
                    }
                    return true;
            }
            return super.onTouchEvent(e);
        }
    }

    /**
     * This index into TAB_NAMES is read by the nav bar's onDraw and by buildDynamic, and written
     * by the nav listener.
     */
    private int curTab = 0;

    private void buildStatic() {
        TextView tv = new TextView(this);
        tv.setText("LS 线程优化");
        tv.setTextColor(0xFFFFFFFF); tv.setTextSize(26); tv.setTypeface(null, Typeface.BOLD);
        tv.setGravity(Gravity.CENTER); root.addView(tv);
        TextView sub = new TextView(this);
        sub.setText("GPU · CPU · IO 综合调度");
        sub.setTextColor(0xFF4B5563); sub.setTextSize(11); sub.setGravity(Gravity.CENTER);
        sub.setPadding(0,dp(4),0,dp(20)); root.addView(sub);
    }

    /**
     * Rebuilds the whole tab from scratch from the current fields. Any view state not stored in a
     * field, such as typed text or an unsaved slider position, is lost. Most actions change fields
     * and then post this method to show the result.
     */
    private void buildDynamic() {
        if (contentRoot == null) return; // 保护：Activity 尚未初始化
        contentRoot.removeAllViews();
        root = contentRoot; // 让 build 方法写入 contentRoot
        TextView tabTitle = new TextView(this);
        tabTitle.setText(TAB_NAMES[curTab]);
        tabTitle.setTextColor(0xFFFFFFFF);
        tabTitle.setTextSize(20);
        tabTitle.setTypeface(null, Typeface.BOLD);
        tabTitle.setGravity(Gravity.CENTER);
        tabTitle.setPadding(0, dp(4), 0, dp(14));
        contentRoot.addView(tabTitle);

        // Without root, every tab shows the same warning, a retry button and the log panel.
        if (!rooted) {
            addText("⚠ 未获得 Root 权限", 0xFFFF5252, 14);
            addText("本软件需要 Root 才能调整系统参数", 0xFF6B7280, 12);
            // The retry action runs on a mkBtn worker thread, so requestRoot's blocking wait does
            // not hold the UI. buildLog runs first so the retry's log lines have a view to land
            // in.
            Button retry = mkBtn("重新申请 Root", 0xFF6366F1, () -> {
                log("重新申请 Root...");
                if (requestRoot()) { rooted = true; probeAll(); }
                ui.post(this::buildDynamic);
            });
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1,-2);
            rp.topMargin = dp(12); contentRoot.addView(retry, rp);
            buildLog(); return;
        }

        // The case values follow TAB_NAMES. Tab 3 shows both the IO and memory sections, and tab 4
        // fills the log with dumpsys output.
        switch (curTab) {
            case 0: buildGpuCard(); buildActionRow(); break;
            case 1: buildCpuSection(); buildActionRow(); break;
            case 2: buildFpsCard(); break;
            case 3: buildIoSection(); buildMemSection(); break;
            case 4: buildLog(); refreshLog(); break;
            case 5: buildSettings(); break;
        }
    }

    // ══════════════════════════════════════════
    // GPU 卡片
    // ══════════════════════════════════════════
    private void buildGpuCard() {
        // Builds the GPU card from values of the last probeGpu call. The slider maps a percentage
        // of the hardware maximum to the max_freq node.
        LinearLayout c = card();
        addText2(c, "GPU", Color.WHITE, 16, true);

        // Without a usable node, the card keeps only its title and this message.
        if (!gpuSupported || GPU_PATH.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setText("本机未检测到可调的 GPU 频率节点\n部分机型需内核支持 devfreq");
            tv.setTextColor(0xFF6B7280); tv.setTextSize(11); tv.setPadding(0,dp(6),0,dp(4));
            c.addView(tv); return;
        }

        gpuStatus = new TextView(this);
        gpuStatus.setTextColor(0xFF9CA3AF); gpuStatus.setTextSize(11);
        gpuStatus.setTypeface(Typeface.MONOSPACE); gpuStatus.setPadding(0,dp(8),0,dp(10));
        c.addView(gpuStatus);
        // The freshly created status view is filled from the stored probe values without reading
        // sysfs again.
        updateGpuStatus();

        TextView fl = new TextView(this);
        fl.setText("GPU 频率上限");
        fl.setTextColor(0xFF9CA3AF); fl.setTextSize(11); fl.setPadding(0,dp(10),0,dp(2));
        c.addView(fl);

        TextView fVal = new TextView(this);
        fVal.setText(fmt(gpuMaxNow) + " / 硬件 " + fmt(gpuMaxHw));
        fVal.setTextColor(0xFF60A5FA); fVal.setTextSize(12);
        c.addView(fVal);

        SeekBar fbar = new SeekBar(this);
        fbar.setMax(100);
        // The start position is the current cap as a percentage of hardware max. A 600 MHz cap on
        // 800 MHz hardware gives 75; an unknown hardware max shows 100.
        fbar.setProgress(gpuMaxHw > 0 ? (int)(gpuMaxNow * 100 / gpuMaxHw) : 100);
        fbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                // Progress below 30 is pushed back to 30. That setProgress call re-enters this
                // callback with fromUser false, which updates the label but writes nothing.
                if (p < 30) { s.setProgress(30); p = 30; }
                // For example, 800000000 × 45 / 100 = 360000000, shown as "360 MHz". stderr is
                // discarded, so a rejected value fails silently.
                long f = gpuMaxHw * p / 100;
                fVal.setText(fmt(f) + " / 硬件 " + fmt(gpuMaxHw));
                // Only user drags write to the node, and only with a known hardware maximum. Each
                // progress step during a drag issues its own su command.
                if (u && !GPU_PATH.isEmpty() && gpuMaxHw > 0)
                    sh("echo "+f+" > "+GPU_PATH+"/max_freq 2>/dev/null");
            }
            @Override public void onStartTrackingTouch(SeekBar s){}
            @Override public void onStopTrackingTouch(SeekBar s){
                // On release the node is read back, so the label shows the value the kernel
                // actually kept rather than the requested one.
                probeGpu(); ui.post(()-> { updateGpuStatus(); fVal.setText(fmt(gpuMaxNow) + " / 硬件 " + fmt(gpuMaxHw)); });
            }
        });
        c.addView(fbar);
    }

    /**
     * Does nothing when the GPU tab has not been built.
     */
    private void updateGpuStatus() {
        if (gpuStatus == null) return;
        if (GPU_PATH.isEmpty()) { gpuStatus.setText("本机不支持"); return; }
        StringBuilder sb = new StringBuilder();
        sb.append("硬件上限  ").append(fmt(gpuMaxHw));
        sb.append("\n当前上限  ").append(fmt(gpuMaxNow));
        sb.append("\n实时频率  ").append(fmt(gpuCur));
        sb.append("\n温控状态  ").append(thermalState).append(" / ").append(thermalMax);
        gpuStatus.setText(sb.toString());
    }

    /**
     * Treats the argument as Hz and rounds to whole MHz: 585000000 gives "585 MHz". Zero or
     * negative, used for unread values, gives "-".
     */
    private String fmt(long hz) {
        if (hz<=0) return "-";
        return String.format("%.0f MHz", hz/1e6);
    }

    // ══════════════════════════════════════════
    // CPU 集群卡片
    // ══════════════════════════════════════════
    private static class Cluster {
        /**
         * Holds CPUs that share one cpuinfo_max_freq value. minFreq and maxFreq keep the units of
         * the cpufreq files. curPercent is the slider position that applyAll maps into that range.
         */
        String name; int[] cpus; long minFreq, maxFreq; int curPercent=100;
    }
    /**
     * probeThermalNodes rebuilds these two parallel lists: {cur_state, max_state} and "path|type"
     * for the same device at the same index.
     */
    private final List<int[]> thermalNodes = new ArrayList<>();
    private final List<String> thermalPaths = new ArrayList<>();
    /**
     * After probeCpu these are sorted by ascending maxFreq. preset and the naming code treat index
     * 0 as small cores and the last index as big cores. probeCpu fills a new list and then swaps
     * it in, so a reader on another thread never sees it half-filled.
     */
    private volatile List<Cluster> clusters = new ArrayList<>();

    /**
     * Adds one card per cluster. Slider moves change only curPercent in memory; nothing reaches
     * sysfs until the Apply button runs applyAll.
     */
    private void buildCpuSection() {
        addText("CPU 集群", 0xFF6B7280, 12);
        for (int i=0; i<clusters.size(); i++) {
            Cluster cl = clusters.get(i);
            LinearLayout c = card();

            // 标题行
            LinearLayout hl = new LinearLayout(this);
            hl.setOrientation(LinearLayout.HORIZONTAL);
            TextView nm = new TextView(this);
            nm.setText(cl.name); nm.setTextColor(0xFFE5E7EB); nm.setTextSize(14); nm.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0,-2,1);
            hl.addView(nm, nlp);
            TextView pk = new TextView(this);
            pk.setText(fmt(cl.maxFreq * 1000));
            pk.setTextColor(0xFF60A5FA); pk.setTextSize(12);
            hl.addView(pk);
            c.addView(hl);

            TextView cores = new TextView(this);
            cores.setText("核心 " + rangeStr(cl.cpus));
            cores.setTextColor(0xFF4B5563); cores.setTextSize(10); cores.setPadding(0,dp(2),0,dp(6));
            c.addView(cores);

            // 上限数值
            TextView capVal = new TextView(this);
            capVal.setText("上限 " + cl.curPercent + "%");
            capVal.setTextColor(0xFFD1D5DB); capVal.setTextSize(11);
            c.addView(capVal);

            SeekBar sb = new SeekBar(this);
            sb.setMax(100); sb.setProgress(cl.curPercent);
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onProgressChanged(SeekBar s,int p,boolean u){
                    // The 25% floor uses the same re-entrant setProgress pattern as the GPU
                    // slider.
                    if(p<25){s.setProgress(25);p=25;}
                    // The slider edits the captured Cluster object directly. probeCpu replaces all
                    // Cluster objects, so Refresh or restoreAll resets every slider to 100.
                    cl.curPercent=p;
                    capVal.setText("上限 " + p + "%");
                }
                @Override public void onStartTrackingTouch(SeekBar s){}
                @Override public void onStopTrackingTouch(SeekBar s){}
            });
            c.addView(sb);
        }
    }

    // ══════════════════════════════════════════
    // IO 调度器
    // ══════════════════════════════════════════
    private void buildIoSection() {
        // Reads the scheduler file while building. Linux lists all names with the active one in
        // brackets, e.g. "[mq-deadline] kyber bfq none", and that text is shown as is.
        addText("IO 调度器", 0xFF6B7280, 12);
        LinearLayout c = card();

        if (!ioSupported || DISK_PATH.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setText("本机未检测到可调的 IO 调度器");
            tv.setTextColor(0xFF6B7280); tv.setTextSize(11);
            c.addView(tv); return;
        }

        String curIo = sh("cat " + DISK_PATH);
        TextView cur = new TextView(this);
        cur.setText("当前: " + curIo + "\n节点: " + DISK_PATH);
        cur.setTextColor(0xFF9CA3AF); cur.setTextSize(9); cur.setTypeface(Typeface.MONOSPACE);
        cur.setPadding(0,0,0,dp(8)); c.addView(cur);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int count=0;
        for (String g : IO_SCHEDULERS) {
            // Buttons are laid out three per row. Four names give rows of 3 and 1; the final
            // partial row is added after the loop.
            if (count>0 && count%3==0) { c.addView(row); row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); }
            Button b = mkBtn(g.toUpperCase(), 0xFF374151, () -> {
                // Writing a name into the scheduler file selects it. The rebuild re-reads the
                // file, so the bracketed name shows whether the write took effect.
                sh("echo "+g+" > "+DISK_PATH);
                log("IO -> "+g);
                ui.post(this::buildDynamic);
            });
            b.setTextSize(9); row.addView(b, lpW()); count++;
        }
        if (count>0) c.addView(row);
    }

    // ══════════════════════════════════════════
    // 内存参数
    // ══════════════════════════════════════════
    private void buildMemSection() {
        // Shows swappiness and dirty_ratio as read. The two buttons write three vm sysctls; the
        // "默认" values are the same ones restoreAll writes.
        addText("内存参数", 0xFF6B7280, 12);
        LinearLayout c = card();

        String swap = sh("cat /proc/sys/vm/swappiness");
        String dirty = sh("cat /proc/sys/vm/dirty_ratio");

        TextView info = new TextView(this);
        StringBuilder sb = new StringBuilder();
        sb.append("swappiness  ").append(swap);
        sb.append("\ndirty_ratio  ").append(dirty);
        info.setText(sb.toString());
        info.setTextColor(0xFF9CA3AF); info.setTextSize(10); info.setTypeface(Typeface.MONOSPACE);
        info.setPadding(0,0,0,dp(8)); c.addView(info);

        LinearLayout brow = new LinearLayout(this);
        brow.setOrientation(LinearLayout.HORIZONTAL);
        brow.addView(mkBtn("省内存", 0xFF059669, () -> {
            sh("echo 60 > /proc/sys/vm/swappiness");
            sh("echo 10 > /proc/sys/vm/dirty_ratio");
            sh("echo 5 > /proc/sys/vm/dirty_background_ratio");
            log("内存参数 -> 省内存模式");
            ui.post(this::buildDynamic);
        }), lpW());
        brow.addView(mkBtn("默认", 0xFF6B7280, () -> {
            sh("echo 120 > /proc/sys/vm/swappiness");
            sh("echo 20 > /proc/sys/vm/dirty_ratio");
            sh("echo 10 > /proc/sys/vm/dirty_background_ratio");
            log("内存参数 -> 默认");
            ui.post(this::buildDynamic);
        }), lpW());
        c.addView(brow);
    }

    // ══════════════════════════════════════════
    // 帧率锁定 Tab
    // ══════════════════════════════════════════
    private void buildFpsCard() {
        // Builds the frame-rate tab: refresh-rate slider, target app list, lock buttons and
        // overlay controls. Every label reflects the fields at build time, and actions post a
        // rebuild after changing them.
        addText("帧率锁定", 0xFF6B7280, 12);

        LinearLayout c = card();

        // 当前屏幕信息
        TextView info = new TextView(this);
        info.setText(fpsLockOn
            ? "🔒 已锁定 " + curRefresh + "Hz"
            : "当前 " + curRefresh + "Hz / 最高 " + peakRefresh + "Hz");
        info.setTextColor(fpsLockOn ? 0xFFF59E0B : 0xFF9CA3AF);
        info.setTextSize(12); info.setPadding(0,0,0,dp(10)); c.addView(info);

        // 帧率档位选择
        TextView fl = new TextView(this);
        fl.setText("目标刷新率  " + curRefresh + " Hz");
        fl.setTextColor(0xFF60A5FA); fl.setTextSize(12);
        c.addView(fl);

        SeekBar fbar = new SeekBar(this);
        // The range is 0..peakRefresh, but the value snaps to three steps: above 105 gives
        // peakRefresh, above 75 gives 90, otherwise 60. With peakRefresh 120, progress 100 gives
        // 90 and 110 gives 120. The initial setProgress runs before the listener is attached, so
        // it triggers no callback.
        fbar.setMax(peakRefresh);
        fbar.setProgress(curRefresh);
        fbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override public void onProgressChanged(SeekBar s,int p,boolean u){
                int hz = p>105?peakRefresh:p>75?90:60;
                fl.setText("目标刷新率  " + hz + " Hz");
                // Only user moves change curRefresh, so the lock uses the last stepped value the
                // user chose.
                if(u) curRefresh = hz;
            }
            @Override public void onStartTrackingTouch(SeekBar s){}
            @Override public void onStopTrackingTouch(SeekBar s){}
        });
        c.addView(fbar);

        // 目标游戏
        TextView tl = new TextView(this);
        // The package name is shown if the label lookup throws, for example when the app is no
        // longer installed.
        String nick = fpsTargetPkg;
        if (!nick.isEmpty()) {
            try { nick = getPackageManager().getApplicationLabel(
                getPackageManager().getApplicationInfo(fpsTargetPkg, 0)).toString(); } catch(Exception ignored){}
        }
        tl.setText(fpsTargetPkg.isEmpty() ? "目标游戏：未选择" : "目标游戏：" + nick);
        tl.setTextColor(0xFF9CA3AF); tl.setTextSize(11); tl.setPadding(0,dp(8),0,dp(6)); c.addView(tl);

        // 已安装应用列表
        List<String> gameList = listGames();
        if (gameList.isEmpty()) {
            TextView hint = new TextView(this);
            hint.setText("未找到已安装应用，请检查 QUERY_ALL_PACKAGES 权限");
            hint.setTextColor(0xFFEF4444);
            hint.setTextSize(10);
            c.addView(hint);
        } else {
            List<String> pkgList = new ArrayList<>();
            List<String> nameList = new ArrayList<>();
            // At most 100 entries are shown, in the order listGames returned them.
            int show = Math.min(gameList.size(), 100);
            for (int i = 0; i < show; i++) {
                // The bar is regex-escaped to split on a literal '|'. Only the second piece
                // becomes the name, so a label containing '|' is cut at its first bar; with no
                // label the package name is shown.
                String[] kv = gameList.get(i).split("\\|");
                pkgList.add(kv[0]);
                nameList.add(kv.length>1 ? kv[1] : kv[0]);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, nameList) {
                @Override
                public View getView(int pos, View cv, ViewGroup parent) {
                    TextView tv = (TextView) super.getView(pos, cv, parent);
                    boolean sel = pkgList.get(pos).equals(fpsTargetPkg);
                    tv.setTextColor(sel ? 0xFF6366F1 : 0xFFD1D5DB);
                    tv.setTextSize(12);
                    tv.setPadding(dp(10), dp(8), dp(10), dp(8));
                    tv.setBackgroundColor(sel ? 0xFF1E2230 : 0x00000000);
                    return tv;
                }
            };
            ListView lv = new ListView(this);
            lv.setAdapter(adapter);
            lv.setDividerHeight(1);
            lv.setDivider(new ColorDrawable(0xFF23262F));
            lv.setBackgroundColor(0xAA11141A);
            lv.setVerticalScrollBarEnabled(true);
            lv.setFastScrollEnabled(true);
            // The click stores the package and refreshes this list immediately. The posted rebuild
            // then replaces the whole card so the target label updates too.
            lv.setOnItemClickListener((parent, view, pos, id) -> {
                fpsTargetPkg = pkgList.get(pos);
                log("已选择: " + fpsTargetPkg);
                adapter.notifyDataSetChanged();
                ui.post(this::buildDynamic);
            });
            // ── 事件隔离：ListView 拖拽时阻止 ScrollView 抢先拦截 ──
            final int slop = android.view.ViewConfiguration.get(this).getScaledTouchSlop();
            lv.setOnTouchListener(new View.OnTouchListener() {
                private float lastY = 0;
                private boolean wasMoving = false;
                @Override public boolean onTouch(View v, MotionEvent ev) {
                    switch (ev.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            lastY = ev.getY();
                            wasMoving = false;
                            // requestDisallowInterceptTouchEvent passes up through every ancestor,
                            // so the outer scroll view stops intercepting and the list receives
                            // the vertical drag.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (Math.abs(ev.getY() - lastY) > slop) {
                                wasMoving = true;
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Interception is re-enabled at the end of the gesture, so drags
                            // outside the list scroll the page again.
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    // Returning false lets the ListView's own touch handling perform the scrolling
                    // and item clicks.
                    return false; // 不消费事件，让 ListView 正常处理滚动
                }
            });
            // A fixed 180dp height gives the list its own scroll area inside the page.
            c.addView(lv, new LinearLayout.LayoutParams(-1, dp(180)));
        }

        // 锁定/解锁
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0,dp(10),0,0);
        // Text and colour reflect fpsLockOn at build time. Both actions run on worker threads and
        // post their own rebuild.
        Button lockBtn = mkBtn(fpsLockOn?"✓ 锁帧中":"锁定帧率",
            fpsLockOn?0xFF10B981:0xFFF59E0B,
            this::applyFpsLock);
        Button unlockBtn = mkBtn("解除锁定", 0xFF6B7280, this::releaseFpsLock);
        row.addView(lockBtn, lpW());
        row.addView(unlockBtn, lpW());
        c.addView(row);

        // ── 悬浮窗帧率监控 ──
        TextView wTv = new TextView(this);
        wTv.setText("实时帧率显示");
        wTv.setTextColor(0xFF9CA3AF); wTv.setTextSize(11); wTv.setPadding(0, dp(14), 0, dp(6)); c.addView(wTv);

        // The permission state and FpsOverlayService.running are read once per build. onResume
        // rebuilds this tab to refresh them.
        boolean hasPerm = canDrawOverlay();
        TextView permStatus = new TextView(this);
        permStatus.setText(FpsOverlayService.running ? "● 悬浮窗运行中"
            : hasPerm ? "○ 已授权，可开启" : "○ 未授予悬浮窗权限");
        permStatus.setTextColor(FpsOverlayService.running ? 0xFF4ADE80
            : hasPerm ? 0xFF9CA3AF : 0xFFEF4444);
        permStatus.setTextSize(11); c.addView(permStatus);

        LinearLayout wRow = new LinearLayout(this);
        wRow.setOrientation(LinearLayout.HORIZONTAL);
        wRow.setPadding(0, dp(6), 0, 0);
        Button fpsOnBtn = mkBtn(FpsOverlayService.running ? "关闭悬浮窗" : "开启悬浮窗",
            FpsOverlayService.running ? 0xFFEF4444 : 0xFF10B981,
            () -> {
                // This runs on a mkBtn worker thread, so the toast and the settings screen are
                // posted to the UI thread.
                if (!canDrawOverlay()) {
                    ui.post(() -> { Toast.makeText(this,"请先授予悬浮窗权限",Toast.LENGTH_SHORT).show();
                        openOverlaySettings(); });
                    return;
                }
                if (FpsOverlayService.running) {
                    stopService(new Intent(this, FpsOverlayService.class));
                    log("帧率悬浮窗已关闭");
                } else {
                    startService(new Intent(this, FpsOverlayService.class));
                    log("帧率悬浮窗已开启");
                }
                // The rebuild is delayed 600 ms, and the button label reads
                // FpsOverlayService.running at that moment.
                ui.postDelayed(this::buildDynamic, 600);
            });
        Button permBtn = mkBtn("权限设置", 0xFF374151, () -> ui.post(this::openOverlaySettings));
        wRow.addView(fpsOnBtn, lpW());
        wRow.addView(permBtn, lpW());
        c.addView(wRow);

        TextView tip = new TextView(this);
        tip.setText("锁帧会把系统刷新率固定到目标值，减少游戏过程中刷新率跳变导致的卡顿感。");
        tip.setTextColor(0xFF374151); tip.setTextSize(9); tip.setPadding(0,dp(8),0,0);
        c.addView(tip);
    }

    /**
     * Runs on a worker thread. Writing the same curRefresh to the peak, minimum and user
     * refresh-rate keys pins the rate to one value. It then launches the chosen app.
     */
    private void applyFpsLock() {
        if (fpsTargetPkg.isEmpty()) {
            log("请先选择目标游戏");
            ui.post(()-> Toast.makeText(this,"请先选择游戏",Toast.LENGTH_SHORT).show());
            return;
        }
        log("锁定帧率 " + curRefresh + "Hz ...");
        // 设置刷新率
        sh("settings put system peak_refresh_rate " + curRefresh);
        sh("settings put system min_refresh_rate " + curRefresh);
        sh("settings put secure user_refresh_rate " + curRefresh);
        // 检查游戏是否在黑名单
        String bl = sh("settings get system rt_pkg_black_list");
        // The blacklist result only produces a log line; nothing is written either way.
        if (!bl.contains(fpsTargetPkg)) {
            log("游戏不在黑名单，无需处理");
        }
        // 启动目标游戏
        sh("monkey -p " + fpsTargetPkg + " -c android.intent.category.LAUNCHER 1 2>/dev/null");
        fpsLockOn = true;
        log("已锁定 " + curRefresh + "Hz -> " + fpsTargetPkg);
        ui.post(()->{ buildDynamic(); Toast.makeText(this,"已锁定 "+curRefresh+"Hz",Toast.LENGTH_SHORT).show(); });
    }

    /**
     * Writes fixed values rather than the settings that existed before locking: peak becomes the
     * probed maximum, and minimum and user rate become 60.
     */
    private void releaseFpsLock() {
        log("解除帧率锁定...");
        sh("settings put system peak_refresh_rate " + peakRefresh);
        sh("settings put system min_refresh_rate 60");
        sh("settings put secure user_refresh_rate 60");
        fpsLockOn = false;
        log("已解除，恢复默认刷新率");
        ui.post(()->{ buildDynamic(); Toast.makeText(this,"已解除锁定",Toast.LENGTH_SHORT).show(); });
    }

    // ══════════════════════════════════════════
    // 设置面板（背景主题）
    // ══════════════════════════════════════════
    private void buildSettings() {
        // Builds the theme controls. Every control changes a theme field, calls applyBackground
        // and saveTheme, then posts a rebuild so the highlights follow the new state.
        addText("背景样式", 0xFF6B7280, 12);
        LinearLayout card = card();

        // 三种模式选择
        String[] modeNames = {"纯色","渐变","自定义图片"};
        LinearLayout modeRow = new LinearLayout(this);
        modeRow.setOrientation(LinearLayout.HORIZONTAL);
        for (int i=0;i<modeNames.length;i++) {
            final int mi = i;
            String name = modeNames[i];
            // Choosing image mode without a decoded bitmap leaves the solid colour showing,
            // because applyBackground falls back until an image is set.
            Button mb = mkBtn(name, bgMode==mi?0xFF6366F1:0xFF374151, ()->{
                bgMode = mi;
                ui.post(this::applyBackground);
                saveTheme();
                ui.post(this::buildDynamic);
            });
            mb.setTextSize(11);
            modeRow.addView(mb, lpW());
        }
        card.addView(modeRow);

        // 模式1/0：颜色选择器（12格）
        if (bgMode == 0 || bgMode == 1) {
            addText2(card, bgMode==0?"选择颜色":"渐变起点 → 终点", 0xFF9CA3AF, 11, false);
            // The palette has 12 fixed swatches. The row counter starts a new row at every 6th,
            // giving two rows of six.
            int[] swatch = {
                0xFF0E1015,0xFF12141A,0xFF1A1D26,
                0xFF0B1220,0xFF1B1035,0xFF0F2027,
                0xFF203A43,0xFF2C5364,0xFF2D1B3D,
                0xFF3A1C2E,0xFF0F1F1F,0xFF1F2937,
            };
            int swatchCount = 0;
            TextView selectHint = new TextView(this);
            selectHint.setText(bgMode==1 ? "起点" : "点击选色");
            selectHint.setTextColor(0xFF6B7280); selectHint.setTextSize(10); selectHint.setPadding(0,dp(6),0,dp(4));
            card.addView(selectHint);

            LinearLayout swatchRow = new LinearLayout(this);
            swatchRow.setOrientation(LinearLayout.HORIZONTAL);
            // 色板用 bgColor1 的高亮框（渐变模式时只高亮渐变起点色）
            for (int i=0;i<swatch.length;i++) {
                if (swatchCount>0 && swatchCount%6==0) {
                    card.addView(swatchRow);
                    swatchRow = new LinearLayout(this);
                    swatchRow.setOrientation(LinearLayout.HORIZONTAL);
                }
                final int c = swatch[i];
                View sw = new View(this);
                // Inside this block bgMode is always 0 or 1, so the test reduces to bgColor1 == c.
                boolean sel = (bgMode==0 && bgColor1==c) || (bgMode==1 && bgColor1==c);
                GradientDrawable sd = new GradientDrawable();
                sd.setShape(GradientDrawable.OVAL);
                sd.setColor(c);
                sd.setStroke(sel? dp(3) : dp(1), sel? 0xFF6366F1 : 0x33FFFFFF);
                sw.setBackground(sd);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(34),dp(34));
                lp.setMargins(dp(3),dp(3),dp(3),dp(3));
                // In solid mode bgColor1 is the fill colour; in gradient mode it is the start
                // colour. Either way it is the value changed here.
                sw.setOnClickListener(v->{
                    // bgColor1 始终是「起点」，bgColor2 是「终点」
                    bgColor1 = c;
                    applyBackground();
                    saveTheme();
                    ui.post(this::buildDynamic);
                });
                swatchRow.addView(sw, lp);
                swatchCount++;
            }
            card.addView(swatchRow);

            // 渐变模式：单独显示终点色板
            if (bgMode==1) {
                TextView label2 = new TextView(this);
                label2.setText("终点"); label2.setTextColor(0xFF6B7280); label2.setTextSize(10); label2.setPadding(0,dp(8),0,dp(4));
                card.addView(label2);
                LinearLayout swatchRow2 = new LinearLayout(this);
                swatchRow2.setOrientation(LinearLayout.HORIZONTAL);
                int sc2 = 0;
                for (int i=0;i<swatch.length;i++) {
                    if (sc2>0 && sc2%6==0) { card.addView(swatchRow2); swatchRow2 = new LinearLayout(this); swatchRow2.setOrientation(LinearLayout.HORIZONTAL); }
                    final int c = swatch[i];
                    View sw2 = new View(this);
                    boolean sel2 = bgColor2==c;
                    GradientDrawable sd2 = new GradientDrawable();
                    sd2.setShape(GradientDrawable.OVAL); sd2.setColor(c);
                    sd2.setStroke(sel2?dp(3):dp(1), sel2?0xFF6366F1:0x33FFFFFF);
                    sw2.setBackground(sd2);
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(dp(34),dp(34));
                    lp2.setMargins(dp(3),dp(3),dp(3),dp(3));
                    sw2.setOnClickListener(v->{ bgColor2=c; applyBackground(); saveTheme(); ui.post(this::buildDynamic); });
                    swatchRow2.addView(sw2, lp2); sc2++;
                }
                card.addView(swatchRow2);
                // 渐变预览
                View preview = new View(this);
                // The preview uses the same orientation and colour order as applyBackground's
                // gradient.
                GradientDrawable pd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{bgColor1,bgColor2});
                pd.setCornerRadius(dp(10));
                preview.setBackground(pd);
                LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1,dp(48));
                plp.topMargin = dp(10); card.addView(preview, plp);
            }
        }

        // 模式2：图片选择
        if (bgMode==2) {
            // Image mode offers the system picker, a clear button and a typed file path.
            addText2(card, "背景图片", 0xFF9CA3AF, 11, false);
            // 当前图片路径显示
            TextView pathTv = new TextView(this);
            pathTv.setText(bgImagePath.isEmpty() ? "未选择图片" : bgImagePath);
            pathTv.setTextColor(0xFF6B7280); pathTv.setTextSize(9); pathTv.setPadding(0,dp(4),0,dp(8));
            card.addView(pathTv);
            LinearLayout imgRow = new LinearLayout(this);
            imgRow.setOrientation(LinearLayout.HORIZONTAL);
            imgRow.addView(mkBtn("选择图片", 0xFF6366F1, ()->{
                // mkBtn runs actions on a worker thread, so the picker is launched through
                // ui.post.
                ui.post(this::pickImage);
            }), lpW());
            imgRow.addView(mkBtn("清除", 0xFF6B7280, ()->{
                // Clearing also returns to solid mode, so the background does not stay in image
                // mode with no image.
                bgImagePath=""; bgBitmap=null; bgMode=0;
                ui.post(this::applyBackground); saveTheme(); ui.post(this::buildDynamic);
            }), lpW());
            card.addView(imgRow);
            // 备选：直接输路径
            addText2(card, "或直接输入路径", 0xFF6B7280, 10, false);
            EditText pathInput = new EditText(this);
            pathInput.setText(bgImagePath);
            pathInput.setTextColor(0xFFD1D5DB);
            pathInput.setTextSize(10);
            pathInput.setHint("/sdcard/Pictures/xxx.jpg");
            pathInput.setHintTextColor(0xFF4B5563);
            pathInput.setBackgroundColor(0xAA11141A);
            pathInput.setPadding(dp(8),dp(6),dp(8),dp(6));
            card.addView(pathInput);
            Button applyBtn = mkBtn("应用路径", 0xFF10B981, ()->{
                // A typed path is accepted only if the file exists. If loadBgImage still cannot
                // decode it, bgBitmap stays null and applyBackground shows the solid colour.
                String p = pathInput.getText().toString().trim();
                if (!p.isEmpty() && new File(p).exists()) {
                    bgImagePath = p;
                    loadBgImage();
                    ui.post(this::applyBackground);
                    saveTheme();
                    log("背景图片: " + p);
                    ui.post(this::buildDynamic);
                } else {
                    ui.post(()->Toast.makeText(this,"文件不存在",Toast.LENGTH_SHORT).show());
                }
            });
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1,-2);
            alp.topMargin = dp(6); card.addView(applyBtn, alp);
            // 预览
            if (bgBitmap != null) {
                ImageView preview = new ImageView(this);
                preview.setImageBitmap(bgBitmap);
                preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, dp(100));
                plp.topMargin = dp(8); card.addView(preview, plp);
            }
        }

        // 恢复默认
        addText("界面", 0xFF6B7280, 12);
        card().addView(mkBtn("恢复默认背景", 0xFFEF4444, ()->{
            // These reset values are the same as the field initialisers and loadTheme's defaults.
            bgMode=0; bgColor1=0xFF0E1015; bgColor2=0xFF1A1D26; bgImagePath=""; bgBitmap=null;
            ui.post(this::applyBackground); saveTheme();
            ui.post(this::buildDynamic);
            ui.post(()->Toast.makeText(this,"已恢复默认",Toast.LENGTH_SHORT).show());
        }), new LinearLayout.LayoutParams(-1,-2));

        addText("关于", 0xFF6B7280, 12);
        LinearLayout about = card();
        TextView ab = new TextView(this);
        ab.setText("LS 线程优化软件  v2.3\nGPU / CPU / 帧率 / IO / 内存 综合调度\n液态玻璃导航 · 自定义背景");
        ab.setTextColor(0xFF6B7280); ab.setTextSize(10); about.addView(ab);
    }

    /** 打开系统图片选择器 */
    private void pickImage() {
        // Request code 1001 is the value onActivityResult checks for.
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "选择背景图片"), 1001);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开文件选择器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * onActivityResult runs on the UI thread, so buildDynamic is called directly here rather than
     * posted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // loadBgImage decodes by file path, so the picked content URI is first copied to a
            // private file.
            String picked = copyImageToLocal(data.getData());
            if (picked != null) {
                bgImagePath = picked;
                loadBgImage();
                applyBackground();
                saveTheme();
                log("已设置背景: " + picked);
                buildDynamic();
            } else {
                Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** 复制选中图片到本地存储 */
    private String copyImageToLocal(Uri uri) {
        // Streams the URI into getFilesDir()/bg under a millisecond-timestamp name and returns the
        // absolute path, or null on any failure. The ".jpg" suffix is fixed; BitmapFactory detects
        // the real format from the content.
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            if (is == null) return null;
            File dir = new File(getFilesDir(), "bg");
            if (!dir.exists()) dir.mkdirs();
            File dst = new File(dir, "bg_" + System.currentTimeMillis() + ".jpg");
            // read returns -1 at end of stream, which ends the loop. Both streams close on any
            // exit.
            try (FileOutputStream fos = new FileOutputStream(dst)) {
                byte[] buf = new byte[8192]; int n;
                while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
            }
            return dst.getAbsolutePath();
        } catch (Exception e) { log("复制图片失败: " + e.getMessage()); return null; }
    }

    // ══════════════════════════════════════════
    private void buildActionRow() {
        // Shown on the GPU and CPU tabs. preset takes small, medium and big cluster percentages
        // plus a GPU boost flag. The bottom row applies CPU limits, restores the snapshot or
        // re-probes.
        addText("快捷方案", 0xFF6B7280, 12);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0,dp(4),0,dp(4));
        row.addView(mkBtn("省电", 0xFF10B981, () -> preset(40,30,60,false)), lpW());
        row.addView(mkBtn("均衡", 0xFF3B82F6, () -> preset(80,60,80,false)), lpW());
        row.addView(mkBtn("性能", 0xFFF59E0B, () -> preset(100,100,100,true)), lpW());
        root.addView(row);

        LinearLayout brow = new LinearLayout(this);
        brow.setOrientation(LinearLayout.HORIZONTAL);
        brow.setPadding(0,dp(4),0,dp(12));
        brow.addView(mkBtn("应用", 0xFF6366F1, this::applyAll), lpW());
        brow.addView(mkBtn("全部恢复", 0xFF6B7280, this::restoreAll), lpW());
        // Refresh reruns probeCpu, which rebuilds the clusters, so every CPU slider returns to
        // 100.
        brow.addView(mkBtn("刷新", 0xFF8B5CF6, () -> { probeAll(); ui.post(this::buildDynamic); }), lpW());
        root.addView(brow);
    }


    // ══════════════════════════════════════════
    // 探测
    // ══════════════════════════════════════════
    private void probeAll() {
        // Path discovery runs only while a path is empty, and the snapshot only once, with root,
        // as without it every read is 0. The snapshot comes after discovery because it needs
        // GPU_PATH. The live probes at the end run on every call.
        if (GPU_PATH.isEmpty()) { gpuSupported = probeGpuPath(); }
        if (THERMAL_GPU.isEmpty()) { probeThermalPath(); }
        // probeIoSchedulers reads DISK_PATH, so it must run after probeDiskPath.
        if (DISK_PATH.isEmpty()) { ioSupported = probeDiskPath(); probeIoSchedulers(); }
        if (!snapshotReady && rooted) { takeSnapshot(); }
        probeGpu(); probeCpu(); probeThermalNodes(); probeRefresh();
    }

    /**
     * Checks the fixed candidate directories first. A directory qualifies if it has
     * available_frequencies or max_freq; the first match is stored in GPU_PATH.
     */
    private boolean probeGpuPath() {
        String[] cands = {
            "/sys/class/devfreq/13000000.mali",
            "/sys/class/devfreq/14000000.mali",
            "/sys/class/devfreq/1c00000.mali",
            "/sys/class/kgsl/kgsl-3d0",               // 高通
            "/sys/class/kgsl/kgsl-3d0/devfreq",
        };
        for (String p : cands) {
            if (new File(p + "/available_frequencies").exists() ||
                new File(p + "/max_freq").exists()) {
                GPU_PATH = p;
                log("GPU 节点: " + p);
                return true;
            }
        }
        // 动态搜索 devfreq 目录
        String ls = sh("ls /sys/class/devfreq/ 2>/dev/null");
        for (String name : ls.split("\n")) {
            name = name.trim();
            if (name.isEmpty()) continue;
            String path = "/sys/class/devfreq/" + name;
            if (name.contains("mali") || name.contains("kgsl") || name.contains("gpu")) {
                if (new File(path + "/max_freq").exists()) { GPU_PATH = path; log("GPU 节点: " + path); return true; }
            }
        }
        log("未找到 GPU 节点"); return false;
    }

    /**
     * Picks the first cooling device whose type, lowercased, contains devfreq, gpu, mali or kgsl.
     * probeAll uses only the THERMAL_GPU side effect, not the return value.
     */
    private boolean probeThermalPath() {
        String ls = sh("ls /sys/class/thermal/ 2>/dev/null | grep cooling_device");
        for (String name : ls.split("\n")) {
            name = name.trim();
            if (name.isEmpty()) continue;
            String type = sh("cat /sys/class/thermal/" + name + "/type").toLowerCase();
            if (type.contains("devfreq") || type.contains("gpu") || type.contains("mali") || type.contains("kgsl")) {
                THERMAL_GPU = "/sys/class/thermal/" + name;
                log("GPU 温控: " + name + " (" + type + ")");
                return true;
            }
        }
        log("未找到 GPU 温控节点"); return false;
    }

    /**
     * Skips virtual block devices by name prefix and keeps devices that have a queue/scheduler
     * file. DISK_PATH stores the scheduler file path itself.
     */
    private boolean probeDiskPath() {
        String out = sh("ls /sys/block/ 2>/dev/null");
        List<String> cands = new ArrayList<>();
        for (String name : out.split("\n")) {
            name = name.trim();
            if (name.isEmpty()) continue;
            if (name.startsWith("loop") || name.startsWith("ram") ||
                name.startsWith("zram") || name.startsWith("dm-") ||
                name.startsWith("sr")) continue;
            String sched = "/sys/block/" + name + "/queue/scheduler";
            if (new File(sched).exists()) cands.add(name);
        }
        if (cands.isEmpty()) { log("未找到磁盘节点"); return false; }
        // 优先 sd* / mmcblk* / nvme*（实体存储）
        String[] prefer = {"sda","sdd","mmcblk0","sdb","nvme0n1"};
        for (String p : prefer) {
            if (cands.contains(p)) {
                DISK_PATH = "/sys/block/" + p + "/queue/scheduler";
                log("磁盘节点: " + p);
                return true;
            }
        }
        DISK_PATH = "/sys/block/" + cands.get(0) + "/queue/scheduler";
        log("磁盘节点: " + cands.get(0));
        return true;
    }

    /**
     * Strips the brackets that mark the active scheduler and splits on whitespace: "[mq-deadline]
     * kyber bfq none" becomes four names. Empty output keeps the previous list.
     */
    private void probeIoSchedulers() {
        if (DISK_PATH.isEmpty()) return;
        String out = sh("cat " + DISK_PATH);
        List<String> list = new ArrayList<>();
        for (String g : out.replace("[","").replace("]","").split("\\s+")) {
            g = g.trim();
            if (!g.isEmpty()) list.add(g);
        }
        if (!list.isEmpty()) {
            IO_SCHEDULERS = list.toArray(new String[0]);
            log("IO 调度器: " + out);
        }
    }


    /**
     * peakRefresh becomes the largest refreshRate among up to 20 matches in dumpsys display, never
     * below 60. Values are truncated, so "refreshRate=120.00001" counts as 120, and unparseable
     * lines are skipped.
     */
    private void probeRefresh() {
        // dumpsys display 拿屏幕刷新率
        String out = sh("dumpsys display | grep -oE 'refreshRate=[0-9.]+' | head -20");
        int max = 60;
        for (String ln : out.split("\n")) {
            try {
                int r = (int)Double.parseDouble(ln.replace("refreshRate=","").trim());
                if (r > max) max = r;
            } catch(Exception ignored){}
        }
        peakRefresh = max;
        // 当前系统刷新率
        try {
            // When the key is unset, settings prints "null", and a decimal such as "120.0" does
            // not parse as an int. Both cases leave curRefresh at 60.
            String cur = sh("settings get system peak_refresh_rate").trim();
            curRefresh = Integer.parseInt(cur);
        } catch(Exception e) { curRefresh = 60; }
        log("屏幕: 当前 " + curRefresh + "Hz, 最高 " + peakRefresh + "Hz");
    }

    /** 获取已安装第三方应用列表（不含预装系统应用） */
    private List<String> listGames() {
        // Returns "package|label" strings for non-system apps from PackageManager. Since Android
        // 11 that list depends on package visibility, which the empty-list hint in buildFpsCard
        // refers to.
        List<String> games = new ArrayList<>();
        // PackageManager 直接枚举（不依赖 shell）
        android.content.pm.PackageManager pm = getPackageManager();
        try {
            List<android.content.pm.ApplicationInfo> apps = pm.getInstalledApplications(
                android.content.pm.PackageManager.GET_META_DATA);
            for (android.content.pm.ApplicationInfo info : apps) {
                // 过滤系统应用
                if ((info.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                String name = info.loadLabel(pm).toString();
                games.add(info.packageName + "|" + name);
            }
        } catch(Exception e) {
            log("PackageManager 枚举失败: " + e.getMessage());
        }
        // 降级：为空则使用 pm list packages -3
        if (games.isEmpty()) {
            String out = sh("pm list packages -3");
            for (String ln : out.split("\n")) {
                String pkg = ln.replace("package:", "").trim();
                if (!pkg.isEmpty()) games.add(pkg + "|" + pkg.substring(pkg.lastIndexOf('.')+1));
            }
        }
        log("发现应用: " + games.size() + " 个");
        return games;
    }

    // ══════════════════════════════════════════
    // 启动快照
    // ══════════════════════════════════════════
    private void takeSnapshot() {
        // Records the values restoreAll writes back. Unparseable reads are stored as 0, and
        // restoreAll skips zero values. snapshotReady is set only when no exception escapes the
        // outer try.
        try {
            // GPU
            if (!GPU_PATH.isEmpty()) {
                try { snapGpuMax = Long.parseLong(sh("cat "+GPU_PATH+"/max_freq").trim()); }
                catch(Exception e){ snapGpuMax = 0; }
                try { snapGpuMin = Long.parseLong(sh("cat "+GPU_PATH+"/min_freq").trim()); }
                catch(Exception e){ snapGpuMin = 0; }
            }
            // 温控
            snapThermal.clear(); snapThermalPath.clear();
            // Indices 0 to 24 are checked and missing devices are skipped. These thermal values
            // feed only the log count; restoreAll does not write them back.
            for (int i=0;i<=24;i++) {
                String p = "/sys/class/thermal/cooling_device"+i;
                if (new File(p+"/type").exists()) {
                    String t = sh("cat "+p+"/type");
                    int cs = 0;
                    try { cs = Integer.parseInt(sh("cat "+p+"/cur_state").trim()); }
                    catch(Exception e){}
                    int ms = 0;
                    try { ms = Integer.parseInt(sh("cat "+p+"/max_state").trim()); }
                    catch(Exception e){}
                    snapThermalPath.add(p+"|"+t);
                    snapThermal.add(new int[]{cs, ms});
                }
            }
            // CPU
            snapCpuMax.clear(); snapCpuMin.clear();
            // Only CPUs with scaling_max_freq are recorded, the same test restoreAll uses when
            // pairing entries with CPUs.
            for (int i=0;i<16;i++) {
                String p = "/sys/devices/system/cpu/cpu"+i+"/cpufreq/";
                if (new File(p+"scaling_max_freq").exists()) {
                    int mx = 0, mn = 0;
                    try { mx = Integer.parseInt(sh("cat "+p+"scaling_max_freq").trim()); }
                    catch(Exception e){}
                    try { mn = Integer.parseInt(sh("cat "+p+"scaling_min_freq").trim()); }
                    catch(Exception e){}
                    snapCpuMax.add(mx); snapCpuMin.add(mn);
                }
            }
            snapshotReady = true;
            // The GPU value is divided by 1,000,000 to log whole MHz.
            log("快照已保存: GPU "+(snapGpuMax/1000000)+"MHz, "+
                snapThermal.size()+" 温控, "+snapCpuMax.size()+" 核");
        } catch (Exception e) {
            log("快照失败: "+e.getMessage());
        }
    }

    /**
     * Rebuilds the cooling-device lists on every call, using the same index range and record
     * format as the snapshot.
     */
    private void probeThermalNodes() {
        thermalNodes.clear(); thermalPaths.clear();
        for (int i=0; i<=24; i++) {
            String p = "/sys/class/thermal/cooling_device" + i;
            if (!new File(p+"/type").exists()) continue;
            String type = sh("cat " + p + "/type");
            String csh = sh("cat " + p + "/cur_state");
            String msh = sh("cat " + p + "/max_state");
            int cs=0, ms=0;
            try { cs = Integer.parseInt(csh.trim()); } catch(Exception e){}
            try { ms = Integer.parseInt(msh.trim()); } catch(Exception e){}
            thermalPaths.add(p + "|" + type);
            thermalNodes.add(new int[]{cs, ms});
        }
        log("温控节点: " + thermalNodes.size() + " 个");
    }

    /**
     * The hardware maximum is the largest number in available_frequencies and stays 0 if the file
     * is missing or unparseable. The current cap and live frequency come from max_freq and
     * cur_freq.
     */
    private void probeGpu() {
        if (GPU_PATH.isEmpty()) { gpuSupported = false; return; }
        String av = sh("cat " + GPU_PATH + "/available_frequencies").trim();
        long maxHw = 0;
        for (String f : av.split("\\s+")) {
            try { long v = Long.parseLong(f); if(v>maxHw) maxHw=v; } catch(Exception e){}
        }
        gpuMaxHw = maxHw;
        try { gpuMaxNow = Long.parseLong(sh("cat " + GPU_PATH + "/max_freq").trim()); }
        catch(Exception e) { gpuMaxNow = 0; }
        try { gpuCur = Long.parseLong(sh("cat " + GPU_PATH + "/cur_freq").trim()); }
        catch(Exception e) { gpuCur = 0; }
        // When THERMAL_GPU is empty, the command reads "/cur_state", returns nothing, and both
        // thermal values fall back to 0.
        try { thermalState = Integer.parseInt(sh("cat " + THERMAL_GPU + "/cur_state").trim()); }
        catch(Exception e) { thermalState = 0; }
        try { thermalMax = Integer.parseInt(sh("cat " + THERMAL_GPU + "/max_state").trim()); }
        catch(Exception e) { thermalMax = 0; }
        log("GPU: 硬件 " + gpuMaxHw/1000000 + "MHz, 当前上限 " + gpuMaxNow/1000000 + "MHz, 温控 " + thermalState);
    }

    /**
     * Groups CPUs 0–15 by identical cpuinfo_max_freq. For example, CPUs 0–3 at 1800000, 4–6 at
     * 2400000 and 7 at 3000000 give three clusters of 4, 3 and 1. An unreadable max counts as 0,
     * so all such CPUs join one cluster.
     */
    private void probeCpu() {
        List<Cluster> clusters = new ArrayList<>();
        List<Integer> cpuIds = new ArrayList<>();
        for (int i=0; i<16; i++)
            if (new File("/sys/devices/system/cpu/cpu"+i+"/cpufreq").exists()) cpuIds.add(i);
        if (cpuIds.isEmpty()) { this.clusters = clusters; return; }
        // 按 maxFreq 聚类
        List<Long> freqs = new ArrayList<>();
        List<Integer> clusterIdx = new ArrayList<>();
        for (int id : cpuIds) {
            long mf = 0;
            try { mf = Long.parseLong(sh("cat /sys/devices/system/cpu/cpu"+id+"/cpufreq/cpuinfo_max_freq").trim()); }
            catch(Exception e) {}
            // indexOf compares the boxed Long by value, so each new frequency opens a new cluster
            // and a repeat joins the existing one.
            int ci = freqs.indexOf(mf);
            if (ci<0) { freqs.add(mf); clusterIdx.add(freqs.size()-1); }
            else clusterIdx.add(ci);
        }
        // 构建 Cluster 列表
        for (int ci=0; ci<freqs.size(); ci++) {
            Cluster cl = new Cluster();
            cl.maxFreq = freqs.get(ci);
            List<Integer> ids = new ArrayList<>();
            for (int i=0;i<cpuIds.size();i++)
                if (clusterIdx.get(i)==ci) ids.add(cpuIds.get(i));
            if (!ids.isEmpty()) {
                cl.cpus = new int[ids.size()];
                for (int j=0;j<ids.size();j++) cl.cpus[j]=ids.get(j);
                // The cluster minimum is read from its first CPU only, with 300000 as the
                // fallback.
                try { cl.minFreq = Long.parseLong(sh("cat /sys/devices/system/cpu/cpu"+cl.cpus[0]+"/cpufreq/cpuinfo_min_freq").trim()); }
                catch(Exception e) { cl.minFreq = 300000; }
                clusters.add(cl);
            }
        }
        // 排序：小核 → 大核
        clusters.sort((a,b)->Long.compare(a.maxFreq, b.maxFreq));
        for (int i=0;i<clusters.size();i++) {
            Cluster cl = clusters.get(i);
            // The first cluster is called small and the last big; anything in between is middle. A
            // single cluster is called small because i == 0 is tested first.
            cl.name = (i==0?"小核" : i==clusters.size()-1?"大核" : "中核") + " ×" + cl.cpus.length;
        }
        this.clusters = clusters;
    }

    // ══════════════════════════════════════════
    // 预设
    // ══════════════════════════════════════════
    private void preset(int smallPct, int mediumPct, int bigPct, boolean gpuBoost) {
        // Sets slider percentages by cluster position: the first gets smallPct, the last bigPct,
        // the rest mediumPct. With one cluster, smallPct wins. CPU limits are not written until
        // Apply; only the GPU boost touches sysfs here.
        for (int i=0; i<clusters.size(); i++) {
            Cluster cl = clusters.get(i);
            if (i==0) cl.curPercent = smallPct;
            else if (i==clusters.size()-1) cl.curPercent = bigPct;
            else cl.curPercent = mediumPct;
        }
        log("预设: 小"+smallPct+"% 中"+mediumPct+"% 大"+bigPct + (gpuBoost?" + GPU提频":""));
        // The boost writes the probed hardware maximum into max_freq, then re-reads so the stored
        // values match the node.
        if (gpuBoost && !GPU_PATH.isEmpty() && gpuMaxHw>0) {
            sh("echo "+gpuMaxHw+" > "+GPU_PATH+"/max_freq 2>/dev/null");
            probeGpu();
        }
        ui.post(this::buildDynamic);
    }

    // ══════════════════════════════════════════
    // 应用
    // ══════════════════════════════════════════
    private void applyAll() {
        // Maps each cluster's percentage linearly between its min and max, snaps the result to a
        // supported frequency and writes it as scaling_max_freq on every CPU in the cluster. With
        // min 300000, max 1800000 and 40%, 300000 + 1500000×0.4 = 900000 before snapping.
        log("应用 CPU 频率...");
        // CPU
        for (int i=0; i<clusters.size(); i++) {
            Cluster cl = clusters.get(i);
            long freq = cl.minFreq + (long)((cl.maxFreq - cl.minFreq) * (cl.curPercent/100.0));
            freq = alignFreq(cl, freq);
            for (int cpu : cl.cpus) {
                String p = "/sys/devices/system/cpu/cpu"+cpu+"/cpufreq/";
                sh("echo "+freq+" > "+p+"scaling_max_freq 2>/dev/null");
            }
            // cpufreq values are in kHz, so dividing by 1000 logs MHz.
            log(cl.name + " -> " + freq/1000 + "MHz");
        }
        saveConfig();
        log("完成");
        ui.post(()-> Toast.makeText(this,"已应用",Toast.LENGTH_SHORT).show());
    }

    /**
     * Picks the entry in the first CPU's scaling_available_frequencies closest to the target. Ties
     * keep the earlier entry because the test is strict. An empty or unparseable list returns the
     * target unchanged.
     */
    private long alignFreq(Cluster cl, long target) {
        String av = sh("cat /sys/devices/system/cpu/cpu"+cl.cpus[0]+"/cpufreq/scaling_available_frequencies");
        if (av.isEmpty()) return target;
        String[] freqs = av.trim().split("\\s+");
        long best = target, bestDiff = Long.MAX_VALUE;
        for (String f : freqs) {
            try {
                long v = Long.parseLong(f);
                long d = Math.abs(v - target);
                if (d < bestDiff) { bestDiff = d; best = v; }
            } catch(Exception e){}
        }
        return best;
    }

    /**
     * Writes the startup snapshot back for GPU and CPU limits, then sets a default IO scheduler
     * and default vm values. If no snapshot exists yet, one is taken here, so the current values
     * become the restore point.
     */
    private void restoreAll() {
        log("全部恢复出厂状态...");
        if (!snapshotReady) {
            log("快照未就绪，先抓取");
            takeSnapshot();
        }
        // GPU：恢复快照值
        if (!GPU_PATH.isEmpty() && snapGpuMax>0) {
            sh("echo "+snapGpuMax+" > "+GPU_PATH+"/max_freq 2>/dev/null");
            log("GPU 上限 -> "+(snapGpuMax/1000000)+"MHz");
        }
        if (!GPU_PATH.isEmpty() && snapGpuMin>0)
            sh("echo "+snapGpuMin+" > "+GPU_PATH+"/min_freq 2>/dev/null");
        // 温控：不恢复
        // CPU：恢复快照值
        int ci = 0;
        // ci counts only CPUs that pass the same existence test as takeSnapshot, so the nth
        // present CPU gets the nth snapshot entry. The loop stops once entries run out.
        for (int i=0;i<16;i++) {
            String p = "/sys/devices/system/cpu/cpu"+i+"/cpufreq/";
            if (!new File(p+"scaling_max_freq").exists()) continue;
            if (ci >= snapCpuMax.size()) break;
            int mx = snapCpuMax.get(ci), mn = snapCpuMin.get(ci);
            if (mx>0) sh("echo "+mx+" > "+p+"scaling_max_freq 2>/dev/null");
            if (mn>0) sh("echo "+mn+" > "+p+"scaling_min_freq 2>/dev/null");
            ci++;
        }
        log("CPU -> "+ci+" 个核心复原");
        // IO：恢复默认
        if (!DISK_PATH.isEmpty()) {
            String defIO = "mq-deadline";
            // mq-deadline wins if listed. Otherwise bfq is used if listed, else the name
            // mq-deadline is written anyway. For [kyber, bfq, none] the result is bfq.
            for (String g:IO_SCHEDULERS) { if(g.equals("mq-deadline")){defIO=g;break;} if(g.equals("bfq"))defIO=g; }
            sh("echo "+defIO+" > "+DISK_PATH+" 2>/dev/null");
        }
        // 内存：恢复默认
        sh("echo 120 > /proc/sys/vm/swappiness 2>/dev/null");
        sh("echo 20 > /proc/sys/vm/dirty_ratio 2>/dev/null");
        sh("echo 10 > /proc/sys/vm/dirty_background_ratio 2>/dev/null");
        gpuThermalLocked = false;
        // probeAll then rebuilds the clusters, and new Cluster objects also start at 100.
        for (Cluster cl : clusters) cl.curPercent = 100;
        probeAll();
        log("全部恢复完成");
        ui.post(()->{ buildDynamic(); Toast.makeText(this,"已恢复到出厂状态",Toast.LENGTH_SHORT).show(); });
    }

    // ══════════════════════════════════════════
    // 配置文件
    // ══════════════════════════════════════════
    private void saveConfig() {
        // Overwrites the config with a header line, one "CPU <first cpu> <percent>" line per
        // cluster, such as "CPU 0 40", and "GPU_THERMAL 0" or "1". All errors are ignored.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("# DalleRix\n");
            for (Cluster cl : clusters)
                sb.append("CPU ").append(cl.cpus[0]).append(' ').append(cl.curPercent).append('\n');
            sb.append("GPU_THERMAL ").append(gpuThermalLocked?1:0).append('\n');
            File f = new File(CFG);
            if (f.getParentFile()!=null) f.getParentFile().mkdirs();
            java.io.FileWriter w = new java.io.FileWriter(f);
            w.write(sb.toString()); w.close();
        } catch(Exception ignored){}
    }

    /**
     * Makes up to two attempts, each running "id -u" through su and reading the first line of
     * stdout and of stderr. uid "0" returns true at once, and non-empty stderr returns false at
     * once. A 15 s timeout or empty output moves on to the next attempt.
     */
    private boolean requestRoot() {
        log("正在申请 Root 权限...");
        for (int i = 0; i < 2; i++) {
            try {
                Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", "id -u"});
                java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(p.getInputStream()));
                java.io.BufferedReader er = new java.io.BufferedReader(
                    new java.io.InputStreamReader(p.getErrorStream()));
                boolean done = p.waitFor(15, TimeUnit.SECONDS);
                String uid = done ? br.readLine() : null;
                String err = done ? er.readLine() : null;
                br.close(); er.close();
                if (!done) {
                    p.destroy();
                    log("Root 请求超时，请在弹出的窗口点击允许");
                } else if (uid != null && uid.trim().equals("0")) {
                    log("Root 权限已获取"); return true;
                } else if (err != null && !err.isEmpty()) {
                    log("Root 被拒绝: " + err);
                    return false;
                }
            } catch (Exception e) {
                log("Root 请求异常: " + e.getMessage());
            }
        }
        log("未获得 Root 权限");
        return false;
    }

    private boolean testRoot() {
        return "0".equals(sh("id -u").trim());
    }

    /**
     * Starts a new su process per call and passes cmd as one shell string, so redirections such as
     * "> file" and "2>/dev/null" work. It returns stdout lines joined by newlines and trimmed;
     * stderr is not read. Any exception returns "", which callers treat as an unreadable value.
     */
    private String sh(String cmd) {
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"su","-c",cmd});
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
            StringBuilder sb = new StringBuilder(); String ln;
            while ((ln=br.readLine())!=null) sb.append(ln).append('\n');
            br.close(); p.waitFor(); return sb.toString().trim();
        } catch(Exception e){ return ""; }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. Once the text exceeds 3500
     * characters only the last 2500 are kept before "> msg" is appended. Messages are dropped
     * while logView is null.
     */
    private void log(String msg) {
        ui.post(() -> {
            if (logView == null) return; // 日志面板尚未初始化
            String old = logView.getText().toString();
            if (old.length() > 3500) old = old.substring(old.length()-2500);
            logView.setText(old+"> "+msg+"\n");
        });
    }

    /**
     * Replaces the log text with the first six lines of dumpsys cpuinfo, but only when that output
     * is non-empty.
     */
    private void refreshLog() {
        // 显示 CPU 占用概况
        String txt = sh("dumpsys cpuinfo 2>/dev/null | head -6");
        if (!txt.isEmpty()) ui.post(() -> { if (logView != null) logView.setText(txt + "\n"); });
    }

    /**
     * Creates a fixed 420dp log view and stores it in logView, which every later log call writes
     * to.
     */
    private void buildLog() {
        addText("日志", 0xFF6B7280, 12);
        logView = new TextView(this);
        logView.setTextColor(0xFF6B7280); logView.setTextSize(9); logView.setTypeface(Typeface.MONOSPACE);
        logView.setBackgroundColor(0xCC07090C); logView.setPadding(dp(10),dp(8),dp(10),dp(8));
        LinearLayout.LayoutParams logLp = new LinearLayout.LayoutParams(-1, dp(420));
        root.addView(logView, logLp);
    }

    // ══════════════════════════════════════════
    // 辅助 UI
    // ══════════════════════════════════════════
    private void addText(String t, int c, int sp) {
        // Appends to root with 14dp top and 6dp bottom padding. addText2 below adds to a given
        // parent with no padding and can make the text bold.
        TextView tv = new TextView(this); tv.setText(t);
        tv.setTextColor(c); tv.setTextSize(sp); tv.setPadding(0,dp(14),0,dp(6));
        root.addView(tv);
    }
    private void addText2(LinearLayout parent, String t, int c, int sp, boolean bold) {
        TextView tv = new TextView(this); tv.setText(t);
        tv.setTextColor(c); tv.setTextSize(sp);
        if (bold) tv.setTypeface(null, Typeface.BOLD);
        parent.addView(tv);
    }
    /**
     * Scroll view that stops intercepting vertical moves that start over a ListView among the
     * direct children of the scroll view itself.
     */
    private static class SmartScrollView extends ScrollView {
        private float lastY = 0;
        private final int slop;
        SmartScrollView(Context ctx) {
            super(ctx);
            slop = android.view.ViewConfiguration.get(ctx).getScaledTouchSlop();
        }
        @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastY = ev.getY(); break;
                case MotionEvent.ACTION_MOVE:
                    View child = findScrollableChild(this, ev);
                    if (child != null) {
                        // 检查子 ListView 是否能滚
                        boolean canScroll = child.canScrollVertically(
                            ev.getY() < lastY ? 1 : -1);
                        if (canScroll) return false; // ListView 能滚，把事件留给它
                        return false; // 找到子 ListView，不拦截
                    }
                    break;
            }
            return super.onInterceptTouchEvent(ev);
        }
        /**
         * Converts each ListView child's window position to this view's coordinates and hit-tests
         * the event point, which is relative to this view. It searches only the direct children of
         * the given parent.
         */
        private View findScrollableChild(ViewGroup parent, MotionEvent ev) {
            float x = ev.getX(), y = ev.getY();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child instanceof ListView) {
                    int[] loc = new int[2]; child.getLocationInWindow(loc);
                    int[] parentLoc = new int[2]; getLocationInWindow(parentLoc);
                    int cx = loc[0] - parentLoc[0], cy = loc[1] - parentLoc[1];
                    if (y >= cy && y <= cy + child.getHeight()
                        && x >= cx && x <= cx + child.getWidth()) {
                        return child;
                    }
                }
            }
            return null;
        }
    }
    /**
     * The card is added to root immediately and returned for filling, so the order of card() calls
     * sets the order on screen.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundColor(0xCC171A21);
        c.setPadding(dp(14),dp(12),dp(14),dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,-2);
        lp.bottomMargin = dp(8);
        root.addView(c, lp);
        return c;
    }
    private LinearLayout.LayoutParams fullW() {
        return new LinearLayout.LayoutParams(-1,-2);
    }
    /**
     * Weight 1 with zero width gives every item in a row an equal share: three buttons each get a
     * third, minus 2dp side margins.
     */
    private LinearLayout.LayoutParams lpW() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,-2,1);
        lp.setMargins(dp(2),0,dp(2),0); return lp;
    }
    /**
     * Every click runs r on a new thread, so r may block on sh, and any UI work inside r must be
     * posted through ui. Repeated clicks can run the same action concurrently.
     */
    private Button mkBtn(String t, int color, Runnable r) {
        Button b = new Button(this); b.setText(t);
        b.setTextSize(12); b.setTextColor(0xFFFFFFFF);
        b.setBackgroundColor(color); b.setAllCaps(false);
        b.setOnClickListener(v -> new Thread(r).start());
        return b;
    }
    /**
     * Collapses consecutive ids into ranges: [0,1,2,3,6,7] gives "0-3 6-7", [4] gives "4" and an
     * empty array gives "-". probeCpu supplies ids in ascending order.
     */
    private String rangeStr(int[] ids) {
        if (ids.length==0) return "-";
        StringBuilder sb = new StringBuilder();
        int s=ids[0], e=s;
        for (int i=1;i<ids.length;i++) {
            if (ids[i]==e+1) { e=ids[i]; }
            else { sb.append(s==e?""+s:s+"-"+e).append(' '); s=ids[i]; e=s; }
        }
        sb.append(s==e?""+s:s+"-"+e);
        return sb.toString();
    }

    /**
     * Calls Settings.canDrawOverlays by reflection. If the method is missing or the call fails,
     * permission is treated as granted.
     */
    private boolean canDrawOverlay() {
        try { return (boolean) Settings.class.getMethod("canDrawOverlays", Context.class).invoke(null, this); }
        catch(Exception e) { return true; }
    }
    /**
     * Reads the action constant by reflection and falls back to the literal action string. If both
     * launches fail, a toast is shown; callers reach this through the UI thread.
     */
    private void openOverlaySettings() {
        try {
            String action = (String) Settings.class.getField("ACTION_MANAGE_OVERLAY_PERMISSION").get(null);
            Intent i = new Intent(action, Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch(Exception e) {
            try {
                startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"
                    , Uri.parse("package:"+getPackageName())));
            } catch(Exception ex) { Toast.makeText(this,"无法打开权限设置",Toast.LENGTH_SHORT).show(); }
        }
    }


    private float dpF(float dp) { return dp * getResources().getDisplayMetrics().density; }
    /**
     * Converts dp to pixels and truncates: 16dp at density 2.75 is 44 px.
     */
    private int dp(int dp) { return (int)(dp * getResources().getDisplayMetrics().density); }
}
