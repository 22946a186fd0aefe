/*
 * Wraps every call to a SOAP web service whose replies carry JSON text, and holds the results the
 * app shares: offers, captures, favorite shops and loyalty cards. The TP methods build a
 * SoapObject with an operation name and parameters and pass it to callWebService. That method adds
 * the key, retries network errors and parses the first reply property into a Jackson tree. The TP
 * method then returns that tree, one element of it, or model objects built from it. Most requests
 * read the profile ID from the TMP_MyProfile singleton, so a login or temporary-profile creation
 * has to run first. Calls block the caller's thread, apart from TPUpdatePosition, which starts its
 * own.
 */
package com.lornevio.tellmeplus.managers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import com.lornevio.adlibrary.ADBitmapUtils;
import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.tellmeplus.BonsPlansCoverflowActivity;
import com.lornevio.tellmeplus.BonsPlansGroup;
import com.lornevio.tellmeplus.FlasherGroup;
import com.lornevio.tellmeplus.MainTMP_Activity;
import com.lornevio.tellmeplus.TellMePlusApplication;
import com.lornevio.tellmeplus.dataClass.TMP_AvailableCard;
import com.lornevio.tellmeplus.dataClass.TMP_Capture;
import com.lornevio.tellmeplus.dataClass.TMP_Card;
import com.lornevio.tellmeplus.dataClass.TMP_FavoriteShop;
import com.lornevio.tellmeplus.dataClass.TMP_FavoriteShopDetails;
import com.lornevio.tellmeplus.dataClass.TMP_Friend;
import com.lornevio.tellmeplus.dataClass.TMP_FriendRequest;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile.ProfileSource;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.dataClass.TMP_TfanAround;
import com.lornevio.tellmeplus.utils.CacheHelper;
import com.lornevio.tellmeplus.utils.Coordinates;
import com.lornevio.tellmeplus.utils.DateHelper;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.MissingNode;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Singleton reached through getInstance; the constructor is protected so other code goes through
 * that accessor and shares one set of lists and flags.
 */
public class TMP_WebService_Manager {
	public static final String NAMESPACE = "urn:TellService";
	/**
	 * Namespace, endpoint and action shared by every request. The endpoint can be overridden
	 * through the tellmeplus.ws system property, which is read once when the class loads.
	 */
	public static final String URL = System.getProperty("tellmeplus.ws", "http://www.service.example/TELLSERVICE_WEB/awws/TellService.awws");
	public static final String SOAP_ACTION = "urn:TellService/TellMePlus";
	private static final String TAG = "TMP_WebService_Manager";
	/**
	 * Lazily filled by getInstance.
	 */
	private static TMP_WebService_Manager instance = null;
	

	/**
	 * Shared Jackson factory and mapper that callWebService uses to turn each reply string into a
	 * tree.
	 */
	private static final JsonFactory jsonFactory = new JsonFactory();
	private static final ObjectMapper objectMapper = new ObjectMapper();
	
	/**
	 * Set by setBPActivity and null until then. TPGetNewAround hands its coverflow to the
	 * asynchronous loader. TPCaptureTagPromo falls back to it for card-required offers when the
	 * caller is neither group activity.
	 */
	protected BonsPlansCoverflowActivity pBonsPlansActivity;
	
	/**
	 * Shared lists refilled in place by TPGetNewAround, TPGetMyCaptures and TPGetCardList. UI code
	 * reads them directly, and the get...ById lookups search them linearly.
	 */
	public ArrayList<TMP_Offer> offers = new ArrayList<TMP_Offer>();
	public ArrayList<TMP_Capture> captures = new ArrayList<TMP_Capture>();
	public ArrayList<TMP_FavoriteShop> shops = new ArrayList<TMP_FavoriteShop>();
	public ArrayList<TMP_Card> cards = new ArrayList<TMP_Card>();
	
	/**
	 * Tracks when captures were last fetched. TPGetMyCaptures asks it whether a refetch is needed,
	 * and InvalidateCaptures forces one.
	 */
	private CacheHelper capturesCacheHelper = new CacheHelper();
	
	public boolean bNetReachable = false;
	public boolean bReloadOffers = false;
	/**
	 * Set true after a non-empty TPGetNewAround and after every TPGetMyCaptures fetch. Cleared by
	 * both Invalidate methods.
	 */
	public boolean bOffersCached = false;
	/**
	 * True while TPGetNewAround runs and exposed through isLoadingOffers. InvalidateOffers also
	 * clears it.
	 */
	private boolean bLoadingOfferInProgress = false;
	/**
	 * Raised around the fetch in TPGetMyCaptures; that method only logs when it finds the flag
	 * already set, and still proceeds.
	 */
	public boolean bLoadingCapturesInProgress = false;

	/**
	 * ID of the most recent successful capture made through TPCaptureTagPromo; stays 0 until one
	 * succeeds.
	 */
	public int lastAddedCaptureId = 0;
    
    protected TMP_WebService_Manager() {}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static TMP_WebService_Manager getInstance() {
        if(instance == null) {
        	instance = new TMP_WebService_Manager();
        }
        return instance;
    }
	
	public boolean isLoadingOffers() {
		return bLoadingOfferInProgress;
	}
	
	public CacheHelper getCapturesCacheHelper(){
		return this.capturesCacheHelper;
	}
	
