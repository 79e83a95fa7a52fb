/*
 * Turns milliseconds into whole minutes and zero-padded seconds; partial seconds are dropped, so
 * 1999 gives "0:01".
 */
package com.mivorio.dev735643.app841983;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, for example 75000 as "1:15".
 */
public final class TimeFormat
{
    private TimeFormat() {
    }

    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
