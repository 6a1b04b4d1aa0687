package com.veltera.rts;

import com.veltera.types.CobolNum;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import com.veltera.types.Pic9Comp_5;
import com.veltera.types.PicN;
import com.veltera.types.PicX;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * Implements the builtin functions of cobol language.
 */
public class Functions implements RuntimeErrorsNumbers {

	/**
	 * day in months, index [0]= non leap, index[1] = leap
	 */
	private static final int dayInMonth[][] = new int[][] {
			{ 0, 0 }, { 31, 31 }, { 28, 29 }, { 31, 31 }, { 30, 30 },
			{ 31, 31 }, { 30, 30 }, { 31, 31 }, { 31, 31 }, { 30, 30 },
			{ 31, 31 }, { 30, 30 }, { 31, 31 } };
	private Random random;
	public static final CobolNum ZERO = CobolNum.noo( 0L, 0 );
	public static final CobolNum ONE = CobolNum.noo( 1L, 0 );
	public static final CobolNum TWO = CobolNum.noo( 2L, 0 );
	public static final double LOG10 = Math.log( 10 );

	private static Functions get() {
		Functions v = (Functions) VelteraSystem.get( Functions.class );
		if ( v == null ) {
			VelteraSystem.set( Functions.class, v = new Functions() );
		}
		return v;
	}

	// determination of the leap year
	static int isLeapYear( int y ) {
		return ( y % 4 == 0 && y % 100 != 0 || y % 400 == 0 ? 1 : 0 );
	}

	// date->julian
	static int toJulian( int year, int month, int day ) {
		int result = 0;

		result = day;

		if ( month > 12 ) {
			year += month / 12;
			month = month % 12;
			if ( month == 0 ) {
				month = 12;
				year--;
			}
		}

		for ( int i = 1; i < month; i++ ) {
			result += dayInMonth[ i ][ isLeapYear( year ) ];
		}
		for ( int i = 1601; i < year; i++ ) {
			result += 365 + isLeapYear( i );
		}
		return result;
	}

	// julian->date
	static int fromJulian( int julian, boolean dayOfYear ) {
		int day = 0;
		int month = 0;
		int year = 0;

		if ( julian > 0 ) {
			found: for ( int i = 1601; true; i++ ) {
				if ( isLeapYear( i ) == 1 ) {
					julian -= 366;
					if ( julian > 0 ) {
						continue found;
					}
					year = i;
					julian += 366;
				} else {
					julian -= 365;
					if ( julian > 0 ) {
						continue found;
					}
					year = i;
					julian += 365;
				}

				if ( dayOfYear ) {
					return year * 1000 + julian;
				}

				for ( int j = 1;; j++ ) {
					julian -= dayInMonth[ j ][ isLeapYear( year ) ];
					if ( julian <= 0 ) {
						month = j;
						day = julian + dayInMonth[ j ][ isLeapYear( year ) ];
						break found;
					}
				}
			}
		}
		return year * 10000 + month * 100 + day;
	}

	/**
	 * Returns an integer that is the integer date form of the date yyyymmdd,
	 * where the eight digits of the date are specified by the argument. The
	 * returned value is the number of days that have elapsed since the
	 * preceding December 31, 1600. Arguments not greater than 16010100 yield
	 * 0.
	 */
	public static NumericVar integerOfDate( CobolNum cv ) {
		return integerOfDate( cv, false );
	}

	/**
	 * Returns an integer that is the integer date form of the date yyyymmdd,
	 * where the eight digits of the date are specified by the argument. The
	 * returned value is the number of days that have elapsed since the
	 * preceding December 31, 1600. Arguments not greater than 16010100 yield
	 * 0.
	 */
	public static NumericVar integerOfDate( CobolNum cv,
			boolean dpic ) {
		int result;
		int date = cv.intValue();
		if ( date > 16010100 ) {
			result = toJulian( date / 10000, date % 10000 / 100, date % 100 );
		} else {
			result = 0;
		}
		return NumericVar.literal( result, 10, 0, false );
	}

	/**
	 * Returns an integer that is the integer day form of the date yyyyddd,
	 * where the seven digits of the date are specified as an argument. The
	 * returned value is the number of days that have elapsed since the
	 * preceding December 31, 1600. Arguments not greater than 1601000 yield
	 * 0.
	 */
	public static NumericVar integerOfDay( CobolNum cv,
			boolean dpic ) {
		int result;
		int date = cv.intValue();
		if ( date > 1601000 ) {
			result = toJulian( date / 1000, 0, date % 1000 );
		} else {
			result = 0;
		}
		return NumericVar.literal( result, 10, 0, false );
	}

	/**
	 * Returns an alphanumeric value that represents the local current date,
	 * time and time zone in the format yyyymmddhhmmsscc followed by the sign
	 * (+ or -) and hhmm, where:
	 * <dl>
	 * <dt><code>yyyy</code></dt>
	 * <dd>4 digits for the year</dd>
	 * <dt><code>mm</code></dt>
	 * <dd>2 digits for the month</dd>
	 * <dt><code>dd</code></dt>
	 * <dd>2 digits for the day</dd>
	 * <dt><code>hh</code></dt>
	 * <dd>2 digits for the hour</dd>
	 * <dt><code>mm</code></dt>
	 * <dd>2 digits for the minute</dd>
	 * <dt><code>ss</code></dt>
	 * <dd>2 digits for the second</dd>
	 * <dt><code>cc</code></dt>
	 * <dd>2 digits for the hundredth of a second</dd>
	 * <dt><code>+/-</code></dt>
	 * <dd>1 character for the sign of the offset</dd>
	 * <dt><code>hhmm</code></dt>
	 * <dd>the raw offset in hours and minutes between the default time zone
	 * and Greenwich mean time (GMT)</dd>
	 * </dl>
	 */
	public static PicX currentDate() {
		long result = 0;
		GregorianCalendar now = CurrentDate.get();
		// year
		result += ( now.get( Calendar.YEAR ) ) * 1000000000000L;
		// month
		result += ( now.get( Calendar.MONTH ) + 1 ) * 10000000000L;
		// day
		result += ( now.get( Calendar.DATE ) ) * 100000000L;
		// hour
		result += ( now.get( Calendar.HOUR_OF_DAY ) ) * 1000000;
		// minutes
		result += ( now.get( Calendar.MINUTE ) ) * 10000;
		// second
		result += ( now.get( Calendar.SECOND ) ) * 100;
		// hundredth-second
		result += ( now.get( Calendar.MILLISECOND ) ) / 10;

		StringBuffer currDate = new StringBuffer();
		currDate.append( result );

		int offset = TimeZone.getDefault().getRawOffset();
		if ( offset < 0 ) {
			currDate.append( "-" );
			offset *= -1;
		} else {
			currDate.append( "+" );
		}
		int hour = offset / (60 * 60 * 1000);
		int min = offset % (60 * 60 * 1000) / (60 * 1000);

		if ( hour < 10 ) {
			currDate.append( "0" );
		}
		currDate.append( hour );

		if ( min < 10 ) {
			currDate.append( "0" );
		}
		currDate.append( min );

		return Factory.getStrLiteral( currDate.toString() );
	}

