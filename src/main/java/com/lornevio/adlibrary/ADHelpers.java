package com.lornevio.adlibrary;

import android.util.Patterns;

import java.util.HashSet;

public final class ADHelpers {
	
	public static int clamp(int value, int min, int max)
	{
		return Math.max(min, Math.min(max, value));
	}
	
	public static boolean isValidEmail(String email)
	{
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	/**
	 * One single-character string per character of s.
	 */
	public static HashSet<String> hashSetStringFromString(String s)
	{
		HashSet<String> set = new HashSet<String>();
		for (int i = 0; i < s.length(); i++)
		{
			set.add(s.substring(i, i + 1));
		}
		return set;
	}
	
	/**
	 * Removes every character of s, wherever it is, whose single-character string is not in
	 * allowedCharacters.
	 */
	public static String stringByTrimmingCharactersNotInSet(String s, HashSet<String> allowedCharacters)
	{
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			String c = s.substring(i, i + 1);
			if (allowedCharacters.contains(c))
				result.append(c);
		}
		return result.toString();
	}
}
