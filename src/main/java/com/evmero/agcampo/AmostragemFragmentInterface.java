/*
 * Lets the activity store each page's sampling with one GPS fix and seconds timestamp.
 */
package com.evmero.agcampo;

public interface AmostragemFragmentInterface {
    void storeAmostragem(double lat, double lon, long date_time);
}
