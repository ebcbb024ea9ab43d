/*
 * Keeps every log call in a bounded in-memory list and, depending on the state returned by
 * D.getState(), also sends it to android.util.Log. Each level method builds an entry from its
 * level, tag and message, stores it through the synchronized addToLog, and then switches on that
 * state to decide about Logcat output. getLogs renders the whole buffer through
 * ArrayList.toString, which calls NccLog.toString on each entry. filter is a separate helper that
 * masks the values of listed JSON keys; the level methods shown do not call it.
 */
package com.vallavio.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Wrapper around android.util.Log that also keeps recent entries in memory.
 */
public class L {

    /**
     * Shared by every NccLog.toString call; it formats only down to seconds, and the milliseconds
     * are appended separately.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * One buffered entry; the timestamp is taken in the constructor, so it marks when addToLog
     * ran, not when the buffer is printed.
     */
    public static class NccLog {
        public long timestamp;
        public String msg;

        public NccLog(String m) {
            timestamp = System.currentTimeMillis();
            msg = m;
        }

        @Override
        public String toString() {
            Date d = new Date(timestamp);
            // timestamp % 1000 gives the millisecond part, so a timestamp ending in 250 prints as
            // the formatted date followed by ":250".
            return L.dateFormat.format(d) + ":" + timestamp % 1000L + "\t:\t" + msg + "\n";
        }
    }

    /**
     * Exists only to widen ArrayList's protected removeRange to public, so addToLog can drop a
     * block of the oldest entries in one call.
     */
    public static class RangeList extends ArrayList<NccLog> {

        public RangeList(int initialCapacity) {
            super(initialCapacity);
        }

        @Override
        public void removeRange(int fromIndex, int toIndex) {
            super.removeRange(fromIndex, toIndex);
        }
    }

    /**
     * Capacity 530 equals the most entries addToLog lets the list hold, so the backing array need
     * not grow.
     */
    private static RangeList logs = new RangeList(530);

    public static synchronized void addToLog(String logString) {
        // When the list holds 530 entries, removeRange(0, 30) drops the 30 oldest, leaving 500,
        // before the new entry is added, so the buffer peaks at 530 entries.
        while (logs.size() > 529) {
            logs.removeRange(0, 30);
        }
        logs.add(new NccLog(logString));
    }

    /**
     * Masks the values of eight keys with ******. Each pattern needs the double-quoted key, then
     * any run of spaces and colons, then a value in single or double quotes that contains neither
     * quote; "password":'abc' becomes "password" : "******". Unquoted values, such as numbers, are
     * left unchanged. Because the key's closing quote is part of the pattern, key-data does not
     * match key-data-pem.
     */
    public static String filter(String msg) {
        String output;
        String regex;
        String replace;
        regex = "\\\"password\\\"[ :]*[\\'\"][^\\'\"]*[\\'\"]";
        replace = "\"password\" : \"******\"";
        output = msg.replaceAll(regex, replace);
        regex = "\\\"key-data\\\"[ :]*[\\'\"][^\\'\"]*[\\'\"]";
        replace = "\"key-data\" : \"******\"";
        output = output.replaceAll(regex, replace);
        regex = "\\\"key-data-pem\\\"[ :]*[\\'\"][^\\'\"]*[\\'\"]";
        replace = "\"key-data-pem\" : \"******\"";
        output = output.replaceAll(regex, replace);
        regex = "\\\"authtoken\\\"[ :]*[\\'\"][^\\'\"]*[\\'\"]";
        replace = "\"authtoken\" : \"******\"";
        output = output.replaceAll(regex, replace);
        regex = "\\\"recovery-key-data\\\"[ :]*[\\'\"][^\\'\"]*[\\'\"]";
        replace = "\"recovery-key-data\" : \"******\"";
        output = output.replaceAll(regex, replace);
        regex = "\\\"key-value\\\"[ :]*[\\'\"][^\\'\"]*[\\'\"]";
        replace = "\"key-value\" : \"******\"";
        output = output.replaceAll(regex, replace);
        regex = "\\\"identity-pin\\\"[ :]*[\\'\"][^\\'\"]*[\\'\"]";
        replace = "\"identity-pin\" : \"******\"";
        output = output.replaceAll(regex, replace);
        regex = "\\\"owner-backup-key\\\"[ :]*[\\'\"][^\\'\"]*[\\'\"]";
        replace = "\"owner-backup-key\" : \"******\"";
        output = output.replaceAll(regex, replace);
        return output;
    }

    /**
     * Synchronized with addToLog, so the list cannot change while toString walks it; the result is
     * wrapped in brackets with entries separated by ", ".
     */
    public static synchronized String getLogs() {
        return logs.toString();
    }

    public static void d(String tag, String message) {

        // The entry is buffered before the state check, so it is kept even when Logcat output is
        // skipped.
        addToLog("DEBUG\t:\t" + tag + "\t:\t" + message);

        // Only RELEASE skips Logcat; any other value, including one not listed, falls through to
        // default and logs.
        switch (D.getState()) {
            case RELEASE:
                break;
            case RELEASE_FOR_QA:
            case DEBUG_PRODUCTION:
            case DEBUG_STAGING:
            default:
                Log.d(tag, message);
                break;
        }
    }

    public static void i(String tag, String message) {

        addToLog("INFO\t:\t" + tag + "\t:\t" + message);

        switch (D.getState()) {
            case RELEASE:
                break;
            case RELEASE_FOR_QA:
            case DEBUG_PRODUCTION:
            case DEBUG_STAGING:
            default:
                Log.i(tag, message);
                break;
        }
    }

    public static void w(String tag, String message) {

        addToLog("WARNING\t:\t" + tag + "\t:\t" + message);

        // Unlike d and i, warnings reach Logcat in all four named states, including RELEASE; only
        // an unlisted state skips it.
        switch (D.getState()) {
            case RELEASE:
            case RELEASE_FOR_QA:
            case DEBUG_PRODUCTION:
            case DEBUG_STAGING:
                Log.w(tag, "WARNING "+message);
                break;
            default:
                break;
        }
    }

    public static void e(String tag, Throwable e) {
        StringWriter errors = new StringWriter();
        // The stack trace is printed into a StringWriter so the buffered entry holds the full
        // trace as text, while Logcat is given the Throwable itself.
        e.printStackTrace(new PrintWriter(errors));

        addToLog("ERROR\t:\t" + tag + "\t:\t" + errors.toString());

        switch (D.getState()) {
            case RELEASE:
            case RELEASE_FOR_QA:
            case DEBUG_PRODUCTION:
            case DEBUG_STAGING:
                Log.e(tag, "ERROR", e);
                break;
            default:
                break;
        }
    }

    public static void e(String tag, String message) {
        addToLog("ERROR\t:\t" + tag + "\t:\t" + message);

        switch (D.getState()) {
            case RELEASE:
            case RELEASE_FOR_QA:
            case DEBUG_PRODUCTION:
            case DEBUG_STAGING:
                Log.e(tag, "ERROR "+message);
                break;
            default:
                break;
        }
    }    
};
