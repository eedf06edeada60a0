package com.linecorp.bravo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 여러 줄이면 글자를 좌측 정렬한다
 *
 */
public class LeftAlignIfMultilineTextView extends TextView {

	/** 일관되게 Left Align 효과를 주어야 하는지 여부*/
	private boolean isLeftAlign = false;
	
	public LeftAlignIfMultilineTextView(Context context) {
		super(context);
	}

	public LeftAlignIfMultilineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// Gravity is only ever set to LEFT, never back. Line count is known by draw time because
		// layout has run.
		if (isLeftAlign || getLineCount() > 1) {
			setGravity(Gravity.LEFT);
		}
		
		super.onDraw(canvas);
	}	
	
	/**
	 * 글자 좌측 정렬 여부를 설정한다
	 */
	public void setLeftAlign(boolean isLeftAlign) {
		this.isLeftAlign = isLeftAlign;
	}
}
