// Stand-in for the Polidea coverflow library's ReflectingImageAdapter, written for this project:
// shows the linked adapter's bitmaps with a fading reflection under each. replaceBitmap is the
// app's own addition: the asynchronous image loader calls it (from its thread) once an item's
// image is in the cache, and the item is made again on the next redraw.
package pl.polidea.coverflow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;

import com.lornevio.tellmeplus.dataClass.TMP_CoverflowItem;

import java.lang.ref.WeakReference;

public class ReflectingImageAdapter extends AbstractCoverFlowImageAdapter {
	private static final float REFLECTION_RATIO = 0.2f;

	private final AbstractCoverFlowImageAdapter linkedAdapter;
	private float reflectionGap;

	public ReflectingImageAdapter(AbstractCoverFlowImageAdapter linkedAdapter) {
		this.linkedAdapter = linkedAdapter;
	}

	public void setReflectionGap(float reflectionGap) {
		this.reflectionGap = reflectionGap;
	}

	public int getCount() {
		return linkedAdapter.getCount();
	}

	protected Bitmap createBitmap(int position) {
		Bitmap original = linkedAdapter.getItem(position);
		if (original == null) {
			return null;
		}
		int width = original.getWidth();
		int height = original.getHeight();
		int gap = (int) reflectionGap;
		int reflectionHeight = Math.max(1, (int) (height * REFLECTION_RATIO));

		Bitmap result = Bitmap.createBitmap(width, height + gap + reflectionHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(original, 0, 0, null);

		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		Bitmap reflection = Bitmap.createBitmap(original, 0, height - reflectionHeight, width, reflectionHeight, flip, false);
		canvas.drawBitmap(reflection, 0, height + gap, null);

		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, height + gap, 0, height + gap + reflectionHeight,
				0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height + gap, width, height + gap + reflectionHeight, fade);
		return result;
	}

	public void replaceBitmap(TMP_CoverflowItem item) {
		synchronized (linkedAdapter) {
			if (item.bmpData != null) {
				linkedAdapter.bitmapMap.put(item.position, new WeakReference<Bitmap>(item.bmpData));
			} else {
				linkedAdapter.bitmapMap.remove(item.position);
			}
		}
		synchronized (this) {
			bitmapMap.remove(item.position);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
}