	/**
	 * Sends one request and returns the parsed JSON tree. Returns null on a SOAP fault, on any
	 * non-network exception, or after five failed network attempts.
	 */
	public JsonNode callWebService(SoapObject request)
	{
		// LAX permits every operation StrictMode would flag, so the blocking network call below is
		// allowed even when this runs on the main thread.
		StrictMode.ThreadPolicy tp = StrictMode.ThreadPolicy.LAX;
		StrictMode.setThreadPolicy(tp);
		JsonNode jsonNode = null;
		String response = null;
		
		// Every request gets the service key here, so callers never add sKey themselves.
		request.addProperty("sKey", "YOUR_SERVICE_KEY");
		
		// création de l'enveloppe SOAP
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		
		// Registers Base64 marshalling so that byte[] properties can be serialised, such as the
		// photo buffers sent by TPUploadPhoto and TPSponsorStore.
		MarshalBase64 marshal = new MarshalBase64();
		marshal.register(envelope); // serialization & deserialization of the
									// mapping
		envelope.setOutputSoapObject(request);
		// Transport with a 30000 ms timeout, reused across the retries below.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,30000);
		// Counts IOExceptions only. Each one adds a 300 ms pause, so five failures cost at least
		// 1.5 s of sleeping, plus any timeouts, before null is returned.
		int nerrors=0;
		// network errors are retried up to 5 times
		while(nerrors < 5){
			try
			{
				androidHttpTransport.call(SOAP_ACTION, envelope);
				// A fault is logged and not retried: jsonNode stays null and the loop breaks.
				if (envelope.bodyIn instanceof SoapFault) {
					String str = ((SoapFault) envelope.bodyIn).faultstring;
					Log.e(TAG, "SoapFault " + str);
				} else {
					// The service sends its JSON as text in the first property of the SOAP body,
					// and that string is parsed into a tree. Most replies are arrays, which is why
					// callers read path(0).
					response = ((SoapObject) envelope.bodyIn).getProperty(0).toString();
					
					StringReader sr = new StringReader(response);
					JsonParser jp = jsonFactory.createJsonParser(sr);
					jsonNode = objectMapper.readTree(jp);
				}
				// A parsed reply or a SOAP fault both end the loop after this single attempt.
				break;
				
			}
			catch(IOException exception)
			{
				// Network-level failure: wait briefly and try again. An interrupt during the pause
				// is printed, and the retry still happens.
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				nerrors++;
				continue;
			}
			catch (Exception exception)
			{
				// Any other exception, for instance a ClassCastException when the body is not a
				// SoapObject, returns null without a retry. Jackson parse errors are IOExceptions,
				// so they go to the retry branch above.
				Log.e(TAG, "Exception on webservice call:");
				exception.printStackTrace();
				jsonNode = null;
				break;
			}
		}
		
		return jsonNode;
	}
	
	
	/**
	 * Registers an anonymous profile keyed on the device position and stores it as the current
	 * profile. Returns false when the call fails or the reply holds an integer CODE.
	 */
	public boolean CreateTempProfile() {
		Log.i(TAG,"CreateTempProfile");
		TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
		
		myProfile.setLoginInProgress(true);
		// Checks for a GPS fix once per second. On the tenth check without one, fixed coordinates
		// are written into the profile and marked available, so the wait lasts about ten seconds
		// at most. Example: no fix arrives, nwaits runs 1 to 9 with log lines, at 10 the
		// coordinates are set, one more sleep follows, and the loop exits.
		int nwaits = 0;
		while (!myProfile.isGpsPositionAvaible() ){
			if(++nwaits<10)
			{
				Log.i(TAG, "waiting GPS POS to be available");
			}
			else
			{
				Log.i("faking gps pos", "faking gps pos");
				myProfile.setCoordinates(3.87912, 43.614741);
				myProfile.setGpsPositionAvaible(true);
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		
		
		Coordinates userCoordinates = myProfile.getCoordinates();
		// Coordinates are sent as strings with a dot as decimal separator.
		String lat = String.valueOf(userCoordinates.latitude).replace(",", ".");
		String lng = String.valueOf(userCoordinates.longitude).replace(",", ".");
				
		SoapObject request = new SoapObject(NAMESPACE, "TPLogin");
		
		// The temporary account uses the position itself as credentials: the login is LAT:
		// followed by the latitude, the password LON: followed by the longitude.
		request.addProperty("sLogin", String.format("LAT:%s", lat));
		request.addProperty("sPass", String.format("LON:%s", lng));
		request.addProperty("nPush", 0);
		request.addProperty("sUDID", "");
		request.addProperty("nCanal", 1);

		JsonNode jsonNode = callWebService(request);
		
		// An integer CODE in the first element marks an error reply; a profile reply carries its
		// fields, including ID, instead.
		if (jsonNode == null || jsonNode.path(0).path("CODE").isInt()){
			Log.e(TAG, "CreateTempProfile : creation error :!!!");
			return false;
		}else{			
			// On success the profile is marked logged in, temporary and internal, takes its ID
			// from the reply and is persisted. Later requests send that ID.
			myProfile.setData(jsonNode.path(0));
			
			myProfile.setLoginInProgress(false);
			myProfile.setLogged(true);
			myProfile.setTempProfile(true);
			myProfile.setProfileSource(ProfileSource.ProfileSourceInternal);
			myProfile.setProfileID(jsonNode.path(0).path("ID").getIntValue());
			myProfile.storeProfile();
			return true;
		}
		
	}
	
	/**
	 * Fire-and-forget: the reply is discarded, so the caller cannot tell whether the mail was
	 * accepted.
	 */
	public void EnvoyerMail(String sExp, String sDst, String sSuj, String sMsg)
	{
		SoapObject request = new SoapObject(NAMESPACE, "EnvoyerEmail");
		
		request.addProperty("sExp", sExp);
		request.addProperty("sDst", sDst);
		request.addProperty("sSuj", sSuj);
		request.addProperty("sMsg", sMsg);
		
		callWebService(request);
	}
	
	/**
	 * Linear search of the cards list filled by TPGetCardList; returns the first match or null.
	 * The capture, shop and offer lookups below follow the same pattern on their own lists.
	 */
	public TMP_Card getCardById(int id){
		Iterator<TMP_Card> iterator = cards.iterator();
		while (iterator.hasNext()) {
			TMP_Card card = iterator.next();
			if (card.getCardID()==id) {
				Log.i(TAG,String.format("found card of id %d : %s",id,card.toString()));
				return card;
			}
		}
		return null;
	}
	
	
	public TMP_Capture getCaptureById(int id){
		Iterator<TMP_Capture> iterator = captures.iterator();
		while (iterator.hasNext()) {
			TMP_Capture capture = iterator.next();
			if (capture.getCaptureID()==id) {
				Log.i(TAG,String.format("found capture of id %d : %s",id,capture.toString()));
				return capture;
			}
		}
		return null;
	}
	
	public TMP_FavoriteShop getFavoriteShopById(int id){
		Iterator<TMP_FavoriteShop> iterator = shops.iterator();
		while (iterator.hasNext()) {
			TMP_FavoriteShop shop = iterator.next();
			if (shop.getFavID()==id) {
				Log.i(TAG,String.format("found shop of id %d : %s",id,shop.toString()));
				return shop;
			}
		}
		return null;
	}
		
	/**
	 * Matches on the offer's getId, in the list filled by TPGetNewAround.
	 */
	public TMP_Offer getOfferByTagPromoId(int id){
		Iterator<TMP_Offer> iterator = offers.iterator();
		while (iterator.hasNext()) {
			TMP_Offer offer = iterator.next();
			if (offer.getId()==id) {
				Log.i(TAG,String.format("found TagPromo of id %d : %s",id,offer.toString()));
				return offer;
			}
		}
		return null;
	}
	
	/**
	 * Logs in again with the stored credentials, with temporary-profile creation disabled, only to
	 * read MILES from the reply. Returns 0 when that login fails or the field is absent.
	 */
	public int getUserMilesFromWS()
	{
		int nmiles = 0;
		TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
		String login = myProfile.getLogin();
		String password = myProfile.getPass();
		
		JsonNode node = TPLogin(login, password, false);
		if(node != null)
		{
			JsonNode nmilesNode = node.path("MILES");
			if(!nmilesNode.isMissingNode())
				nmiles = nmilesNode.getValueAsInt();
		}
		return nmiles;
	}
	
	/**
	 * Makes the next TPGetMyCaptures refetch even if the cache helper considers the data fresh,
	 * and clears the shared cached flag.
	 */
	public void InvalidateCaptures() {
		capturesCacheHelper.forceUpdate = true;
		this.bOffersCached = false;
	}
	
	/**
	 * Swaps in a new list instead of clearing the old one, so code still holding the old list
	 * keeps its contents; an empty list is left as is. Also resets both offer flags so that a new
	 * TPGetNewAround can start.
	 */
	public void InvalidateOffers() {
		if(offers!=null && offers.size()>0)
			offers = new ArrayList<TMP_Offer>();
		this.bOffersCached = false;
		this.bLoadingOfferInProgress = false;
	}
	
	/**
	 * Logs in again from the stored profile, dispatching on its source. Internal accounts go
	 * through TPLoginInternal with temporary-profile fallback enabled; Facebook accounts go
	 * through TPLoginFB. Any other source returns false, leaving the profile not logged in and its
	 * login still marked in progress.
	 */
	public boolean Login() {
		Log.i(TAG,"Login");
		TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
		myProfile.setLoginInProgress(true);
		myProfile.setLogged(false);
		boolean isProfileLoaded = false;
		
		Log.i(TAG,"profileSource: "+ myProfile.getProfileSource().getValue());
		
		if (myProfile.getProfileSource() == ProfileSource.ProfileSourceInternal) 
		{
			isProfileLoaded = TPLoginInternal(myProfile.getLogin(), myProfile.getPass(), true);
		} 
		else if (myProfile.getProfileSource() == ProfileSource.ProfileSourceFacebook) {
			
			isProfileLoaded = TPLoginFB(myProfile.getFacebookid(), myProfile.getFacebookpw());
		}
		else {
			Log.i(TAG,"fact : we shouldnt be there !");
		}
		return isProfileLoaded;
	}

	public void setBPActivity(BonsPlansCoverflowActivity p){
		pBonsPlansActivity = p;
	}
	
	/**
	 * Adds a card to the current profile. Returns the first reply element, or null when the call
	 * fails or there is no first element.
	 */
	public JsonNode TPAddCard(int nIDCardT, String sCard, String sNum, String sBar, String sValid) 
	{
		JsonNode jsonResponse = null;
		SoapObject request = new SoapObject(NAMESPACE, "TPAddCard");
		
		request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());
		request.addProperty("nIDCardT", nIDCardT);
		request.addProperty("sCard", sCard);
		request.addProperty("sNum", sNum);
		request.addProperty("sBar", sBar);
		request.addProperty("sValid", sValid);

		JsonNode jsonNode = callWebService(request);
		if(jsonNode!=null)
		{
			JsonNode addedCardResponse = jsonNode.path(0);
			if(!addedCardResponse.isMissingNode())
				jsonResponse = addedCardResponse;
		}
		return jsonResponse;
	}
	
	/**
	 * Captures an offer at a store for the current profile. Returns the first reply element, or
	 * null when the call fails or the reply is not an array; an empty array yields a MissingNode,
	 * not null.
	 */
	public JsonNode TPCaptureTagPromo(int TagPromoId, int StoreId) {
		SoapObject request = new SoapObject(NAMESPACE, "TPCaptureTagPromo");
		
		request.addProperty("nIDTag", TagPromoId);
		request.addProperty("nIDStore", StoreId);
		request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());

		JsonNode jsonNode = callWebService(request);
		
		if(jsonNode != null && jsonNode.isArray())
			return jsonNode.path(0);
		return null;
	}
	
