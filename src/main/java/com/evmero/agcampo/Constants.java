package com.evmero.agcampo;

import android.os.Build;

import java.util.UUID;

public class Constants {

    public static final String ACCOUNT_TYPE = "com.benso.mip";
    public static final String AUTHTOKEN_TYPE = ACCOUNT_TYPE;

    public static final String billAPIKey0 = "YOUR_BILLING_KEY_PART_0";

    public static final String billAPIKey1 = "YOUR_BILLING_KEY_PART_1";
    public static final String billAPIKey2 = "YOUR_BILLING_KEY_PART_2";
    public static final String billAPIKey3 = "YOUR_BILLING_KEY_PART_3";

    public static final String billAPIKey4 = "YOUR_BILLING_KEY_PART_4";
    public static final String billAPIKey5 = "YOUR_BILLING_KEY_PART_5";
    public static final String billAPIKey6 = "YOUR_BILLING_KEY_PART_6";


    /**
     * The short part is "35" followed by seven digits, each a Build string length mod 10. A BOARD
     * of 7 characters and a BRAND of 12 give "3572...".
     */
    public static String getUniquePsuedoID() {
        // Pseudo ID built from the lengths of Android device information.
        // Different devices may collide.
        String m_szDevIDShort = "35" + (Build.BOARD.length()%10)+ (Build.BRAND.length()%10)
                + (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) + (Build.MANUFACTURER.length()%10)
                + (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10);

        // Build.SERIAL is read by reflection; if it can't be read a fixed value is used instead
        String serial;
        try {
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();

            // Both return paths produce the same form: two string hash codes, widened to long, as
            // the UUID's high and low bits.
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial";
        }

        // Combine the values into a UUID
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }
}
