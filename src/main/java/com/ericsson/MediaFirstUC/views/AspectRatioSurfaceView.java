package com.ericsson.MediaFirstUC.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;

import com.ericsson.MediaFirstUC.core.Helper;

/**
 * A {@link SurfaceView} that resizes itself to match a specified aspect ratio.
 */
public final class AspectRatioSurfaceView extends SurfaceView {
  private static final String TAG = "AspectRatioSurfaceView";

  private float aspectRatio = -1;

  /**
   * Ratio differences of 0.001 or less are ignored so rounding does not cause a resize on every
   * layout.
   */
  private static final float aspectRatioChangeThreshold = 0.001f;

  private DisplayMetrics displayMetrics = null;

  /**
   * @see SurfaceView#SurfaceView(Context)
   */
  public AspectRatioSurfaceView(Context context) {
    super(context);
  }

  /**
   * @see SurfaceView#SurfaceView(Context, AttributeSet)
   */
  public AspectRatioSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * @see SurfaceView#SurfaceView(Context, AttributeSet, int)
   */
  public AspectRatioSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * @see SurfaceView#SurfaceView(Context, AttributeSet, int, int)
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public AspectRatioSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Set the aspect ratio that this view should enforce.
   *
   * @param newAspectRatio The aspect ratio to enforce.
   */
  public void setAspectRatio(float newAspectRatio) {
    Log.d(TAG, "setAspectRatio: aspectRatio=" + newAspectRatio + " this.aspectRatio=" + this.aspectRatio);
    // An unchanged ratio skips requestLayout to avoid needless layout passes.
    if (this.aspectRatio != newAspectRatio) {
      this.aspectRatio = newAspectRatio;

	 Log.d(TAG, "setAspectRatio: call requestLayout()");
      requestLayout();
    }
  }

  /**
   * Sets value of aspect ratio to -1  reseting it
   */
  public void resetAspectRatio()
  {
    Log.d(TAG, "resetAspectRatio");
    // Any value of zero or below disables the ratio rule in onMeasure.
    this.aspectRatio = -1;
    requestLayout();
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    super.onMeasure(widthSpec, heightSpec);
    int width = getMeasuredWidth();
    int height = getMeasuredHeight();

    // Zero height gives Infinity or NaN; both fail or skip the threshold check without harm, since
    // Infinity compared with a positive ratio only reduces width.
    float currentAspectRatio = (float) width / height;
    Log.d(TAG, "onMeasure: width=" + width + " height=" + height + " screenAspectRatio=" + currentAspectRatio);

    if (aspectRatio>0 && Math.abs(aspectRatio - currentAspectRatio) > aspectRatioChangeThreshold) {
      // Example: 1920x1080 measured (1.778) with ratio 2.0 gives height round(1920/2.0) = 960;
      // with ratio 1.333 it gives width round(1080*1.333) = 1440.
      if (aspectRatio > currentAspectRatio) {
        /* keep nominal width and reduce height */
        height = Math.round(width / aspectRatio);
        Log.d(TAG, "onMeasure: new height=" + height);
      } else {
        /* keep nominal height and reduce width */
        width = Math.round(height * aspectRatio);
        Log.d(TAG, "onMeasure: new width=" + width);
      }
    }

    if (Helper.isBrcmPlatform()) {
      /*
      On Broadcom platforms a full screen surface is avoided.
      */
	    if (displayMetrics == null) {
		    displayMetrics = new DisplayMetrics();
		    Display display = getDisplay();
		    display.getMetrics(displayMetrics);
	    }
      // Only an exact match with the display size is shrunk; for 1920x1080 the result is
      // 1919x1080.
      if (width == displayMetrics.widthPixels && height == displayMetrics.heightPixels) {
        /* shrink full size surface by 1 pixel */
        width--;
        Log.d(TAG, "Shrinking full screen surface to: " + width + "x" + height);
      }
    }

    // Measuring again with EXACTLY specs forces the adjusted size on the view.
    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec
        .makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }
}
