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
        assertEquals("0:00", FormatUtils.formatMillis(0));
        assertEquals("0:59", FormatUtils.formatMillis(59999));
        assertEquals("12:05", FormatUtils.formatMillis(725000));
        assertEquals("1:00:09", FormatUtils.formatMillis(3609000));
        assertEquals("1:01:01", FormatUtils.formatSeconds(3661));
    }

    @Test
    public void downloadSizesFillTheDownloadingTexts() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Downloading 1.5 MB of 3.0 MB", FormatUtils.formatByteProgress(context, 1500000, 3000000,
                context.getString(R.string.downloading_x_of_y_bytesize)));
        assertEquals("Downloading 700 kB", FormatUtils.formatByteCount(context, 700000,
                context.getString(R.string.downloading_x_bytesize)));
        assertEquals(2929, FormatUtils.toProgressUnits(3000000));
    }
}
