/*
 * A latitude/longitude point with a timestamp, ordered by time and compared for equality by time
 * and both coordinates.
 */
package com.evmero.agcampo;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Objects;

import java.util.Date;

class TimedLatLng2 implements Comparable {
    Date time;
    double latitude;
    double longitude;

    public TimedLatLng2(double latitude, double longitude, Date time) {
        // A null time becomes the epoch, as it does in the LatLng constructor, so compareTo and
        // equals never see a null time.
        this.time = time == null ? new Date(0) : time;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    TimedLatLng2(LatLng pos) {
        this.time = new Date(0);
        this.latitude = pos.latitude;
        this.longitude = pos.longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(this.latitude, this.longitude);
    }

    /**
     * Ordering uses time alone: two points at the same instant compare as 0 even when their
     * coordinates differ, while equals would call them different.
     */
    public int compareTo(Object another) {
        TimedLatLng2 llt = (TimedLatLng2) another;
        if (llt.time.before(this.time))
            return 1;
        else if (this.time.before(llt.time))
            return -1;
        else
            return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimedLatLng2 that = (TimedLatLng2) o;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0. hashCode
        // uses the same three fields, so equal points hash alike.
        return Double.compare(that.latitude, latitude) == 0 &&
                Double.compare(that.longitude, longitude) == 0 &&
                Objects.equal(time, that.time);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(time, latitude, longitude);
    }

    @Override
    public String toString() {
        return "TimedLatLng{" +
                "time=" + time +
                ", (" + latitude + ", "+ longitude +")"+
                '}';
    }
}
