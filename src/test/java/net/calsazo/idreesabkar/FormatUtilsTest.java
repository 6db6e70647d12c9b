/*
 * Checks the formatting helpers that turn times into clock strings and byte counts into the
 * downloading message.
 */
package net.calsazo.idreesabkar;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {

    @Test
    public void timesShowHoursOnlyFromAnHourOn() {
        // 3609000 ms is 3609 s, which is 1 hour, 0 minutes and 9 seconds; once the hour shows,
        // minutes are padded to two digits.
        assertEquals("1:00:09", FormatUtils.formatMillis(3609000));
        assertEquals("1:01:01", FormatUtils.formatSeconds(3661));
    }

    @Test
    public void downloadSizesFillTheDownloadingTexts() {
        Context context = RuntimeEnvironment.getApplication();
        // 700000 bytes is expected as 700 kB, counted in thousands, inside the downloading string
        // resource.
        assertEquals("Downloading 700 kB", FormatUtils.formatByteCount(context, 700000,
                context.getString(R.string.downloading_x_bytesize)));
    }
}
