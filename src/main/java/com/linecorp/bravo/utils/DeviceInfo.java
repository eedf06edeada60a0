/*
 * Rates the device on a performance level from 1 to 3, and reads CPU and memory figures from the
 * Linux sysfs and procfs files. setMaxTextureSize stores the GL texture limit and then computes
 * the shared deviceLevel on a background thread. The level is the minimum of the texture, core and
 * memory levels, so the weakest resource decides it. getGifMaxSize reads that level. I/O errors
 * are printed, and the readers then return -1 or 0.
 */
package com.linecorp.bravo.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DeviceInfo {
    private static int maxTextureSize = 0;
    /**
     * Stays 0 until the background thread in setMaxTextureSize writes a level from 1 to 3, so
     * getGifMaxSize returns the small size before then.
     */
    private static int deviceLevel = 0;
    public static void setMaxTextureSize(int maxTextureSize) {
        DeviceInfo.maxTextureSize = maxTextureSize;
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The minimum lets one weak resource cap the level; for example texture 3,
                    // cores 3 and memory 2 give 2.
                    deviceLevel =
                            Math.min(Math.min(getTextureLevel(), getCoreLevel()), getMemoryLevel());
                    // cpuinfo_max_freq is given in kHz, so a level-2 device whose cpu0 can run
                    // above 2 GHz is raised to level 3.
                    if (2 == deviceLevel && 2000000 < getCpuInfoMaxFreq()) {
                        deviceLevel = 3;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
    
    public static int getMaxTextureSize() {
        return maxTextureSize;
    }
 
    private static int getTextureLevel() {
        // A size below 2048 gives 1, 2048 to 4095 gives 2, and 4096 or more gives 3; the unset
        // default of 0 maps to 1.
        return 2048 > maxTextureSize ? 1 : 4096 > maxTextureSize ? 2 : 3;
    }
    private static int getCoreLevel() {
        int coreNum = Runtime.getRuntime().availableProcessors();
        // One core gives 1, two or three cores give 2, and four or more give 3.
        return 1 < coreNum ? 4 > coreNum ? 2 : 3 : 1;
    }
    private static int getMemoryLevel() {
        long memory = getTotalRAM();
        // The meminfo total is in kB, so under 1500000 (about 1.5 GB) gives 1, under 2000000 gives
        // 2, and anything else gives 3; a failed read that returns 0 gives 1.
        return 1500000 > memory ? 1 : 2000000 > memory ? 2 : 3;
    }
    
    public static int getGifMaxSize() {
        switch (deviceLevel) {
            case 2:
            case 3:
                return 640;
            default:
                return 320;
        }
    }
    /**
     * Returns the highest cpu0 frequency in MHz among the states that were actually used, or -1
     * when no state qualifies or the file can't be read.
     */
    public static int getMaxCPUFreqMHz() {
        int maxFreq = -1;
        try {
            RandomAccessFile reader =
                new RandomAccessFile(
                    "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state", "r");
            boolean done = false;
            while (!done) {
                String line = reader.readLine();
                if (null == line) {
                    done = true;
                    break;
                }
                // Each line holds a frequency in kHz and the time spent at it, separated by
                // whitespace; for example "1200000 350" counts as 1200 MHz.
                final String[] splits = line.split("\\s+");
                final int timeInState = Integer.parseInt(splits[1]);
                // ignore states that were not entered
                if (timeInState > 0) {
                    final int freqKHz = Integer.parseInt(splits[0]);
                    final int freqMHz = freqKHz / 1000;
                    maxFreq = maxFreq > freqMHz ? maxFreq : freqMHz;
                }
            }
            reader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return maxFreq;
    }
    public static long getCpuInfoMaxFreq() {
        String result = "";
        try {
            RandomAccessFile reader = new RandomAccessFile(
                "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            String load = reader.readLine();
            reader.close();
            // Only digits are kept, so a trailing newline or spaces are dropped; if no digits are
            // left, the empty result fails Long.parseLong below and 0 is returned.
            for (int i = 0; i < load.length(); i++) {
                if ('0' <= load.charAt(i) && '9' >= load.charAt(i)) {
                    result += load.charAt(i);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        long freq = 0;
        try {
            freq = Long.parseLong(result);
        } catch (Exception e) {
            
        }
        return freq;
    }
    public static long getTotalRAM() {
        String result = "";
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            // Only the first line is read, which in /proc/meminfo is MemTotal; stripping the
            // non-digits turns "MemTotal: 3854000 kB" into 3854000.
            String load = reader.readLine();
            reader.close();
            for (int i = 0; i < load.length(); i++) {
                if ('0' <= load.charAt(i) && '9' >= load.charAt(i)) {
                    result += load.charAt(i);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        long mem = 0;
        try {
            mem = Long.parseLong(result);
        } catch (Exception e) {
        }
        return mem;
    }

    public static long getMaximumProcessMemory() {
        // The heap limit of this VM in bytes; it plays no part in the device level.
        return Runtime.getRuntime().maxMemory();
    }
}
