/*
 * Where the network classes write their log lines. Until a sink is set, lines go nowhere.
 */
package com.dradevik.najwa.net;

public final class NetLog {

    public interface Sink {
        void log(String tag, String msg);
    }

    private static volatile Sink sink;

    private NetLog() {}

    public static void setSink(Sink s) { sink = s; }

    static void log(String tag, String msg) {
        Sink s = sink;
        if (s != null) s.log(tag, msg);
    }
}
