/*
 * Checks that TimeFormat.getFormattedTime turns milliseconds into m:ss below an hour and h:mm:ss
 * from an hour up, or into h:mm:ss below an hour when its second argument is true.
 */
package com.sonyericsson.advancedwidget.music;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void showsMinutesAndSecondsAndHoursFromAnHour() {
        // 7999 ms shows as 0:07, so the partial second is dropped, not rounded up.
        assertEquals("0:07", TimeFormat.getFormattedTime(7999, false));
        assertEquals("3:05", TimeFormat.getFormattedTime(185000, false));
        assertEquals("59:59", TimeFormat.getFormattedTime(3599999, false));
        assertEquals("1:00:00", TimeFormat.getFormattedTime(3600000, false));
        assertEquals("1:02:03", TimeFormat.getFormattedTime(3723000, false));
        assertEquals("0:03:05", TimeFormat.getFormattedTime(185000, true));
    }
}
