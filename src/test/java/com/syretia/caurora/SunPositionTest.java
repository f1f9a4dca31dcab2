/*
 * Checks SunPosition.isNight at fixed instants: late morning or midday and the small hours at both
 * solstices, and two times either side of sunset in summer and in winter.
 */
package com.syretia.caurora;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.time.ZonedDateTime;

public class SunPositionTest {
    private static boolean nightAt(String time) {
        // Parses an ISO time with its offset, such as 2026-06-21T13:00+02:00, into the epoch
        // milliseconds that isNight takes.
        return SunPosition.isNight(ZonedDateTime.parse(time).toInstant().toEpochMilli());
    }

    @Test
    public void dayAtNoonAndNightAtMidnight() {
        assertFalse(nightAt("2026-06-21T13:00+02:00"));
        assertTrue(nightAt("2026-06-21T01:00+02:00"));
        assertFalse(nightAt("2026-12-21T12:30+01:00"));
        assertTrue(nightAt("2026-12-21T00:00+01:00"));
    }

    @Test
    public void nightBeginsAtSunsetInSummerAndWinter() {
        // Each pair lies 30 minutes apart and brackets the sunset of that date: 21:11 to 21:41 in
        // June, and 16:25 to 16:55 in December.
        assertFalse(nightAt("2026-06-21T21:11+02:00"));
        assertTrue(nightAt("2026-06-21T21:41+02:00"));
        assertFalse(nightAt("2026-12-21T16:25+01:00"));
        assertTrue(nightAt("2026-12-21T16:55+01:00"));
    }
}
