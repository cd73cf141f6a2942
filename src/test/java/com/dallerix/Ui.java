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
import android.widget.TextView;

import org.robolectric.Robolectric;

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
    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> { String s = screen(a); return !s.isEmpty() && !s.contains("正在申请"); });
        return a;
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

    /** Taps the middle of a cell of the nav bar, the view that the bottom bar holds. */
    static void tab(Activity a, int tab) {
        ViewGroup content = a.findViewById(android.R.id.content);
        ViewGroup outer = (ViewGroup) content.getChildAt(0);
        View nav = ((ViewGroup) outer.getChildAt(outer.getChildCount() - 1)).getChildAt(0);
        float x = nav.getWidth() / 6f * (tab + 0.5f), y = nav.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        nav.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        nav.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static String read(String path) {
        try { return new String(Files.readAllBytes(Paths.get(path)), "UTF-8").trim(); }
        catch (Exception e) { return ""; }
    }
}
