// Stand-in for the Polidea coverflow library's CoverFlow, written for this project: a Gallery
// whose setAdapter wraps an image adapter in a ReflectingImageAdapter when reflection is on.
// The 3-D rotation of the side items is not drawn.
package pl.polidea.coverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

public class CoverFlow extends Gallery {
	private boolean withReflection;
	private float reflectionGap;

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxRotationAngle(int maxRotationAngle) {
	}

	public void setWithReflection(boolean withReflection) {
		this.withReflection = withReflection;
	}

	public void setReflectionGap(float reflectionGap) {
		this.reflectionGap = reflectionGap;
	}

	public void setAdapter(SpinnerAdapter adapter) {
		if (withReflection && adapter instanceof AbstractCoverFlowImageAdapter) {
			ReflectingImageAdapter reflecting = new ReflectingImageAdapter((AbstractCoverFlowImageAdapter) adapter);
			reflecting.setReflectionGap(reflectionGap);
			adapter = reflecting;
		}
		super.setAdapter(adapter);
	}
}