	/**
	 * UI-facing variant that acts on the capture result using the calling activity.
	 */
	public void TPCaptureTagPromo(int TagPromoId, int StoreId, Activity Caller) {
		
		JsonNode jcapture = TPCaptureTagPromo(TagPromoId, StoreId);
		if (jcapture == null)
			return;
		
		// CODE 3 shows the reply's DESC text in an alert built on the caller. A reply without CODE
		// reads as 0 here, so it falls through to the ID check.
		if ( jcapture.path("CODE").getIntValue() == 3 ) {
			Log.i(TAG,"tag promo deja captur\u00e9");
			new AD_AlertView("TellMePlus",jcapture.path("DESC").getTextValue(),Caller);
			
		} else if ( jcapture.path("CODE").getIntValue() == 4 ) {
			// CODE 4 opens the card information screen for this offer. The handler is chosen by
			// the caller's simple class name: FlasherGroup and BonsPlansGroup handle it
			// themselves, and any other caller goes through pBonsPlansActivity, which must have
			// been set with setBPActivity.
			Log.i(TAG,"offre n\u00e9c\u00e9ssitant une carte ");
			
			if(Caller.getClass().getSimpleName().equals("FlasherGroup"))
			{
				FlasherGroup fl_group = (FlasherGroup) Caller;
				fl_group.LoadInfoCarte(TagPromoId);
			}else if(Caller.getClass().getSimpleName().equals("BonsPlansGroup")){
				BonsPlansGroup bp = (BonsPlansGroup) Caller;
				bp.LoadInfoCarte(TagPromoId);
			}else{
				pBonsPlansActivity.loadInfoCarteActivity(TagPromoId);
			}
		}else {
				
			// Any other reply with a positive ID is a new capture. It is recorded, the captures
			// cache is invalidated so the next TPGetMyCaptures refetches, and the main activity
			// switches to tab index 1. setCurrentTab is a view call, so this path has to run on
			// the UI thread.
			if (jcapture.path("ID").getIntValue()>0) {
				lastAddedCaptureId = jcapture.path("ID").getIntValue();
				Log.i("ws", "lastAddedCaptureId :" +lastAddedCaptureId);
				this.InvalidateCaptures();
				MainTMP_Activity.getInstance().getTabHost().setCurrentTab(1);
				
			}
			
		}
		
	}
	
	/**
	 * This and the two wrappers below take an ID and a barcode number from a card, a capture or
	 * plain arguments, and delegate to TPCreateBarCode(int, String).
	 */
	public String TPCreateBarCode(TMP_Card card) {	
		
		int nID = card.getCardID();
		String sNum = card.getBarCode();
		
		String barCodeUrl = this.TPCreateBarCode(nID, sNum);
		return barCodeUrl;
		
	}
	
	public String TPCreateBarCodeFromCapture(TMP_Capture capture) {	
		
		int nID = capture.getCaptureID();
		String sNum = capture.getCodeBarre();
		
		String barCodeUrl = this.TPCreateBarCode(nID, sNum);
		return barCodeUrl;
		
	}
	
	public String TPCreateBarCodeFromCaptureIdAndBarCode(int capture_id, String barCode) {	
		
		Log.i("TPCreateBarCodeFromCaptureIdAndBarCode", " captureId : "+ capture_id + 
														" barCode : " + barCode);
		
		String barCodeUrl = this.TPCreateBarCode(capture_id, barCode);
		return barCodeUrl;
		
	}
	
	/**
	 * Asks the service to render a barcode and returns the PICT field of the first reply element
	 * as text. Returns an empty string when the call fails.
	 */
	public String TPCreateBarCode(int nID, String sNum) {
		
		SoapObject request = new SoapObject(NAMESPACE, "TPCreateBarCode");
		request.addProperty("nID",nID);
		request.addProperty("sNum",sNum);
		
		JsonNode response = this.callWebService(request);
		if (response == null)
			return "";
		Log.i("TPCreateBarCode", response.toString());
		String url = response.path(0).path("PICT").getValueAsText();
		return url;
	}
	
	/**
	 * Returns the raw reply tree, or null when the call fails; the two forget methods below have
	 * the same contract.
	 */
	public JsonNode TPDeleteCard(int nIDCard) {
		
		SoapObject request = new SoapObject(NAMESPACE, "TPDeleteCard");
		request.addProperty("nIDCard", nIDCard);
	
		JsonNode jsonNode = callWebService(request);
		
		return jsonNode;
		
	}
	
	public JsonNode TPForgetFavorite(int nIDFav){
		SoapObject request = new SoapObject(NAMESPACE, "TPForgetFavorite");
		
		request.addProperty("nIDFav", nIDFav);
		
		JsonNode jsonNode = callWebService(request);
		
		return jsonNode;
		
	}
	
	public JsonNode TPForgetTagPromo(int nIDCapt){
		SoapObject request = new SoapObject(NAMESPACE, "TPForgetTagPromo");
		
		request.addProperty("nIDCapt", nIDCapt);
		
		JsonNode jsonNode = callWebService(request);
		
		return jsonNode;

	}
	
	/**
	 * Returns the raw reply for the current profile, null on failure; TPGetAvailableCardsArray
	 * turns it into objects.
	 */
	public JsonNode TPGetAvailableCards() {
	
		SoapObject request = new SoapObject(NAMESPACE, "TPGetAvailableCards");
		
		request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());
		
		JsonNode jsonNode = this.callWebService(request);
				
