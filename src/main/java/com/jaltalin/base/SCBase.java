/*
 * Static device queries for the game: model, RAM, storage, CPU load, name and frequency read from
 * /proc and /sys, a device id, foreground state and the keep-screen-on flag. The CPU helpers share
 * readLines, which reads a whole file into memory. Each query stands alone and keeps no state.
 */
package com.jaltalin.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SCBase {

    public static String getDeviceModel(Context context) {
        return Build.MODEL;
    }

    /** {total, available} bytes of RAM. */
    public static long[] getRamMemorySize(Context context) {
        // Fills the MemoryInfo in place; index 0 is the total and index 1 is what is available.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return new long[]{info.totalMem, info.availMem};
    }

    /** {total, available} bytes of the data partition. */
    public static long[] getRomMemorySize() {
        return getStorageSize(Environment.getDataDirectory().getPath());
    }

    /** {total, available} bytes of external storage. */
    public static long[] getSDCardMemorySize() {
        return getStorageSize(Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * Both StatFs values are already byte counts, so no block-size multiplication is needed.
     */
    private static long[] getStorageSize(String path) {
        StatFs stat = new StatFs(path);
        return new long[]{stat.getTotalBytes(), stat.getAvailableBytes()};
    }

    /**
     * {whole-device CPU use %, this process's CPU use %} over a short moment, from /proc/stat and
     * /proc/self/stat; {0, 0} when they can't be read.
     */
    public static float[] getCpuRate() {
        try {
            long[] before = readCpuTimes();
            // Blocks the calling thread for 100 ms between the two samples, so this is better kept
            // off the UI thread.
            Thread.sleep(100);
            long[] after = readCpuTimes();
            float total = after[0] - before[0];
            // Guards against dividing by zero when the counters did not move between samples.
            if (total <= 0) {
                return new float[]{0, 0};
            }
            float idle = after[1] - before[1];
            // Example: 1000 total jiffies passed, 250 of them idle and 50 in this process, gives
            // {75, 5}.
            return new float[]{100 * (total - idle) / total, 100 * (after[2] - before[2]) / total};
        } catch (Exception e) {
            return new float[]{0, 0};
        }
    }

    /** {all jiffies, idle jiffies, this process's jiffies}. */
    private static long[] readCpuTimes() throws IOException {
        // "cpu  user nice system idle iowait irq softirq steal ..."
        String[] cpu = readLines("/proc/stat").get(0).trim().split("\\s+");
        long total = 0;
        // Sums fields 1 to 8, user through steal, or fewer when the kernel prints fewer columns.
        for (int i = 1; i < Math.min(cpu.length, 9); i++) {
            total += Long.parseLong(cpu[i]);
        }
        // Idle counts both the idle and the iowait columns.
        long idle = Long.parseLong(cpu[4]) + Long.parseLong(cpu[5]);
        // After the command's closing parenthesis come the fields from state on; utime and stime are
        // the 14th and 15th fields of the line.
        String self = readLines("/proc/self/stat").get(0);
        // lastIndexOf skips a command name that itself holds spaces or ')'. The +2 steps over ")
        // ", leaving state at index 0, so utime and stime sit at 11 and 12.
        String[] fields = self.substring(self.lastIndexOf(')') + 2).split(" ");
        return new long[]{total, idle, Long.parseLong(fields[11]) + Long.parseLong(fields[12])};
    }

    /** The "Hardware" or "model name" line of /proc/cpuinfo, "" when neither is there. */
    public static String getCpuName() {
        try {
            for (String line : readLines("/proc/cpuinfo")) {
                if (line.startsWith("Hardware") || line.startsWith("model name")) {
                    // A line with no colon yields the whole line, since indexOf then returns -1.
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /** cpu0's current frequency in kHz, "" when it can't be read. */
    public static String getCurCpuFreq() {
        try {
            // An empty or missing file throws, and the exception is caught here, giving "".
            return readLines("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq").get(0).trim();
        } catch (Exception e) {
            return "";
        }
    }

    private static List<String> readLines(String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            List<String> lines = new ArrayList<String>();
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
            return lines;
        }
    }

    /** ANDROID_ID, or a random UUID when the device has none. */
    public static String getUniqueID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // isEmpty covers both null and ""; the UUID differs on every call, which is why
        // OpenUDID_manager stores the first one.
        return TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
    }

    /** True when this process is not the foreground one. */
    public static boolean isBackground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The first process matching by pid or by package name decides.
                if (process.pid == Process.myPid() || process.processName.equals(context.getPackageName())) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // No process list, or no matching process, is reported as background.
        return true;
    }

    /** 1 keeps the screen on, 0 lets it go off; a null activity (permissions still pending) is passed over. */
    public static void setScreenUnlock(Activity activity, int state) {
        if (activity == null) {
            return;
        }
        if (state == 1) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
