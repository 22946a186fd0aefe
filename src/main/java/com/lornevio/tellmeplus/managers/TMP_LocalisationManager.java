/*
 * Keeps UI texts keyed by numeric string IDs, along with the chosen language, in a singleton
 * backed by the "Localisation" preferences file. The constructor sets the language from a stored
 * forced choice or from the device locale. New texts arrive through setFromJSON. saveLocalisation
 * writes them back together with the version that checkUpdateNeeded last computed, so
 * checkUpdateNeeded must run first. loadStoredLocalisation restores the texts, and the getText
 * family looks them up, formats them and upper-cases them.
 */
package com.lornevio.tellmeplus.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.lornevio.tellmeplus.TellMePlusApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.codehaus.jackson.JsonNode;

public class TMP_LocalisationManager {
		/**
		 * After loadStoredLocalisation this map also holds the "nVersion" entry alongside the
		 * texts.
		 */
		Map<String, String> langdata = new HashMap<String, String>();
		
		private static TMP_LocalisationManager Instance = null;
		
		public String sLangID = "1";
		public String sForcedLangID;
		public boolean bForceLanguage;
		
		boolean bLocaReady;
		int nVersion;
		int upcomingVersion;
		
		protected TMP_LocalisationManager()
		{
			langdata.clear();
			SharedPreferences pref = TellMePlusApplication.getAppContext().getSharedPreferences("Localisation", Context.MODE_PRIVATE );
			
			sForcedLangID = "1";
			String locale;
			Locale l =  Locale.getDefault();
			locale = l.getLanguage();
			Log.i("locale", "locale : " + locale);
			try
			{
				// A stored value of another type throws ClassCastException; it is overwritten with
				// false below.
				bForceLanguage = pref.getBoolean("bForceLanguage", false);
			}
			catch(ClassCastException e)
			{
				bForceLanguage = false;
				
				Log.i("ClassCastException", "ClassCastException");
				e.printStackTrace();
				
				pref.edit().putBoolean("bForceLanguage", false).commit();
			}
			
			// "1" is French, "2" is English
			if (bForceLanguage)
			{
				sForcedLangID = pref.getString("sForcedLangID", "1");
				sLangID = sForcedLangID;
			}
			else
			{
				if(locale.equals("fr")) {
					sLangID = "1";
				}
				else {
					sLangID = "2";
				}
			}
		}
		
		
		public String getSLocale()
		{
			// Any ID other than "1" maps to "en".
			return sLangID.equals("1") ? "fr" : "en";
		}
		
		
		public boolean checkUpdateNeeded(String date, String version)
		{
			boolean bUpdateNeeded = false;
			// The candidate version is the sum of both numbers, e.g. "100" and "5" give 105;
			// non-numeric input throws NumberFormatException, and any difference from nVersion (0
			// before anything is loaded) means an update is needed.
			upcomingVersion = Integer.parseInt(date)+Integer.parseInt(version);
			Log.i("checkUpdateNeeded", "checkUpdateNeeded , nVersion : " + nVersion + " upcomingVersion : " + upcomingVersion);
			if(upcomingVersion!=nVersion){
				bUpdateNeeded = true;
			}
			else{
				bUpdateNeeded = false;
				Log.i("info", "localisation doesnt need to be updated");
			}
			return bUpdateNeeded;
		}
		
		
		public void setFromJSON(JsonNode jsonObj)
		{
			String textString = "";
			String idString;
			for (final JsonNode objNode : jsonObj) {
				try{
					final JsonNode textNode = objNode.path("TEXT");
					textString = textNode.getValueAsText();
					// Converts "%@" placeholders to "%s" so getFormattedText can fill them with
					// String.format.
					textString = textString.replace("%@", "%s");
					final JsonNode idNode = objNode.path("ID");
					idString = idNode.getValueAsText();
					
					langdata.put(idString, textString);
				}
				catch (java.lang.NullPointerException e){
				}
			}
		}