		return jsonNode;
	}
	
	/**
	 * Builds one TMP_AvailableCard per reply element, and a failed call gives an empty list. The
	 * result is not kept in this manager.
	 */
	public ArrayList<TMP_AvailableCard> TPGetAvailableCardsArray(){
		
		JsonNode avCardsJson = this.TPGetAvailableCards();
		if(avCardsJson == null)
			return new ArrayList<TMP_AvailableCard>(0);
		
		int nbCards = avCardsJson.size();
		
		ArrayList<TMP_AvailableCard> availableCards = new ArrayList<TMP_AvailableCard>(nbCards); 
		
		for (JsonNode jCard : avCardsJson) {
			TMP_AvailableCard avCard = new TMP_AvailableCard(jCard);
			availableCards.add(avCard);
		}
		
		
		return availableCards;
		
	}

	/**
	 * Refreshes the shared cards list. A failed call returns before the clear, so the previous
	 * cards stay; on success the list is cleared and refilled in reply order.
	 */
	public void TPGetCardList() {
	
		SoapObject request = new SoapObject(NAMESPACE, "TPGetCardList");
		
		request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());
		
		JsonNode jsonNode = this.callWebService(request);
		if(jsonNode == null)
			return ;
		
		cards.clear();
		for (JsonNode c : jsonNode) {
			TMP_Card card = new TMP_Card(c);
			this.cards.add(card);
		}
		
		return ;
	}

	/**
	 * Sends the given string as sPays and returns the raw reply, null on failure.
	 */
	public JsonNode TPGetCityOffers(String pays) {
		Log.i("WS", "TPGetCityOffers "+pays);
		SoapObject request = new SoapObject(NAMESPACE, "TPGetCityOffers");
		
		request.addProperty("sPays", pays);
		
		JsonNode jsonResp = this.callWebService(request);
		
		
		return jsonResp;
	}

	/**
	 * Returns one TMP_Friend per reply element; a failed call yields an empty list rather than
	 * null.
	 */
	public ArrayList<TMP_Friend> TPGetFriendList() {
		SoapObject request = new SoapObject(NAMESPACE, "TPGetFriendList");
		
		request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());
		
		JsonNode jsonResponse = this.callWebService(request);
		
		ArrayList<TMP_Friend> friends;
		
		if(jsonResponse == null)
			friends = new ArrayList<TMP_Friend>(0);
		else
		{
			Log.i(TAG, String.format("TPGetFriendList response : %s", jsonResponse.toString()));
		
			int nbFriends = jsonResponse.size();
			
			friends = new ArrayList<TMP_Friend>(nbFriends);
			
			
			for (JsonNode jFriend : jsonResponse) {
				TMP_Friend friend = new TMP_Friend(jFriend);
				friends.add(friend);
			}	
		}
		
		return friends;
	}

	/**
	 * Downloads the localisation strings for the localisation manager's current language and
	 * persists them. The reply is handed to setFromJSON even when it is null.
	 */
	public void TPGetLocalisation() {
		Log.i(TAG,"TPGetLocalisation");
		
		TMP_LocalisationManager localisationManager = TMP_LocalisationManager.getInstance();
		
		SoapObject request = new SoapObject(NAMESPACE, "TPGetLocalisation");
		request.addProperty("nLangID", localisationManager.sLangID);
		
		JsonNode jsonNode = callWebService(request);
		localisationManager.setFromJSON(jsonNode);
		localisationManager.saveLocalisation();
	}
	
	/**
	 * With no stored copy it downloads the full localisation set. Otherwise it asks for the
	 * server's version stamp and downloads again only when checkUpdateNeeded, given DATE and TIME
	 * from the first reply element, asks for it. A failed version call leaves the stored copy in
	 * use.
	 */
	public void TPGetLocalisationVersion() {
		Log.i(TAG,"TPGetLocalisationVersion");
		
		TMP_LocalisationManager localisationManager = TMP_LocalisationManager.getInstance();
		if(!localisationManager.loadStoredLocalisation())
		{
			Log.i(TAG, "No stored localisation file, loading localisation from WS");
			this.TPGetLocalisation();
		}
		else
		{
		
			SoapObject request = new SoapObject(NAMESPACE, "TPGetLocalisationVersion");
			request.addProperty("nLangID", localisationManager.sLangID);
			
			JsonNode response = callWebService(request);
			
			if(response != null)
			{
				if(localisationManager.checkUpdateNeeded(response.path(0).path("DATE").getTextValue(), 
														response.path(0).path("TIME").getTextValue()))
				{
					Log.i(TAG, "Update of loca needed");
					this.TPGetLocalisation();
				}
			}
		}
	}

	/**
	 * Refreshes the shared captures and shops lists when the cache helper reports them stale or
	 * forced. Declared synchronized, so concurrent calls run one after another on this instance;
	 * code reading the lists directly is not held off.
	 */
	public synchronized void TPGetMyCaptures() {
		boolean need_update = this.capturesCacheHelper.needUpdate();
		if (!need_update) {
			Log.i(TAG, "Pas besoin de mettre \u00e0 jour les captures.");
		}else {
			// The flag is only logged here; the fetch proceeds regardless.
			if(bLoadingCapturesInProgress)
				Log.i(TAG,"les offres sont deja en cours de telechargement dans un autre thread");
			
			bLoadingCapturesInProgress = true;
			SoapObject request = new SoapObject(NAMESPACE, "TPGetMyCaptures");
		
			request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());
			
			JsonNode jsonNode = this.callWebService(request);
			
			// Both lists are cleared before the reply is checked, so a failed call leaves them
			// empty while the cache is still marked updated below.
			this.captures.clear();
			this.shops.clear();
			if(jsonNode != null && jsonNode.isArray())
			{
				TMP_FavoriteShop lastShop = null;
				TMP_CacheManager cacheManager = TMP_CacheManager.getInstance();
				
				// each shop entry is followed by its captures
				for (JsonNode c : jsonNode) {
					
					// An element without IDCAPT is a shop; one with it is a capture belonging to
					// the latest shop seen before it. Example: the reply [shopA, cap1, cap2,
					// shopB, cap3] gives shopA with cap1 and cap2, and shopB with cap3. The reply
					// must open with a shop, since lastShop is null until one is read.
					if(c.path("IDCAPT").isMissingNode() == true)
					{
						TMP_FavoriteShop shop = new TMP_FavoriteShop(c);
						shops.add(shop);
						// Requests the shop's bitmap through the cache manager; the returned value
						// is not used here.
						cacheManager.getBitmapFromFavoriteShop(shop);
						lastShop = shop;
					}
					else
					{
						TMP_Capture capture = new TMP_Capture(c);
						captures.add(capture);
						cacheManager.getBitmapFromCapture(capture);
						capture.setFavoriteShop(lastShop);
						lastShop.addCapture(capture);
					}
					
				}
			}
			
			// Records the fetch in the helper, sets the cached flag and clears the in-progress
			// flag. This runs even when the call failed.
			this.capturesCacheHelper.updated();
			this.bOffersCached = true;
			bLoadingCapturesInProgress = false;
		}
		
	}

	/**
	 * Same request and parsing as TPGetMyCaptures, but returns a fresh list of captures only and
	 * leaves the shared lists, cache helper and flags untouched. Shops are still built, linked to
	 * their captures and have their images requested, and the reply must again open with a shop.
	 */
	public ArrayList<TMP_Capture> TPGetMyCapturesWithoutCache() {
		SoapObject request = new SoapObject(NAMESPACE, "TPGetMyCaptures");
		
		request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());
		
		JsonNode jsonNode = this.callWebService(request);
		
		ArrayList<TMP_Capture> lcaptures = new ArrayList<TMP_Capture>();
		if(jsonNode != null && jsonNode.isArray() && jsonNode.size()!=0)
		{
			TMP_FavoriteShop lastshop = null;
			TMP_CacheManager cacheManager = TMP_CacheManager.getInstance();
			
			for (JsonNode c : jsonNode) {
				
				if(c.path("IDCAPT").isMissingNode() == true)
				{
					TMP_FavoriteShop shop = new TMP_FavoriteShop(c);
					cacheManager.getBitmapFromFavoriteShop(shop);
					lastshop = shop;
				}
				else
				{
					TMP_Capture capture = new TMP_Capture(c);
					lcaptures.add(capture);
					cacheManager.getBitmapFromCapture(capture);
					capture.setFavoriteShop(lastshop);
					lastshop.addCapture(capture);
				}
			}
		}
		return lcaptures;
	}
	
	/**
	 * Asks for up to 150 offers around the user and replaces the shared offers list, passing every
	 * offer's image to the cache manager for the coverflow. Blocks until a GPS fix exists, with no
	 * time limit.
	 */
	public void TPGetNewAround(){
		Log.i(TAG,"TPGetNewAround");
		bLoadingOfferInProgress = true;
		
		TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
		
		// On a device whose model string is sdk, fixed coordinates are set so that the wait below
		// ends at once.
		if("sdk".equals(Build.MODEL)){
			Log.i(TAG, "running in simulator");
			myProfile.setCoordinates(3.87912, 43.614741);
			myProfile.setGpsPositionAvaible(true);
		}
		while (!myProfile.isGpsPositionAvaible() ){
			Log.i(TAG, "waiting GPS POS to be available");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		
		Date now= new Date();
		Coordinates userCoordinates;
		
		// In time-and-space travel mode the profile's alternate coordinates replace the real ones.
		if(myProfile.isTimeAndSpaceTravel()){
			userCoordinates = myProfile.getCoordinatesTS();
		
		}else{
			userCoordinates = myProfile.getCoordinates();
		}
		
		
		String lat = String.valueOf(userCoordinates.latitude).replace(",", ".");
		String lng = String.valueOf(userCoordinates.longitude).replace(",", ".");
		
		// Filter value 7 is sent as 10; every other value passes unchanged.
		int filter_id = myProfile.getFilter();
		if (filter_id == 7) filter_id = 10;
		SoapObject request = new SoapObject(NAMESPACE, "TPGetNewAround");
		
		request.addProperty("nID", myProfile.getProfileID());
		request.addProperty("rLatitude", lat);
		request.addProperty("rLongitude", lng);
		request.addProperty("nRange", myProfile.getRange());
		// yyyMMdd prints the full year, since SimpleDateFormat truncates the year only for a
		// two-letter field, then month and day. HHmm is the 24-hour time with no separator.
		request.addProperty("sDate", new SimpleDateFormat("yyyMMdd", Locale.US).format(now));	
		request.addProperty("sTime", new SimpleDateFormat("HHmm", Locale.US).format(now));
		request.addProperty("nFilter", filter_id);
		request.addProperty("nMax", 150);	
		
		JsonNode jsonNode = this.callWebService(request);
		
		// Cleared before the reply is checked, so a failed call leaves the offers list empty and
		// bOffersCached unchanged.
		offers.clear();
		if(jsonNode != null && jsonNode.isArray())
		{
			TMP_CacheManager cacheManager = TMP_CacheManager.getInstance();			
			AsynchroneCoverflowManager ad = AsynchroneCoverflowManager.getInstance();
			
			// The coverflow is handed to the asynchronous loader only once the activity has been
			// registered.
			if(pBonsPlansActivity!=null)
				ad.setCoverflow(pBonsPlansActivity.coverFlow);
			
			// index is each offer's position both in the reply and in offers, and is passed with
			// its image request.
			int index = 0;
			for (JsonNode c : jsonNode) {
				
				TMP_Offer offer = new TMP_Offer(c);
				offers.add(offer);
				cacheManager.getBitmapFromOffer(offer,TMP_CacheManager.cacheContext.CONTEXT_FORCE_ASYNCHRONE_DOWNLOAD_IF_NOT_IN_CACHE,index);
				index++;
			}
			this.bOffersCached = true;
			// Launch runs after every offer has been passed to the cache manager.
			ad.Launch();
		}
		// Reached on every path, so isLoadingOffers turns false even after a failed call.
		this.bLoadingOfferInProgress = false;
		
		return ;

	}
	
	/**
	 * Returns its own list, asking the service for at most 35 offers for the given radius and
	 * category. Uses the real coordinates with no GPS wait and sends no date or time. The shared
	 * offers list and flags are left alone, and category 7 is mapped to 10 as in TPGetNewAround.
	 */
	public ArrayList<TMP_Offer> TPGetNewAroundWithouCache(int radius, int category){
		
		int filter_id = category;
		if(filter_id == 7) filter_id = 10;
		
		TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
		Coordinates Coord= myProfile.getCoordinates();
		String lat = String.valueOf(Coord.latitude).replace(",", ".");
		String lng = String.valueOf(Coord.longitude).replace(",", ".");
						
		SoapObject request = new SoapObject(NAMESPACE, "TPGetNewAround");
		
		request.addProperty("nID", myProfile.getProfileID());
		request.addProperty("rLatitude", lat); 
		request.addProperty("rLongitude", lng); 
		request.addProperty("nRange", radius);	
		request.addProperty("nFilter",filter_id); 
		request.addProperty("nMax", 35);	
		
		JsonNode jsonNode = this.callWebService(request);
		
		ArrayList<TMP_Offer> lOffers = new ArrayList<TMP_Offer>();
			
		if(jsonNode != null && jsonNode.isArray() && jsonNode.size()!=0)
		{
			TMP_CacheManager cacheManager = TMP_CacheManager.getInstance();			
			
			for (JsonNode c : jsonNode) {
				
					TMP_Offer offer = new TMP_Offer(c);
					lOffers.add(offer);
					// Each photo is requested by URL through the cache manager, without the
					// coverflow loader.
					cacheManager.getBitmapFromUrl(offer.getPhoto());
					
			}
		}
		
		return lOffers;

	}

	/**
	 * Builds details from the first reply element; a failed call gives details built from a
	 * MissingNode instead of null.
	 */
	public TMP_FavoriteShopDetails TPGetStoreDetails(int nIDStore){
		SoapObject request = new SoapObject(NAMESPACE, "TPGetStoreDetails");
		
		request.addProperty("nIDStore", nIDStore);
		
		JsonNode jsonNode = this.callWebService(request);
		
		TMP_FavoriteShopDetails shopDetails = new TMP_FavoriteShopDetails(jsonNode == null ? MissingNode.getInstance() : jsonNode.get(0));
		
		return shopDetails;
		
	}
	
	/**
	 * Returns the raw reply for one offer as seen by the current profile, null on failure.
	 */
	public JsonNode TPGetTagPromoDetails(int nIDTag) {
		SoapObject request = new SoapObject(NAMESPACE, "TPGetTagPromoDetails");
		
		request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());
		request.addProperty("nIDTag", nIDTag);
		
		JsonNode jsonNode = this.callWebService(request);
		
		return jsonNode;
	}
	
	/**
	 * Returns the first reply element. Returns null when the call fails, when the reply has no
	 * first element, or when it carries CODE and createTemp is false.
	 */
	public JsonNode TPLogin(String login, String pass, boolean createTemp) {
		SoapObject request = new SoapObject(NAMESPACE, "TPLogin");
		
		request.addProperty("sLogin", login);
		request.addProperty("sPass", pass);
		request.addProperty("nPush", 0);
		request.addProperty("sUDID","" );
		request.addProperty("nCanal", 1);

		JsonNode jsonNode = callWebService(request);
		
		JsonNode result;
		
		if(jsonNode == null)
			result = null;
		else
		{
			result = jsonNode.path(0);
			
			if(result.isMissingNode())
				return null;
			
			// A CODE field means no profile matched. With createTemp, a temporary profile is
			// created and the login retried once with the profile's login and password as they
			// stand after CreateTempProfile. The retry passes false, so at most two TPLogin calls
			// run, and its result is returned even when null.
			if (!result.path("CODE").isMissingNode()){
				Log.i("TPLogin", "profile not found, creating temp ");
				// createTemp is used to prevent successive nested calls of TPLogin.
				if (createTemp) {
					this.CreateTempProfile();
					
					result = TPLogin(TMP_MyProfile.getInstance().getLogin(), TMP_MyProfile.getInstance().getPass(), false);
				} else {
					result = null;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Logs in with Facebook credentials. Returns CreateTempProfile's result when the reply is
	 * null, and true on every other path that completes.
	 */
	public boolean TPLoginFB(String facebookid, String facebookpw) {
		Log.i(TAG,"TPLoginFB : " + facebookid);
		SoapObject request = new SoapObject(NAMESPACE, "TPLoginFB");
		request.addProperty("sFBLogin",facebookid);
		request.addProperty("sFBPass",facebookpw);

		JsonNode jsonResponse =callWebService(request);
		Log.i("TPLoginFB","node " + jsonResponse );
		JsonNode node = null;
		
		// A null reply makes path throw NullPointerException; it is caught and turned into
		// temporary-profile creation.
		try{
			node = jsonResponse.path(0);
		
		}catch(NullPointerException e){
			return this.CreateTempProfile();
		}
		
		TMP_MyProfile myProfile;

		// CODE 0 takes the account-setup path and flags the Facebook manager to update the
		// profile. With Facebook data loaded, a full profile is pushed to the service before
		// logging in again; without it, a temporary profile is created.
		if (node.path("CODE").isMissingNode()==false && node.path("CODE").getIntValue()==0) {
			FacebookManager.bNeedToUpdateTMPProfile = true;
			myProfile = TMP_MyProfile.getInstance();
			if (myProfile.fbData!=null) {

				String login;
				String pass;
				Log.i("ws","setting fbData with TPUpdateProfile");

				String lat = String.valueOf(myProfile.getCoordinates().latitude);
				String lng = String.valueOf(myProfile.getCoordinates().longitude);

				// A non-temporary profile keeps its own credentials. A temporary one takes the
				// Facebook password and, as login, the Facebook username, or else first and last
				// name joined by a space.
				if (!myProfile.isTempProfile()) {
					login = myProfile.getLogin();
					pass = myProfile.getPass();
				} else {
					pass = facebookpw;
					if (!myProfile.fbData.path("username").isMissingNode()) {
						login = myProfile.fbData.path("username").getTextValue();
					} else
						login = myProfile.fbData.path("first_name").getTextValue() + " " + myProfile.fbData.path("last_name").getTextValue();
				}

				String email = "";
				if (!myProfile.fbData.path("email").isMissingNode())
					email = myProfile.fbData.path("email").getTextValue();
								
				// The postal code comes from TPGetZip for the current position, with a fixed
				// default when the first reply element has no CP field.
				JsonNode nodezip = TPGetZip(myProfile.getCoordinates().latitude, myProfile.getCoordinates().longitude);
				String cp = "FR 75001";
				
				if(nodezip.path(0).path("CP").isMissingNode()==false){
					cp = nodezip.path(0).path("CP").getTextValue();
					Log.i("WS", "find cp : "+cp);	
				}
				
				// Pushes the profile with fixed values for phone, language, birthday, sex, range
				// and push, and the device's ANDROID_ID as UDID. The reply is not checked.
				TPUpdateProfile(myProfile.fbData.path("name").getTextValue(),
						login,
						pass,
						cp,
						"",			// tel
						1,			// lang
						email,
						"",			// birthday
						1,			// sex
						10000,		//range
						facebookid,
						facebookpw,
						lat,
						lng,
						0,
						Settings.Secure.getString(TellMePlusApplication.getAppContext().getContentResolver(),
		                    Settings.Secure.ANDROID_ID));

				// The tab switch is posted to the UI thread because this method's network calls
				// run on the caller's thread.
				MainTMP_Activity.getInstance().runOnUiThread(
						new Runnable() {
							public void run() {
								MainTMP_Activity.getInstance().SetCurrentTab(4);
							}
						}
						);


				// Downloads the Facebook profile picture from the graph endpoint, which the
				// tellmeplus.facebook.graph property can override, following redirects. The
				// picture is re-encoded as JPEG at quality 50 and uploaded. Any failure is printed
				// and skipped.
				try {
					URL imageUrl = new URL(System.getProperty("tellmeplus.facebook.graph", "https://graph.facebook.com/")+facebookid+"/picture");
					HttpURLConnection conn= (HttpURLConnection) imageUrl.openConnection();
					conn.setInstanceFollowRedirects(true);
					Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
					byte [] bufPhoto = ADBitmapUtils.bitmapToJpegByteArray(bitmap, 50);
					TPUploadPhoto(bufPhoto);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Logs in again now that the account is set up. Its outcome is not used: this
				// outer call continues below and applies its own reply node to the profile.
				TPLoginFB(facebookid,facebookpw);
			} else
				this.CreateTempProfile();
		}
		// The name prefers the Facebook username over the full name; the email is copied only when
		// present.
		myProfile = TMP_MyProfile.getInstance();
		if (myProfile.fbData!=null) {
			if (!myProfile.fbData.path("username").isMissingNode())
				myProfile.setName(myProfile.fbData.path("username").getTextValue());
			else
				myProfile.setName(myProfile.fbData.path("name").getTextValue());

			if (!myProfile.fbData.path("email").isMissingNode())
				myProfile.setEmail(myProfile.fbData.path("email").getTextValue());
		}

		// Common tail for every non-null reply. It marks the profile logged in, non-temporary and
		// Facebook-sourced, sets its ID from the lowercase id field of the reply, and persists it.
		myProfile.setLogged(true);
		myProfile.setProfileID(node.path("id").getIntValue());
		myProfile.setTempProfile(false);
		myProfile.setData(node);
		myProfile.setFacebookId(facebookid);
		myProfile.setFacebookPwd(facebookpw);
		myProfile.setProfileSource(ProfileSource.ProfileSourceFacebook);
		myProfile.storeProfile();
		
		
		return true;
	}
	
	/**
	 * Runs TPLogin and, on a non-null reply, loads it into the profile, marks it logged in and
	 * internal and stores it. Returns whether that happened. The in-progress flag is cleared on
	 * both outcomes.
	 */
	public boolean TPLoginInternal(String login, String pass, boolean createTemp) {
		
		Log.i("TMP_WebService_Manager","TPLogin");
		boolean success = false;
		TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
		myProfile.setLoginInProgress(true);
		myProfile.setLogged(false);

		JsonNode jsonNode = TPLogin(login, pass, createTemp);
		if (jsonNode == null) {
			Log.e("TMP_WebService_Manager","profile not found");
			myProfile.setLoginInProgress(false);
			myProfile.setLogged(false);
		}
		else {			
			myProfile.setData(jsonNode);
			myProfile.setLoginInProgress(false);
			myProfile.setLogged(true);
			myProfile.setProfileSource(ProfileSource.ProfileSourceInternal);
			myProfile.storeProfile();
			success = true;
		}
		
		return success;
	}

	/**
	 * Sends a rating for a favorite and discards the reply; TPReviewTagPromo below does the same
	 * for a capture.
	 */
	public void TPReviewFavorite(int nIDFav, int nNote) {
		SoapObject request = new SoapObject(NAMESPACE, "TPReviewFavorite");

		request.addProperty("nIDFav", nIDFav);
		request.addProperty("nNote", nNote);

		callWebService(request);
		
	}

	public void TPReviewTagPromo(int captureID, int note) {
		SoapObject request = new SoapObject(NAMESPACE, "TPReviewTagPromo");

		request.addProperty("nIDCapt", captureID); 
		request.addProperty("nNote", note);
		
		callWebService(request);
		
	}

	/**
	 * Returns the first reply element, or a MissingNode when the call fails, so callers can chain
	 * path() without a null check. TPSocial, TPUseTagPromo and TPDeleteTagPromo share this
	 * contract.
	 */
	public JsonNode TPShareFriend(int nIDFriend, int nIDTag) {
		SoapObject request = new SoapObject(NAMESPACE, "TPShareFriend");

		request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());
		request.addProperty("nIDFriend",nIDFriend);		
		request.addProperty("nIDTag", nIDTag);
		
		JsonNode result = callWebService(request);
		
		return result == null ? MissingNode.getInstance() : result.path(0);
	}

	public JsonNode TPSocial(int nReseau, int nIDTag) {
		SoapObject request = new SoapObject(NAMESPACE, "TPSocial");

		request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());
		request.addProperty("nReseau", nReseau);		
		request.addProperty("nIDTag", nIDTag);
		
		JsonNode result = callWebService(request);
		return result == null ? MissingNode.getInstance() : result.path(0);
	}

	public JsonNode TPTop5() {

		// The service receives the profile ID offset by 800000; for profile 42 the request carries
		// 800042.
		int nID = TMP_MyProfile.getInstance().getProfileID() + 800000;
		SoapObject request = new SoapObject(NAMESPACE, "TPTop5");

		request.addProperty("nID", nID);		
		
		JsonNode jsonNode = callWebService(request);
		 
		return jsonNode;
	}

	/**
	 * Reports a video view. Returns true whenever any reply arrives, without reading its content.
	 */
	public boolean TPVisuVideo(int nIDTag) {
		SoapObject request = new SoapObject(NAMESPACE, "TPVisuVideo");
		
		request.addProperty("nIDTag", nIDTag);
		request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());

		JsonNode jsonNode = callWebService(request);
		 
		if(jsonNode==null)
		{
			return false;
		}
		return true;
		
	}

	public JsonNode TPUseTagPromo(int idCapture, String checkSum, String qrcode) {
		SoapObject request = new SoapObject(NAMESPACE, "TPUseTagPromo");

		request.addProperty("nIDCapt", idCapture);
		// checkSum is sent under the property name pin.
		request.addProperty("pin", checkSum);
		request.addProperty("sQRCode", qrcode);		
		
		JsonNode response = callWebService(request);
		
		return response == null ? MissingNode.getInstance() : response.path(0);
	}

	public JsonNode TPDeleteTagPromo(int TagId) {
		SoapObject request = new SoapObject(NAMESPACE, "TPDeleteTagPromo");

		request.addProperty("nID",TMP_MyProfile.getInstance().getProfileID());
		request.addProperty("nIDTag", TagId);
		
		JsonNode jsonNode = callWebService(request);
		
		return jsonNode == null ? MissingNode.getInstance() : jsonNode.path(0);
	}

	/**
	 * Returns the raw category list, null on failure.
	 */
	public JsonNode TPGetCategoryList() {
		SoapObject request = new SoapObject(NAMESPACE, "TPGetCategoryList");

		request.addProperty("nID",TMP_MyProfile.getInstance().getProfileID());
		
		JsonNode jsonNode = callWebService(request);
		
		return jsonNode;
	}

	/**
	 * Sends the filter string unchanged and returns the raw reply.
	 */
	public JsonNode TPSetCategoryFilters(String filters) {
		SoapObject request = new SoapObject(NAMESPACE, "TPSetCategoryFilters");

		request.addProperty("nID",TMP_MyProfile.getInstance().getProfileID());
		request.addProperty("sFilters", filters);
		
		JsonNode jsonNode = callWebService(request);
		
		return jsonNode;
	}
	

	//Sponsor STORE
	public  JsonNode TPSponsorStore(String sName, String sContact, String sTel, String sEmail, String sAddr, String sZIP, byte[] bufPhoto){
		// Submits a store recommendation with the user's position, language and photo bytes; the
		// bytes go Base64-encoded through the marshal registered in callWebService. Returns the
		// first reply element, or null with an error logged when the call fails.
		JsonNode jsonNode=null;
		// get Myprofile 
		TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
		
		int nID =myProfile.getProfileID();
		String rLatitude = String.valueOf(myProfile.getCoordinates().latitude);
		String rLongitude = String.valueOf(myProfile.getCoordinates().longitude);
		int nLang = myProfile.getLanguage();
		
		// SoapObject 
		SoapObject request = new SoapObject(NAMESPACE,"TPSponsorStore");
		
		request.addProperty("nID", nID);
		request.addProperty("sName", sName);
		request.addProperty("sContact", sContact);
		request.addProperty("sTel", sTel);
		request.addProperty("sEmail", sEmail);
		request.addProperty("sAddr", sAddr);
		request.addProperty("sZIP", sZIP);
		request.addProperty("rLatitude", rLatitude);
		request.addProperty("rLongitude", rLongitude);
		request.addProperty("bufPhoto",bufPhoto);
		request.addProperty("nLang",nLang);
		JsonNode response=callWebService(request);
		
		if(response == null)
		{
			Log.e(TAG, "response is null");
		}
		else
		{
			response = response.path(0);
			if(!response.isMissingNode())
				jsonNode = response;
		}
		return jsonNode;	
	}
	// end Sponsor STORE
	// TPSponsorFriend
	
	public JsonNode TPSponsorFriend(){
		// Same shape as TPSponsorStore with only ID and position: first reply element or null, and
		// an error is logged when the call fails.
		JsonNode retjsonNode=null;
		// get Myprofile 
		TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
		
		int nID =myProfile.getProfileID();
		String rLatitude = String.valueOf(myProfile.getCoordinates().latitude);
		String rLongitude = String.valueOf(myProfile.getCoordinates().longitude);
		
	
		// SoapObject 
		SoapObject  request = new SoapObject(NAMESPACE,"TPSponsorFriend");
		
		request.addProperty("nID",nID);
		request.addProperty("rLatitude", rLatitude); 
		request.addProperty("rLongitude", rLongitude); 
		
		JsonNode response = callWebService(request);
		if(response == null)
		{
			Log.e(TAG, "response is null");
		}
		else 
		{
			response = response.path(0);
			if(!response.isMissingNode())
				retjsonNode = response;
		}
		return retjsonNode;
	}
	
	//Fin TPSponsorFriend
	
	
	public JsonNode TPGetStatus() {
		// Returns the raw status reply for the current profile, null on failure.
		JsonNode jsonNode ;
		SoapObject request = new SoapObject(NAMESPACE, "TPGetStatus");
		request.addProperty("nID",TMP_MyProfile.getInstance().getProfileID());
		jsonNode= callWebService(request);
		return jsonNode;
	}

	/**
	 * nRank is sent as nRanking and the five seek values as nCrit1 to nCrit5, in that order.
	 */
	public JsonNode TPSetObjectives(int nRank, int seek1, int seek2, int seek3, int seek4, int seek5) {
		
		SoapObject request = new SoapObject(NAMESPACE, "TPSetObjectives");
		request.addProperty("nID",TMP_MyProfile.getInstance().getProfileID());
		request.addProperty("nRanking", nRank);
		request.addProperty("nCrit1", seek1);
		request.addProperty("nCrit2",seek2);
		request.addProperty("nCrit3",seek3);
		request.addProperty("nCrit4", seek4);
		request.addProperty("nCrit5", seek5);
		
		JsonNode jsonResponse= this.callWebService(request);
		
		return jsonResponse;
	}
	
	/**
	 * Coordinates are sent as plain String.valueOf text. Returns the raw reply, null on failure,
	 * which TPLoginFB reads for CP.
	 */
	public JsonNode TPGetZip(double latitude, double longitude){
		
		
		SoapObject request = new SoapObject(NAMESPACE, "TPGetZIP");
		request.addProperty("rLatitude",String.valueOf(latitude));
		request.addProperty("rLongitude",String.valueOf(longitude));
		
		JsonNode retjsonNode= this.callWebService(request);
		
		return retjsonNode;		
	}

	/**
	 * Builds one TMP_FriendRequest per element when the reply is an array. Otherwise an error is
	 * logged and an empty list returned.
	 */
	public ArrayList<TMP_FriendRequest> TPGetFriendRequest(){
		// objet retourne une liste de demande d'amis
		
		// Object to return
		ArrayList<TMP_FriendRequest> frsArray;
		//get MyProfile
		TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
		int nID = myProfile.getProfileID();
		SoapObject request = new SoapObject(NAMESPACE,"TPGetFriendRequest");
		request.addProperty("nID", nID);
		
		JsonNode response = this.callWebService(request);
		// verify response 
				
		if( response!= null && response.isArray()){
			frsArray= new ArrayList<TMP_FriendRequest>(0);
			for ( JsonNode jFR : response) {
				TMP_FriendRequest friendRequest= new TMP_FriendRequest(jFR);
				frsArray.add(friendRequest);
			}	
			
		}else{
			Log.e(TAG, "response is null or is not an array");
			frsArray= new ArrayList<TMP_FriendRequest>(0);
		}
		
		return frsArray;
	}
	
	/**
	 * The booleans are sent as 1 or 0. Returns the first element of a non-empty array reply, else
	 * null; TPDeleteFriend and TPCreateFriendRequest apply the same check.
	 */
	public JsonNode TPRespondFriendRequest(int nIDFriendS, boolean nAccept, boolean nVisible) {
		// objet de retour
		JsonNode retjsonNode;
		SoapObject request = new SoapObject(NAMESPACE,"TPRespondFriendRequest");
		request.addProperty("nIDFriendS", nIDFriendS);
		request.addProperty("nAccept", (nAccept?1:0));
		request.addProperty("nVisible",(nVisible?1:0));
		
		JsonNode jsonResponse = this.callWebService(request);
		if( jsonResponse!= null && jsonResponse.isArray() && jsonResponse.size()>=1){
			retjsonNode= jsonResponse.path(0);
		}else{	
			retjsonNode=null;
		}		
		return retjsonNode;
	}
	
public JsonNode TPDeleteFriend(int nIDFriendS) {
		
		// objet de retour
				JsonNode retjsonNode;
				SoapObject request = new SoapObject(NAMESPACE, "TPDeleteFriend");
				
				request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());
				request.addProperty("nIDFriendS", nIDFriendS);
				
				JsonNode jsonResponse = this.callWebService(request);
				
				if( jsonResponse!= null && jsonResponse.isArray() && jsonResponse.size()>=1){
					retjsonNode= jsonResponse.path(0);
				}else{	
					retjsonNode=null;
				}		
				return retjsonNode;
		
	}
	
public JsonNode TPCreateFriendRequest(String sLogin, boolean nVisible){
	
	JsonNode retjsonNode;
	
	SoapObject request = new SoapObject(NAMESPACE, "TPCreateFriendRequest");
	 
	request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());
	request.addProperty("sLogin", sLogin);
	request.addProperty("nVisible", (nVisible?1:0));
	
	JsonNode jsonResponse = this.callWebService(request);
	
	if( jsonResponse!= null && jsonResponse.isArray() && jsonResponse.size()>=1){
		retjsonNode= jsonResponse.path(0);
	}else{	
		retjsonNode=null;
		}		
	return retjsonNode;
}

