/*
 * Numeric helpers as static methods: base-2 logarithms and x*log2(x) terms, integer powers,
 * power-of-two tests and rounding, factorial, digit conversion between bases, modulo and sign.
 * Power uses a plain multiply loop for small exponents and hands larger ones to the squaring loop
 * of PowerBig. Modulo uses the bit mask of ModuloDyadic when the divisor is a power of two.
 */
package mathematics;

public final class Maths
{
	public final static double LOG2 = Math.log(2);
	public static double Epsilon = 0.000001;
	
	
	
	public static double Hypot(double a, double b)
	{
		double r;
		// Dividing by the larger magnitude keeps r at most 1, so no full-size square is formed;
		// e.g. a=3, b=4 gives r=0.75 and 4*1.25=5.
		if (Math.abs(a) > Math.abs(b)) 
		{
			r = b / a;
			r = Math.abs(a)*Math.sqrt(1+r*r);
		} 
		else if (b != 0) 
		{
			r = a / b;
			r = Math.abs(b)*Math.sqrt(1+r*r);
		} 
		else 
			r = 0.0;
		return r;
	}
	
		public static double Log2(double a) 
		{
			if(a<0)
				throw new IllegalArgumentException("Argument is negative.");
			return Math.log(a)/LOG2;
		}
		
		public static double xLog2x(int c) 
		{
			if(c<0)
				throw new IllegalArgumentException("Argument is negative.");
			// Zero is answered directly because 0*log2(0) would be NaN, while the limit of
			// c*log2(c) is 0.
			if(c==0)
				return 0D;
			return c*Log2(c);
		}
		public static double xLog2x(double c) 
		{
			if(c<0)
				throw new IllegalArgumentException("Argument is negative.");
			if(Math.abs(c)<Epsilon)
				return 0D;
			
			return c*Log2(c);
		}
		public static int PowerBig(int x, int pow)
		{
			int result = 1, v = x;
			int p = pow;
	        // Square-and-multiply: each set bit of p multiplies in the current square; e.g. x=3,
	        // pow=5 (binary 101) sets result to 3, squares v to 9 and 81, then gives 3*81=243.
	        while (p != 0)
	        {
	            if ((p & 1) != 0)
	                result *= v;
	            p >>= 1;
	            v *= v;
	        }
	        return result;
		}
		public static float PowerBig(float x, int pow)
		{
			float result = 1,  v = x;
			int p = pow;
	        while (p != 0)
	        {
	            if ((p & 1) != 0)
	                result *= v;
	            p >>= 1;
	            v *= v;
	        }
	        return result;
		}
		public static double PowerBig(double x, int pow)
		{
			double result = 1;
			double v = x;
			int p = pow;
	        while (p != 0)
	        {
	            if ((p & 1) != 0)
	                result *= v;
	            p >>= 1;
	            v *= v;
	        }
	        return result;
		}
		
		public static int Power(int x, int pow)
		{
			if(pow<=0)
				return 1;
			if(19<=pow)
				return PowerBig(x, pow);
			int v = x;
			for(int i=1;i<pow;++i)
				v*=x;
			return v;
		}
		public static float Power(float x, int pow)
		{
			if(pow<=0)
				return 1;
			if(20 <=pow)
				return PowerBig(x, pow);
			float v = x;
			for(int i=1;i<pow;++i)
				v*=x;
			return v;
		}
		public static double Power(double x, int pow)
		{
			if(pow<=0)
				return 1;
			if(20 <=pow)
				return PowerBig(x, pow);
			double v = x;
			for(int i=1;i<pow;++i)
				v*=x;
			return v;
		}
	public static boolean isPowerOf2(int x)
	{
		if(x <= 0) return false;
	    return ( x & (x - 1)) == 0;
	}
	
	public static boolean isPowerOf(int X, int n)
	{
		int x = X;
		if(n==2) return isPowerOf2(x);
		// e.g. 27 with n=3 goes 27, 9, 3, 1 and gives true, while 12 stops at 4 with a remainder;
		// an input of 1 gives true.
		while(x>1)
		{
			if(x%n != 0)
				return false;
			x /=n;
		}
		return true;
	}
	
	public static int isDyadic(int T)
	{
		if(!isPowerOf2(T))
			return -1;
		return (int)(Log2(T));
	}
	
