/*
 * Frame-rate overlay started and stopped from the frame-rate tab. While it runs, a small text view
 * in the top-left corner, added to the window manager as an application overlay that takes no
 * focus or touches, shows how many Choreographer frames arrived in the last second. MainActivity
 * reads running to label its overlay button.
 */
package com.dallerix;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

public class FpsOverlayService extends Service {

    /** True from onCreate until onDestroy. */
    static boolean running = false;

    private WindowManager wm;
    private TextView fpsView;
    private int frames = 0;
    private long lastNs = 0;

    /**
     * Counts every frame and, once a second has passed since the last update, shows the frames
     * counted over that time. It posts itself again for the next frame until the service stops.
     */
    private final Choreographer.FrameCallback tick = new Choreographer.FrameCallback() {
        @Override public void doFrame(long ns) {
            if (lastNs == 0) lastNs = ns;
            frames++;
            if (ns - lastNs >= 1_000_000_000L) {
                fpsView.setText("FPS " + Math.round(frames * 1e9 / (ns - lastNs)));
                frames = 0; lastNs = ns;
            }
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        fpsView = new TextView(this);
        fpsView.setText("FPS -");
        fpsView.setTextColor(0xFF4ADE80); fpsView.setTextSize(12);
        fpsView.setBackgroundColor(0xAA000000);
        int pad = (int)(6 * getResources().getDisplayMetrics().density);
        fpsView.setPadding(pad, pad/2, pad, pad/2);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        wm.addView(fpsView, lp);
        running = true;
        Choreographer.getInstance().postFrameCallback(tick);
    }

    @Override
    public void onDestroy() {
        Choreographer.getInstance().removeFrameCallback(tick);
        wm.removeView(fpsView);
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
