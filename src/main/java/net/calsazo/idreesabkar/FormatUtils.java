/*
 * Turns play positions into clock texts and byte counts into size texts for display, either placed
 * into a caller's format string or counted as whole kilobytes for progress bars.
 */
package net.calsazo.idreesabkar;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playing times and download sizes.
 */
public final class FormatUtils {
    private FormatUtils() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatMillis(int ms) {
        // Seconds are truncated: 125,999 ms gives 125 and shows as 2:05, while 3,725,000 ms gives
        // 1:02:05.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatSeconds(int s) {
        // The product is an int, so s must stay below 2,147,484 to come out right.
        return formatMillis(s * 1000);
    }

    /** format with the done and total sizes, e.g. downloading_x_of_y_bytesize. */
    public static String formatByteProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    /** format with one size, e.g. downloading_x_bytesize. */
    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** Kilobytes, the unit of the download progress bars. */
    public static int toProgressUnits(long bytes) {
        // Truncates, so 1,535 bytes give 1.
        return (int) (bytes / 1024);
    }
}
