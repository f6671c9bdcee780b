/*
 * Overwrites bytes 11 to 18 of the message in place with the current UTC day, hour, minute and
 * second, then returns the same array, so the message needs at least 19 bytes.
 */
package com.teltavel.sdk.proxy.translations;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TeltavelHeartbeat implements TranslationIF {

    @Override
    public byte[] translate(Object connInfo, Object msgInfo, byte[] msg) throws Exception {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        Integer day = new Integer( cal.get(Calendar.DAY_OF_MONTH) );
        Integer hour = new Integer( cal.get(Calendar.HOUR_OF_DAY) );
        Integer min = new Integer( cal.get(Calendar.MINUTE) );
        Integer sec = new Integer( cal.get(Calendar.SECOND) );
        // Each field is zero-padded to two digits, so day 5 at 09:03:07 UTC gives 05090307.
        String dtstr = (day < 10 ? "0" : "") +  day.toString() +
            (hour < 10 ? "0" : "") + hour.toString() +
            (min < 10 ? "0" : "") + min.toString() +
            (sec < 10 ? "0" : "") + sec.toString();
        byte[] buf = dtstr.getBytes();
        // write the DDHHMMSS timestamp into the message at offset 11
        if ( dtstr.length() == 8 ) {
            for (int i = 0; i < 8; i++) {
                msg[i+11] = buf[i];
            }
        }
        return msg;
    }
}
