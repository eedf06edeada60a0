/*
 * Binds the main screen's view pager and sliding tab strip to the model and controller that
 * MainActivity provides, and keeps them in step as the model changes. initData must run before
 * initUI, because building the pager adapter and tab strip reads mainModel. Change events drive
 * the refreshes: when all stickers are loaded, the pager and tabs are rebound and the current page
 * reloads. When a sticker is created, only the page and tab that hold it are refreshed.
 * setMainPagePosition is the single path for changing pages, whether by swipe or by code, and
 * static helpers slide top views in and out.
 */
package com.linecorp.bravo.activity.main;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.core.sticker.StickerCreateService_;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.utils.anim.EndAnimationListener;
import com.linecorp.bravo.widget.SlidingTabLayout;

import jp.quatenex.android.commons.lang.LogObject;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.ViewById;

@EBean
public class MainView {
	private static final LogObject LOG = LogTag.LOG_MAIN;
	/**
	 * Duration in milliseconds of the slide used by translateAnimateTopView.
	 */
	private static final long TAB_SHOW_ANIMATION_DURATION = 150;
	/**
	 * A tab strip with this many tabs or fewer is never rebound in onResume.
	 */
	private static final int SLIDING_TAB_VIEW_MIN_CHILD_COUNT = 1;
	/**
	 * Duration in milliseconds of the top button's fade.
	 */
	private static final int FADE_DURATION = 100;

	public static final int TAB_SELECTED_INDICATOR_COLOR = Color.rgb(80, 134, 252);

	/**
	 * Set by the subclass only when its context is an Activity; otherwise it stays null.
	 */
	@RootContext
	Activity owner;
	
	private MainModel mainModel;
	private MainController mainController;
	private MainPagerAdapter mainPagerAdapter;
	/**
	 * Last page passed to setMainPagePosition, starting at 0; onAllStickerLoaded restores this
	 * page after rebinding.
	 */
	private int pagePosition;
	
	@ViewById(R.id.proto_main_tab_layout)
	View mainTabLayout;
	@ViewById(R.id.proto_main_tab_view)
	SlidingTabLayout mainSlidingTabView;
	@ViewById(R.id.proto_main_viewpager)
	MainViewPager mainViewPager;
	@ViewById(R.id.main_top_button)
	View topButton;
	
	// select
	@ViewById(R.id.main_top_select_layout)
	View selectLayout;
	@ViewById(R.id.main_top_select_count_text)
	TextView selectCountText;
	@ViewById(R.id.main_top_favorite_button)
	ImageView favoriteButton;
	@ViewById(R.id.main_top_save_button)
	ImageView saveButton;
	@ViewById(R.id.main_top_delete_button)
	ImageView deleteButton;
	
	/**
	 * The same listener is registered with both the model and the controller, so change events
	 * from either one reach it.
	 */
	public void initData() {
		mainModel = MainActivity.MVCGetter.get(owner).getModel();
		mainModel.registerModelChangedListener(modelChangedListener);
		
		mainController = MainActivity.MVCGetter.get(owner).getController();
		mainController.registerModelChangedListener(modelChangedListener);		
	}
	public void initUI() {
		initProperties();
		initSlidingTabLayout();
	}
	/**
	 * Only page-position, all-loaded and sticker-creation events cause work here; the other
	 * callbacks do nothing.
	 */
	private MainModelChangedListener modelChangedListener =  new MainModelChangedListener() {
		public void onSelectModeChanged() {}
		public void onSelectedListChanged() {}
		public void onSettingTabUpdated() {}
		public void onDatabaseModified(boolean isHistoryModified) {}
		public void onPagePositionChanged() {
			mainSlidingTabView.updateTabStrip();
		}
		// Notifying the adapter first and then rebinding the strip to the pager rebuilds the tabs
		// for the new page count, before the saved page is reselected and its list reloaded.
		public void onAllStickerLoaded() {
			mainPagerAdapter.notifyDataSetChanged();
			mainSlidingTabView.setViewPager(mainViewPager);
			setMainPagePosition(pagePosition);
			getCurrentFragmentAsListener().updateList();
		}
		public void onStickerCreate(String stickerId) {
			// A negative index means no page holds the sticker, so nothing is refreshed. The tab
			// view is found by a tag equal to its page index, the same lookup that
			// setMainPagePosition uses.
			int pageIndex = mainModel.getPageIndex(stickerId);
			if(pageIndex >= 0) {
				mainModel.getFragmentAsListener(pageIndex).updateList();
				View view = mainSlidingTabView.findViewWithTag(pageIndex);
				mainController.setTabImage(pageIndex, view);
			}
		}
		public void onStickerCreated(String stickerId) {
			// A finished creation is handled the same way as a started one.
			onStickerCreate(stickerId);
		}
	};
	
