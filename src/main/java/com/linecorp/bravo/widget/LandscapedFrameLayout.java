/*
 * Draws its children rotated a quarter turn and maps touches back into the children's coordinates.
 * getChildStaticTransformation rotates each child's drawing matrix and keeps its inverse. mapEvent
 * applies that inverse to every touch before normal dispatch. onMeasure swaps width and height so
 * children are laid out in the rotated space.
 */
package com.linecorp.bravo.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * 화면 방향 고정 layout
 * 화면을 회전시키는 translation matrix를 적용한다. 
 */
public class LandscapedFrameLayout extends FrameLayout {
	
	enum MeasureSpecMode {
		AT_MOST (MeasureSpec.AT_MOST)
		, EXACTLY(MeasureSpec.EXACTLY)
		, UNSPECIFIED(MeasureSpec.UNSPECIFIED)
		, UNKOWN(-1)
		;
		
		private int type;
		
		MeasureSpecMode(int type) {
			this.type = type;
		}
		
		static MeasureSpecMode getMode(int specMode) {
			for (MeasureSpecMode mode : MeasureSpecMode.values()) {
				if (mode.type == specMode) {
					return mode;
				}
			}
			return UNKOWN;
		}
	}
	
	/**
	 * Copies of matrices already rotated, keyed by matrix, so a matrix that still equals its copy
	 * is not rotated again on the next draw.
	 */
	HashMap<Matrix, Matrix> transformedMap = new HashMap<Matrix, Matrix>();

	public LandscapedFrameLayout(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	public LandscapedFrameLayout(Context context , int displayRotation) {
		super(context);
		setStaticTransformationsEnabled(true);
	}
	
	public LandscapedFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}
	
	/**
	 * Inverse of the last child transform, read by mapEvent.
	 */
	private Matrix matrix = new Matrix();
	private float[] points = new float[2];
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		Matrix mat = t.getMatrix();
		if (!transformedMap.containsKey(mat) ||  !mat.equals(transformedMap.get(mat))) {
			// Rotating by -90 degrees and then shifting down by this layout's height maps (x, y)
			// to (y, height - x). With a height of 1080, the child point (100, 50) is drawn at
			// (50, 980).
			mat.postRotate(-90);
			mat.postTranslate(0, this.getHeight());
			mat.invert(matrix);
			t.setTransformationType(Transformation.TYPE_MATRIX);
			transformedMap.put(mat, new Matrix(mat));
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The event is rewritten in place before dispatch, so children get coordinates in their
		// own unrotated space.
		mapEvent(event);
		return super.dispatchTouchEvent(event);
	}

	
	private void mapEvent(MotionEvent event) {
		points[0] = event.getX();
		points[1] = event.getY();
		matrix.mapPoints(points);
		event.setLocation(points[0], points[1]);
	}
	
	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
		// The whole layout is invalidated, because a child's dirty rectangle is in unrotated
		// coordinates.
		getDrawingRect(dirty);
		return super.invalidateChildInParent(location, dirty);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured with the specs swapped, so the offered height limits their width.
		measureChildren(heightMeasureSpec, widthMeasureSpec);
		
		int maxHeight = 0;
		int maxWidth = 0;
		
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			if (maxWidth < childWidth) {
				maxWidth = childWidth;
			}
			if (maxHeight < childHeight) {
				maxHeight = childHeight;
			}
		}
		
		int measuredWidth = 0;
		int measuredHeight = 0;
		
		int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
		if (widthMeasureMode == MeasureSpec.AT_MOST || widthMeasureMode == MeasureSpec.UNSPECIFIED) {
			// Unbounded sizes come from the children crosswise: a single child 300 wide and 500
			// tall gives a layout 500 wide and 300 tall.
			measuredWidth = maxHeight;
		}
		else {
			measuredWidth = widthMeasureSize;
		}
		
		int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);
		if (heightMeasureMode == MeasureSpec.AT_MOST || heightMeasureMode == MeasureSpec.UNSPECIFIED) {
			measuredHeight = maxWidth;
		}
		else {
			measuredHeight = heightMeasureSize;
		}
				
		setMeasuredDimension(measuredWidth, measuredHeight);
	}
}
