/*
 * Wraps a jcoord UTMRef and forwards the getters and the lat/long conversion to it. It writes
 * easting, northing and both zones to a Parcel, so CREATOR can rebuild a UTMRef from those four
 * values.
 */
package com.evmero.agcampo;

import android.os.Parcel;
import android.os.Parcelable;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.UTMRef;

/**
 * A jcoord UTMRef that can be kept in a Bundle (saved grid points).
 */
public class MyUTMRef implements Parcelable {
    private final UTMRef utmRef;

    public MyUTMRef(UTMRef utmRef) {
        this.utmRef = utmRef;
    }

    public MyUTMRef(double easting, double northing, char latZone, int lngZone) {
        this(new UTMRef(easting, northing, latZone, lngZone));
    }

    public double getEasting() {
        return utmRef.getEasting();
    }

    public double getNorthing() {
        return utmRef.getNorthing();
    }

    public char getLatZone() {
        return utmRef.getLatZone();
    }

    public int getLngZone() {
        return utmRef.getLngZone();
    }

    public LatLng toLatLng() {
        return utmRef.toLatLng();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel: easting, northing,
        // latitude zone, longitude zone.
        dest.writeDouble(getEasting());
        dest.writeDouble(getNorthing());
        // The char zone is widened to an int here and narrowed back by the (char) cast on reading.
        dest.writeInt(getLatZone());
        dest.writeInt(getLngZone());
    }

    public static final Parcelable.Creator<MyUTMRef> CREATOR = new Parcelable.Creator<MyUTMRef>() {
        @Override
        public MyUTMRef createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads happen in the order they
            // were written.
            return new MyUTMRef(in.readDouble(), in.readDouble(), (char) in.readInt(), in.readInt());
        }

        @Override
        public MyUTMRef[] newArray(int size) {
            return new MyUTMRef[size];
        }
    };
}
