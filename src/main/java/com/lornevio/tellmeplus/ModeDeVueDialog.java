/*
 * Builds a picker offering four view modes (coverflow, augmented reality, map and list) and
 * reports the user's tap through the ViewModeDialogDelegate callbacks. onCreate reads the shared
 * BonsPlansBase.sCurrentSubviewType to draw the current mode in orange with its "_on" icon and the
 * other modes in grey. Click listeners are attached only to modes other than the current one, and
 * the augmented-reality entry is never highlighted and always clickable. The delegate is held
 * through a WeakReference, so the caller must keep its own strong reference and call setDelegate
 * before any tap. The window is pinned to the top and shifted toward the right using the screen
 * width passed to the constructor.
 */
package com.lornevio.tellmeplus;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevio.tellmeplus.managers.TMP_LocalisationManager;

import java.lang.ref.WeakReference;

public class ModeDeVueDialog extends Dialog {
	public ModeDeVueDialog(Context context, int sWidth) {
		super(context);

		// Kept for onCreate, where the window's left offset is measured back from this width.
		screen_width = sWidth;
	}

	// attributs constants du dialog
	private static final float[] DIMENSIONS_PORTRAIT = { 170, 235 };

	// largeur de l'ecran
	private int screen_width;

	public void dismiss() {

		super.dismiss();
	}