	/**
	 * Returns a yyyymmdd date that corresponds to the integer date form
	 * specified by the argument. Arguments not greater than 0 yield 0.
	 */
	public static NumericVar dateOfInteger( CobolNum cv ) {
		return dateOfInteger( cv, false );
	}

	/**
	 * Returns a yyyymmdd date that corresponds to the integer date form
	 * specified by the argument. Arguments not greater than 0 yield 0.
	 */
	public static NumericVar dateOfInteger( CobolNum cv,
			boolean dpic ) {
		return NumericVar.literal( fromJulian( cv.intValue(), false ), 8, 0,
				dpic );
	}

	/**
	 * Returns a yyyyddd date that corresponds to the integer day form
	 * specified by the argument. Arguments not greater than 0 yield 0.
	 */
	public static NumericVar dayOfInteger( CobolNum cv,
			boolean dpic ) {
		return NumericVar.literal( fromJulian( cv.intValue(), true ), 8, 0,
				dpic );
	}

	private static int yearToYyyy( final int year, final int threshold ) {
		final GregorianCalendar now = CurrentDate.get();
		final int maxYear = now.get( Calendar.YEAR ) + threshold;
		int result;
		if ( maxYear % 100 >= year ) {
			result = year + 100 * ( maxYear / 100 );
		} else {
			result = year + 100 * ( maxYear / 100 - 1 );
		}
		return result;
	}

	/**
	 * Converts year to a four-digit year form.<br>
	 * Uses a year 50 years later than the current date as the standard year.
	 * Behaves as a call to <code>year-to-yyyy(year, 50)</code>
	 */
	public static NumericVar yearToYyyy( final CobolNum yr,
			final boolean dpic ) {
		return NumericVar.literal( yearToYyyy( yr.intValue(), 50 ), 8, 0, dpic );
	}

	/**
	 * Converts year to a four-digit year form.<br>
	 * Uses the current year plus threshold years as the standard year.
	 */
	public static NumericVar yearToYyyy( final CobolNum yr,
			final CobolNum ts,
			final boolean dpic ) {
		return NumericVar.literal( yearToYyyy( yr.intValue(), ts.intValue() ),
				8, 0, dpic );
	}

	private static int dateToYyyyMmDd( final int date, final int threshold ) {
		return yearToYyyy( date / 10000, threshold ) * 10000 + date % 10000;
	}

	/**
	 * Converts date to an eight-digit date form.<br>
	 * Uses a date 50 years later than the current date as the standard date.
	 * Behaves as a call to <code>date-to-yyyymmdd(date, 50)</code>
	 */
	public static NumericVar dateToYyyyMmDd( final CobolNum dt,
			final boolean dpic ) {
		return NumericVar.literal( dateToYyyyMmDd( dt.intValue(), 50 ), 8, 0,
				dpic );
	}

	/**
	 * Converts date to an eight-digit date form.<br>
	 * Uses the date from threshold years later than the current date as the
	 * standard date.
	 */
	public static NumericVar dateToYyyyMmDd( final CobolNum dt,
			final CobolNum ts,
			final boolean dpic ) {
		return NumericVar.literal( dateToYyyyMmDd( dt.intValue(), ts.intValue() ),
				8, 0, dpic );
	}

	private static int dayToYyyyDdd( final int day, final int threshold ) {
		return yearToYyyy( day / 1000, threshold ) * 1000 + day % 1000;
	}

	/**
	 * Converts date to a seven-digit day form.<br>
	 * Uses a date 50 years later than the current date as the standard date.
	 * Behaves as a call to <code>day-to-yyyyddd(date, 50)</code>
	 */
	public static NumericVar dayToYyyyDdd( final CobolNum dy,
			final boolean dpic ) {
		return NumericVar.literal( dayToYyyyDdd( dy.intValue(), 50 ), 8, 0, dpic );
	}

	/**
	 * Converts date to a seven-digit day form.<br>
	 * Uses the date from threshold years later than the current date as the
	 * standard date.
	 */
	public static NumericVar dayToYyyyDdd( final CobolNum dy,
			final CobolNum ts,
			final boolean dpic ) {
		return NumericVar
				.literal( dayToYyyyDdd( dy.intValue(), ts.intValue() ), 8, 0, dpic );
	}

	/**
	 * Returns an integer that represents the length of the data item passed
	 * as argument. For national items without memory the length in
	 * characters is returned.
	 */
	public static NumericVar length( CobolVar cv ) {
		if ( cv.getMemory() != null ) {
			return NumericVar.literal( cv.getLength(), 10, 0, false );
		}
		if ( cv instanceof PicN ) {
			return NumericVar.literal( cv.length() / 2, 10, 0, false );
		} else {
			return NumericVar.literal( cv.length(), 10, 0, false );
		}
	}