/**
 * True only when the first element of a non-empty array reply has a non-zero ACCEPT; a missing
 * field or failed call gives false.
 */
public boolean TPGetDiscovery(){
	
	boolean discoverable=false;
	SoapObject request = new SoapObject(NAMESPACE,"TPGetDiscovery");
	
	request.addProperty("nID",TMP_MyProfile.getInstance().getProfileID());
	
	JsonNode jsonResponse = this.callWebService(request);
	
	if( jsonResponse!= null && jsonResponse.isArray() && jsonResponse.size()>=1){
		JsonNode acceptNode = jsonResponse.path(0).path("ACCEPT");
		if(!acceptNode.isMissingNode())
		{
			discoverable= (acceptNode.getValueAsInt() != 0);
		}
	}else{	
		discoverable=false;
	}		
	return discoverable;
}


/**
 * The flag is sent as 1 or 0.
 */
public boolean TPSetDiscovery(boolean bDecouvrable){
	boolean success=false;
	JsonNode retjsonNode;
	
	SoapObject request = new SoapObject(NAMESPACE,"TPSetDiscovery");
	
	request.addProperty("nID",TMP_MyProfile.getInstance().getProfileID());  
	request.addProperty("bDecouvrable", (bDecouvrable?1:0));
	 
	 
	JsonNode jsonResponse = this.callWebService(request);
	 
	if( jsonResponse!= null && jsonResponse.isArray() && jsonResponse.size()>=1){
		retjsonNode= jsonResponse.path(0);
		JsonNode codeNode= retjsonNode.path("CODE");
		
		// success is set only when the first element has no CODE field and the value read from
		// that field is 0. Jackson reads a missing node as 0, so success in effect means a
		// non-empty array reply carrying no CODE.
		if (codeNode.isMissingNode())
		{
			int code= codeNode.getValueAsInt();
			
			if (code==0){
			success= true;
			}
		}
	}
	return success;
}

