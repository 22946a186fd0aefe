/*
 * Lets the user pick friends from a list and shares with each of them the offer whose ID came in
 * the launching intent. Sharing happens one friend at a time. shareWithFriends pops one friend and
 * calls the web service on a worker thread. It then shows the reply in an alert whose callback
 * calls shareWithFriends again, so each request waits until the previous alert has been handled.
 * mOnShare marks a run in progress and is cleared only when the queue empties.
 */
package com.lornevio.tellmeplus;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.tellmeplus.adapters.PartageCaptureAvecAmiAdapter;
import com.lornevio.tellmeplus.dataClass.TMP_Friend;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import java.util.LinkedList;

import org.codehaus.jackson.JsonNode;

public class PartageCaptureAvecAmiActivity extends TMPActivity
											implements AdapterView.OnItemClickListener, View.OnClickListener
{
	private static final String TAG = "PartageCaptureAvecAmiActivity";

	private int mOfferID;
	private PartageCaptureAvecAmiAdapter mPartageCaptureAvecAmiAdaptater;
	private ListView mFriendsListView;
	private LinkedList<TMP_Friend> mSelectedFriends = new LinkedList<TMP_Friend>();
	private Button mShareButton;
	private boolean mOnShare = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Requires an int extra named "offerID". getExtras() returns null when the intent carries
        // no extras.
        mOfferID = getIntent().getExtras().getInt("offerID");
        
        setContentView(R.layout.partage_capture_avec_ami);

        {
        	mShareButton = (Button)findViewById(R.id.partageCaptureAvecAmi_shareButton);
        	mShareButton.setText(TMP_LocalisationManager.getInstance().getText(90));
        	mShareButton.setOnClickListener(this);
        }
        
        // Define Adapter and Layout of friends list
        mPartageCaptureAvecAmiAdaptater = new PartageCaptureAvecAmiAdapter(CapturesGroup.getInstance());
        mFriendsListView = (ListView)findViewById(R.id.partageCaptureAvecAmi_friendsListView);
        mFriendsListView.setAdapter(mPartageCaptureAvecAmiAdaptater);
        mFriendsListView.setOnItemClickListener(this);
    }

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mPartageCaptureAvecAmiAdaptater.setFriendSelected(position);
	}

	public void onClick(View v) {
		// A run in progress goes on alone: the button starts the next one only once it is over.
		if (v == mShareButton && !mOnShare) {
			Log.i(TAG, "mShareButton clicked");
			
			// Replaces the queue with the adapter's current selection; shareWithFriends then
			// empties it by popping one friend per round.
			mSelectedFriends = mPartageCaptureAvecAmiAdaptater.getSelectedFriends();
			shareWithFriends();
		}
	}
	
	private void shareWithFriends()
	{
		// No more friends to call
		if (mSelectedFriends.size() == 0) {
			// show "not selected friends"
			if (!mOnShare) {
				new AD_AlertView("TellMePlus", TMP_LocalisationManager.getInstance().getText(317), CapturesGroup.getInstance());
			}
			// on share, just hide this activity
			else {
				mOnShare = false;
			}
		}
		else {
			mOnShare = true;
			
			// get the first friend in the list
			final TMP_Friend friend = mSelectedFriends.pop();
			final int offerID = mOfferID;
			final int profileID = friend.getProfileID();
					
			// open connection
			Thread thread = new Thread(new Runnable() {
				public void run() {
					Log.i(TAG, String.format("call TPShareFriend(nIDFriend=%d, nIDTag=%d)", profileID, offerID));
					
					JsonNode responseJson = TMP_WebService_Manager.getInstance().TPShareFriend(profileID, offerID);
					
					// JCONTENT is preferred, and DESC is used only when JCONTENT is absent.
					final String KJCONTENT = "JCONTENT";
					JsonNode msgJson = responseJson.path(KJCONTENT);
					if (msgJson.isMissingNode())
					{
						final String KDESC = "DESC";
						msgJson = responseJson.path(KDESC);						
					}
					String msgString = msgJson.asText();
					// A leading "0 " is stripped, so "0 Shared" becomes "Shared"; any other text
					// passes through unchanged.
					if (msgString.startsWith("0 ")) {
						msgString = msgString.substring(2);
					}
					final String msgStringFinal = msgString;
					
					// process result on UI thread
					PartageCaptureAvecAmiActivity.this.runOnUiThread(new Runnable() {								
					public void run() {									
						shareWithFriendsHandler(msgStringFinal);
						}
					});
				}
			});
			
			thread.start();			
		}
	}
	
	/**
	 * The callback drives the chain. If it never runs, mOnShare stays true, and the share button
	 * is ignored for the rest of this activity's life.
	 */
	private void shareWithFriendsHandler(String msg)
	{
		new AD_AlertView("TellMePlus", msg, CapturesGroup.getInstance()).SetCallBack(new AD_AlertView.AD_CallBack() {									
			public int execute() {
				// recursive call
				shareWithFriends();
				return 0;
			}
		});
	}
}
