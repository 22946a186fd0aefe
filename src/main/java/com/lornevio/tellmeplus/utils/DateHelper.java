/*
 * Converts between Date objects and strings with SimpleDateFormat patterns in the default locale.
 * Each call builds its own formatter, so calls share no state. stringToString chains parsing with
 * one pattern and formatting with another.
 */
package com.lornevio.tellmeplus.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateHelper {
	
	private static final String TAG = "DateHelper";
	
	/**
	 * Returns null and logs an error when the text does not parse; callers must handle the null.
	 */
	public static Date stringToDateWithFormat(String stringDate, String format){
		DateFormat df = new SimpleDateFormat(format, Locale.getDefault());
		Date date = null;
		try {
			date = df.parse(stringDate);
		} catch (ParseException e) {
			Log.e(TAG, String.format("Cann't parse %s with format %s",
					stringDate, format));
		}
		return date;
	}

	public static String dateToStringWithFormat(Date date, String format) {
		DateFormat df = new SimpleDateFormat(format, Locale.getDefault());
		String stringDate = df.format(date);
		return stringDate;
	}

	/**
	 * Formats the current time, e.g. with pattern "yyyy-MM-dd" it gives today's date.
	 */
	public static String nowToStringWithFormat(String format){
		Date date = new Date();
		String stringDate = dateToStringWithFormat(date, format);
		return stringDate;
	}

	public static String stringToString(String string, String formatIn,
			String formatOut) {
		// Reformats a date string, e.g. from pattern dd/MM/yyyy to yyyy-MM-dd, which reorders its
		// fields.
		Date dateFromString = stringToDateWithFormat(string, formatIn);
		// When formatIn does not match, the string is returned as it is.
		String outStringDate = dateFromString == null ? string : dateToStringWithFormat(dateFromString, formatOut);
		return outStringDate;
	}

}