/**
 * Pushes the stored profile as it stands, with the birthday formatted yyyyMMdd, through the
 * full-argument overload.
 */
public JsonNode TPUpdateProfile(){	
	
	TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
	String sName = myProfile.getName();
	String sLogin = myProfile.getLogin();
	String sPass = myProfile.getPass();
	String sZIP =  myProfile.getZip();
	String sTel = 	myProfile.getPhone();
	int nLang = 	myProfile.getLanguage();
	String sEmail = myProfile.getEmail();
	String sBirthDay = DateHelper.dateToStringWithFormat(myProfile.getBirthday(), "yyyyMMdd");
	int nSex = myProfile.getSex();
	int nRange = 	myProfile.getRange();
	String sFacebookID = 	myProfile.getFacebookid();
	String sFacebookPW = myProfile.getFacebookpw();
	String rLatitude = String.valueOf( myProfile.getCoordinates().latitude);
	String rLongitude = String.valueOf(myProfile.getCoordinates().longitude); 
	int nPush = myProfile.getPushtime();
	String sUDID = myProfile.getUdid();
 
	JsonNode jsonUpd = this.TPUpdateProfile(sName, sLogin, sPass, sZIP, sTel, nLang, sEmail, sBirthDay, nSex, nRange,
												sFacebookID, sFacebookPW, rLatitude, rLongitude, nPush, sUDID);
	return jsonUpd;
					
}

