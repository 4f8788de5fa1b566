/*
 * Formats the current local date or time as strings, each method reading a fresh Calendar instance
 * in the default time zone; numeric fields are joined by the caller's separator without zero
 * padding, and Date spells the month in English.
 */
package utils.times;

import java.util.Calendar;

public class Dates {
	public static String DateJJMMAAA(String Separator) {
		Calendar cal = Calendar.getInstance();
		// Calendar months start at 0, so one is added; e.g. 5 March with "/" gives "5/3/" followed
		// by the year.
		return cal.get(Calendar.DAY_OF_MONTH) + Separator + (cal.get(Calendar.MONTH) + 1) + Separator + cal.get(Calendar.YEAR);
	}

	public static String DateMMJJAAA(String Separator) {
		Calendar cal = Calendar.getInstance();
		// The month sum is evaluated as integer addition before the first String operand appears,
		// so no parentheses are needed here.
		return cal.get(Calendar.MONTH) + 1 + Separator + cal.get(Calendar.DAY_OF_MONTH)  + Separator + cal.get(Calendar.YEAR);
	}

	public static String DateAAAAMMJJ(String Separator) {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.YEAR) + Separator + (cal.get(Calendar.MONTH) + 1) + Separator + cal.get(Calendar.DAY_OF_MONTH);
	}
	public static String Date() { // 1 January 2000
		StringBuilder sb = new StringBuilder(43);
		Calendar cal = Calendar.getInstance();

		sb.append(cal.get(Calendar.DAY_OF_MONTH));
		switch(cal.get(Calendar.MONTH)) { 
			case Calendar.JANUARY:		sb.append(" January "); break;
			case Calendar.FEBRUARY:		sb.append(" February "); break;
			case Calendar.MARCH:		sb.append(" March "); break;
			case Calendar.APRIL:		sb.append(" April "); break;
			case Calendar.MAY:			sb.append(" May "); break;
			case Calendar.JUNE:			sb.append(" June "); break;
			case Calendar.JULY:			sb.append(" July "); break;
			case Calendar.AUGUST:		sb.append(" August "); break;
			case Calendar.SEPTEMBER:	sb.append(" September "); break;
			case Calendar.OCTOBER:		sb.append(" October "); break;
			case Calendar.NOVEMBER:		sb.append(" November "); break;
			case Calendar.DECEMBER:		sb.append(" December "); break;
			default:
				throw new Error("Invalid month '" + cal.get(Calendar.MONTH) + "'. This Error must not occured.");
		}
		sb.append(cal.get(Calendar.YEAR));

		return sb.toString();
	}
	public static String Time(String Separator) {
		Calendar cal = Calendar.getInstance();
		// Uses the 24-hour field, so 9:05:03 PM with ":" gives "21:5:3".
		return cal.get(Calendar.HOUR_OF_DAY) + Separator + cal.get(Calendar.MINUTE) + Separator + cal.get(Calendar.SECOND);
	}
}