	/**
	 * Returns a COMP-5 integer that represents the length of the data item
	 * passed as argument.
	 */
	public static NumericVar lengthComp_5( CobolVar cv ) {
		if ( cv.getMemory() != null ) {
			return Pic9Comp_5.literal( cv.getLength() );
		}
		if ( cv instanceof PicN ) {
			return Pic9Comp_5.literal( cv.length() / 2 );
		} else {
			return Pic9Comp_5.literal( cv.length() );
		}
	}

	/**
	 * Returns an integer that represents the length in bytes of the data item
	 * passed as argument
	 */
	public static NumericVar byteLength( CobolVar cv ) {
		if ( cv.getMemory() != null ) {
			return NumericVar.literal( cv.length(), 10, 0, false );
		} else {
			return NumericVar.literal( cv.getMaxLength(), 10, 0, false );
		}
	}

	/**
	 * Returns a string operand with the alphabetic characters changed from
	 * lower to upper case.
	 */
	public static PicX upperCase( CobolVar cv ) {
		return PicX.literal( ( Factory.toUpperCase( cv.toString() ) ) );
	}

	/**
	 * Returns a string operand of the string specified by the argument with the
	 * alphabetic characters changed from upper to lower case.
	 */
	public static PicX lowerCase( CobolVar cv ) {
		return PicX.literal( ( Factory.toLowerCase( cv.toString() ) ) );
	}

	/**
	 * Returns a string operand whose value is obtained by trimming leading and
	 * trailing whitespace characters. If the operand consists entirely of
	 * whitespace, null string is returned.
	 */
	public static PicX trim( CobolVar cv ) {
		return PicX.literal( cv.toString().trim() );
	}

	/**
	 * Strip white space from the left of the string.
	 */
	public static final String trimLeft( String arg ) {
		int len = arg.length();
		int i = 0;
		for ( ; i < len; i++ ) {
			if ( arg.charAt( i ) != ' ' ) {
				break;
			}
		}
		if ( i == 0 ) {
			return arg;
		} else if ( i == len ) {
			return "";
		} else {
			return arg.substring( i );
		}
	}

	/**
	 * Strip white space from the right of the string.
	 */
	public static final String trimRight( String arg ) {
		int lastIndex = arg.length() - 1;
		int i = lastIndex;
		for ( ; i >= 0; i-- ) {
			if ( arg.charAt( i ) != ' ' ) {
				break;
			}
		}
		if ( i < 0 ) {
			return "";
		} else if ( i == lastIndex ) {
			return arg;
		} else {
			return arg.substring( 0, i + 1 );
		}
	}

	/**
	 * Returns a string operand of the string specified by its argument with
	 * leading whitespace characters omitted. If the operand consists entirely
	 * of whitespace characters, a null string is returned.
	 */
	public static PicX triml( CobolVar cv ) {
		return PicX.literal( trimLeft( cv.toString() ) );
	}

	/**
	 * Returns a string operand of the string specified by its argument with
	 * trailing whitespace characters omitted. If the operand consists entirely
	 * of whitespace characters, a null string is returned.
	 */
	public static PicX trimr( CobolVar cv ) {
		return PicX.literal( trimRight( cv.toString() ) );
	}

	/**
	 * Returns a string operand of the string specified in the argument but with
	 * the order of the characters reversed.
	 */
	public static PicX reverse( CobolVar cv ) {
		StringBuffer result = new StringBuffer( cv.toString() );
		if ( result.length() > 1 ) {
			result.reverse();
		}
		return PicX.literal( result.toString() );
	}

	/**
	 * Returns the minimum value among the values of its parameters.
	 */
	public static PicX min( CobolVar args[] ) {
		CobolVar min = args[ 0 ];
		for ( int i = 1; i < args.length; i++ ) {
			if ( min.compareTo( args[ i ] ) > 0 ) {
				min = args[ i ];
			}
		}
		if ( min instanceof PicN ) {
			return PicN.literalN( min.toString() );
		}
		return PicX.literal( min.toString() );
	}

	/**
	 * Returns the minimum value among the values of its parameters.
	 */
	public static NumericVar min( NumericVar args[] ) {
		NumericVar min = args[ 0 ];
		for ( int i = 1; i < args.length; i++ ) {
			if ( min.num().compareTo( args[ i ].num() ) > 0 ) {
				min = args[ i ];
			}
		}
		return min.copy();
	}

	/**
	 * Returns the minimum value among the values of its parameters.
	 */
	public static NumericVar min( CobolNum args[], boolean dpic ) {
		CobolNum min = args[ 0 ];
		for ( int i = 1; i < args.length; i++ ) {
			if ( min.compareTo( args[ i ] ) > 0 ) {
				min = args[ i ];
			}
		}
		return NumericVar.literal( min, dpic );
	}

	/**
	 * Returns the maximum value among the values of its parameters.
	 */
	public static PicX max( CobolVar args[] ) {
		CobolVar max = args[ 0 ];
		for ( int i = 1; i < args.length; i++ ) {
			if ( max.compareTo( args[ i ] ) < 0 ) {
				max = args[ i ];
			}
		}
		if ( max instanceof PicN ) {
			return PicN.literalN( max.toString() );
		} else {
			return PicX.literal( max.toString() );
		}
	}

	/**
	 * Returns the maximum value among the values of its parameters.
	 */
	public static NumericVar max( NumericVar args[] ) {
		NumericVar max = args[ 0 ];
		for ( int i = 1; i < args.length; i++ ) {
			if ( max.num().compareTo( args[ i ].num() ) < 0 ) {
				max = args[ i ];
			}
		}
		return max.copy();
	}

	/**
	 * Returns the maximum value among the values of its parameters.
	 */
	public static NumericVar max( CobolNum args[], boolean dpic ) {
		CobolNum max = args[ 0 ];
		for ( int i = 1; i < args.length; i++ ) {
			if ( max.compareTo( args[ i ] ) < 0 ) {
				max = args[ i ];
			}
		}
		return NumericVar.literal( max, dpic );
	}

