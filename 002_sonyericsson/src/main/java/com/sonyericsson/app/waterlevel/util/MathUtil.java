package com.sonyericsson.app.waterlevel.util;

import java.util.Vector;

public final class MathUtil{
	/**
	 * Compute the arctangent of a small argument using a rational
	 * polynomial approximation.
	 * @param x the value to compute the arctangent for.
	 * @return <code>atan(x)</code>
	 */
	private static double atanSeries(double x){
		// Coefficients for a rational polynomial approximation of atan(x).
		double A36_3 = 16.15364129822302, A36_4 = 268.42548195503974, A36_5 = 1153.029351540485, A36_6 = 1780.406316433197, A36_7 = 896.7859740366387;
		double B35_5 = 58.95697050844462, B35_6 = 536.2653740312153, B35_7 = 1666.7838148816338, B35_8 = 2079.33497444541, B35_9 = 896.7859740366387;
		// The ratio uses only x², then multiplies by x, so the result is odd in x. It is relied on
		// only for |x| ≤ about 0.414.
		double xsq = x * x;
		double y = ((((A36_3 * xsq + A36_4) * xsq + A36_5) * xsq + A36_6) * xsq + A36_7) /
			(((((xsq + B35_5) * xsq + B35_6) * xsq + B35_7) * xsq + B35_8) * xsq + B35_9) *
			x;
		return y;
	}
	// Reduces a non-negative argument to the range handled by atanSeries.
	private static double atanReduce(double x){
        final double SQRT2_MINUS_ONE = 0.41421356237309503;
        final double SQRT2_PLUS_ONE = 2.414213562373095;
        final double PI_2 = 1.5707963267948966;
        final double PI_4 = 0.7853981633974483;
		// This keeps the series argument within ±0.414: large x uses atan(x)=π/2−atan(1/x), and
		// the middle range uses π/4+atan((x−1)/(x+1)). For example, x=1 gives π/4.
		if(x < SQRT2_MINUS_ONE){
			return atanSeries(x);
		}else if(x > SQRT2_PLUS_ONE){
			return PI_2 - atanSeries(1.0 / x);
		}else{
			return PI_4 + atanSeries((x - 1.0) / (x + 1.0));
		}
	}
	/**
	 * Compute the arctangent of y / x using a rational polynomial approximation.
	 * The angle sweeps over the full circle.
	 * @param y opposite side
	 * @param x adjacent side
	 * @return <code>atan(y, x)</code>
	 */
	public static double atan2(double y, double x){
		// True when x is zero or too small to change y, where y/x would overflow. The sign of y
		// picks ±π/2, and both zero give +π/2.
		if(y + x == y){
			return y >= 0 ? (+1.5707963267948966) : (-1.5707963267948966);
		}
		double r = y / x;
		r = r > 0.0 ? atanReduce(r) : -atanReduce(-r);
		//atan(y/x) + PI or -PI if x < 0
		if(x < 0){
			final double PI = 3.141592653589793;
			// Moves the angle into the left half-plane. For example, y=1, x=−1 gives r=−π/4 and a
			// result of 3π/4; y=0, x=−1 gives π.
			return r <= 0.0 ? (r + PI) : (r - PI);
		}
		return r;
	}
	
	/**
	 * n delimiters give n+1 trimmed fields, empty ones included. "a, ,b," gives {"a","","b",""},
	 * and an empty line gives one empty field.
	 */
	public static final String[] split(final String aLine, final char delimiter){
		int offset = 0;
		int tmpOffsetBegin = 0;
		Vector vec = new Vector(3);
		
		while((tmpOffsetBegin = aLine.indexOf(delimiter, offset)) != -1){
			vec.addElement(aLine.substring(offset, tmpOffsetBegin).trim());
			offset = tmpOffsetBegin+1;
		}
		vec.addElement(aLine.substring(offset, aLine.length()).trim());
		String[] strings = new String[vec.size()];
		vec.copyInto(strings);
		return strings;
	}
}
