/*
 * Shows the offers of a TMP_AROffers set one at a time and turns taps into navigation on the
 * owning ARActivity. setAROffers resets the index to the first offer and fills the widgets through
 * updateUIForCurrentOffer, which the arrow listeners call again after moving mCurrentOffer.
 * onClick handles the root, discard, card and capture taps. It either pops this view, pushes a
 * video, card or browser view, or starts captureTagPromo. That method calls the web service on a
 * worker thread and handles the answer back on the UI thread. setAROffers and setARActivity need
 * to be called before the arrows and buttons are used, since the handlers read those fields
 * without null checks.
 */
package com.lornevio.tellmeplus.ar.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.AD_AlertView;
import com.lornevio.tellmeplus.MainTMP_Activity;
import com.lornevio.tellmeplus.R;
import com.lornevio.tellmeplus.ar.activities.ARActivity;
import com.lornevio.tellmeplus.ar.dataClass.TMP_AROffers;
import com.lornevio.tellmeplus.dataClass.TMP_MyProfile;
import com.lornevio.tellmeplus.dataClass.TMP_Offer;
import com.lornevio.tellmeplus.gui.ButtonWithImageOnTop;
import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;
import com.lornevio.tellmeplus.managers.TMP_WebService_Manager;

import org.codehaus.jackson.JsonNode;

public class AROfferView extends RelativeLayout implements View.OnClickListener
{
	private TextView mNameTextView = null;
	private TextView mDistanceTextView = null;
	private TextView mResumeTextView = null;
	private TextView mDateTextView = null;
	private TextView mDescriptionTextView = null;
	private ImageView mPhotoImageView = null;
	private RatingBar mNoteRatingBar = null;
	private ButtonWithImageOnTop mCardButton = null;
	private ButtonWithImageOnTop mCaptureButton = null;
	private Button mDiscardButton = null;
	private ImageButton mLeftArrowImageButton = null;
	private ImageButton mRightArrowImageButton = null;
	private RelativeLayout mRootLayout = null;
	
	/**
	 * Index into mAROffers of the offer on screen; the arrow handlers keep it between 0 and size -
	 * 1, and setAROffers puts it back to 0.
	 */
	private int mCurrentOffer = 0;
	private TMP_AROffers mAROffers = null;
	private ARActivity mARActivity = null;
	
	//-----------------------------------------------------------------------------------------------------------------
	public AROfferView(Context context)
	{
		super(context);
		
		initView(context);
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	public AROfferView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initView(context);
	}

