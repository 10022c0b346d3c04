/*
 * An immutable fraction of two ints, kept in lowest terms with a positive denominator so that
 * equal values share one representation and hashCode can combine the raw fields. Ordering and
 * equality cross-multiply in long, and valueOf parses the "num/den" form that toString prints.
 */
package welvavex;

import java.io.Serializable;

public class Rational extends Number implements Cloneable, Comparable, Serializable {

	public static final Rational ZERO = new Rational(0, 1);
	public static final Rational ONE = new Rational(1, 1);

	private static final long serialVersionUID = 1L;

	final int num, den;

	public Rational(int num, int den) {
		if (den == 0) {
			throw new IllegalArgumentException("Denominator is zero");
		}
		// Normalises the fraction: (4, -6) has gcd 2, giving (2, -3), and the sign then moves to
		// the numerator to give -2/3. A zero numerator makes the gcd equal to the denominator, so
		// 0/5 becomes 0/1.
		int factor = gcd(num, den);
		if (factor > 1) {
			num /= factor;
			den /= factor;
		}
		if (den < 0) {
			den = -den;
			num = -num;
		}
		this.num = num;
		this.den = den;
	}

	public int numerator() {
		return num;
	}

	public int denominator() {
		return den;
	}

	public boolean isZero() {
		return num == 0;
	}

	public boolean isOne() {
		return num == den;
	}

	public boolean isInfinity() {
		return den == 0;
	}

	public int intValue() {
		// Integer division truncates toward zero, so -7/2 gives -3.
		return num / den;
	}

	public long longValue() {
		return num / (long)den;
	}

	public byte byteValue() {
		return (byte)(num / den);
	}

	public short shortValue() {
		return (short)(num / den);
	}

	public float floatValue() {
		return num / (float)den;
	}

	public double doubleValue() {
		return num / (double)den;
	}

	public String toString() {
		String result = Integer.toString(num);
		if (den != 1) {
			result += ("/" + den);
		}
		return result;
	}

	public static Rational valueOf(String s) throws NumberFormatException {
		int slashIdx = s.indexOf('/');
		if (slashIdx < 0) {
			return new Rational(Integer.parseInt(s), 1);
		}
		else {
			// An empty side counts as 1, so "/4" reads as 1/4 and "3/" as 3/1. Non-numeric text
			// throws NumberFormatException from parseInt.
			int num = (slashIdx > 0) ? Integer.parseInt(s.substring(0, slashIdx)) : 1;
			int den = (slashIdx < (s.length() - 1)) ? Integer.parseInt(s.substring(slashIdx + 1)) : 1;
			return new Rational(num, den);
		}
	}

	public int compareTo(Rational rat) {
		// Both denominators are positive, so the sign of the cross-product difference orders the
		// two values. Working in long keeps the products from overflowing int.
		return Long.signum(((long)num * rat.den) - ((long)den * rat.num));
	}

	public int compareTo(Object o) {
		return compareTo((Rational)o);
	}

	public boolean equals(Rational rat) {
		return compareTo(rat) == 0;
	}

	public boolean equals(Object o) {
		return (o instanceof Rational) ? (compareTo((Rational)o) == 0) : false;
	}

	public int hashCode() {
		return num ^ den;
	}

	public Object clone() {
		try {
			return super.clone();
		}
		catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex); // should never happen
		}
	}

	public static int gcd(int val1, int val2) {
		if (val1 < 0) {
			val1 = -val1;
		}
		if (val2 < 0) {
			val2 = -val2;
		}
		if (val2 > val1) { // so less operations in the onerous modulo one
			int t = val1; val1 = val2; val2 = t;
		}
		// Euclid's algorithm on absolute values. gcd(12, 18) steps through (18,12), (12,6) and
		// (6,0), giving 6.
		while (val2 != 0) {
			int t = val2;
			val2 = val1 % val2;
			val1 = t;
		}
		return val1;
	}

	public static int lcm(int val1, int val2) {
		if (val1 < 0) {
			val1 = -val1;
		}
		if (val2 < 0) {
			val2 = -val2;
		}
		// Dividing before multiplying keeps the intermediate value small: lcm(4, 6) = 4 * (6 / 2)
		// = 12.
		return val1 * (val2 / gcd(val1, val2));
	}
}