	private void initProperties() {
		// The select-mode action buttons start disabled. A clickable selectLayout consumes touches
		// instead of passing them to views beneath it.
		favoriteButton.setEnabled(false);
		saveButton.setEnabled(false);
		deleteButton.setEnabled(false);
		selectLayout.setClickable(true);
		topButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The top button scrolls whichever page is currently shown back to its top.
				getCurrentFragmentAsListener().smoothScrollToTop(v);
			}
		});
	}
	
	private void initSlidingTabLayout() {
		mainPagerAdapter = new MainPagerAdapter(owner.getFragmentManager(), mainModel);
		mainViewPager.setAdapter(mainPagerAdapter);
		
		mainSlidingTabView.setCustomTabView(R.layout.main_tab_horizontal_list_item);
		mainSlidingTabView.setModel(mainModel);
		mainSlidingTabView.setController(mainController);
		mainSlidingTabView.setViewPager(mainViewPager);
		mainSlidingTabView.setSelectedIndicatorColors(TAB_SELECTED_INDICATOR_COLOR);
		// Swipes go through setMainPagePosition, so a swipe and a page selected from code update
		// the tabs and the service the same way.
		mainSlidingTabView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				setMainPagePosition(position);
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			public void onPageScrollStateChanged(int state) {}
		});
	}
	public void setMainPagePosition(int position) {
		// The service is started only when the position actually changes and the target is a
		// BUNDLE page. Example: moving from 0 to bundle page 2 sends "actionTabChanged" with
		// paramPageId 2; selecting 2 again sends nothing.
		if(pagePosition != position && mainModel.getPageType(position) == MainModel.MainPageType.BUNDLE) {
			StickerCreateService_.intent(owner).action("actionTabChanged").extra("paramPageId", position).start();
		}
		pagePosition = position;
		mainViewPager.setCurrentItem(position, true);
		mainSlidingTabView.updateTabStrip();

		// Every tab is first reset to unselected with the setting selector background, so only the
		// chosen tab is highlighted afterwards.
		for(int i = 0; i < mainPagerAdapter.getCount(); i++) {
			View view = mainSlidingTabView.findViewWithTag(i);
			View imageView = view.findViewById(R.id.main_tab_item_image_view);
			imageView.setSelected(false);
			view.findViewById(R.id.main_tab_item_icon_view).setBackgroundResource(R.drawable.selfiecon_selector_main_tab_setting);
		}
		View view = mainSlidingTabView.findViewWithTag(position);
		View mainTabItemIconView = view.findViewById(R.id.main_tab_item_icon_view);
		// A BUNDLE tab marks its image selected and keeps the selector; any other page type shows
		// the pressed setting drawable instead.
		if(mainModel.getPageType(position) == MainModel.MainPageType.BUNDLE) {
			View imageView = view.findViewById(R.id.main_tab_item_image_view);
			imageView.setSelected(true);
			mainTabItemIconView.setBackgroundResource(R.drawable.selfiecon_selector_main_tab_setting);
		} else {
			mainTabItemIconView.setBackgroundResource(R.drawable.list_btn_setting_pressed);
		}
	}
	public void onResume(boolean doUpdateDb, boolean needHistoryItemScaleAnimation) {
		mainPagerAdapter.notifyDataSetChanged();
		// The pager is rebound only when the strip has more than one tab and its count differs
		// from the model's. Example: 5 tabs against 6 pages triggers a rebind, while a single tab
		// never does.
		if(mainSlidingTabView.getTabCount() > SLIDING_TAB_VIEW_MIN_CHILD_COUNT && mainModel.getPageCount() != mainSlidingTabView.getTabCount()) {
			mainViewPager.setAdapter(mainPagerAdapter);
			mainSlidingTabView.setViewPager(mainViewPager);
			LOG.info(String.format("pageCount:%d, childCount:%d", mainModel.getPageCount(), mainSlidingTabView.getChildCount()));
		}
		// Resuming always leaves the status bar visible by clearing fullscreen mode.
		showStatusBar(true);
	}
	
	/**
	 * Returns null until initUI has created the pager adapter.
	 */
	public MainView.MainUIListener getCurrentFragmentAsListener() {
		if(mainPagerAdapter != null && mainViewPager != null)
			return mainModel.getFragmentAsListener(mainViewPager.getCurrentItem());
		return null;
	}
	
	/**
	 * true clears FLAG_FULLSCREEN to show the status bar; false sets it to hide the bar.
	 */
	public void showStatusBar(boolean flag) {
		 if(flag)
		        owner.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    else
		        owner.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public void setTopButtonVisibility(boolean visibility) {
		// The fade runs only on a real change: showing a button that is not visible, or hiding one
		// that is. Repeated calls with the same value do nothing.
		if((visibility && topButton.getVisibility() != View.VISIBLE)
				|| (visibility == false && topButton.getVisibility() == View.VISIBLE)) {
			Animation anim = new AlphaAnimation(visibility ? 0f : 1f, visibility ? 1f : 0f);
			anim.setDuration(FADE_DURATION);
			anim.setAnimationListener(new EndAnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The button is made visible while the fade runs so both fade-in and fade-out
					// can be seen; it is hidden with GONE at the end.
					topButton.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					topButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
				}
			});
			topButton.startAnimation(anim);
		}
	}

	public static void translateAnimateTopView(final View topView, final boolean visibility) {
		translateAnimateTopView(topView, visibility, null);
	}
	public static void translateAnimateTopView(final View topView, final boolean visibility, final Animation.AnimationListener endListener) {
		// Each view carries its own animating flag in a tag. The flag is set to false on first use
		// so the boolean cast below never reads null.
		if(topView.getTag(R.id.view_is_animating_tag) == null)
			topView.setTag(R.id.view_is_animating_tag, false);

		// Skipped while a slide is already running or when the view is already in the target
		// state. Hiding targets INVISIBLE, which keeps the view's layout space.
		if(((boolean) topView.getTag(R.id.view_is_animating_tag)) == false
				&& ((visibility == true && topView.getVisibility() != View.VISIBLE)
				|| (visibility == false && topView.getVisibility() != View.INVISIBLE))) {

			topView.setTag(R.id.view_is_animating_tag, true);
			// The Y offset is relative to the view's own height: showing slides from -1, one
			// height above, to 0, and hiding slides back.
			Animation anim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, visibility ? -1 : 0,
					TranslateAnimation.RELATIVE_TO_SELF, visibility ? 0 : -1);
			anim.setDuration(TAB_SHOW_ANIMATION_DURATION);
			anim.setAnimationListener(new EndAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// The flag is cleared and the final visibility set only when the slide ends,
					// before the caller's listener runs.
					topView.setTag(R.id.view_is_animating_tag, false);
					topView.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
					if(endListener != null)
						endListener.onAnimationEnd(animation);
				}
			});
			topView.startAnimation(anim);
		}
	}

	/**
	 * getCurrentFragmentAsListener returns page objects through this interface, as supplied by
	 * mainModel.getFragmentAsListener.
	 */
	public static interface MainUIListener {
		void onDataSetChanged();
		void changeStickerSetBackground();
		void updateList();
		void smoothScrollToTop(View view);
		boolean needToShowTopButton();
	}
}
