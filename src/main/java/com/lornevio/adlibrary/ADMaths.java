/*
 * Trigonometric constants and helpers in double and float variants, plus linear interpolation
 * between two points; every method is a stateless one-line formula.
 */
package com.lornevio.adlibrary;

public class ADMaths {
	
	public static final double M_PI = 3.141592653589793;
	public static final double M_PI_2 = 1.5707963267948966;
	/**
	 * Holds twice M_PI, a full turn in radians.
	 */
	public static final double M_2_PI = 6.283185307179586;

	public static final float M_PI_f = 3.1415927f;
	public static final float M_PI_2_f = 1.5707964f;
	public static final float M_2_PI_f = 6.2831855f;

	public static final double RAD2DEG = 57.29577951308232;
	public static final double DEG2RAD = 0.017453292519943295;

	public static final float RAD2DEG_f = 57.29578f;
	public static final float DEG2RAD_f = 0.017453292f;
	
	public static double rad2deg(double pValueInRad)
	{
		return pValueInRad * RAD2DEG;
	}

	public static float rad2deg(float pValueInRad)
	{
		return pValueInRad * RAD2DEG_f;
	}

	public static double deg2rad(double pValueInDeg)
	{
		return pValueInDeg * DEG2RAD;
	}

	public static float deg2rad(float pValueInDeg)
	{
		return pValueInDeg * DEG2RAD_f;
	}
	
	public static double haversin(double x)
	{
		return (1 - Math.cos(x)) / 2;  // same as sin(x/2)^2.
	}

	/**
	 * Inverse of haversin: for x from 0 to 1 it returns an angle from 0 to pi, and Math.acos
	 * yields NaN outside that range.
	 */
	public static double ahaversin(double x)
	{
		return Math.acos(1 - 2 * x);
	}
	
	public static double sec(double x)
	{
		return 1.0 / Math.cos(x);
	}
	
	public static double csc(double x)
	{
		return 1.0 / Math.sin(x);
	}

	/**
	 * Returns the y on the line through (pxa, pya) and (pxb, pyb). Multiplying before dividing
	 * keeps precision, but the int division truncates: px 3 between (0, 0) and (4, 10) gives 30 /
	 * 4 = 7, and pxa equal to pxb throws ArithmeticException.
	 */
	public static int linearInterpolation(int px, int pxa, int pya, int pxb, int pyb)
	{
		return (px - pxa) * (pyb - pya) / (pxb - pxa) + pya; 
	}

	public static float linearInterpolation(float px, float pxa, float pya, float pxb, float pyb)
	{
		return (px - pxa) * (pyb - pya) / (pxb - pxa) + pya; 
	}

	public static double linearInterpolation(double px, double pxa, double pya, double pxb, double pyb)
	{
		return (px - pxa) * (pyb - pya) / (pxb - pxa) + pya; 
	}
}