	//-----------------------------------------------------------------------------------------------------------------
	public AROfferView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		initView(context);
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	private void initView(Context context)
	{
		TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();
		
		// Inflating with this as root attaches the layout's children to this RelativeLayout, so
		// the findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.ar_offer_view, this);
		
		mRootLayout = (RelativeLayout)findViewById(R.id.arOfferView_rootLayout);
		// A tap anywhere on the root layout goes to onClick, which closes the view the same way as
		// the discard button.
		mRootLayout.setOnClickListener(this);
		
		mPhotoImageView = (ImageView)findViewById(R.id.arOfferView_photoImageView);
		mNameTextView = (TextView)findViewById(R.id.arOfferView_nameTextView);
		mDistanceTextView = (TextView)findViewById(R.id.arOfferView_distanceTextView);
		mResumeTextView = (TextView)findViewById(R.id.arOfferView_resumeTextView);
		mDateTextView = (TextView)findViewById(R.id.arOfferView_dateTextView);
		mNoteRatingBar = (RatingBar)findViewById(R.id.arOfferView_noteRatingBar);
		mDescriptionTextView = (TextView)findViewById(R.id.arOfferView_descriptionTextView);
		
		mLeftArrowImageButton = (ImageButton)findViewById(R.id.arOfferView_leftArrowImageButton);
		mLeftArrowImageButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stops at the first offer; updateUIForCurrentOffer then hides this arrow because
				// the index is 0.
				if(mCurrentOffer > 0)
				{
					--mCurrentOffer;
					updateUIForCurrentOffer();
				}
			}
		});
		
		mRightArrowImageButton = (ImageButton)findViewById(R.id.arOfferView_rightArrowImageButton);
		mRightArrowImageButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With 3 offers the index stops at 2, the last valid position, and the refresh
				// that follows hides the right arrow.
				if(mCurrentOffer < (mAROffers.getSize() - 1))
				{
					++mCurrentOffer;
					updateUIForCurrentOffer();
				}
			}
		});
		
		mCardButton = (ButtonWithImageOnTop)findViewById(R.id.arOfferView_cardButton);
		mCardButton.SetBackGroundImageFromResources(R.drawable.bt_carte);		
		mCardButton.setText(lm.getText(223));
		mCardButton.setOnClickListener(this);

		mCaptureButton = (ButtonWithImageOnTop)findViewById(R.id.arOfferView_captureButton);
		mCaptureButton.SetBackGroundImageFromResources(R.drawable.bt_capture);		
		mCaptureButton.setText(lm.getText(12));
		mCaptureButton.setOnClickListener(this);
		
		mDiscardButton = (Button)findViewById(R.id.arOfferView_discardButton);
		mDiscardButton.setText(lm.getText(218));
		mDiscardButton.setOnClickListener(this);
	}

	/**
	 * Walks the view tree depth first, emptying each child's subtree before removing the children
	 * of its parent; AdapterView is skipped because its removeAllViews throws
	 * UnsupportedOperationException.
	 */
	private void DeleteBackgrounds(View v) 
	{
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) 
		{
			for(int i=0;i<((ViewGroup) v).getChildCount();i++) 
			{
				View vi = ((ViewGroup) v).getChildAt(i);
				vi.getClass().getSimpleName();
				DeleteBackgrounds(vi);
			}
			((ViewGroup) v).removeAllViews();
		}
	}	
	
	/**
	 * When the view is garbage collected, this logs and empties the tree under R.id.RootView, then
	 * still runs the superclass finalizer, printing anything it throws.
	 */
	@Override
	protected void finalize() 
	{
		Log.i("AROfferView", "finalize");
		DeleteBackgrounds(findViewById(R.id.RootView));
		try 
		{
			super.finalize();
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	public void setAROffers(TMP_AROffers arOffers)
	{
		// Starting again at the first offer keeps an old index from pointing past the end of a
		// smaller new set.
		mAROffers = arOffers;
		mCurrentOffer = 0;
		updateUIForCurrentOffer();
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	public void setARActivity(ARActivity arActivity)
	{
		mARActivity = arActivity;
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	private void updateUIForCurrentOffer()
	{
		// Copies the current offer's photo, store, title, description and stars into the widgets,
		// then builds the date line and sets the card button and arrow visibility.
		TMP_Offer offer = mAROffers.getOffer(mCurrentOffer);
		
		mPhotoImageView.setImageBitmap(offer.getPhotoBitmap());
		mNameTextView.setText(offer.getStore());
		mResumeTextView.setText(offer.getTitle());
		mDescriptionTextView.setText(offer.getDescription());
		mNoteRatingBar.setRating(offer.getStars());

		TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();
		
		
		String date = lm.getFormattedText(180, new Object[]{offer.getFormattedEndDate("dd/MM/yyyy")});
		// Miles are appended only when positive: an offer with 50 shows the formatted end-date
		// text followed by " - 50 TPlus".
		if(offer.getMiles() > 0)
			date = String.format("%s - %d TPlus", date, offer.getMiles());
		
		mDateTextView.setText(date);
		
		// The card button appears only for offers with a non-zero reserved value, showing the
		// offer's card photo on top; GONE removes it from the layout entirely.
		if(offer.getReserved() != 0)
		{
			mCardButton.setVisibility(View.VISIBLE);
			mCardButton.SetImgOnTopFromBitmap(offer.getCphotoBitmap());
		}
		else
		{
			mCardButton.setVisibility(View.GONE);
		}
		
		// INVISIBLE keeps the arrows' space in the layout; at index 0 of 3 only the right arrow
		// shows, and at index 2 only the left one does.
		mLeftArrowImageButton.setVisibility(mCurrentOffer > 0 ? View.VISIBLE : View.INVISIBLE);
		mRightArrowImageButton.setVisibility(mCurrentOffer >= (mAROffers.getSize() - 1) ? View.INVISIBLE : View.VISIBLE);
	}
	
	
	@Override
	public void onClick(View v)
	{	
		// Root layout and discard both close this view through the activity's view stack.
		if(v == mRootLayout || v == mDiscardButton)
		{
			mARActivity.popView();
		}
		else if(v == mCardButton)
		{
			final TMP_Offer offer = mAROffers.getOffer(mCurrentOffer);

			String clink = offer.getClink();
			// An offer with an empty link does nothing on a card tap.
			if(clink.length() != 0)
			{
				// The reserved check comes first, so an offer with this value opens the video
				// player whatever isCcard returns.
				if(offer.getReserved() == 777) // spot video
				{
					// report the video view to the web service
					new Thread((new Runnable()
					{
						public void run() 
						{
							TMP_WebService_Manager.getInstance().TPVisuVideo(offer.getId());
						}
					}	)).start();

					clink = "http://" + clink;
					
					ARVideoPlayerView arVideoPlayerView = new ARVideoPlayerView(mARActivity);
					arVideoPlayerView.setVideoUriString(clink);
				
					mARActivity.pushView(arVideoPlayerView);
				}
				else if(offer.isCcard() == false) // carte
				{
					// A non-card offer gets an ARCardView that is given the activity and the offer
					// before it is pushed.
					ARCardView arCardView = new ARCardView(mARActivity);
					arCardView.setARActivity(mARActivity);
					arCardView.setOffer(offer);
					mARActivity.pushView(arCardView);
				}
				else // web page
				{
					ARBrowserView arBrowserView = new ARBrowserView(mARActivity);
					arBrowserView.setUrl("http://" + clink);
					mARActivity.pushView(arBrowserView);
				}
			}
		}
		else if(v == mCaptureButton)
		{
			final TMP_Offer offer = mAROffers.getOffer(mCurrentOffer);
			
			// A user with a temporary profile is asked first. The positive answer closes the AR
			// activity and switches the main activity to tab 4, and the negative one captures
			// anyway.
			if(TMP_MyProfile.getInstance().isTempProfile())
			{
				AD_AlertView av = 
						new AD_AlertView("TellMePlus", TMP_LocalisationManager.getInstance().getText("318"), getContext(), "OK",  "Plus Tard");
				
				av.SetCallBackPositive(new AD_AlertView.AD_CallBack()
				{
					public int execute()
					{
						mARActivity.finish();
						MainTMP_Activity.getInstance().SetCurrentTab(4);
						return 0;
					}
				});
				av.SetCallBackNegative(new AD_AlertView.AD_CallBack()
				{
					public int execute()
					{
						captureTagPromo(offer);
						return 0;
					}
				});
				
			}
			else
			if(offer.getClink().length() != 0 && offer.isCcard() == false && offer.getReserved() != 777) // web page
			{
				// In this branch, a non-card offer that has a link and is not a video opens the
				// link in a browser instead of being captured. Every other offer, including one
				// with an empty link, is captured.
				ARBrowserView arBrowserView = new ARBrowserView(mARActivity);
				arBrowserView.setUrl("http://" + offer.getClink());
				mARActivity.pushView(arBrowserView);
			}
			else
			{
				captureTagPromo(offer);
			}
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	public void setDistance(int dist)
	{		
		// Formats a whole number of metres, so 120 gives "120m".
		String text = String.format("%dm", dist);

		mDistanceTextView.setText(text);
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	private void captureTagPromo(final TMP_Offer offer)
	{
		// The dialog cannot be cancelled, so the user waits until the worker thread's result
		// dismisses it.
		final ProgressDialog pbDialog = new ProgressDialog(getContext());
		
		pbDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pbDialog.setMessage(TMP_LocalisationManager.getInstance().LANGTODO("Loading..."));	
		pbDialog.setCancelable(false);
		pbDialog.show();
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{

				final TMP_WebService_Manager ws = TMP_WebService_Manager.getInstance();
				// The web service call runs here, off the UI thread, with the offer and store
				// identifiers.
				final JsonNode jsonResponse = ws.TPCaptureTagPromo(offer.getId(), offer.getStoreID());

				// Dismissing the dialog and showing alerts has to happen on the UI thread, hence
				// the hop back through the activity.
				mARActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{		
						pbDialog.dismiss();

						JsonNode desc = jsonResponse.path("DESC");
						// A DESC field in the response is treated as an error message and shown as
						// is; its absence is taken as a successful capture.
						if(desc.isMissingNode() == false)
						{
							// Erreur
							AD_AlertView.createAndShowAlert("TellMePlus", desc.getValueAsText(), getContext());
						}
						else
						{

							// A successful capture invalidates the manager's offer and capture
							// data before the confirmation is shown.
							ws.InvalidateOffers();
							ws.InvalidateCaptures();

							AlertDialog.Builder alert = AD_AlertView.createAlert("TellMePlus", 
									TMP_LocalisationManager.getInstance().getText(272), getContext());

							alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
									// Only after the user confirms is the activity flagged for a
									// data update and this view popped.
									mARActivity.needUpdateData();
									mARActivity.popView();
								}
							});

							alert.show();

						}
					}
				});
			}
		}).start();
	}
}