	/**
	 * Returns the ordinal position of the maximum value among its parameters.
	 */
	public static NumericVar ordMax( CobolVar args[] ) {
		CobolVar max = args[ 0 ];
		long result = 0;
		for ( int i = 1; i < args.length; i++ ) {
			if ( max.compareTo( args[ i ] ) < 0 ) {
				max = args[ i ];
				result = i;
			}
		}
		return NumericVar.literal( result + 1, 18, 0, max.isDecimalPointComma() );
	}

	/**
	 * Returns the ordinal position of the maximum value among its parameters.
	 */
	public static NumericVar ordMax( CobolNum args[], boolean dpic ) {
		CobolNum max = args[ 0 ];
		long result = 0;
		for ( int i = 1; i < args.length; i++ ) {
			if ( max.compareTo( args[ i ] ) < 0 ) {
				max = args[ i ];
				result = i;
			}
		}
		return NumericVar.literal( result + 1, 18, 0, dpic );
	}

	/**
	 * Returns the ordinal position of the minimum value among its parameters.
	 */
	public static NumericVar ordMin( CobolVar args[] ) {
		CobolVar min = args[ 0 ];
		long result = 0;
		for ( int i = 1; i < args.length; i++ ) {
			if ( min.compareTo( args[ i ] ) > 0 ) {
				min = args[ i ];
				result = i;
			}
		}
		return NumericVar.literal( result + 1, 18, 0, min.isDecimalPointComma() );
	}

	/**
	 * Returns the ordinal position of the minimum value among its parameters.
	 */
	public static NumericVar ordMin( CobolNum args[], boolean dpic ) {
		CobolNum min = args[ 0 ];
		long result = 0;
		for ( int i = 1; i < args.length; i++ ) {
			if ( min.compareTo( args[ i ] ) > 0 ) {
				min = args[ i ];
				result = i;
			}
		}
		return NumericVar.literal( result + 1, 18, 0, dpic );
	}

	/**
	 * Returns the value of a number chosen at random from a uniform
	 * distribution in the range >= 0 and < 1. The generator is created on the
	 * first call and reused by further calls.
	 */
	public static NumericVar random() {
		return random( false );
	}

	/**
	 * Returns the value of a number chosen at random from a uniform
	 * distribution in the range >= 0 and < 1. The generator is created on the
	 * first call and reused by further calls.
	 */
	public static NumericVar random( boolean dpic ) {
		Functions self = get();
		if ( self.random == null ) {
			self.random = new Random();
		}
		return NumericVar.literal( self.random.nextDouble(), dpic );
	}

	/**
	 * Returns the value of a number chosen at random from a uniform
	 * distribution in the range >= 0 and < 1. The generator is initialized
	 * again with the parameter value as seed, and further calls without seed
	 * continue from it.
	 */
	public static NumericVar random( CobolNum seed ) {
		return random( seed, false );
	}

	/**
	 * Returns the value of a number chosen at random from a uniform
	 * distribution in the range >= 0 and < 1. The generator is initialized
	 * again with the parameter value as seed, and further calls without seed
	 * continue from it.
	 */
	public static NumericVar random( CobolNum seed, boolean dpic ) {
		Functions self = get();
		self.random = new Random( seed.longValue() );
		return NumericVar.literal( self.random.nextDouble(), dpic );
	}

	/**
	 * Returns the remainder of the division of arg1 by arg2 (modulus). Same
	 * result as rem except when the sign of arg2 is different from the sign of
	 * arg1 mod returns a result with the sign of arg2 and rem returns a result
	 * with the sign of arg1.
	 * 
	 * mod (arg1, arg2) is calculated as follows: <code>
	 * arg1 - arg2 * function integer (arg1 / arg2)
	 * </code>
	 */
	public static NumericVar mod( CobolNum arg1, CobolNum arg2 ) {
		return mod( arg1, arg2, false );
	}

	/**
	 * Returns the remainder of the division of arg1 by arg2 (modulus). Same
	 * result as rem except when the sign of arg2 is different from the sign of
	 * arg1 mod returns a result with the sign of arg2 and rem returns a result
	 * with the sign of arg1.
	 * 
	 * mod (arg1, arg2) is calculated as follows: <code>
	 * arg1 - arg2 * function integer (arg1 / arg2)
	 * </code>
	 */
	public static NumericVar mod( CobolNum arg1, CobolNum arg2, boolean dpic ) {
		CobolNum r = rem( arg1, arg2, dpic ).num();
		return NumericVar.literal( r.signum() * arg2.signum() < 0 ? r.add( arg2 ) : r, dpic );
	}

	public static NumericVar testNumVal( CobolVar n ) {
		int e = CobolNum.test( n.toString(), n.isDecimalPointComma(), 'N', '\0' );
		return NumericVar.literal( Integer.toString( e ), n
				.isDecimalPointComma() );
	}

	public static NumericVar testNumValF( CobolVar n ) {
		int e = CobolNum.test( n.toString(), n.isDecimalPointComma(), 'F', '\0' );
		return NumericVar.literal( Integer.toString( e ), n
				.isDecimalPointComma() );
	}

	public static NumericVar testNumValC( CobolVar n ) {
		int e = CobolNum
				.test( n.toString(), n.isDecimalPointComma(), 'C', '$' );
		return NumericVar.literal( Integer.toString( e ), n
				.isDecimalPointComma() );
	}

	public static NumericVar testNumValC( CobolVar n, CobolVar cs ) {
		char currChar = ( cs.toString() ).charAt( 0 );
		int e = CobolNum.test( n.toString(), n.isDecimalPointComma(), 'C',
				currChar );
		return NumericVar.literal( Integer.toString( e ), n
				.isDecimalPointComma() );
	}

	public static NumericVar numValF( CobolVar n ) {
		return numVal( n );
	}

	public static NumericVar numVal( CobolVar n ) {
		return numVal( n.toString(), n.isDecimalPointComma() );
	}

	public static NumericVar numVal( String num, boolean decPointComma ) {
		return NumericVar.literal( num, decPointComma );
	}

	public static NumericVar numValC( CobolVar n ) {
		return numValC( n.toString(), n.isDecimalPointComma(), '\0' );
	}