/**
 * Sends every profile field. The theme is fixed at 1 and the Twitter fields are sent empty, and
 * the ID comes from the current profile, not from the arguments.
 */
public JsonNode TPUpdateProfile(String sName, String sLogin, String sPass, String sZIP, String sTel, int nLang,
		String sEmail, String sBirthDay, int sex, int nRange, String sFacebookID, String sFacebookPW, String rLatitude,
		String rLongitude, int nPush, String sUDID) {

	SoapObject request = new SoapObject(NAMESPACE,"TPUpdateProfile");
	
	request.addProperty("nID",TMP_MyProfile.getInstance().getProfileID());
	request.addProperty("sName", sName);
	request.addProperty("sLogin", sLogin);
	request.addProperty("sPass", sPass);
	request.addProperty("sZIP", sZIP);
	request.addProperty("sTel", sTel);
	request.addProperty("nLang", nLang);
	request.addProperty("sEmail", sEmail);
	request.addProperty("sBirthday", sBirthDay);
	request.addProperty("nSex", sex);
	request.addProperty("nTheme", 1);
	request.addProperty("nRange", nRange);
	request.addProperty("sFacebookID",sFacebookID);
	request.addProperty("sFacebookPW", sFacebookPW);
	request.addProperty("sTwitterID", "");
	request.addProperty("sTwitterPW", "");
	request.addProperty("rLatitude",rLatitude);
	request.addProperty("rLongitude",rLongitude);
	request.addProperty("nPush", nPush);
	request.addProperty("sUDID", sUDID); 
	
	
	JsonNode jsonNode = callWebService(request);
	
	return jsonNode;	
}

