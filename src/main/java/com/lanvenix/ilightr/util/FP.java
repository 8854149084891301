/*
 * Static helpers for 16.16 fixed-point ints, where a value v is stored as v times 65536 (ONE).
 * Conversions shift or scale by 65536, multiply and divide widen to long for the intermediate
 * result, and sqrt is built on divide. The Check variants compare against the long result only
 * through assert, so overflow is caught only when assertions are enabled.
 */
package com.lanvenix.ilightr.util;

// 16.16 fixed-point arithmetic helpers
public final class FP
{
    public static final int ONE = 65536;
    public static final int HALF = 32768;
    public static final int QUARTER = 16384;
    public static final int TWO = 131072;
    public static final int THREE = 196608;
    public static final int FOUR = 262144;
    public static final int FIVE = 327680;
    public static final int SIX = 393216;
    public static final int SEVEN = 458752;
    public static final int EIGHT = 524288;
    public static final int NINE = 589824;
    public static final int TEN = 655360;

    public static int toFixed(float f)
    {
        // The cast truncates toward zero, e.g. 1.5f gives 98304 and -0.00001f gives 0.
        return (int)(f * 65536.0F);
    }

    public static int toFixed(int i)
    {
        return i << 16;
    }

    public static int[] toFixed(float[] arr1)
    {
        int[] arr2 = new int[arr1.length];
        toFixed(arr1, arr2);
        return arr2;
    }

    public static int[] toFixed(float[] arr1, int[] arr2)
    {
        // The loop runs over arr2's length, so arr1 must be at least as long.
        for (int i = 0; i < arr2.length; i++) {
            arr2[i] = (int)(arr1[i] * 65536.0F);
        }
        return arr2;
    }

    public static int toInt(int f)
    {
        // The arithmetic shift rounds toward negative infinity: -1.5 (-98304) becomes -2.
        return f >> 16;
    }

    public static float toFloat(int i)
    {
        return i / 65536.0F;
    }

    public static float[] toFloat(int[] arr1)
    {
        float[] arr2 = new float[arr1.length];
        toFloat(arr1, arr2);
        return arr2;
    }

    public static float[] toFloat(int[] arr1, float[] arr2)
    {
        for (int i = 0; i < arr2.length; i++) {
            arr2[i] = (arr1[i] / 65536.0F);
        }
        return arr2;
    }

    public static int add(int i, int j)
    {
        return i + j;
    }

    public static int addCheck(int i, int j)
    {
        long bigresult = (long)i + j;
        int smallresult = i + j;
        assert (smallresult == bigresult);
        return smallresult;
    }

    public static int add(int i, int j, int k, int l)
    {
        return add(i, add(j, add(k, l)));
    }

    public static int multiply(int i, int j)
    {
        // The long holds a 32.32 product and the shift restores 16.16, e.g. 2.0 times 3.0 is
        // 131072 * 196608 >> 16 = 393216 (SIX).
        return (int)((long)i * j >> 16);
    }

    public static int multiplyCheck(int i, int j)
    {
        long bigresult = (long)i * j >> 16;
        long sign = bigresult >> 31;
        // The upper 33 bits must all be sign bits, or the result did not fit in an int.
        assert ((sign == 0L) || (sign == -1L));
        return (int)bigresult;
    }

    public static int multiply(int i, int j, int k)
    {
        return multiply(i, multiply(j, k));
    }

    public static int multiply(int i, int j, int k, int l)
    {
        return multiply(i, multiply(j, multiply(k, l)));
    }

    public static int multiply(int i, int j, int k, int l, int m)
    {
        return multiply(i, multiply(j, multiply(k, multiply(l, m))));
    }

    public static int divide(int i, int j)
    {
        // Shifting the dividend left 32 leaves 32 fractional bits after the division and the shift
        // trims to 16, e.g. 1/2 is (65536 << 32) / 131072 = 2^31, >> 16 = 32768 (HALF); a zero
        // divisor throws ArithmeticException.
        return (int)(((long)i << 32) / j >> 16);
    }

    // Newton iteration, fixed number of steps
    public static int sqrt(int n)
    {
        // Precedence makes this (ONE + n) >> 1, a first guess of (1 + n) / 2.
        int s = ONE + n >> 1;
        for (int i = 0; i < 8; i++) {
            // Each step averages the guess with n / guess, e.g. n = FOUR starts at 2.5, then 2.05,
            // converging toward 2.0 within the eight steps.
            s = divide(n, s) + s >> 1;
        }
        return s;
    }
}