	public static NumericVar numValC( CobolVar n, CobolVar cs ) {
		return numValC( n.toString(), n.isDecimalPointComma(), cs != null ? ( cs
				.toString() ).charAt( 0 ) : '\0' );
	}

	public static NumericVar numValC( String num, boolean decPointComma,
			char currChar ) {
		if ( currChar > '\0' ) {
			num = num.replace( currChar, ' ' );
		}
		return NumericVar.literal( num, decPointComma );
	}

	public static NumericVar handleType( CobolVar arg ) {
		Object obj = UserHandles.getId( arg.toint() );
		if ( obj != null ) {
			if ( obj instanceof Handle ) {
				return NumericVar.literal( ( (Handle) obj ).type(),
						9, 0, false );
			} else {
				return NumericVar.literal( 9L, 9, 0, false );
			}
		} else {
			return NumericVar.literal( 0L, 9, 0, false );
		}
	}

	// CB SYSTEM FUNCTIONS

	/**
	 * Returns a single character whose ordinal position (starting from 1) in
	 * the character set is specified by the integer argument, so that chr (66)
	 * is "A".
	 */
	public static PicX chr( CobolNum n ) {
		return chr( n, false );
	}

	/**
	 * Returns a single character whose ordinal position (starting from 1) in
	 * the character set is specified by the integer argument, so that chr (66)
	 * is "A".
	 */
	public static PicX chr( CobolNum n, boolean dpic ) {
		return PicX.literal( "" + (char) ( n.intValue() - 1 ) );
	}

	/**
	 * Returns the ordinal position (starting from 1) of the first character
	 * of the argument in the character set, so that ord ("A") = 66 and
	 * ord (" ") = 33. An empty argument yields -1.
	 */
	public static NumericVar ord( CobolVar cv ) {
		String s = cv.toString();
		long n = -1;
		if ( s.length() > 0 ) {
			n = s.charAt( 0 ) + 1;
		}
		return NumericVar.literal( n + "", false );
	}

	/**
	 * Converts an integer into its equivalent hexadecimal character
	 * representation. dec-to-hex is the reverse of hex-to-dec. Works only for
	 * signed integers. For example, dec-to-hex(255) = "ff".
	 */
	public static PicX dec2Hex( CobolNum n ) {
		return dec2Hex( n, false );
	}

	/**
	 * Converts an integer into its equivalent hexadecimal character
	 * representation. dec-to-hex is the reverse of hex-to-dec. Works only for
	 * signed integers. For example, dec-to-hex(255) = "ff".
	 */
	public static PicX dec2Hex( CobolNum n, boolean dpic ) {
		long l = n.longValue();
		if ( l < 0 ) {
			return PicX.literal( '-' + Long.toHexString( -l ) );
		}
		return PicX.literal( Long.toHexString( l ) );
	}

	/**
	 * Converts a hexadecimal string into its corresponding integer value.
	 * hex-to-dec is the reverse of dec-to-hex. Works only with signed integers.
	 * hex-to-dec("ff") = 255. Invalid strings yield 0.
	 */
	public static NumericVar hex2Dec( CobolVar n ) {
		long result;
		try {
			result = Long.parseLong( n.toString().trim(), 16 );
		} catch ( NumberFormatException e ) {
			result = 0;
		}
		return NumericVar.literal( Long.toString( result ), n.isDecimalPointComma() );
	}

	/**
	 * Converts an integer into its equivalent octal character representation.
	 * dec-to-oct is the reverse of oct-to-dec. Works only for signed integers.
	 * 
	 * For example, dec-to-oct(255) = "377".
	 */
	public static PicX dec2Oct( CobolNum n ) {
		return dec2Oct( n, false );
	}

	/**
	 * Converts an integer into its equivalent octal character representation.
	 * dec-to-oct is the reverse of oct-to-dec. Works only for signed integers.
	 * 
	 * For example, dec-to-oct(255) = "377".
	 */
	public static PicX dec2Oct( CobolNum n, boolean dpic ) {
		long l = n.longValue();
		if ( l < 0 ) {
			return PicX.literal( '-' + Long.toOctalString( -l ) );
		}
		return PicX.literal( Long.toOctalString( l ) );
	}

	/**
	 * Converts an octal string into its corresponding integer value. oct-to-dec
	 * is the reverse of dec-to-oct. Works only for signed integers.
	 * 
	 * For example, oct-to-dec("377") = 255
	 */
	public static NumericVar oct2Dec( CobolVar n ) {
		long result;
		try {
			result = Long.parseLong( n.toString().trim(), 8 );
		} catch ( NumberFormatException e ) {
			result = 0;
		}
		return NumericVar.literal( Long.toString( result ), n.isDecimalPointComma() );
	}

	/**
	 * Converts the input integer to an alphanumeric string in binary format.
	 * dec-to-bin is the reverse of bin-to-dec.
	 * 
	 * For example, dec-to-bin(255) = "11111111"
	 */
	public static PicX dec2Bin( CobolNum n ) {
		return dec2Bin( n, false );
	}

	/**
	 * Converts the input integer to an alphanumeric string in binary format.
	 * dec-to-bin is the reverse of bin-to-dec.
	 * 
	 * For example, dec-to-bin(255) = "11111111"
	 */
	public static PicX dec2Bin( CobolNum n, boolean dpic ) {
		long l = n.longValue();
		if ( l < 0 ) {
			return PicX.literal( '-' + Long.toBinaryString( -l ) );
		}
		return PicX.literal( Long.toBinaryString( l ) );
	}

	/**
	 * Converts a binary alphanumeric string into its corresponding integer
	 * value. bin-to-dec is the reverse of dec-to-bin
	 * 
	 * For example, bin-to-dec("11000000") = 192
	 */
	public static NumericVar bin2Dec( CobolVar n ) {
		long result;
		try {
			result = Long.parseLong( n.toString().trim(), 2 );
		} catch ( NumberFormatException e ) {
			result = 0;
		}
		return NumericVar.literal( Long.toString( result ), n.isDecimalPointComma() );
	}

	// CB MATHEMATICAL FUNCTIONS

