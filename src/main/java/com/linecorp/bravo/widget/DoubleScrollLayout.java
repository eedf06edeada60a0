/*
 * Lets one vertical drag either slide an inner view by changing its top margin, or scroll that
 * view's content through a DoubleScrollListener. Both the intercept path and the touch path feed
 * one GestureDetectorCompat. On each step, onScroll chooses between moving the margin and
 * scrolling the content, and records the choice in flags that onUp and onFling read. Those two
 * then snap the view to a resting margin or fling the content. Every slide to a resting margin
 * goes through animateScrollView, which runs one MarginAnimation at a time and reports exits. The
 * listener must be set before enter or any touch.
 */
package com.linecorp.bravo.widget;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.utils.ResourceUtils;
import com.linecorp.bravo.utils.ScreenSizeHelper;
import com.linecorp.bravo.utils.anim.EndAnimationListener;

public class DoubleScrollLayout extends RelativeLayout implements GestureDetector.OnGestureListener {

	private GestureDetectorCompat gestureDetector;

	private DoubleScrollListener doubleScrollListener;

	/**
	 * Lowest snap margin, set in init as the negative of a dimension, so the inner view's top can
	 * rest that far above this layout's top.
	 */
	private int topMarginMinLimit;

	/**
	 * Fraction of the screen height below which drags and enter do not take the margin. At the
	 * default 0, drags stop at 0, while snaps can still reach topMarginMinLimit.
	 */
	private float topMarginMinLimitPercent = 0f;

	/**
	 * Whether the gesture's first down fell inside the inner view; if so, onUp settles the view
	 * even when the finger ends outside.
	 */
	private boolean isFromInsideView = false;

	/**
	 * getInnerView must return a child with RelativeLayout.LayoutParams. A getScrollY at or below
	 * 0 means the content is at its top, and exitStart and exitEnd bracket a slide to the screen
	 * height.
	 */
	public static interface DoubleScrollListener {
		void exitStart();

		void exitEnd();

		void scrollBy(int dx, int dy);

		void fling(int velocity);

		int getScrollY();

		View getInnerView();
	}

	public DoubleScrollLayout(Context context) {
		super(context);
		init();
	}

