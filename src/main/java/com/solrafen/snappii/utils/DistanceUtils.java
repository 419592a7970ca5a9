/*
 * Converts kilometres to metres or miles, and miles to yards, by fixed factors: km2mi(10) ≈ 6.214
 * and mi2yd(2) = 3520.
 */
package com.solrafen.snappii.utils;

public class DistanceUtils {
    private static final double M_PER_KM = 1000.0;
    private static final double MI_PER_KM = 0.621371192;
    private static final double YD_PER_MI = 1760.0;

    public static double km2m(double km) {
        return km * M_PER_KM;
    }

    public static double km2mi(double km) {
        return km * MI_PER_KM;
    }

    public static double mi2yd(double mi) {
        return mi * YD_PER_MI;
    }
}