	/**
	 * Returns a new horizontal, left-gravity LinearLayout with an opaque white background on the
	 * dialog's context; it is not attached to anything, so the caller must add it.
	 */
	public LinearLayout getNewLLLayoutHorizontal() {
		LinearLayout ll = new LinearLayout(getContext());
		ll.setGravity(Gravity.LEFT);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setBackgroundColor(0xFFFFFFFF);
		return ll;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android rejects window feature requests
		// once content is set; without it the dialog shows its default title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bonsplans_changemode_dialog);

		// language manager
		TMP_LocalisationManager lm = TMP_LocalisationManager.getInstance();

		// ce layout contient les 4 icones a afficher

		// le coverflow
		ImageView imageView = (ImageView) findViewById(R.id.bonsPlansChangeModeDialog_coverflowImageView);
		{
			TextView textView = (TextView) findViewById(R.id.bonsPlansChangeModeDialog_coverflowTextView);
			textView.setText(lm.getText(463));

			// The current mode gets the orange style and highlighted icon. The same check below
			// decides whether it becomes clickable, so tapping the current mode does nothing.
			if (BonsPlansBase.sCurrentSubviewType == BonsPlansBase.BonsPlansBaseSubviewType.kBonsPlansBaseSubviewTypeCoverflow) {
				textView.setTextAppearance(getContext(), R.style.TextViewOrange12);
				imageView.setImageResource(R.drawable.picto_carrousel_on);
			} else {
				textView.setTextAppearance(getContext(), R.style.TextViewGrey12);
				imageView.setImageResource(R.drawable.picto_carrousel);
			}
			// on ajoute l'action onClick
			if (BonsPlansBase.sCurrentSubviewType != BonsPlansBase.BonsPlansBaseSubviewType.kBonsPlansBaseSubviewTypeCoverflow) {
				View.OnClickListener clickListener = new View.OnClickListener() {
					public void onClick(View v) {
						if (m_delegate.get() != null) {
							m_delegate.get().viewModeDialogDidChooseCoverflow(ModeDeVueDialog.this);
						}
					}
				};
				textView.setOnClickListener(clickListener);
				imageView.setOnClickListener(clickListener);
			}
		}

		// la realite augmentee
		imageView = (ImageView) findViewById(R.id.bonsPlansChangeModeDialog_raImageView);
		{
			TextView textView = (TextView) findViewById(R.id.bonsPlansChangeModeDialog_raTextView);
			textView.setText(lm.getText(466));
			// There is no branch on the current mode here: the AR entry is always grey with the
			// plain icon and always wired to viewModeDialogDidChooseAR.
			textView.setTextAppearance(getContext(), R.style.TextViewGrey12);
			imageView.setImageResource(R.drawable.picto_ra);

			// on ajoute l'action onClick
			View.OnClickListener clickListener = new View.OnClickListener() {
				public void onClick(View v) {
					if (m_delegate.get() != null) {
						m_delegate.get().viewModeDialogDidChooseAR(ModeDeVueDialog.this);
					}
				}
			};
			textView.setOnClickListener(clickListener);
			imageView.setOnClickListener(clickListener);
		}

		// la vue carte
		imageView = (ImageView) findViewById(R.id.bonsPlansChangeModeDialog_mapImageView);
		{
			TextView textView = (TextView) findViewById(R.id.bonsPlansChangeModeDialog_mapTextView);
			textView.setText(lm.getText(465));
			// This follows the coverflow pattern, but the listener is built inside the else
			// branch, so only a map entry that is not current reacts to taps; the list entry below
			// works the same way.
			if (BonsPlansBase.sCurrentSubviewType == BonsPlansBase.BonsPlansBaseSubviewType.kBonsPlansBaseSubviewTypeMap) {
				textView.setTextAppearance(getContext(), R.style.TextViewOrange12);
				imageView.setImageResource(R.drawable.picto_carte_on);
			} else {
				textView.setTextAppearance(getContext(), R.style.TextViewGrey12);
				imageView.setImageResource(R.drawable.picto_carte);

				// on ajoute l'action onClick
				View.OnClickListener clickListener = new View.OnClickListener() {
					public void onClick(View v) {
						if (m_delegate.get() != null) {
							m_delegate.get().viewModeDialogDidChooseMap(ModeDeVueDialog.this);
						}
					}
				};
				textView.setOnClickListener(clickListener);
				imageView.setOnClickListener(clickListener);
			}
		}

		// la vue liste
		imageView = (ImageView) findViewById(R.id.bonsPlansChangeModeDialog_listImageView);
		{
			TextView textView = (TextView) findViewById(R.id.bonsPlansChangeModeDialog_listTextView);
			textView.setText(lm.getText(464));
			if (BonsPlansBase.sCurrentSubviewType == BonsPlansBase.BonsPlansBaseSubviewType.kBonsPlansBaseSubviewTypeList) {
				textView.setTextAppearance(getContext(), R.style.TextViewOrange12);
				imageView.setImageResource(R.drawable.picto_liste_on);
			} else {
				textView.setTextAppearance(getContext(), R.style.TextViewGrey12);
				imageView.setImageResource(R.drawable.picto_liste);
				// on ajoute l'action onClick
				View.OnClickListener clickListener = new View.OnClickListener() {
					public void onClick(View v) {
						if (m_delegate.get() != null) {
							m_delegate.get().viewModeDialogDidChooseList(ModeDeVueDialog.this);
						}
					}
				};
				textView.setOnClickListener(clickListener);
				imageView.setOnClickListener(clickListener);
			}
		}

		// on place le dialog en haut, aligne sur la droite de l'ecran
		float scale = getContext().getResources().getDisplayMetrics().density;
		// Only the first entry is used for positioning, scaled from dp to pixels by the display
		// density.
		float[] dimensions = DIMENSIONS_PORTRAIT;

		// The window parameters are edited and then passed back through setAttributes so the new
		// gravity and offsets take effect.
		WindowManager.LayoutParams WMLP = getWindow().getAttributes();
		WMLP.gravity = Gravity.TOP | Gravity.LEFT;
		// With TOP|LEFT gravity, x is the left offset: a 720 px screen at density 2.0 gives 720 -
		// (int)(170 * 2.0 + 25) = 720 - 365 = 355 px.
		WMLP.x = screen_width - ((int) (dimensions[0] * scale + 25.0f));
		WMLP.y = 0;
		getWindow().setAttributes(WMLP);

	}

	/**
	 * Starts as an empty reference, so getDelegate returns null and every click listener skips its
	 * callback until setDelegate is called.
	 */
	private WeakReference<ViewModeDialogDelegate> m_delegate = new WeakReference<ViewModeDialogDelegate>(null);

	public ViewModeDialogDelegate getDelegate() {
		return m_delegate.get();
	}

	public void setDelegate(ViewModeDialogDelegate delegate) {
		m_delegate = new WeakReference<ViewModeDialogDelegate>(delegate);
	}

	public interface ViewModeDialogDelegate {
		void viewModeDialogDidChooseList(ModeDeVueDialog dialog);

		void viewModeDialogDidChooseMap(ModeDeVueDialog dialog);

		void viewModeDialogDidChooseCoverflow(ModeDeVueDialog dialog);

		void viewModeDialogDidChooseAR(ModeDeVueDialog dialog);
	}
}
