package com.linecorp.bravo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.linecorp.bravo.utils.graphic.GraphicUtils;
import com.linecorp.bravo.utils.graphic.ImageUtils;
import com.linecorp.lineselfie.android.R;

public class MainTabView extends ImageView {

	private Drawable mMaskDrawable = null;

	public MainTabView(Context context) {
		super(context);
		init(null, 0);
	}

	public MainTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public MainTabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MainTabView, defStyle, 0);

		mMaskDrawable = a.getDrawable(R.styleable.MainTabView_maskSrc);

		a.recycle();
	}

	// 외부로 노출되는 setter에는 비트맵이나 drawable이 들어올 수 있다. 내부 아이템은 bitmap drawable로 설정한다.
	@Override
	public void setImageBitmap(Bitmap bm) {
		
		super.setImageDrawable(getCircleDrawable(bm));
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// Alpha 0 keeps drawables given here invisible until alpha is raised. Bitmaps passed
		// through setImageBitmap stay opaque.
		Drawable bd = getCircleDrawable(drawable);
		if (bd != null) {
			bd.setAlpha(0);
		}
		super.setImageDrawable(bd);
	}
	
	private Drawable getCircleDrawable (Drawable d) {
		// Only a BitmapDrawable is made round; null and other drawables are returned as given. The
		// result is null when its bitmap is null or scaling throws.
		if (!(d instanceof BitmapDrawable)) {
			return d;
		}
		return getCircleDrawable(((BitmapDrawable)d).getBitmap());
	}

	private Drawable getCircleDrawable(Bitmap b) {

		Drawable drawable = null;
		if (b != null) {
			int targetWidth = GraphicUtils.dipsToPixels(62);
			Bitmap stickerBitmap = null;
			try {
				stickerBitmap = ImageUtils.scaleGracefully(b, targetWidth, true);
			} catch (Exception e) {

				e.printStackTrace();
				return drawable;
			}

			Canvas canvas = new Canvas(stickerBitmap);
			// DST_OVER fills only the transparent pixels behind the image with the light
			// background.
			canvas.drawColor(Color.rgb(233, 235, 241), PorterDuff.Mode.DST_OVER);
			Paint maskPaint = new Paint();
			// DST_OUT erases image pixels wherever the mask is opaque.
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

			int viewWidth = GraphicUtils.dipsToPixels(34);

			Rect src = new Rect(0, 0, viewWidth, viewWidth);
			// Centers the mask. At 3x density, 62 dp is 186 px and 34 dp is 102 px, so left = (186
			// - 102 - 1) / 2 = 41 and right = 143.
			Rect dest = new Rect((stickerBitmap.getWidth() - viewWidth - 1) / 2,
					(stickerBitmap.getHeight() - viewWidth - 1) / 2, 0, 0);
			dest.right = dest.left + viewWidth;
			dest.bottom = dest.top + viewWidth;
			// Uses the mask bitmap's top-left 34 dp square, so the mask attribute must be a
			// BitmapDrawable. Without one (unset, or not read yet while the super constructor sets
			// the source image) the image stays unmasked.
			if (mMaskDrawable != null) {
				canvas.drawBitmap(((BitmapDrawable) mMaskDrawable).getBitmap(), src, dest, maskPaint);
			}
			drawable = new BitmapDrawable(getResources(), stickerBitmap);
		}

		return drawable;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(!isSelected()) {
			// 204/255 is an 80% white wash over unselected tabs.
			canvas.drawColor(Color.argb(204, 255, 255, 255));
		}
	}
}
