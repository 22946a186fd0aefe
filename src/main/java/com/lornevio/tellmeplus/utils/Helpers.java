package com.lornevio.tellmeplus.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helpers {
	
	/**
	 * matches() needs the whole string: "FR" or "fr", a space and five digits, or a listed prefix,
	 * a space and 1–10 characters.
	 */
	private static final String zipcodeRegex= "((FR|fr) [0-9]{5}|((UK|uk)|(ES|es)|(DE|de)|(IT|it)|(PT|pt)|(PL|pl)|(JP|jp)|(CN|cn)) .{1,10})";
	private static final Pattern zipcodePattern = Pattern.compile(zipcodeRegex);
	
	/**
	 * 
	 * @param zipcode
	 * @return if String is a zipcode in a valid form
	 */
	public static boolean isValidZipcode(String zipcode) {
		Matcher m = zipcodePattern.matcher(zipcode);
		boolean matchFound = m.matches();
		return matchFound;
	}
	

}
