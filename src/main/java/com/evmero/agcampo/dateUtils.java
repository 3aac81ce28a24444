package com.evmero.agcampo;

import java.util.Calendar;
import java.util.Date;

public class dateUtils {

    // Converts seconds since epoch (1970) to a date
    public static Date getDateFromObject(Object aDate){
        Date theDate = new Date();
        try {
            // parsed as double so that values such as "1.42166632E9" are accepted
            double d = Double.parseDouble( aDate.toString() );
            // Seconds are kept as a long so that values beyond the int range do not wrap.
            long iSecondsSinceEpoch = (long) d;
            // The 1000L literal makes the product a long, so it cannot overflow an int.
            long longMilliseconds = iSecondsSinceEpoch * 1000L;
            theDate.setTime( longMilliseconds );
        } catch (Exception e) {
            // do nothing
        }

        return theDate;
    }


    /**
     * Same as getDateFromObject, but the value is already in milliseconds and any fraction is
     * truncated.
     */
    public static Date getDateFromMSObject(Object aDate){
        Date theDate = new Date();
        try {
            // parsed as double so that values such as "1.42166632E9" are accepted
            double d = Double.parseDouble( aDate.toString() );
            long longMilliseconds =  (long) d;
            theDate.setTime( longMilliseconds );
        } catch (Exception e) {
            // do nothing
        }

        return theDate;
    }

    /**
     * Returns midnight of the same day in the default time zone. date must not be null.
     */
    public static Date getOnlyDate(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        //set hour, minutes, seconds and millis to zero
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        return cal.getTime();
    }
}
