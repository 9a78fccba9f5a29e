/*
 * Writes timestamped debug lines to any mix of standard error, the file strace.txt and the JMF
 * log, chosen by a bit mask: 1 for stderr, 2 for the file, 4 for the log. Every message goes
 * through log, which prefixes the time since class load and a tab. setTraceTarget opens the file
 * when first needed and announces a banner with version and OS details. setTraceLevel records a
 * level and passes it to the native library. All state is static and shared across the process.
 */
package com.garmerel.util;

import com.garmerel.util.control.TraceControl;
import com.garmerel.util.control.VersionControlImpl;
import com.sun.media.Log;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Static utility class for trace debugging.
 */
public class Trace {

    /**
     * The mask now in effect; with 0, messages are formatted but written nowhere.
     */
    private static int traceTarget = 0;
    /**
     * The union of every mask ever set, used so the start banner goes only to newly added targets.
     */
    private static int allTargets = 0;
    /**
     * Stays -1 until setTraceLevel is called.
     */
    private static int traceLevel = -1;
    private static FileWriter fileWriter = null;
    private static final long startTime = System.currentTimeMillis();

    private static void log(String msg) {
        long now = System.currentTimeMillis() - startTime;
        // For example, now = 125043 gives 125043/60000 = 2 minutes, 125 % 60 = 5 seconds and 43
        // ms, printed "2:5.43" with no zero padding.
        String time = (now < 0 ? "(time?)" : ((now / (60 * 1000))
                + ":" + ((now / 1000) % 60)) + "." + (now % 1000));

        // One trailing newline is dropped because each target adds its own line end. The length
        // check keeps an empty message from reaching charAt(-1).
        if (msg.length() > 0 && msg.charAt(msg.length() - 1) == '\n')
            msg = msg.substring(0, msg.length()-1);
        msg = time + "\t" + msg;

        if ((traceTarget & TraceControl.CONSOLE) != 0) {
            System.err.println(msg);
            System.err.flush();
        }
        if ((traceTarget & TraceControl.STRACE_TXT) != 0)
            try {
                fileWriter.write(msg + "\n");
                fileWriter.flush();
            } catch (IOException ioe) {
            }
        if ((traceTarget & TraceControl.JMF_LOG) != 0)
            Log.comment(msg);
    }

    /**
     * Output a text-only debug message or dump.
     */
    public synchronized static void write(String s) {
        log(s);
    }

    /**
     * Output a debug message or dump from an object.
     *
     * @param s Text to dump.
     */
    public synchronized static void write(Object o, String s) {
        // The object must be non-null. A name of up to 25 characters is printed whole. A longer
        // one keeps its first 9 and last 14 characters around "...", for 26 characters in all.
        String str = o.getClass().getName();
        int len = str.length();
        if (len <= 25)
            log(str + "\t" + s);
        else
            log(str.substring(0, 9) + "..." + str.substring(len - 14) + "\t" + s);
    }

    /**
     * Indicate to trace-capable components in the project where they should direct their
     * output.
     *
     * @param target Mask consisting of bit(s) for the target output.
     * @return Value used to configure output.
     */
    public synchronized static int setTraceTarget(int target) {
        log("Set trace target to " + target);
        // The writer is opened once and kept for every later call that includes bit 2.
        if ((target & TraceControl.STRACE_TXT) != 0 && fileWriter == null)
            try {
                fileWriter = new FileWriter("strace.txt");
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // Clearing bit 2 keeps log from writing to a writer that was never opened.
                target &= ~TraceControl.STRACE_TXT; // disable it for this run
            }
        // For example, a first call with 1 sends the banner to stderr. A later call with 3 gives 3
        // & ~1 = 2, so the banner goes only to the file.
        traceTarget = target & ~allTargets; // announce only on targets not started before

        VersionControlImpl version = new VersionControlImpl();
        log("Start trace for Sjmf " + version.getMajor() + "." + version.getMinor()
                + " (build " + version.getBuild() + ") on system: "
                + System.getProperty("os.name") + " (" + System.getProperty("os.arch")
                + ", v" + System.getProperty("os.version")
                + ", " + System.getProperty("sun.os.patch.level") + ")");
        // The full mask is restored after the banner, and the log line above used the previous
        // mask.
        traceTarget = target;
        allTargets |= target;

        return target;
    }

    public static int getTarget() {
        return traceTarget;
    }

    private static native boolean set_ffTraceLevel(int level);

    /**
     * Set the trace level to the native library.
     *
     * @param level Value to set
     * @return Value used to set
     */
    public synchronized static int setTraceLevel(int level) {
        log("Set trace level to " + level);
        traceLevel = level;

        try {
            // Loading a library that this class loader already loaded returns without reloading
            // it.
            System.loadLibrary("sjmf");
            set_ffTraceLevel(level);
            return level;
        } catch (UnsatisfiedLinkError ule) {
            log("Can't load necessary libraries, check java.library.path: " + System.getProperty("java.library.path"));
            ule.printStackTrace();
            // traceLevel already holds the new value when this error is thrown.
            throw new ExceptionInInitializerError(ule.getMessage());
        }
    }

    public static int getTraceLevel() {
        return traceLevel;
    }

}