	/**
	 * Returns the greatest integer that is less than or equal to the
	 * argument.
	 * 
	 * For example, If I is a variable whose current value is 256.7, then
	 * integer (i) = 256
	 */
	public static NumericVar integer( CobolNum n ) {
		return integer( n, false );
	}

	/**
	 * Returns the greatest integer that is less than or equal to the
	 * argument.
	 * 
	 * For example, If I is a variable whose current value is 256.7, then
	 * integer (i) = 256
	 */
	public static NumericVar integer( CobolNum n, boolean dpic ) {
		return NumericVar.literal( n.integerFunc(), dpic );
	}

	/**
	 * Returns the integer-part portion of the argument. The sign of the
	 * function is the same as that of the argument.
	 */
	public static NumericVar integerPart( CobolNum n ) {
		return integerPart( n, false );
	}

	/**
	 * Returns the integer-part portion of the argument. The sign of the
	 * function is the same as that of the argument.
	 */
	public static NumericVar integerPart( CobolNum n, boolean dpic ) {
		return NumericVar.literal( n.integerPart(), dpic );
	}

	/**
	 * Yields the remainder of the division of the first argument by the
	 * second. The sign of rem(arg1,arg2) is the same as the sign of the first
	 * argument.
	 * 
	 * For example, rem (8, -6) = 2, rem (8, 6) = 2, rem (-8, 6) = -2,
	 * rem (-8, -6) = -2
	 */
	public static NumericVar rem( CobolNum n1, CobolNum n2 ) {
		return rem( n1, n2, false );
	}

	/**
	 * Yields the remainder of the division of the first argument by the
	 * second. The sign of rem(arg1,arg2) is the same as the sign of the first
	 * argument.
	 * 
	 * For example, rem (8, -6) = 2, rem (8, 6) = 2, rem (-8, 6) = -2,
	 * rem (-8, -6) = -2
	 */
	public static NumericVar rem( CobolNum n1, CobolNum n2, boolean dpic ) {
		return NumericVar.literal( n1.subtract( n2.multiply( n1.divide( n2, 0 ).integerPart() ) ), dpic );
	}

	//
	// VS COBOL II ONLY
	//
	/**
	 * Returns the current system date as mm/dd/yy, or dd/mm/yy when the
	 * ".current_date" property is set.
	 */
	public static PicX vsCurrentDate() {
		GregorianCalendar now = CurrentDate.get();
		StringBuffer result = new StringBuffer( 8 );
		int yy = now.get( Calendar.YEAR ) % 100;
		int x1, x2;
		if ( Config.getProperty( ".current_date", false ) ) {
			x1 = now.get( Calendar.DATE );
			x2 = now.get( Calendar.MONTH ) + 1;
		} else {
			x1 = now.get( Calendar.MONTH ) + 1;
			x2 = now.get( Calendar.DATE );
		}
		if ( x1 < 10 )
			result.append( '0' );
		result.append( x1 );
		result.append( '/' );
		if ( x2 < 10 )
			result.append( '0' );
		result.append( x2 );
		result.append( '/' );
		if ( yy < 10 )
			result.append( '0' );
		result.append( yy );
		return PicX.literal( result.toString() );
	}

	/**
	 * Returns the current time of day as hhmmss.
	 */
	public static PicX vsTimeOfDay() {
		GregorianCalendar now = CurrentDate.get();
		StringBuffer result = new StringBuffer( 6 );
		int x;
		x = now.get( Calendar.HOUR_OF_DAY );
		if ( x < 10 )
			result.append( '0' );
		result.append( x );
		x = now.get( Calendar.MINUTE );
		if ( x < 10 )
			result.append( '0' );
		result.append( x );
		x = now.get( Calendar.SECOND );
		if ( x < 10 )
			result.append( '0' );
		result.append( x );
		return PicX.literal( result.toString() );
	}

	//
	// MILLENNIUM LANGUAGE EXTENSIONS ONLY
	//
	/**
	 * Returns the eight-character flag string that corresponds to the given
	 * code.
	 */
	public static PicX vsUseGiving( int code ) {
		String rc;
		switch ( code ) {
		case 100:
			rc = "00010000";
			break;
		case 101:
			rc = "10000000";
			break;
		case 102:
			rc = "01000000";
			break;
		case 103:
			rc = "10000000";
			break;
		case 104:
		case 105:
			rc = "01000000";
			break;
		case 106:
		case 107:
		case 108:
		case 109:
			rc = "10000000";
			break;
		case 110:
		case 111:
		case 112:
			rc = "01000000";
			break;
		case 113:
		case 114:
		case 116:
		case 117:
		case 118:
		case 119:
		case 120:
		case 121:
		case 122:
		case 124:
		case 125:
		case 126:
			rc = "10000000";
			break;
		case 127:
			rc = "00100000";
			break;
		case 128:
		case 129:
		case 130:
		case 131:
		case 132:
		case 133:
		case 134:
		case 135:
		case 136:
		case 137:
		case 138:
			rc = "10000000";
			break;
		case 139:
			rc = "00100000";
			break;
		case 140:
		case 141:
		case 142:
			rc = "10000000";
			break;
		case 143:
			rc = "01000000";
			break;
		case 200:
			rc = "00010000";
			break;
		default:
			rc = "10000000";
		}
		return PicX.literal( rc );
	}

	// CB STANDARD FUNCTIONS

	/**
	 * Returns the absolute value of the argument
	 */
	public static NumericVar abs( CobolNum n, boolean dpic ) {
		if ( n.isNegative() ) {
			return NumericVar.literal( n.negate(), dpic );
		}
		return NumericVar.literal( n, dpic );
	}

	/**
	 * Returns the arc cosine of the argument, which is in radians in the range
	 * 0 to pi.
	 */
	public static NumericVar acos( CobolNum n, boolean dpic ) {
		return NumericVar.literal( Math.acos( n.doubleValue() ), dpic );
	}

	/**
	 * Returns the arc sine of the argument, which is in radians in the range
	 * -pi/2 to +pi/2.
	 */
	public static NumericVar asin( CobolNum n, boolean dpic ) {
		return NumericVar.literal( Math.asin( n.doubleValue() ), dpic );
	}

