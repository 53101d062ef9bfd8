/*
 * Unboxes collections of Double or Integer into primitive arrays of the same size, in the
 * collection's iteration order.
 */
package com.dalrodex.utils;

import java.util.Collection;

public class PrimitiveCastUtils {

    public static double[] getDoublePrimitiveArray(Collection<Double> values) {
        double[] result = new double[values.size()];
        int i = 0;
        for (Double value : values) {
            // A null element throws NullPointerException here.
            result[i++] = value;
        }
        return result;
    }

    public static int[] getIntPrimitiveArray(Collection<Integer> values) {
        int[] result = new int[values.size()];
        int i = 0;
        for (Integer value : values) {
            // A null Integer likewise throws NullPointerException.
            result[i++] = value;
        }
        return result;
    }
}
