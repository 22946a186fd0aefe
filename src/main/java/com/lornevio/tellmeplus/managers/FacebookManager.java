/*
 * Drives Facebook login, profile linking and offer sharing through the Facebook SDK, acting as
 * both the dialog listener and the async request listener. currentFBContext decides what each
 * callback does. When a dialog completes in the publish-capture context, the manager opens a
 * stream.publish dialog and switches to post-publish. When that dialog completes, the share is
 * reported to the web service on a worker thread and its message is shown in an alert. In the
 * login and link contexts the manager requests the "me" object, and the string onComplete parses
 * that object with Jackson. It then either logs into the service or updates and stores the
 * profile. currentActivity, offerShare and profileGroup must be set before the flows that read
 * them.
 */
package com.lornevio.tellmeplus.managers;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.tellmeplus.ProfileGroup;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

public class FacebookManager implements Facebook.DialogListener,
		AsyncFacebookRunner.RequestListener {
	/**
	 * Passed to the Facebook object in the constructor, so changing it affects only managers built
	 * afterwards.
	 */
	public static String kAppId = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Permissions asked for by authorize in FBLogin.
	 */
	private static final String[] PERMS = new String[] {
			"publish_stream", "offline_access", "email"
	};
	/**
	 * Only read after a Facebook login, where it just triggers a log line.
	 */
	public static boolean bNeedToUpdateTMPProfile = false;
	public ProfileGroup profileGroup = null;
	/**
	 * Keys read: TITLE, DESC, URL and PICTURE when publishing, IDOFFER after publishing.
	 */
	public HashMap<String, String> offerShare;
	/**
	 * Hosts the authorize and publish dialogs and runs the result alert on its UI thread.
	 */
	private Activity currentActivity = null;
	public Facebook facebook;
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * Chooses the branch taken in both onComplete callbacks; starts as FB_CONTEXT_UNDEFINED.
	 */
	public fbContext currentFBContext;

	public FacebookManager() {
		Log.i("FacebookManager", "FacebookManager");
		facebook = new Facebook(kAppId);
		mAsyncRunner = new AsyncFacebookRunner(facebook);
		currentFBContext = fbContext.FB_CONTEXT_UNDEFINED;
		Log.i("FacebookManager", "end FacebookManager");
	}

	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	/**
	 * Drops the activity and profile group references before the default finalize; any Throwable
	 * from it is only printed.
	 */
	@Override
	public void finalize() {
		currentActivity = null;
		profileGroup = null;

		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each constant's value equals its declaration position, from 0 to 4.
	 */
	public enum fbContext {
		FB_CONTEXT_UNDEFINED(0), FB_PUBLISH_CAPTURE(1), FB_LOGIN_TMP(2), FB_POST_PUBLISH_CAPTURE(
				3), FB_LINK_WITH_PROFILE(4);

		private final int value;

		fbContext(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Maps ids 0 to 3 back to constants; any other id, 4 included, returns null.
		 */
		public static fbContext factory(int id) {
			fbContext currentFBContext = null;
			switch (id) {
			case 0:
				currentFBContext = FB_CONTEXT_UNDEFINED;
				break;
			case 1:
				currentFBContext = FB_PUBLISH_CAPTURE;
				break;
			case 2:
				currentFBContext = FB_LOGIN_TMP;
				break;
			case 3:
				currentFBContext = FB_POST_PUBLISH_CAPTURE;
				break;
			}
			return currentFBContext;
		}
	}

	public void FBLogin() {
		Log.i("FBLogin", "FBLogin");

		// With a valid session, authorize is skipped, so the dialog onComplete does not fire and
		// no context flow starts from here.
		if (facebook.isSessionValid()) {
			Log.i("FBLogin", "valid session found");
		} else {
			Log.i("FBLogin", "facebook.authorize");
			facebook.authorize(currentActivity, PERMS, -1,
					FacebookManager.this);
		}
	}

	public void publishCapture() {
		try {
			// Set before the dialog opens so that its completion reaches the post-publish branch
			// rather than opening another dialog.
			currentFBContext = fbContext.FB_POST_PUBLISH_CAPTURE;
			Bundle parameters = new Bundle();
			// name and caption both take the offer title.
			parameters.putString("name", offerShare.get("TITLE"));
			parameters.putString("caption", offerShare.get("TITLE"));
			parameters.putString("description", offerShare.get("DESC"));
			parameters.putString("link", offerShare.get("URL"));
			parameters.putString("picture", offerShare.get("PICTURE"));
			facebook.dialog(currentActivity, "stream.publish", parameters,
					FacebookManager.this);
		} catch (Exception e)
		{
			// Any failure here, such as offerShare not yet set, is only printed.
			e.printStackTrace();
		}
	}

	@Override
	public void onComplete(String response, Object state) {
		Log
				.i("FacebookManager", "onComplete response : " + response
						+ "state : " + state);
		Log.i("FacebookManager", "currentFBContext : "
				+ currentFBContext.getValue());
		// Reached with the JSON body of the "me" request made in the dialog onComplete; the
		// context decides between login and linking.
		if(currentFBContext == fbContext.FB_LOGIN_TMP)
		{
			Log.i("FacebookManager", "we gonna try to login with FB on TMP");
			JsonFactory jsf = new JsonFactory();
			ObjectMapper mapper = new ObjectMapper();
			try {
				StringReader sr = new StringReader(response);
				JsonParser jp = jsf.createJsonParser(sr);
				JsonNode actualObj = mapper.readTree(jp);
				
				String facebookid = actualObj.path("id").getTextValue();
				// The session access token is sent as the password in TPLoginFB.
				String facebookpw = facebook.getAccessToken();
				TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
				// Keeps the whole parsed "me" object on the profile.
				myProfile.fbData = actualObj;
						
				Log.i("FacebookManager", "FacebookId : " + facebookid);
				
				boolean bRes = TMP_WebService_Manager.getInstance().TPLoginFB(facebookid, facebookpw);
				if(bNeedToUpdateTMPProfile)
				{
					Log.i("FacebookManager", "profile TMP need to be updated with FB data");
				}
				// Only a successful login reloads the landing view; profileGroup must have been
				// set through setProfileGroup.
				if(bRes)
				{
					profileGroup.clearAndLoadProfileLanding();					
				}
				
			} catch (Exception e)
			{
				// Parse or web service failures are only printed, with no feedback to the user.
				e.printStackTrace();
			}

		}
		else if(currentFBContext == fbContext.FB_LINK_WITH_PROFILE)
		{
			JsonFactory jsf = new JsonFactory();
			ObjectMapper mapper = new ObjectMapper();
			Log.i("FB_LINK_WITH_PROFILE", response);

			try {
				StringReader sr = new StringReader(response);
				JsonParser jp = jsf.createJsonParser(sr);
				JsonNode actualObj = mapper.readTree(jp);
				
				String facebookid = actualObj.path("id").getTextValue();
				String facebookpw = facebook.getAccessToken();
				String name = actualObj.path("name").getTextValue();
				
				TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
				
				// Facebook id, access token and name replace the profile's values. The profile is
				// pushed to the web service first and only then stored locally.
				myProfile.setFacebookId(facebookid);
				myProfile.setFacebookPwd(facebookpw);					
				myProfile.setName(name);

				TMP_WebService_Manager.getInstance().TPUpdateProfile();
				myProfile.storeProfile();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Request-listener failures only log and leave currentFBContext unchanged.
	 */
	@Override
	public void onIOException(IOException e, Object state) {
		Log.i("FacebookManager", "IOException : " + e.getMessage());

	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Log.i("FacebookManager", "FileNotFoundException : " + e.getMessage());

	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		Log.i("FacebookManager", "onMalformedURLException : " + e.getMessage());
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		Log.i("FacebookManager", "FacebookError : " + e.getMessage());

	}

	@Override
	public void onComplete(Bundle values) {
		Log.i("FacebookManager", "onComplete values : " + values);
		Log.i("FacebookManager", "currentFBContext : "
				+ currentFBContext.getValue());
		if (currentFBContext == fbContext.FB_PUBLISH_CAPTURE) {
			Log.i("FacebookManager", "gonnna publish Capture");
			publishCapture();
		} else if (currentFBContext == fbContext.FB_POST_PUBLISH_CAPTURE) {
			// IDOFFER must be a decimal integer string; a missing or non-numeric value makes
			// parseInt throw on this callback's thread.
			String idOfferString = offerShare.get("IDOFFER");
			final int idOfferInt = Integer.parseInt(idOfferString);
			// The web service call runs off the UI thread that delivers this callback.
			new Thread(new Runnable() { public void run() {
				JsonNode responseJson = TMP_WebService_Manager.getInstance()
						.TPSocial(1, idOfferInt);
				// MSG is preferred, and DESC is used when the response has no MSG field.
				JsonNode msgJson = responseJson.path("MSG");
				if (msgJson.isMissingNode()) {
					msgJson = responseJson.path("DESC");
				}

				final String msgString = msgJson.getValueAsText();
				// The alert is created on the UI thread.
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AD_AlertView alert = new AD_AlertView("TellMePlus", msgString, currentActivity);
					}
				});
			}}).start();
		} else if (currentFBContext == fbContext.FB_LOGIN_TMP || currentFBContext == fbContext.FB_LINK_WITH_PROFILE)
		{
			try {
				Log.i("onComplete", "gonnna request /me");
				// The answer arrives in onComplete(String, Object), where the same context value
				// picks login or linking.
				mAsyncRunner.request("me", this);
			} catch (Exception e) {
				
			}
		} else 
		{
			// Any other context, including FB_CONTEXT_UNDEFINED, is only logged.
			Log.d("FacebookManager", " onComplete : what are we doing here?");
		}
	}

	/**
	 * Dialog errors and cancellation only log; the context stays as it was.
	 */
	@Override
	public void onFacebookError(FacebookError e) {
		Log.i("FacebookManager", "onFacebookError : " + e.getMessage());
	}

	@Override
	public void onError(DialogError e) {
		Log.i("FacebookManager", "onError : " + e.getMessage());
	}

	@Override
	public void onCancel() {
		Log.i("FacebookManager", "onCancel");
	}

	/**
	 * Needed by the login branch, which reloads this group's landing view on success.
	 */
	public void setProfileGroup(ProfileGroup parent) {
		profileGroup = parent;

	}
}