	/**
	 * Returns the arc tangent of the argument, which is in radians in the range
	 * -pi/2 to +pi/2.
	 */
	public static NumericVar atan( CobolNum n, boolean dpic ) {
		return NumericVar.literal( Math.atan( n.doubleValue() ), dpic );
	}

	/**
	 * Returns the cosine of the argument, which is in radians.
	 */
	public static NumericVar cos( CobolNum n, boolean dpic ) {
		return NumericVar.literal( Math.cos( n.doubleValue() ), dpic );
	}

	/**
	 * Returns the sine of the argument, which is in radians.
	 */
	public static NumericVar sin( CobolNum n, boolean dpic ) {
		return NumericVar.literal( Math.sin( n.doubleValue() ), dpic );
	}

	/**
	 * Returns the tangent of the argument, which is in radians.
	 */
	public static NumericVar tan( CobolNum n, boolean dpic ) {
		return NumericVar.literal( Math.tan( n.doubleValue() ), dpic );
	}

	// CB MATH EXTENSIONS

	/**
	 * Returns the ratio of an annuity paid at the end of each period for the
	 * given number of periods at the given interest rate to an initial
	 * investment of one.
	 * 
	 * @param n1
	 *            the interest rate
	 * @param n2
	 *            the number of periods
	 */
	public static NumericVar annuity( CobolNum n1, CobolNum n2, boolean dpic ) {
		if ( n1.compareTo( ZERO ) == 0 ) {
			return NumericVar.literal( ONE.divide( n2 ), dpic );
		}
		return NumericVar.literal( n1.divide( ONE.subtract( ONE.add( n1 ).pow(
				n2.negate() ) ) ), dpic );
	}

	/**
	 * Returns the factorial of n. Factorial(n) = n * (n - 1) * (n - 2) ... 3 *
	 * 2 * 1 If n is zero or less, the factorial is 1.
	 */
	public static NumericVar factorial( CobolNum n, boolean dpic ) {
		CobolNum fact = ONE;
		for ( long l = n.longValue(); l > 1; l-- ) {
			fact = fact.multiply( CobolNum.noo( l, 0 ) );
		}
		return NumericVar.literal( fact, dpic );
	}

	/**
	 * Returns the natural (base e) logarithm of n.
	 */
	public static NumericVar log( CobolNum n, boolean dpic ) {
		return NumericVar.literal( Math.log( n.doubleValue() ), dpic );
	}

	/**
	 * Returns the base-10 logarithm of n.
	 */
	public static NumericVar log10( CobolNum n, boolean dpic ) {
		return NumericVar.literal( Math.log( n.doubleValue() ) / LOG10, dpic );
	}

	/**
	 * If n is greater than or equal to zero, returns the square root of n;
	 * otherwise, the result is undefined.
	 */
	public static NumericVar sqrt( CobolNum n, boolean dpic ) {
		return NumericVar.literal( Math.sqrt( n.doubleValue() ), dpic );
	}

	// CB STATISTICAL FUNCTIONS

	/**
	 * Returns the arithmetic mean of a list of numbers.
	 */
	public static NumericVar mean( CobolNum args[], boolean dpic ) {
		CobolNum sum = args[ 0 ];
		for ( int i = 1; i < args.length; i++ ) {
			sum = sum.add( args[ i ] );
		}
		return NumericVar.literal( sum.divide( CobolNum.noo( args.length, 0 ) ), dpic );
	}

	/**
	 * Returns the median of a list of numbers.
	 */
	public static NumericVar median( CobolNum args[], boolean dpic ) {
		CobolNum vals[] = args.clone();
		Arrays.sort( vals, ( a, b ) -> a.compareTo( b ) );
		int mid = vals.length / 2;
		if ( ( vals.length & 1 ) == 1 ) {
			return NumericVar.literal( vals[ mid ], dpic );
		}
		return NumericVar.literal( vals[ mid ].add( vals[ mid - 1 ] ).divide( TWO ), dpic );
	}

	/**
	 * Returns the mid-range of a list of numbers.
	 */
	public static NumericVar midrange( CobolNum args[], boolean dpic ) {
		CobolNum max = args[ 0 ];
		CobolNum min = args[ 0 ];
		for ( int i = 1; i < args.length; i++ ) {
			if ( max.compareTo( args[ i ] ) < 0 ) {
				max = args[ i ];
			} else if ( min.compareTo( args[ i ] ) > 0 ) {
				min = args[ i ];
			}
		}
		return NumericVar.literal( max.add( min ).divide( TWO ), dpic );
	}

	/**
	 * Discounts future payments back to the present value, given an interest
	 * rate and a list of future payments.
	 * 
	 * @param args[]
	 *            the first element contains rate
	 */
	public static NumericVar presentValue( CobolNum args[], boolean dpic ) {
		double result = 0;
		double arg1 = args[ 0 ].doubleValue();
		for ( int i = 1; i < args.length; i++ ) {
			result += args[ i ].doubleValue() / Math.pow( ( 1 + arg1 ), i );
		}
		return NumericVar.literal( result, dpic );
	}

	/**
	 * Returns the variance of a list of numbers.
	 */
	public static NumericVar variance( CobolNum args[], boolean dpic ) {
		double mean = 0;
		double result = 0;
		double vals[] = new double[ args.length ];
		double n = args.length;
		for ( int i = args.length - 1; i >= 0; i-- ) {
			mean += ( vals[ i ] = args[ i ].doubleValue() );
		}
		mean /= n;
		for ( int i = args.length - 1; i >= 0; i-- ) {
			result += Math.pow( vals[ i ] - mean, 2.0 );
		}
		result /= n;
		return NumericVar.literal( result, dpic );
	}

	/**
	 * Returns the population standard deviation of a list of numbers.
	 */
	public static NumericVar standardDeviation( CobolNum args[], boolean dpic ) {
		return NumericVar.literal( Math.sqrt( variance( args, dpic ).num()
				.doubleValue() ), dpic );
	}

