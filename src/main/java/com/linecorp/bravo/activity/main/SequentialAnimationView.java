/*
 * Draws stacked layers of bitmap frames that all advance together on a timer. Each addImages call
 * appends one layer; a shared index picks the frame, and a layer with too few frames is skipped
 * for that index. The timer runs only while the view is attached or visible and a delay is set.
 * Each restart bumps animationId, so older posted callbacks stop instead of chaining further. Each
 * frame is scaled to fit the measured size, keeping its aspect ratio, and is centered.
 */
package com.linecorp.bravo.activity.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class SequentialAnimationView extends View 
{
	/**
	 * Layers are drawn in the order they were added, so later layers paint on top of earlier ones.
	 */
	private ArrayList<ArrayList<BitmapDrawable>> drawableLists = new ArrayList<ArrayList<BitmapDrawable>>();
	/**
	 * Whether the frame timer should run; only setAnimation changes it.
	 */
	private boolean onAnimation = false;
	/**
	 * Each start, stop, clear or delay change increments this id. Posted runnables carrying an older id
	 * then stop instead of chaining further.
	 */
	private int animationId = 0;
	/**
	 * Milliseconds between frames; 0 keeps the timer from being scheduled at all.
	 */
	private int animationDelay = 0;
	private int imageIndex = 0;
	/**
	 * Largest intrinsic frame size, filled by updateMeasureSize and used for AT_MOST measuring.
	 */
	private int measureWidth = 0;
	private int measureHeight = 0;
	/**
	 * Size from the last onMeasure, used by onDraw to scale frames.
	 */
	private int layoutWidth = 0;
	private int layoutHeight = 0;
	
	Paint paint = new Paint();
	
	public SequentialAnimationView(Context ctx)
	{
		super(ctx);
	}
	
	public SequentialAnimationView(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
	}

	public SequentialAnimationView(Context ctx, AttributeSet attrs, int defStyle)
	{
		super(ctx, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow()
	{
		// Attaching starts the timer and detaching stops it, so no callbacks keep chaining while
		// the view is off screen.
		setAnimation(true);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		setAnimation(false);
		super.onDetachedFromWindow();
	}

	@Override
	public void setVisibility(int visibility)
	{ 
		// Any value other than VISIBLE stops the timer; VISIBLE restarts it.
		if(visibility == View.VISIBLE)
			setAnimation(true);
		else
			setAnimation(false);
		super.setVisibility(visibility);
	}

	public void setAnimation(boolean isStart)
	{ 
		// An unchanged value returns early, so repeated calls do not restart the timer or reset
		// its timing.
		if(onAnimation != isStart)
		{
			onAnimation = isStart;
			beginNewAnimation();
		}
	}

	private void beginNewAnimation()
	{
		// The id is incremented even when stopping, which makes the pending callback's id stale
		// and ends its chain.
		final int newAnimationId = ++animationId;
		if(animationDelay != 0 && onAnimation == true)
			reserveNextAnimation(newAnimationId);
	}

	private void reserveNextAnimation(final int newAnimationId)
	{
		// Each run posts the next one with the same id. Example: a delay of 100 advances one frame
		// about every 100 ms on the view's thread.
		postDelayed(new Runnable() 
		{
			public void run() 
			{
				if(newAnimationId == animationId)
				{
					updateToNextImage();
					reserveNextAnimation(newAnimationId);
				} 
			} 
		}, 
		animationDelay);
	}
	
	private void updateToNextImage()
	{ 
		// The cycle length is the longest list. Example: with lists of 3 and 5 frames, index goes
		// 0..4, and the 3-frame list draws nothing at 3 and 4. With no frames the index stays 0.
		int size = 0;
		for(ArrayList<BitmapDrawable> list : drawableLists)
			size = Math.max(size, list.size());
		imageIndex = size == 0 ? 0 : (imageIndex + 1) % size;
		updateImage();
	}
	
	public void setImageBitmap(Bitmap bitmap)
	{
		// Leaves a single one-frame layer. clearImages has reset the delay to 0, so the timer is
		// not running afterwards.
		clearImages(); 
		ArrayList<Bitmap> list = new ArrayList<Bitmap>();
		list.add(bitmap);
		addImages(list);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int height = 0;
		switch(View.MeasureSpec.getMode(heightMeasureSpec))
		{
		// AT_MOST reports the largest intrinsic frame size computed by updateMeasureSize, capped
		// at the limit.
		case View.MeasureSpec.AT_MOST: 
			height = Math.min(measureHeight, View.MeasureSpec.getSize(heightMeasureSpec));
			break;
		case View.MeasureSpec.EXACTLY: 
			height = View.MeasureSpec.getSize(heightMeasureSpec);
			break; 
		case View.MeasureSpec.UNSPECIFIED: 
			height = heightMeasureSpec;
			break;
		}
		int width = 0;
		switch(View.MeasureSpec.getMode(widthMeasureSpec))
		{
		case View.MeasureSpec.AT_MOST: 
			width = Math.min(measureWidth, View.MeasureSpec.getSize(widthMeasureSpec));
			break;
		case View.MeasureSpec.EXACTLY: 
			width = View.MeasureSpec.getSize(widthMeasureSpec);
			break;
		case View.MeasureSpec.UNSPECIFIED: 
			width = widthMeasureSpec;
			break;
		}
		// Stored so onDraw scales frames to the size just measured.
		layoutWidth = width;
		layoutHeight = height;
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{ 
		for(ArrayList<BitmapDrawable> drawables : drawableLists)
		{
			// A layer with fewer frames than the shared index draws nothing for that step.
			if(imageIndex < 0 || imageIndex >= drawables.size())
				continue;

			BitmapDrawable drawable = drawables.get(imageIndex);
			int drawableWidth = drawable.getIntrinsicWidth();
			int drawableHeight = drawable.getIntrinsicHeight();
			Rect rectSrc = new Rect(0, 0, drawableWidth, drawableHeight);
			Rect rectDst = new Rect();
			// Wide or square frames fit the width and are centered vertically; tall frames fit the
			// height and are centered horizontally. Example: view 200x300 with frame 100x50 gives
			// ratio 2, so the destination is (0,100)-(200,200).
			if(drawableWidth >= drawableHeight)
			{
				float ratio = layoutWidth * 1.0f / drawableWidth;
				rectDst.left = 0;
				rectDst.top = (int) ((layoutHeight - drawableHeight * ratio) / 2.0f);
				rectDst.right = layoutWidth;
				rectDst.bottom = rectDst.top + (int)(drawableHeight * ratio); 
			}
			else
			{
				float ratio = layoutHeight * 1.0f / drawableHeight;
				rectDst.left = (int) ((layoutWidth - drawableWidth * ratio) / 2.0f);
				rectDst.top = 0;
				rectDst.right = rectDst.left + (int)(drawableWidth * ratio);
				rectDst.bottom = layoutHeight; 
			} 
			// The whole bitmap is scaled into the destination rectangle.
			canvas.drawBitmap(drawable.getBitmap(), rectSrc, rectDst, paint);
		}
		super.onDraw(canvas);
	}
	
	public void clearImages()
	{ 
		// Also resets the delay to 0 and drops the pending frame timer, so setAnimationDuration must
		// be called again after new images are added.
		imageIndex = 0;
		animationDelay = 0;
		drawableLists.clear();
		beginNewAnimation();
	}
	
	public void setAnimationDuration(int duration)
	{
		animationDelay = duration;
		beginNewAnimation(); 
	}
	
	public void addImages(ArrayList<Bitmap> bitmapList)
	{
		ArrayList<BitmapDrawable> drawableList = new ArrayList<BitmapDrawable>();
		for(Bitmap bitmap : bitmapList)
			drawableList.add(new BitmapDrawable(getResources(), bitmap));
		onImageAdded(drawableList); 
	}
	
	public void addImages(Bitmap[] bitmapList)
	{
		ArrayList<BitmapDrawable> drawableList = new ArrayList<BitmapDrawable>();
		for(Bitmap bitmap : bitmapList)
			drawableList.add(new BitmapDrawable(getResources(), bitmap));
		onImageAdded(drawableList);
	}
	
	private void onImageAdded(ArrayList<BitmapDrawable> drawables)
	{ 
		// The index is not reset, so the new layer starts at the current index if it has that many
		// frames.
		drawableLists.add(drawables);
		updateImage();
		// The size is recomputed before requesting layout, so AT_MOST measuring sees the new
		// frames.
		updateMeasureSize();
		requestLayout();
	}
	
	public void updateMeasureSize()
	{
		// Width and height are maximized separately over all frames. Example: frames of 100x50 and
		// 60x80 give 100x80.
		int width = 0;
		int height = 0;
		for(ArrayList<BitmapDrawable> list : drawableLists)
		{
			for(BitmapDrawable drawable : list)
			{
				int drawableWidth = drawable.getIntrinsicWidth();
				int drawableHeight = drawable.getIntrinsicHeight();
				width = Math.max(width, drawableWidth);
				height = Math.max(height, drawableHeight);
			}
		}
		measureWidth = width;
		measureHeight = height;
	}

	private void updateImage() 
	{
		invalidate();
	}
}