	public DoubleScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DoubleScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		gestureDetector = new GestureDetectorCompat(getContext(), this);
		gestureDetector.setIsLongpressEnabled(false);
		topMarginMinLimit = -(int) ResourceUtils.getDimension(R.dimen.detail_share_scroll_bg_shadow_height);
	}

	public void setDoubleScrollListener(DoubleScrollListener doubleScrollListener) {
		this.doubleScrollListener = doubleScrollListener;
	}

	public void setTopMarginMinLimitPercent(float minPercent) {
		this.topMarginMinLimitPercent = minPercent;
	}

	/**
	 * Starts the view at the screen bottom and animates it up, floored by the percent: with 1920
	 * px, ratio 0.5 and percent 0.1, dest = max(192, 960) = 960.
	 */
	public void enter(float heightRatio) {
		// 解释heightRatio，举例说明，1这个值的时候，weget显示的位置刚好是全屏，0.5这个值的时候刚好是半屏。
		int screenHeight = ScreenSizeHelper.getScreenHeight();

		LayoutParams lp = (LayoutParams) doubleScrollListener.getInnerView().getLayoutParams();
		lp.topMargin = ScreenSizeHelper.getScreenHeight();

		float dest = Math.max(screenHeight * topMarginMinLimitPercent, ScreenSizeHelper.getScreenHeight()
				* (1f - heightRatio));
		animateScrollView(ScreenSizeHelper.getScreenHeight(), dest);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		int action = ev.getActionMasked();

		// A new gesture decides inside/outside afresh, even when the last one never reached onUp.
		if (action == MotionEvent.ACTION_DOWN) {
			isTouched = false;
		}

		boolean ret = gestureDetector.onTouchEvent(ev);

		// The down is never intercepted, so children receive it; the gesture is taken from them
		// only once onScroll or onFling reports it handled.
		if (action == MotionEvent.ACTION_DOWN) {
			ret = false;

		}

		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		int action = ev.getActionMasked();
		boolean isEnd = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);

		boolean ret = gestureDetector.onTouchEvent(ev);

		// An up or cancel that the detector did not consume, such as one not handled as a fling,
		// still ends the gesture through onUp.
		if (!ret && isEnd) {
			ret = onUp(ev);
		}

		return ret;
	}

	// OnGestureListener

	private boolean isTouched = false;
	/**
	 * Only y is compared, in this layout's coordinates: with a margin of 960, y 1000 is inside and
	 * y 900 is not, whatever x is.
	 */
	private boolean isEventInsideInnerView(MotionEvent ev) {
		LayoutParams lp = (LayoutParams) doubleScrollListener.getInnerView().getLayoutParams();
		return ev.getY() > lp.topMargin;
	}

	@Override
	public boolean onDown(MotionEvent e) {

		// isTouched keeps the inside/outside decision from the first down for the whole gesture.
		// onUp or the next gesture's down resets it.
		if(!isTouched) {
			isFromInsideView = isEventInsideInnerView(e);
		}
		isTouched = true;
		return true;
	}

	/**
	 * Called from onTouchEvent, not by the detector. Returns false only when the last drag step
	 * scrolled content, since then there is nothing to snap.
	 */
	public boolean onUp(MotionEvent e) {
		boolean result = true;
		isTouched = false;
		LayoutParams lp = (LayoutParams) doubleScrollListener.getInnerView().getLayoutParams();
		
		// A touch that started inside, ended inside or dragged the margin is settled; one that
		// stayed wholly outside slides the view out.
		if(isFromInsideView || isEventInsideInnerView(e) || isTopMarginChanging){
			// 内
			if(scrollable) {
				result = false;
				isTopMarginChanging = false;
				return result;
			} else {
				isTopMarginChanging = false;
			}
		} else {
			// 外
			triggerExit();
			isTopMarginChanging = false;
			return result;
		}


		// 一定不在margin变换中
		int screenHeight = ScreenSizeHelper.getScreenHeight();

		float toValue;
		// Integer thresholds: with a 1920 px screen, a margin above 1280 exits, one below 480 goes
		// to topMarginMinLimit, and any other settles at 960.
		if (lp.topMargin > screenHeight * 2 / 3) {
			toValue = screenHeight;
		} else if (lp.topMargin < screenHeight / 4) {
			toValue = topMarginMinLimit;
		} else {
			toValue = screenHeight / 2;
		}
		

		animateScrollView(lp.topMargin, toValue);

		return result;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * While set by holdPosition, drags and flings inside go to the content and the margin stays
	 * put.
	 */
	private boolean hold;

	/**
	 * True when the last drag step scrolled content; onUp then skips snapping and onFling flings
	 * the content.
	 */
	private boolean scrollable = true;
	/**
	 * True while a drag is moving the margin. It keeps onScroll working after the finger leaves
	 * the inner view and makes onUp snap.
	 */
	private boolean isTopMarginChanging = false;
	private boolean isPreventScroll = false;

	/**
	 * distanceY is positive when the finger moves up. Returns false, so the gesture is not
	 * intercepted, for mostly horizontal steps, during an animation or while prevented.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean handled = false;
		if (isEventInsideInnerView(e2) || isTopMarginChanging) {

			if (Math.abs(distanceX) > Math.abs(distanceY)) {
				return handled;
			}

			if (isScrollableAnimating || isPreventScroll) {
				return handled;
			}

			LayoutParams lp = (LayoutParams) doubleScrollListener.getInnerView().getLayoutParams();

			int screenHeight = ScreenSizeHelper.getScreenHeight();
			float marginMinLimit = screenHeight * topMarginMinLimitPercent;

			// Move the inner view itself unless it is held, or it sits at its top limit while the finger is
			// below the title and the content is not being pulled down from its top.
			if ((lp.topMargin > topMarginMinLimit && !(marginMinLimit >= lp.topMargin)
					|| !(e2.getY() > lp.topMargin + ResourceUtils.getDimension(R.dimen.detail_share_title_height))
					|| doubleScrollListener.getScrollY() <= 0 && !(distanceY > 0)) && !hold) {
				scrollable = false;
				isTopMarginChanging = true;
				// Clamped from below only: a margin of 500 with distanceY 50 and a floor of 480
				// gives 480, not 450, while distanceY -30 gives 530.
				lp.topMargin = (int) Math.max(topMarginMinLimit, Math.max(marginMinLimit, lp.topMargin - distanceY));
				doubleScrollListener.getInnerView().setLayoutParams(lp);
			} else {
				scrollable = true;
				doubleScrollListener.scrollBy(0, (int) distanceY);
			}

			invalidate();
			handled = true;
		}
		return handled;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * The content gets the negated velocity, because a downward fling has a positive velocityY.
	 * Returning true stops onTouchEvent from also calling onUp, which is why isTopMarginChanging
	 * is cleared here.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean handled = false;
		if (isEventInsideInnerView(e2) && !isPreventScroll) {
			if (scrollable || hold) {
				doubleScrollListener.fling((int) -velocityY);
			} else {

				LayoutParams lp = (LayoutParams) doubleScrollListener.getInnerView().getLayoutParams();
				int screenHeight = ScreenSizeHelper.getScreenHeight();

				// With a 1920 px screen, margin 700 flung up goes to topMarginMinLimit, 1200 flung
				// down exits, and any other case settles at 960.
				float toValue;
				// Exit current content intent
				if (lp.topMargin < screenHeight / 2 && velocityY < 0) {
					toValue = topMarginMinLimit;
				} else if (lp.topMargin > screenHeight / 2 && velocityY > 0) {
					toValue = screenHeight;
				} else {
					toValue = screenHeight / 2;
				}

				isTopMarginChanging = false;
				animateScrollView(lp.topMargin, toValue);
			}

			handled = true;

		}

		return handled;
	}

	public void triggerExit() {
		LayoutParams lp = (LayoutParams) doubleScrollListener.getInnerView().getLayoutParams();
		animateScrollView(lp.topMargin, ScreenSizeHelper.getScreenHeight());
	}

	public void holdPosition(boolean isHolded) {
		this.hold = isHolded;
	}

	public void animateScrollViewToTop() {
		LayoutParams lp = (LayoutParams) doubleScrollListener.getInnerView().getLayoutParams();
		animateScrollView(lp.topMargin, topMarginMinLimit);
	}

	private boolean isScrollableAnimating = false;

	private void animateScrollView(final float fromValue, final float toValue) {

		// Only one animation runs at a time. Calls made meanwhile are dropped, and the flag clears
		// in onAnimationEnd, or at once when the exit needs no animation.
		if (!isScrollableAnimating) {
			isScrollableAnimating = true;
			int screenHeight = ScreenSizeHelper.getScreenHeight();

			// An exit is any target exactly equal to the screen height. When starting at or below
			// it, exitEnd is reported at once without exitStart.
			final boolean isExit = toValue == screenHeight;
			if (fromValue >= screenHeight && isExit) {
				isScrollableAnimating = false;
				doubleScrollListener.exitEnd();
			} else {
				MarginAnimation animation = new MarginAnimation(doubleScrollListener.getInnerView(), fromValue, toValue);
				animation.setAnimationListener(new EndAnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						if (isExit) {
							doubleScrollListener.exitStart();
						}

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						isScrollableAnimating = false;
						if (isExit) {
							doubleScrollListener.exitEnd();
						}
					}
				});

				doubleScrollListener.getInnerView().startAnimation(animation);
			}
		}

	}

	public static class MarginAnimation extends Animation {
		private View mView;
		private float mToValue;
		private float mFromValue;

		// default duration 200 ms
		public static final int DEFAULT_DURATION = 200;

		public MarginAnimation(View v, float fromValue, float toValue) {
			init(v, fromValue, toValue, DEFAULT_DURATION);
		}

		public MarginAnimation(View v, float fromValue, float toValue, long durationMillis) {
			init(v, fromValue, toValue, durationMillis);
		}

		private void init(View v, float fromValue, float toValue, long durationMillis) {
			mView = v;
			mToValue = toValue;
			mFromValue = fromValue;
			setDuration(durationMillis);
			setInterpolator(new DecelerateInterpolator());
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// From 1920 to 960 at interpolated time 0.5 gives 1440, truncated to an int;
			// requestLayout then applies the changed params.
			float value = mFromValue + (mToValue - mFromValue) * interpolatedTime;

			LayoutParams params = (LayoutParams) mView.getLayoutParams();
			params.topMargin = (int) value;

			mView.requestLayout();
		}
	}

	public void setPreventScroll(boolean isPreventScroll) {
		this.isPreventScroll = isPreventScroll;
	}

}