	public static int NextPower2(int X)
	{
		int x = X;
		if (x < 1)
			return -1;
		if(1073741823 < x)
			return -1;
		
		if ((x & (x - 1)) == 0)
			return x;

		// Or-ing in shifted copies sets every bit below the highest one, so adding 1 gives the
		// next power; e.g. 5 (101) becomes 111, then 8.
		x |= x>>>1;
		x |= x>>>2;
		x |= x>>>4;
		x |= x>>>8;
		x |= x>>>16;
		return x+1;
	}
	
	public static int PreviousPower2(int T)
	{
		
		if(T<=0)
			return -1;
		int max = 1073741823, TT;
		// e.g. T=5 stops at TT=8 and returns 4; for T of 2^30 or more the check returns 2^30
		// before the shift can overflow.
		for(TT=1;TT<=T;TT<<=1)
			if(max<TT)
				return TT;
		return TT>>1;
	}
	
	public static int Factorial(int x)
	{
		if(x<0)
			throw new IllegalArgumentException("Negative number.");
		if(x==0)
			return 1;
		return x* Factorial(x-1);
	}
	
	public static void DecimalToBase(int decimal, int base, int[] result)
	{
		int d = decimal;
		int pos = result.length-1;
		// Shifts stand in for division for bases 2, 4, 8 and 16; digits fill result from its last
		// slot leftwards, and remaining leading slots are zeroed, e.g. 6 in base 2 into four slots
		// gives [0,1,1,0].
		switch (base)
		{
			case 2:
				do
				{
					result[pos--] = d%base;
					d >>=1;
				}while(base<=d);
				break;
			case 4:
				do
				{
					result[pos--] = d%base;
					d >>=2;
				}while(base<=d);
				break;
			case 8:
				do
				{
					result[pos--] = d%base;
					d >>=3;
				}while(base<=d);
				break;
			case 16:
				do
				{
					result[pos--] = d%base;
					d >>=4;
				}while(base<=d);
				break;
			default:
				do
				{
					result[pos--] = d%base;
					d /=base;
				}while(base<=d);
				break;
		}
		// The loop stops once d is a single digit, which goes in the next slot unless it is zero.
		if(d != 0)
			result[pos--] = d;
		
		while(0<=pos)
			result[pos--] = 0;	
	}

	public static int BaseToDecimal(int[] array, int base)
	{
		// Horner's rule from the most significant digit; array[0] is read unconditionally, so an
		// empty array throws. [0,1,1,0] in base 2 builds 0, 1, 3, 6.
		int val = array[0];
		switch (base)
		{
			case 2:
				for(int x=1; x<array.length; ++x)
				{
					val <<=1;
					val += array[x];
				}
				break;
			case 4:
				for(int x=1; x<array.length; ++x)
				{
					val <<=2;
					val += array[x];
				}
				break;
			case 8:
				for(int x=1; x<array.length; ++x)
				{
					val <<=3;
					val += array[x];
				}
				break;
			case 16:
				for(int x=1; x<array.length; ++x)
				{
					val <<=4;
					val += array[x];
				}
				break;
			default:
				for(int x=1; x<array.length; ++x)
				{
					val *=base;
					val += array[x];
				}
				break;
		}
		return val;
	}
	

	public final static int ModuloDyadic(int n, int m)
	{
		// Meaningful only for a power-of-two m; for negative n it gives a non-negative result,
		// e.g. -3 and 4 give 1 where -3 % 4 is -3.
		return n&(m-1);
	}
	
	public final static int Modulo(int n, int m)
	{
		if(isPowerOf2(m))
			return ModuloDyadic(n, m);
		return n%m;
	}
	
	public final static int Sign(byte a)
	{
		return a<0 ? -1 : (a==0) ? 0 : 1;
	}
	public final static int Sign(short a)
	{
		return a<0 ? -1 : (a==0) ? 0 : 1;
	}
	public final static int Sign(int a)
	{
		return a<0 ? -1 : (a==0) ? 0 : 1;
	}
	public final static int Sign(float a)
	{
		// NaN fails both comparisons and yields 1; -0.0 equals 0 and yields 0.
		return a<0 ? -1 : (a==0) ? 0 : 1;
	}
	public final static int Sign(double a)
	{
		return a<0 ? -1 : (a==0) ? 0 : 1;
	}
}
