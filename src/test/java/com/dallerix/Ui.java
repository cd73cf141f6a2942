package com.dallerix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives MainActivity under Robolectric as a person would, and reads the device's copy that
 * stubs/device made (DEVICE) and mounted over the kernel paths.
 */
final class Ui {
    static final String DEVICE = System.getenv("DEVICE");

    /** Creates the activity and waits until start-up has replaced the loading screen. */
    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> { String s = screen(c.get()); return !s.isEmpty() && !s.contains("正在申请"); });
        return c;
    }

    /** Puts the device's copy back as stubs/tree has it, with no settings, launches or files. */
    static void resetDevice() {
        sh("rm -rf \"$DEVICE\"/settings \"$DEVICE\"/launched \"$DEVICE\"/root-refused \"$DEVICE\"/sdcard/*"
            + " && cp -r stubs/tree/. \"$DEVICE\"/");
    }

    /** Runs a shell command on the device, as something other than the app would. */
    static void sh(String cmd) {
        try {
            if (new ProcessBuilder("sh", "-c", cmd).inheritIO().start().waitFor() != 0) fail(cmd);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Runs the main looper until the condition holds, while worker threads go on. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out; screen:\n" + screenOfLast);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
    private static String screenOfLast = "";

    /** The texts that the window shows, top to bottom, one per line. */
    static String screen(Activity a) {
        List<TextView> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        out.sort(Comparator.comparingInt(Ui::top));
        StringBuilder sb = new StringBuilder();
        for (TextView t : out) sb.append(sb.length() > 0 ? "\n" : "").append(t.getText());
        return screenOfLast = sb.toString();
    }
    private static int top(View v) { int[] xy = new int[2]; v.getLocationInWindow(xy); return xy[1]; }
    private static void collect(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        return null;
    }

    static void click(Activity a, String text) {
        Button b = find(a.getWindow().getDecorView(), Button.class, text);
        if (b == null) fail("no button " + text + " on:\n" + screen(a));
        b.performClick();
    }

    /** The app's outer layout, which holds the background. */
    static ViewGroup outer(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The nav bar, the view that the bottom bar holds. */
    static View nav(Activity a) {
        ViewGroup outer = outer(a);
        return ((ViewGroup) outer.getChildAt(outer.getChildCount() - 1)).getChildAt(0);
    }

    /** The middle of a cell of the nav bar. */
    static float cell(Activity a, int tab) { return nav(a).getWidth() / 6f * (tab + 0.5f); }

    /** Taps the middle of a cell of the nav bar. */
    static void tab(Activity a, int tab) { touch(nav(a), cell(a, tab), cell(a, tab)); }

    /** A finger put down at the first x, moved through the others and lifted at the last. */
    static void touch(View v, float... xs) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + 20 * i, action, xs[i], v.getHeight() / 2f, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Drags a slider's thumb to the given fraction of its track. */
    static void slide(SeekBar s, float fraction) {
        float w = s.getWidth() - s.getPaddingLeft() - s.getPaddingRight();
        float x = s.getPaddingLeft() + w * fraction;
        touch(s, fraction > 0.5f ? x - w / 4 : x + w / 4, x, x);
    }

    static String read(String path) {
        try { return new String(Files.readAllBytes(Paths.get(path)), "UTF-8").trim(); }
        catch (Exception e) { return ""; }
    }
}