	/**
	 * Returns the sum of a list of numbers.
	 */
	public static NumericVar sum( CobolNum args[], boolean dpic ) {
		if ( args.length > 0 ) {
			CobolNum sum = args[ args.length - 1 ];
			for ( int i = args.length - 2; i >= 0; i-- ) {
				sum = sum.add( args[ i ] );
			}
			return NumericVar.literal( sum, dpic );
		} else {
			return NumericVar.literal( 0L, 1, 0, dpic );
		}
	}

	// CB SCIENTIFIC FUNCTIONS

	/**
	 * Returns the range of a list of numbers.
	 */
	public static NumericVar range( CobolNum args[], boolean dpic ) {
		CobolNum max = args[ 0 ];
		CobolNum min = args[ 0 ];
		for ( int i = 1; i < args.length; i++ ) {
			if ( max.compareTo( args[ i ] ) < 0 ) {
				max = args[ i ];
			} else if ( min.compareTo( args[ i ] ) > 0 ) {
				min = args[ i ];
			}
		}
		return NumericVar.literal( max.subtract( min ), dpic );
	}

	/**
	 * Returns the value 2.71828182845904 (e -- the base of natural logarithms).
	 */
	public static NumericVar e( boolean dpic ) {
		return NumericVar.literal( 2.7182818284590452354, dpic );
	}

	/**
	 * Returns the natural anti-logarithm of n.
	 */
	public static NumericVar exp( CobolNum n, boolean dpic ) {
		return NumericVar.literal( Math.exp( n.doubleValue() ), dpic );
	}

	/**
	 * Returns the base-10 anti-logarithm of n
	 */
	public static NumericVar exp10( CobolNum n, boolean dpic ) {
		return NumericVar.literal( Math.pow( 10, n.doubleValue() ), dpic );
	}

	/**
	 * Returns the fraction-part portion of the argument. The fraction-part
	 * function propagates any sign of the argument, so 0 <= abs
	 * (fraction-part(x)) < 1.0.
	 */
	public static NumericVar fractionPart( CobolNum n, boolean dpic ) {
		return NumericVar.literal( n.subtract( n.integerPart() ), dpic );
	}

	/**
	 * Returns the value 3.141592653589793 (pi).
	 */
	public static NumericVar pi( boolean dpic ) {
		return NumericVar.literal( Math.PI, dpic );
	}

	/**
	 * Returns + 1 if n is positive, 0 if n is zero, or  -1 if n is negative
	 */
	public static NumericVar sign( CobolNum n, boolean dpic ) {
		return NumericVar.literal( CobolNum.noo( n.signum(), 0 ), dpic );
	}

	//
	// U2200 EXTENSIONS
	//
	/**
	 * Converts a national (UNICODE) string to a display (ASCII) string.
	 */
	public static PicX displayOf( PicN value ) {
		return displayOf( value, null );
	}

	/**
	 * Converts a national (UNICODE) string to a display (ASCII) string,
	 * replacing characters that do not map to a valid display character with
	 * the given replacement.
	 * <p>
	 * A null <code>replacement</code>, or one that cannot be used, is
	 * equivalent to the call without replacement.
	 */
	public static PicX displayOf( PicN value, PicX replacement ) {
		String str = value.toString();
		if ( replacement != null ) {
			try {
				CharsetEncoder enc = Charset.forName( CobolVar.encoding )
						.newEncoder().onUnmappableCharacter(
								CodingErrorAction.REPLACE );
				enc.replaceWith( replacement.getBytes() );
				ByteBuffer bb = enc.encode( CharBuffer.wrap( str ) );
				byte _bytes[] = new byte[ bb.limit() ];
				bb.get( _bytes, bb.position(), bb.limit() );
				return new PicX( _bytes );
			} catch ( Exception e ) {
			}
		}
		return new PicX( str );
	}

	/**
	 * Convert a display (ASCII) string to a national (UNICODE) string.
	 */
	public static PicN nationalOf( PicX value ) {
		return nationalOf( value, null );
	}

	/**
	 * Convert a display (ASCII) string to a national (UNICODE) string,
	 * replacing bytes that do not map to a valid character with the given
	 * replacement.
	 * <p>
	 * A null <code>replacement</code>, or one that cannot be used, is
	 * equivalent to the call without replacement.
	 */
	public static PicN nationalOf( PicX value, PicN replacement ) {
		byte _bytes[] = value.getBytes();
		if ( replacement != null ) {
			try {
				CharsetDecoder dec = Charset.forName( CobolVar.encoding )
						.newDecoder().onUnmappableCharacter(
								CodingErrorAction.REPLACE );
				dec.replaceWith( replacement.toString() );
				CharBuffer cb = dec.decode( ByteBuffer.wrap( _bytes ) );
				return new PicN( cb.toString() );
			} catch ( Exception e ) {
			}
		}
		return new PicN( value.toString() );
	}

	/**
	 * Returns the compilation information of the given class, or
	 * "&lt;name&gt;.class: Unknown file type" if it cannot be obtained.
	 */
	public static PicX compiledInfo( Class clazz ) {
		String ret;
		try {
			ret = Factory.info( clazz );
		} catch ( InstantiationException e ) {
			int idx = clazz.getName().lastIndexOf( '.' );
			String fileName = null;
			if ( idx >= 0 )
				fileName = clazz.getName().substring( idx + 1 ) + ".class";
			else
				fileName = clazz.getName() + ".class";
			ret = fileName + ": Unknown file type";
		} catch ( IllegalAccessException e ) {
			int idx = clazz.getName().lastIndexOf( '.' );
			String fileName = null;
			if ( idx >= 0 )
				fileName = clazz.getName().substring( idx + 1 ) + ".class";
			else
				fileName = clazz.getName() + ".class";
			ret = fileName + ": Unknown file type";
		}
		return PicX.literal( ret );
	}

	/**
	 * Returns the compilation information of the given object.
	 */
	public static PicX compiledInfo( Object obj ) {
		return PicX.literal( Factory.info( obj ) );
	}
}
