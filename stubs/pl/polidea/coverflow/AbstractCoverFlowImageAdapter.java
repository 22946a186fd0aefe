// Stand-in for the Polidea coverflow library's AbstractCoverFlowImageAdapter, written for this
// project: an adapter of bitmaps made by the subclass's createBitmap and kept in bitmapMap
// (weakly, so they can be collected and made again). Item ids are the positions.
package pl.polidea.coverflow;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCoverFlowImageAdapter extends BaseAdapter {
	protected final Map<Integer, WeakReference<Bitmap>> bitmapMap = new HashMap<Integer, WeakReference<Bitmap>>();

	protected abstract Bitmap createBitmap(int position);

	public synchronized Bitmap getItem(int position) {
		WeakReference<Bitmap> reference = bitmapMap.get(position);
		Bitmap bitmap = reference == null ? null : reference.get();
		if (bitmap == null) {
			bitmap = createBitmap(position);
			bitmapMap.put(position, new WeakReference<Bitmap>(bitmap));
		}
		return bitmap;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(parent.getContext());
			imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		imageView.setImageBitmap(getItem(position));
		return imageView;
	}
}
