/*
 * Builds one list from two web-service calls: received friend requests and current friends, each
 * part under a text header row. Every network call runs on a new thread and posts its result back
 * with runOnUiThread. Each change (delete, accept, decline) goes through send, which disables the
 * list, then calls reloadFriends, so the rows shown come from the server and not from local edits.
 */
package com.lornevio.tellmeplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lornevio.adlibrary.ADArrayAdapter;
import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.adlibrary.gui.TabGroupActivity;
import com.lornevio.tellmeplus.dataClass.TMP_Friend;
import com.lornevio.tellmeplus.dataClass.TMP_FriendRequest;
import com.lornevio.tellmeplus.gui.TopBar;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;
import com.lornevio.tellmeplus.utils.DateHelper;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

/**
 * The friend requests received (accept or decline) and the friends (a tap offers to delete one),
 * in one list with a header before each part. The add button opens AjouterAmiActivity.
 */
public class MesAmisActivity extends TMPActivity {
	/**
	 * Disabled while a request or reload is running, so no row can be tapped twice before the
	 * server answers.
	 */
	private ListView mFriendsListView;
	/**
	 * Holds a mix of header strings, friend requests and friends; see FriendsAdapter.
	 */
	private FriendsAdapter mFriendsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_friends);

		// TopBar
		TopBar topBar = (TopBar) findViewById(R.id.myFriends_topBar);
		// Both the screen title and the friends header row use text 81.
		topBar.setTitle(lm.getText(81));
		topBar.enableRightImageButton();
		// Language id "1" takes the _fr image; any other id takes the _en one.
		topBar.setRightImageButtonRessource(lm.sLangID.equals("1") ? R.drawable.bt_ajouter_ami_fr : R.drawable.bt_ajouter_ami_en);
		topBar.setRightImageButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This screen must run as a child of a TabGroupActivity, or this cast fails.
				TabGroupActivity tabGroupActivity = (TabGroupActivity) MesAmisActivity.this.getParent();
				Intent ajouterAmiIntent = new Intent(tabGroupActivity, AjouterAmiActivity.class);
				// A fixed id means a second tap moves the same child to the top of the group's
				// stack instead of stacking a copy.
				tabGroupActivity.startChildActivity("AjouterAmiActivity", ajouterAmiIntent);
			}
		});

		// ListView
		mFriendsAdapter = new FriendsAdapter();
		mFriendsListView = (ListView) findViewById(R.id.myFriends_friendsListView);
		mFriendsListView.setAdapter(mFriendsAdapter);
		mFriendsListView.setDivider(getResources().getDrawable(R.drawable.ligne));
		mFriendsListView.setOnItemClickListener(mOnItemClickListener);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Requests and friends are refetched on every resume, as after AjouterAmiActivity.
		displayLoadingScreenWithMessage(lm.LANGTODO("Loading..."));
		reloadFriends();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Back is handled on key up and handed to the group, which destroys this child or finishes
		// at the root of the stack.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			TabGroupActivity tg = (TabGroupActivity) this.getParent();
			tg.onBackPressed();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	/*****************************
	 *    OnItemClickListener    *
	 *****************************/
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Only a friend row reacts: it offers to delete that friend.
			Object item = mFriendsAdapter.getItem(position);
			if (item instanceof TMP_Friend) {
				final TMP_Friend friend = (TMP_Friend) item;
				// The parent is used as the dialog context since this activity is a child of the
				// group. The positive button deletes the friend; the negative one only closes the
				// alert.
				AD_AlertView alertView = new AD_AlertView("TellMePlus", friend.getName(), getParent(), lm.getText(349), lm.getText(218));
				alertView.SetCallBackPositive(new AD_AlertView.AD_CallBack() {
					public int execute() {
						send(new Request() { JsonNode send() {
							// The friend id is read from the friend's own JSON node.
							return TMP_WebService_Manager.getInstance().TPDeleteFriend(friend.path("IDFRIENDS").getValueAsInt());
						}});
						return 0;
					}
				});
			}
		}
	};

	/**
	 * PRIVATE
	 */
	private abstract class Request {
		/**
		 * Runs on the worker thread started by send; it returns the server's answer or null.
		 */
		abstract JsonNode send();
	}

	/**
	 * Sends the request on a worker thread, shows the server's DESC if it sent one, then reloads.
	 */
	private void send(final Request request) {
		// Re-enabled only by reloadFriends once the new rows are in the adapter.
		mFriendsListView.setEnabled(false);
		new Thread(new Runnable() { public void run() {
			final JsonNode response = request.send();
			runOnUiThread(new Runnable() { public void run() {
				// A null response shows no alert but still reloads, so the list always ends up
				// refreshed and enabled.
				if (response != null && !response.path("DESC").isMissingNode()) {
					AD_AlertView.createAndShowAlert("TellMePlus", response.path("DESC").getValueAsText(), getParent());
				}
				reloadFriends();
			}});
		}}).start();
	}

	/**
	 * accept false with visible false declines; accept true sends the visibility chosen in the
	 * alert.
	 */
	private void respondFriendRequest(final TMP_FriendRequest friendRequest, final boolean accept, final boolean visible) {
		send(new Request() { JsonNode send() {
			return TMP_WebService_Manager.getInstance().TPRespondFriendRequest(friendRequest.path("IDFRIENDS").getValueAsInt(), accept, visible);
		}});
	}

	private void reloadFriends() {
		// The list is disabled while fetching and re-enabled once the adapter holds the new rows.
		mFriendsListView.setEnabled(false);
		new Thread(new Runnable() { public void run() {
			// The two fetches run one after the other on the same worker thread; the rows are
			// rebuilt only after both return.
			final ArrayList<TMP_FriendRequest> friendRequests = TMP_WebService_Manager.getInstance().TPGetFriendRequest();
			final ArrayList<TMP_Friend> friends = TMP_WebService_Manager.getInstance().TPGetFriendList();
			runOnUiThread(new Runnable() { public void run() {
				hideLoadingScreen();
				ArrayList<Object> rows = new ArrayList<Object>();
				// The requests' part only shows when there is one.
				if (!friendRequests.isEmpty()) {
					rows.add(lm.LANGTODO("Friend requests"));
					rows.addAll(friendRequests);
				}
				// The friends header is always added, even when there is no friend.
				rows.add(lm.getText(81));
				rows.addAll(friends);
				mFriendsAdapter.clearAndAddAll(rows);
				// The adapter is told to redraw only after its contents were swapped in one call.
				mFriendsAdapter.notifyDataSetChanged();
				mFriendsListView.setEnabled(true);
			}});
		}}).start();
	}

	/**
	 * Rows: a String is a header, then TMP_FriendRequest and TMP_Friend rows.
	 */
	private class FriendsAdapter extends ADArrayAdapter<Object> {

		public FriendsAdapter() {
			super(MesAmisActivity.this);
		}

		@Override
		public int getViewTypeCount() {
			// Three layouts: header, friend request and friend; the count must match the values of
			// getItemViewType.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			Object item = getItem(position);
			// 0 for a header string, 1 for a request, 2 for anything else, which getView treats as
			// a friend.
			return (item instanceof String) ? 0 : (item instanceof TMP_FriendRequest) ? 1 : 2;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only friend rows can be tapped, matching the instanceof check in onItemClick.
			return getItem(position) instanceof TMP_Friend;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			// A recycled convertView is of the same view type, so inflating is needed only when it
			// is null.
			LayoutInflater inflater = LayoutInflater.from(getContext());
			if (item instanceof String) {
				if (convertView == null)
					convertView = inflater.inflate(R.layout.my_friends_listview_header, null);
				((TextView) convertView.findViewById(R.id.myFriendsListViewHeader_titleTextView)).setText(((String) item).toUpperCase());
			} else if (item instanceof TMP_FriendRequest) {
				// Final so the button listeners set below answer this very request.
				final TMP_FriendRequest friendRequest = (TMP_FriendRequest) item;
				if (convertView == null)
					convertView = inflater.inflate(R.layout.my_friends_listview_element_friendrequest, null);
				((ImageView) convertView.findViewById(R.id.myFriendsListViewElementFriendRequest_photoImageView)).setImageBitmap(friendRequest.getPhotoBitmap());
				((TextView) convertView.findViewById(R.id.myFriendsListViewElementFriendRequest_nameTextView)).setText(friendRequest.getName().toUpperCase());
				((TextView) convertView.findViewById(R.id.myFriendsListViewElementFriendRequest_statusTextView)).setText(DateHelper.stringToString(friendRequest.path("DATE").getValueAsText(), "yyyyMMdd", "dd/MM/yyyy"));
				// Accepting asks whether to share the position with the new friend.
				convertView.findViewById(R.id.myFriendsListViewElementFriendRequest_acceptButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Positive accepts with visible true; negative accepts with visible false.
						// Both answers accept; dismissing the alert otherwise sends nothing.
						AD_AlertView alertView = new AD_AlertView("TellMePlus", lm.getText(293), getParent(), lm.getText(8), lm.getText(9));
						alertView.SetCallBackPositive(new AD_AlertView.AD_CallBack() {
							public int execute() {
								respondFriendRequest(friendRequest, true, true);
								return 0;
							}
						});
						alertView.SetCallBackNegative(new AD_AlertView.AD_CallBack() {
							public int execute() {
								respondFriendRequest(friendRequest, true, false);
								return 0;
							}
						});
					}
				});
				((Button) convertView.findViewById(R.id.myFriendsListViewElementFriendRequest_declinetButton)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Declining sends at once, with no confirmation alert.
						respondFriendRequest(friendRequest, false, false);
					}
				});
			} else {
				// Any row that is neither a header nor a request is cast to a friend here.
				TMP_Friend friend = (TMP_Friend) item;
				if (convertView == null)
					convertView = inflater.inflate(R.layout.my_friends_listview_element_friend, null);
				((ImageView) convertView.findViewById(R.id.myFriendsListViewElementFriend_photoImageView)).setImageBitmap(friend.getPhotoBitmap());
				((TextView) convertView.findViewById(R.id.myFriendsListViewElementFriend_nameTextView)).setText(friend.getName().toUpperCase());
				((TextView) convertView.findViewById(R.id.myFriendsListViewElementFriend_statusTextView)).setText(friend.isOnline() ? lm.LANGTODO("Online") : lm.LANGTODO("Offline"));
			}
			return convertView;
		}
	}
}
