package com.syretia.caurora;

import java.util.Calendar;
import java.util.TimeZone;

/** Where the sun stands at the camera, from the usual solar formulas (NOAA). */
final class SunPosition {
    /** The camera's place, the point the weather is asked for. */
    static final double LATITUDE = 47.278682;
    static final double LONGITUDE = 8.860951;

    /** The sun's centre is this far below the horizon at sunset: refraction and its radius. */
    private static final double HORIZON = -0.833;

    private SunPosition() {}

    static boolean isNight(long nowMillis) {
        return elevation(nowMillis) < HORIZON;
    }

    /** Degrees above the horizon at the camera. */
    static double elevation(long nowMillis) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(nowMillis);
        double hours = utc.get(Calendar.HOUR_OF_DAY) + utc.get(Calendar.MINUTE) / 60.0
                + utc.get(Calendar.SECOND) / 3600.0;
        // The fractional year, in radians.
        double year = 2 * Math.PI / utc.getActualMaximum(Calendar.DAY_OF_YEAR)
                * (utc.get(Calendar.DAY_OF_YEAR) - 1 + (hours - 12) / 24);
        double equationOfTime = 229.18 * (0.000075 + 0.001868 * Math.cos(year) - 0.032077 * Math.sin(year)
                - 0.014615 * Math.cos(2 * year) - 0.040849 * Math.sin(2 * year));
        double declination = 0.006918 - 0.399912 * Math.cos(year) + 0.070257 * Math.sin(year)
                - 0.006758 * Math.cos(2 * year) + 0.000907 * Math.sin(2 * year)
                - 0.002697 * Math.cos(3 * year) + 0.00148 * Math.sin(3 * year);
        // True solar time in minutes, then the hour angle: 0 at local solar noon.
        double solarMinutes = hours * 60 + equationOfTime + 4 * LONGITUDE;
        double hourAngle = Math.toRadians(solarMinutes / 4 - 180);
        double latitude = Math.toRadians(LATITUDE);
        double sine = Math.sin(latitude) * Math.sin(declination)
                + Math.cos(latitude) * Math.cos(declination) * Math.cos(hourAngle);
        return Math.toDegrees(Math.asin(sine));
    }
}
