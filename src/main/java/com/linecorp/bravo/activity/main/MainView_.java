/*
 * AndroidAnnotations subclass of MainView that supplies its injected state. getInstance_ builds a
 * new object on each call, takes owner from the context when it is an Activity, and registers with
 * the view notifier. When the notifier reports views, onViewChanged copies each @ViewById field by
 * its id. rebind swaps the context and repeats the same setup.
 */
package com.linecorp.bravo.activity.main;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.widget.SlidingTabLayout;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainView_ extends MainView
    implements OnViewChangedListener
{

    private Context context_;

    private MainView_(Context context)
    {
        context_ = context;
        init_();
    }

    public static MainView_ getInstance_(Context context)
    {
        return new MainView_(context);
    }

    private void init_()
    {
        // Registers with whichever notifier is current, so onViewChanged runs when that notifier
        // later reports the views.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // With a context that is not an Activity, owner is left unset and only a warning is
        // logged.
        if(context_ instanceof Activity)
            owner = (Activity)context_;
        else
            Log.w("MainView_", "Due to Context class " + context_.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
    }

    public void rebind(Context context)
    {
        context_ = context;
        init_();
    }

    /**
     * initUI reads these fields, so it has to run after this method; fields whose ids are absent
     * from the view source stay null.
     */
    public void onViewChanged(HasViews hasviews)
    {
        favoriteButton = (ImageView)hasviews.findViewById(R.id.main_top_favorite_button);
        mainTabLayout = hasviews.findViewById(R.id.proto_main_tab_layout);
        deleteButton = (ImageView)hasviews.findViewById(R.id.main_top_delete_button);
        selectLayout = hasviews.findViewById(R.id.main_top_select_layout);
        saveButton = (ImageView)hasviews.findViewById(R.id.main_top_save_button);
        mainSlidingTabView = (SlidingTabLayout)hasviews.findViewById(R.id.proto_main_tab_view);
        topButton = hasviews.findViewById(R.id.main_top_button);
        selectCountText = (TextView)hasviews.findViewById(R.id.main_top_select_count_text);
        mainViewPager = (MainViewPager)hasviews.findViewById(R.id.proto_main_viewpager);
    }
}