		public void saveLocalisation()
		{
			Log.i("info", "saveLocalisation");
			SharedPreferences pref = TellMePlusApplication.getAppContext().getSharedPreferences("Localisation", Context.MODE_PRIVATE );
			Editor editor = pref.edit();
			Set<String> ssLang =  langdata.keySet();
			Iterator<String> itLang = ssLang.iterator();
		    while(itLang.hasNext())
		    {
		    	String keyLang = itLang.next();
		    	editor.putString(keyLang, langdata.get(keyLang));
		    }
		    // Stored as a string so that loadStoredLocalisation picks it up along with the texts.
		    nVersion = upcomingVersion;
		    Log.i("Info", "new version : "+nVersion);
		    editor.putString("nVersion", String.valueOf(nVersion));
			editor.commit();
		}
		
		public void onResume()
		{
			// ID "1" acts as the marker that texts are loaded; without it they are reloaded from
			// preferences.
			if ( langdata.containsKey ("1")== false)
			{
				loadStoredLocalisation();
			}
		}
		
		public boolean loadStoredLocalisation()
		{
			Log.i("Info", "loadStoredLocalisation");
			langdata.clear();
			bLocaReady = false;
			SharedPreferences pref = TellMePlusApplication.getAppContext().getSharedPreferences("Localisation", Context.MODE_PRIVATE );
						
			
			Log.i("Info", "fetching Localisation prefs ");			
			String sVersion = pref.getString("nVersion", "none");
			Log.i("info", "sVersion : "+sVersion);
			if(sVersion != "none"){
				Map<String, ?> prefs = pref.getAll();
				for(Entry<String, ?> entry : prefs.entrySet())
				{
					// the language settings share this file and stay out of the texts
					if(entry.getValue() instanceof String && !entry.getKey().endsWith("LangID"))
						langdata.put(entry.getKey(), entry.getValue().toString());
				}
				
				nVersion = Integer.parseInt(langdata.get("nVersion"));
				bLocaReady = true;
				return true;
			}
			else{
				Log.i("Info", "no localisation stored");
				return false;
			}
		}
		
		public String getText(String id)
		{
			// Returns null for an unknown ID, and the upper-case and format variants then throw
			// NullPointerException.
			return langdata.get(id);
		}
		
		public String getText(int id)
		{
			String key = String.valueOf(id);
			return getText(key);
		}
		
		public String getUpperCaseText(String id)
		{
			String text  = getText(id);
			text = text.toUpperCase();
			return text;
		}
		
	    public String getUpperCaseText(int id)
	    {
	    	String key = String.valueOf(id);
			return getUpperCaseText(key);
	    }
		
		/**
		 * args fill the "%s" placeholders produced by setFromJSON, in order.
		 */
		public String getFormattedText(String id, Object... args)
		{
			String text = getText(id);
			text = String.format(text, args);	
			return text;
		}
		
		public String getFormattedText(int id, Object... args)
		{
			String key = String.valueOf(id);
			return getFormattedText(key, args);
		}
		
		public String getFormattedUpperCaseText(String id, Object... args)
		{
			String text = getFormattedText(id, args);	
			text = text.toUpperCase();
			return text;
		}
		
		public String getFormattedUpperCaseText(int id, Object... args)
		{
			String key = String.valueOf(id);
			return getFormattedUpperCaseText(key, args);
		}

		public static TMP_LocalisationManager getInstance() {
			if(null == Instance)
				Instance = new TMP_LocalisationManager();
			return Instance;
		}
		
		public String LANGTODO(String s)
		{
			// Returns its argument unchanged.
			return s;
		}
		
		public void saveSettings()
		{
		 	// Writes to the same file as the texts; the LangID suffix of these keys keeps them out
		 	// of the texts on load.
		 	SharedPreferences pref = TellMePlusApplication.getAppContext().getSharedPreferences("Localisation", Context.MODE_PRIVATE );
		    Editor editor = pref.edit();
		    editor.putBoolean("bForceLanguage", bForceLanguage);
		    editor.putString("sForcedLangID", sForcedLangID);
		    editor.putString("sLangID", sLangID);
		    editor.commit();
		}
		
		
	}
