/*
 * Drives each job of MainActivity end to end against the device copy at DEVICE, which resetDevice
 * puts back before every test. A test starts the activity through Ui.start, which waits out
 * start-up, reaches a tab by tapping the nav bar, presses buttons by their text, and then waits
 * for screen text or a toast before reading the written files back from the device copy. Changes
 * made with sh before start steer what the app finds when it probes, so they must come before
 * start; changes made after it are out-of-band edits that the app has to undo or pick up.
 */
package com.dallerix;

import static com.dallerix.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Each job of the app, driven through MainActivity on the device stand-in (stubs/device). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Path prefixes joined with file names; CPU takes a core number before "/cpufreq/...".
     */
    static final String GPU = "/sys/class/devfreq/13000000.mali/";
    static final String CPU = "/sys/devices/system/cpu/cpu";
    static final String SCHED = "/sys/block/sda/queue/scheduler";
    static final String VM = "/proc/sys/vm/";

    /**
     * Runs before every test, so files written by one test never reach the next.
     */
    @Before
    public void freshDevice() {
        // Ui.DEVICE comes from the environment and is null when the variable is unset.
        assertNotNull("run the tests under stubs/device", DEVICE);
        resetDevice();
    }

    /**
     * Only the latest toast is compared, so a toast that a later one replaces before the check
     * would never match.
     */
    static void toast(String text) { waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())); }
    /**
     * A substring match on the text joined top to bottom, so an expected text with "\n" must match
     * neighbouring views in screen order.
     */
    static void shows(Activity a, String text) { waitFor(() -> screen(a).contains(text)); }

    @Test
    public void rootGateShowsTabsOrTheRetryThatSucceedsOnceGranted() {
        assertTrue(screen(start().get()).contains("快捷方案"));

        // The test expects the marker file to make the root request fail, leaving only the warning
        // and the retry button.
        sh("touch \"$DEVICE\"/root-refused");
        Activity a = start().get();
        assertTrue(screen(a).contains("⚠ 未获得 Root 权限"));
        assertFalse(screen(a).contains("快捷方案"));
        sh("rm \"$DEVICE\"/root-refused");
        click(a, "重新申请 Root");
        shows(a, "硬件上限  800 MHz");
        // Lowers both caps outside the app so that restore-all has something to put back.
        sh("echo 500000000 > " + GPU + "max_freq; echo 1000000 > " + CPU + "0/cpufreq/scaling_max_freq");
        click(a, "全部恢复");
        toast("已恢复到出厂状态");
        assertEquals("800000000", read(GPU + "max_freq"));
        assertEquals("1800000", read(CPU + "0/cpufreq/scaling_max_freq"));
    }

    @Test
    public void navBarSwitchesTabsByTapAndByDrag() {
        Activity a = start().get();
        tab(a, 1);
        shows(a, "CPU 集群");
        // Down on cell 1, moves through 2 and 3, lifts on 3; the drag must end on tab 3, which
        // shows the IO scheduler.
        touch(nav(a), cell(a, 1), cell(a, 2), cell(a, 3), cell(a, 3));
        shows(a, "IO 调度器");
    }

    @Test
    public void gpuStatusShowsTheNodeAndTheSliderWritesTheCap() {
        Activity a = start().get();
        String s = screen(a);
        // Status values from the device copy: cap 800 MHz, live 400 MHz, thermal level 1 of 4.
        assertTrue(s, s.contains("硬件上限  800 MHz\n当前上限  800 MHz\n实时频率  400 MHz\n温控状态  1 / 4"));
        SeekBar bar = find(a.getWindow().getDecorView(), SeekBar.class, null);
        slide(bar, 0.5f);
        int p = bar.getProgress();
        // The drag does not land exactly at the middle, so any progress from 40 to 60 is accepted.
        assertTrue("progress " + p, p >= 40 && p <= 60);
        // The cap is hardware max times progress over 100, for example p = 50 gives 400000000.
        assertEquals(String.valueOf(800000000L * p / 100), read(GPU + "max_freq"));
        shows(a, "当前上限  " + Math.round(8.0 * p) + " MHz");
    }

    @Test
    public void cpuPresetThenApplyWritesAlignedCapsAndTheConfig() {
        // Starts with the GPU cap halved so that the later preset can be seen raising it back.
        sh("echo 400000000 > " + GPU + "max_freq");
        Activity a = start().get();
        tab(a, 1);
        shows(a, "大核 ×1");
        String s = screen(a);
        assertTrue(s, s.contains("小核 ×4\n1800 MHz") && s.contains("核心 4-6"));
        click(a, "省电");
        shows(a, "上限 30%");
        click(a, "应用");
        toast("已应用");
        // Cores 0-3, 4-6 and 7 form three clusters; each core of a cluster must get the same
        // value.
        for (int i = 0; i < 8; i++)
            assertEquals("cpu" + i, i < 4 ? "1018000" : i < 7 ? "1267200" : "1939200",
                read(CPU + i + "/cpufreq/scaling_max_freq"));
        // One line per cluster, keyed by its first core, with the preset percent.
        assertEquals("# DalleRix\nCPU 0 40\nCPU 4 30\nCPU 7 60\nGPU_THERMAL 0",
            read("/sdcard/ETA工作区/DalleRix.conf"));

        click(a, "性能");
        shows(a, "上限 100%");
        assertEquals("800000000", read(GPU + "max_freq"));
    }

    @Test
    public void restoreAllPutsTheStartValuesBackAndRefreshProbesAgain() {
        Activity a = start().get();
        tab(a, 1);
        click(a, "省电");
        shows(a, "上限 40%");
        click(a, "应用");
        toast("已应用");
        // Out-of-band edits to the GPU cap, scheduler and swappiness; restore must undo all three.
        sh("echo 500000000 > " + GPU + "max_freq; echo bfq > " + SCHED + "; echo 1 > " + VM + "swappiness");
        click(a, "全部恢复");
        toast("已恢复到出厂状态");
        assertEquals("1800000", read(CPU + "0/cpufreq/scaling_max_freq"));
        assertEquals("3000000", read(CPU + "7/cpufreq/scaling_max_freq"));
        assertEquals("800000000", read(GPU + "max_freq"));
        assertEquals("mq-deadline", read(SCHED));
        // The start values, read back in one string: swappiness, dirty_ratio,
        // dirty_background_ratio.
        assertEquals("120 20 10", read(VM + "swappiness") + " " + read(VM + "dirty_ratio") + " "
            + read(VM + "dirty_background_ratio"));

        tab(a, 0);
        // The refresh button must re-read the node rather than keep the value probed at start.
        sh("echo 600000000 > " + GPU + "cur_freq");
        click(a, "刷新");
        shows(a, "实时频率  600 MHz");
    }

    @Test
    public void ioSchedulerButtonWritesTheScheduler() {
        Activity a = start().get();
        tab(a, 3);
        shows(a, "当前: [mq-deadline] kyber bfq none");
        click(a, "BFQ");
        shows(a, "当前: bfq");
        // The device copy is a plain file, so it holds just the written name and no brackets.
        assertEquals("bfq", read(SCHED));
    }

    @Test
    public void memoryButtonsWriteTheVmValues() {
        Activity a = start().get();
        tab(a, 3);
        shows(a, "swappiness  100");
        click(a, "省内存");
        shows(a, "swappiness  60");
        assertEquals("60 10 5", read(VM + "swappiness") + " " + read(VM + "dirty_ratio") + " "
            + read(VM + "dirty_background_ratio"));
        click(a, "默认");
        shows(a, "swappiness  120");
        assertEquals("20 10", read(VM + "dirty_ratio") + " " + read(VM + "dirty_background_ratio"));
    }

    @Test
    public void frameRateLockNeedsAnAppThenSetsAndLaunchesAndReleases() {
        Activity a = start().get();
        tab(a, 2);
        shows(a, "当前 60Hz / 最高 120Hz");
        click(a, "锁定帧率");
        toast("请先选择游戏");

        ListView list = find(a.getWindow().getDecorView(), ListView.class, null);
        String pkg = a.getPackageName();
        // Item 0 is the app itself, so the launch marker must hold its own package name.
        list.performItemClick(null, 0, 0);
        shows(a, "目标游戏：LS 线程优化");
        slide(find(a.getWindow().getDecorView(), SeekBar.class, null), 1f);
        shows(a, "目标刷新率  120 Hz");
        click(a, "锁定帧率");
        toast("已锁定 120Hz");
        shows(a, "🔒 已锁定 120Hz");
        assertEquals("120 120 120", setting("system/peak_refresh_rate") + " "
            + setting("system/min_refresh_rate") + " " + setting("secure/user_refresh_rate"));
        assertEquals(pkg, read(DEVICE + "/launched"));

        click(a, "解除锁定");
        toast("已解除锁定");
        // Releasing leaves the peak at 120 but sets min and user rate to 60.
        assertEquals("120 60 60", setting("system/peak_refresh_rate") + " "
            + setting("system/min_refresh_rate") + " " + setting("secure/user_refresh_rate"));
    }
    /**
     * Yields "" when the file is missing, since read swallows the error.
     */
    static String setting(String key) { return read(DEVICE + "/settings/" + key); }

    @Test
    public void overlayNeedsPermissionThenStartsCountsAndStops() {
        ActivityController<MainActivity> c = start();
        Activity a = c.get();
        tab(a, 2);
        shows(a, "○ 未授予悬浮窗权限");
        click(a, "开启悬浮窗");
        toast("请先授予悬浮窗权限");
        // Without the permission the app opens the overlay permission screen for its own package.
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.dallerix", settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        ShadowChoreographer.setPaused(true); // frames come as the clock moves, not at once
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
        // The pause and resume pair makes the activity look at the granted permission again.
        c.pause().resume();
        shows(a, "○ 已授权，可开启");
        click(a, "开启悬浮窗");
        // The started service is only recorded, so the test builds and creates it from the
        // recorded intent itself.
        waitFor(() -> shadowOf(a).peekNextStartedService() != null);
        ServiceController<FpsOverlayService> service =
            Robolectric.buildService(FpsOverlayService.class, shadowOf(a).getNextStartedService()).create();
        shows(a, "● 悬浮窗运行中");
        ShadowWindowManagerImpl wm = Shadow.extract(service.get().getSystemService(Activity.WINDOW_SERVICE));
        // The overlay is the last view added to that window manager.
        TextView fps = (TextView) wm.getViews().get(wm.getViews().size() - 1);
        // With 16 ms frames, two seconds give one full count of about 62 frames, so the text must
        // show a number with no leading zero.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(fps.getText().toString(), fps.getText().toString().matches("FPS [1-9][0-9]*"));

        click(a, "关闭悬浮窗");
        waitFor(() -> shadowOf(a).getNextStoppedService() != null);
        // The stop is only recorded too; destroy runs onDestroy, which removes the view.
        service.destroy();
        shows(a, "○ 已授权，可开启");
        assertFalse(wm.getViews().contains(fps));
    }

    @Test
    public void logTabShowsCpuinfo() {
        Activity a = start().get();
        tab(a, 4);
        shows(a, "Load: ");
    }

    @Test
    public void backgroundSwatchIsKeptAcrossRestartAndResetToDefault() {
        Activity a = start().get();
        tab(a, 5);
        shows(a, "选择颜色");
        swatches(a.getWindow().getDecorView()).get(4).performClick();
        // Swatch 4 is the fifth in layout order, and its colour is 0xFF1B1035.
        waitFor(() -> background(a) == 0xFF1B1035);
        click(a, "渐变");
        waitFor(() -> outer(a).getBackground() instanceof GradientDrawable);

        // A second activity must read the gradient choice back, which proves it outlives the
        // first.
        Activity again = start().get();
        assertTrue(outer(again).getBackground() instanceof GradientDrawable);
        tab(again, 5);
        shows(again, "渐变起点 → 终点");
        click(again, "纯色");
        waitFor(() -> background(again) == 0xFF1B1035);
        click(again, "恢复默认背景");
        toast("已恢复默认");
        assertEquals(0xFF0E1015, background(again));
    }
    static int background(Activity a) {
        // Returns 0 while the background is not a solid colour, so colour checks keep waiting.
        return outer(a).getBackground() instanceof ColorDrawable
            ? ((ColorDrawable) outer(a).getBackground()).getColor() : 0;
    }
    static java.util.List<View> swatches(View v) {
        java.util.List<View> out = new java.util.ArrayList<>();
        // Exact class View excludes buttons and other subclasses; the depth-first walk gives
        // layout order.
        if (v.getClass() == View.class && v.hasOnClickListeners()) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(swatches(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backgroundImageIsCopiedFromThePickerOrRefusedWhenMissingAndCleared() throws Exception {
        Activity a = start().get();
        tab(a, 5);
        click(a, "自定义图片");
        shows(a, "未选择图片");
        click(a, "选择图片");
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        File png = File.createTempFile("bg-", ".png");
        // An 8 by 8 image of type 1, TYPE_INT_RGB, written as a temporary PNG.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, 1), "png", png);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        File[] copies = new File(a.getFilesDir(), "bg").listFiles();
        assertEquals(1, copies.length);
        // Exactly one copy in files/bg, byte for byte equal to the picked file.
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(copies[0].toPath()));
        shows(a, copies[0].getAbsolutePath());
        assertNotNull(find(a.getWindow().getDecorView(), ImageView.class, null));
        waitFor(() -> outer(a).getBackground() instanceof LayerDrawable);

        // A path to a missing file must be refused with a toast and change nothing.
        find(a.getWindow().getDecorView(), EditText.class, null).setText("/sdcard/none.jpg");
        click(a, "应用路径");
        toast("文件不存在");
        click(a, "清除");
        shows(a, "选择颜色");
        assertEquals(0xFF0E1015, background(a));
    }

    // ── the rules the jobs rest on ──

    @Test
    public void cpusWithTheSameMaximumShareOneClusterWhereverTheyAre() {
        // Core 7 gets the same maximum as cores 0-3, so it must join their cluster; cores 4-6
        // become the big one and no middle cluster is left.
        sh("echo 1800000 > " + CPU + "7/cpufreq/cpuinfo_max_freq");
        Activity a = start().get();
        tab(a, 1);
        shows(a, "小核 ×5");
        String s = screen(a);
        assertTrue(s, s.contains("核心 0-3 7") && s.contains("大核 ×3") && !s.contains("中核"));
    }

    @Test
    public void applyWritesTheUnalignedTargetWhenNoFrequenciesAreListed() {
        // Truncates the lists of cores 0-3 to empty, so their cap cannot be aligned to a listed
        // step.
        sh("for i in 0 1 2 3; do : > " + CPU + "$i/cpufreq/scaling_available_frequencies; done");
        Activity a = start().get();
        tab(a, 1);
        click(a, "省电");
        shows(a, "上限 40%");
        click(a, "应用");
        toast("已应用");
        assertEquals("900000", read(CPU + "0/cpufreq/scaling_max_freq"));
        // Core 4 still has its list, so it keeps the aligned value.
        assertEquals("1267200", read(CPU + "4/cpufreq/scaling_max_freq"));
    }

    @Test
    public void restoreAllFallsBackToBfqWithoutMqDeadline() {
        // Started with no mq-deadline offered, restore must choose bfq instead.
        sh("echo 'kyber [bfq] none' > " + SCHED);
        Activity a = start().get();
        sh("echo none > " + SCHED);
        click(a, "全部恢复");
        toast("已恢复到出厂状态");
        assertEquals("bfq", read(SCHED));
    }
}
