/*
 * Draws a bitmap clipped to an oval that fills the drawable's bounds. It does this by painting an
 * oval whose fill comes from a BitmapShader over the bitmap. The shader has no matrix, so the
 * bitmap is drawn at its own pixel size from the canvas origin rather than scaled to the bounds.
 * The bitmap's size is reported as the intrinsic size. Alpha, color filter, bitmap filtering and
 * dither all go to the one shared Paint.
 */
package com.lorsarix.ui.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class CircleBitmapDrawable extends Drawable {
	
	private final Bitmap bitmap ;
	private final RectF bounds ;
	private final Paint paint ;
	private final int intrinsicWidth ;
	private final int intrinsicHeight ;
	
	public CircleBitmapDrawable(Bitmap bitmap) {
		super();
		
	    this.bitmap = bitmap ;
	    this.bounds = new RectF();
	    
	    Paint paint = this.paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setDither(true);
	    // With CLAMP, areas of the oval beyond the bitmap repeat its edge pixels.
	    paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

	    intrinsicWidth = this.bitmap.getWidth();
	    intrinsicHeight = this.bitmap.getHeight();	
	}

	@Override
	public final void draw(Canvas canvas) {
	      // Square bounds give a circle; other bounds give an ellipse.
	      canvas.drawOval(bounds, paint);	
	}

	@Override
	  protected void onBoundsChange(Rect bounds) {
	    super.onBoundsChange(bounds);
	    // Copied into the RectF because drawOval takes float bounds.
	    this.bounds.set(bounds);
	  }

	@Override
	public final void setAlpha(int alpha) {
		// Redraws only when the alpha really changes.
		if (paint.getAlpha() != alpha) {
		      paint.setAlpha(alpha);
		      invalidateSelf();
		    }
	}

	@Override
	public final void setColorFilter(ColorFilter filter) {
	      paint.setColorFilter(filter);	
	}

	@Override
	public final int getIntrinsicWidth() {
	      return intrinsicWidth;	
	}

	@Override
	public final int getIntrinsicHeight() {
		return intrinsicHeight ;
	}
	
	@Override
	public final void setFilterBitmap(boolean filter) {
	      paint.setFilterBitmap(filter);
	      invalidateSelf();	
	}
	
	@Override
	public final void setDither(boolean dither) {
	      paint.setDither(dither);
	      invalidateSelf();	
	}

	@Override
	public final int getOpacity() {
	      // Pixels outside the oval are left unpainted, so the result is never opaque.
	      return PixelFormat.TRANSLUCENT;	
	}
}
