package com.lornevio.tellmeplus.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.dataClass.TMP_Friend;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;

/**
 * Ids are positions, so they change whenever the list is reloaded.
 */
public class PartageCaptureAvecAmiAdapter extends BaseAdapter {
	private static final String TAG = "PartageCaptureAvecAmiAdapter";
	private LayoutInflater mInflater;
	private Activity mCurrentActivity;
	private ArrayList<TMP_Friend> mFriends = new ArrayList<TMP_Friend>(0);
	protected BitSet mSelectedFriends = new BitSet(0);

	public PartageCaptureAvecAmiAdapter(Activity currentActivity) {
		mCurrentActivity = currentActivity;
		mInflater = LayoutInflater.from(currentActivity);
		reloadFriends();
	}

	public int getCount() {
		return mFriends.size();
	}

	public Object getItem(int position) {
		return mFriends.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Construction de la cellule affichant un ami
	 * 
	 * @param position Position de la cellule
	 * @param convertView vue à réutiliser, ou NULL si elle doit être créée
	 * @param parent groupe parent qui contient la cellule
	 * @return cellule construite avec l'ami
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			// Création de la vue à partir du layout xml.
			convertView = mInflater.inflate(R.layout.partage_ami_list_view_item, null);
			// Défini le viewHolder dans le tag de la vue.
			viewHolder = new ViewHolder();
			viewHolder.photoImageView = (ImageView) convertView.findViewById(R.id.partageAmiListViewItem_photoImageView);
			viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.partageAmiListViewItem_nameTextView);
			viewHolder.cochedImageView = (ImageView) convertView.findViewById(R.id.partageAmiListViewItem_cochedImageView);
			convertView.setTag(viewHolder);
		} else {
			// Récupération du viewHolder via le tag de la vue
			// Evite les appels fréquents à la méthode "findViewById(int id)"
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The photo is 34 density-independent pixels square; at density 2.0 that gives 68 x 68
		// pixels.
		final float scale = mCurrentActivity.getResources().getDisplayMetrics().density;
		// Initialisation de la vue à partir de l'ami de la position
		final TMP_Friend friend = (TMP_Friend) getItem(position);
		viewHolder.photoImageView.setImageBitmap(friend.getScaledPhotoBitmap((int) (34 * scale), (int) (34 * scale)));
		viewHolder.nameTextView.setText(friend.getName().toUpperCase());
		if (mSelectedFriends.get(position))
			viewHolder.cochedImageView.setImageResource(R.drawable.icone_coche);
		else
			viewHolder.cochedImageView.setImageResource(R.drawable.icon_no_coche);
		// Renvoi de la cellule créé
		return convertView;
	}
	
	/**
	 * The web call runs on its own thread. The result is applied through runOnUiThread, so the
	 * list and the selection are only swapped on the UI thread that getView reads them from.
	 */
	private void reloadFriends() {
		Thread th = new Thread(new Runnable() {
			public void run() {
				final ArrayList<TMP_Friend> friends = TMP_WebService_Manager.getInstance().TPGetFriendList();
				mCurrentActivity.runOnUiThread(new Runnable() {
					public void run() {
						reloadFriendsHandler(friends);
					}
				});
			}
		});
		th.start();
	}
	
	/**
	 * Selection is kept by position, so each reload clears it with a new BitSet. Until the first
	 * reload completes, the list is empty and getCount returns 0.
	 */
	private void reloadFriendsHandler(ArrayList<TMP_Friend> friends) {
		mFriends = friends;
		mSelectedFriends = new BitSet(friends.size());
		this.notifyDataSetChanged();
	}
	
	/**
	 * Toggles the check mark at this position and redraws the list.
	 */
	public void setFriendSelected(int position) {
		boolean isSelected = mSelectedFriends.get(position);
		mSelectedFriends.set(position, (isSelected) ? false : true);
		this.notifyDataSetChanged();
	}

	/**
	 * Returns the checked friends in list order, or an empty list when none is checked.
	 */
	public LinkedList<TMP_Friend> getSelectedFriends() {
		int friendsSize = mFriends.size();
		LinkedList<TMP_Friend> selectedFriends = new LinkedList<TMP_Friend>();
		for (int currentFriendPosition = 0; currentFriendPosition < friendsSize; currentFriendPosition++)
			if (mSelectedFriends.get(currentFriendPosition)) {
				TMP_Friend friend = mFriends.get(currentFriendPosition);
				selectedFriends.add(friend);
			}
		return selectedFriends;
	}

	private class ViewHolder {
		public ImageView photoImageView;
		public TextView nameTextView;
		public ImageView cochedImageView;
	}
}