/**
 * One TMP_TfanAround per element of a non-empty array reply, otherwise an empty list.
 */
public ArrayList<TMP_TfanAround> TPGetTFansAround(){
	
		SoapObject request = new SoapObject(NAMESPACE,"TPGetTFansAround");
		request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());
		JsonNode responseJson = this.callWebService(request);
		ArrayList<TMP_TfanAround> tFansArround;
		if(responseJson != null && responseJson.isArray() && responseJson.size()!=0)
		{
			tFansArround = new ArrayList<TMP_TfanAround>(responseJson.size());
			for(JsonNode jTFanArround : responseJson)
			{
					TMP_TfanAround tFanArround = new TMP_TfanAround(jTFanArround);
					tFansArround.add(tFanArround);
			}
		}else{
			tFansArround= new ArrayList<TMP_TfanAround>();
		}
		
		return tFansArround;
	}

/**
 * Photo bytes are sent as a Base64 property; the raw reply is returned.
 */
public JsonNode TPUploadPhoto(byte[] bufPhoto){
	SoapObject request = new SoapObject(NAMESPACE,"TPUploadPhoto");
	request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());
	request.addProperty("bufPhoto", bufPhoto);
	JsonNode responseJson = this.callWebService(request);
	return responseJson;
}

/**
 * True only when the reply is an array of exactly one element that lacks CODE.
 */
public boolean TPSetRanking(int nRanking){
	SoapObject request = new SoapObject(NAMESPACE,"TPSetRanking");
	request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());
	request.addProperty("nRanking", nRanking);
	JsonNode responseJson = this.callWebService(request);
			
	if(responseJson != null 
			&& responseJson.isArray() 
			&& responseJson.size()==1 
			&& responseJson.path(0).path("CODE").isMissingNode())
	{
		return true;
	}else{	
		return false;
	}
	
}

public JsonNode TPGetMood(){
	
	SoapObject request = new SoapObject(NAMESPACE,"TPGetMood");
	request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());
	
	JsonNode responseJson = this.callWebService(request);
	
	return responseJson;
}

/**
 * Sends the three categories and the name for the current profile and returns the raw reply.
 */
public JsonNode TPSetMood(String sname, int cat1, int cat2, int cat3){
	
	SoapObject request = new SoapObject(NAMESPACE,"TPSetMood");
	
	request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());
	request.addProperty("nCat1", cat1);
	request.addProperty("nCat2", cat2);
	request.addProperty("nCat3", cat3);
	request.addProperty("sName", sname);
	
	JsonNode responseJson = this.callWebService(request);
	
	return responseJson;
}


/**
 * Carries no parameters besides the key added in callWebService; the same holds for
 * TPGetLanguages.
 */
public JsonNode TPGetCountryOffers(){
	
	SoapObject request = new SoapObject(NAMESPACE,"TPGetCountryOffers");
	
	JsonNode responseJson = this.callWebService(request);
	
	return responseJson;
}

/**
 * Sends the current position from a new background thread and returns at once. The reply is
 * ignored, and the profile is read when the thread runs, not when this method is called.
 */
public void TPUpdatePosition(){
	
	
	Thread t = new Thread(new Runnable() {

        @Override
        public void run() {
		
			
			SoapObject request = new SoapObject(NAMESPACE,"TPUpdatePosition");
			
			TMP_MyProfile myProfile = TMP_MyProfile.getInstance();
			
			request.addProperty("nID", myProfile.getProfileID());
			request.addProperty("rLatitude", String.valueOf(myProfile.getCoordinates().latitude));
			request.addProperty("rLongitude", String.valueOf(myProfile.getCoordinates().longitude) );
			
			TMP_WebService_Manager.getInstance().callWebService(request);
		}

    	});
	
	t.start();
}

public JsonNode TPSetUDID(String udid){
	
	SoapObject request = new SoapObject(NAMESPACE,"TPSetUDID");
	
	request.addProperty("nID", TMP_MyProfile.getInstance().getProfileID());
	request.addProperty("sUDID", udid);
	// nPlatform is always sent as 2.
	request.addProperty("nPlatform", 2);
	
	JsonNode responseJson = this.callWebService(request);
	

	return responseJson;
	
}

public JsonNode TPGetLanguages(){
	
	SoapObject request = new SoapObject(NAMESPACE,"TPGetLanguages");
	
	JsonNode responseJson = this.callWebService(request);
	
	return responseJson;
	
	
}

public JsonNode TPSetVisit(int idCapture){
	
	
	SoapObject request = new SoapObject(NAMESPACE,"TPSetVisit");
	
	Date now= new Date();
	
	// nTip is always 3, and the date and time use the same formats as TPGetNewAround.
	int nTip=3;
	
	request.addProperty("nIDCapt", idCapture);
	request.addProperty("sDate", new SimpleDateFormat("yyyMMdd", Locale.US).format(now));	
	request.addProperty("sTime", new SimpleDateFormat("HHmm", Locale.US).format(now));
	request.addProperty("nTip", nTip);
	
	JsonNode response = this.callWebService(request);
	// Logs the text null when the call fails.
	Log.i("TPSetVisit", String.valueOf(response));
	return response;
}

public JsonNode TPGetCaptureDetails(int captureId){
	
	
	SoapObject request = new SoapObject(NAMESPACE,"TPGetCaptureDetails");
	
	request.addProperty("nIDCapt", captureId);
	
	JsonNode response = this.callWebService(request);
	
	// Unlike TPShareFriend, this returns the whole reply rather than its first element, with a
	// MissingNode in place of null.
	return response == null ? MissingNode.getInstance() : response;
}

}
