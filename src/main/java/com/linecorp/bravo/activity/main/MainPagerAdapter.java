package com.linecorp.bravo.activity.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page per entry of MainModel's page list: the settings page for SETTINGS, a sticker page for
 * the others. Each page's fragment gets its position and type as arguments. The fragments are
 * platform fragments, so the pages are added and detached by hand through the activity's
 * FragmentManager, one fragment per position, found again by its tag.
 */
public class MainPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private final MainModel mainModel;
    private FragmentTransaction transaction;

    public MainPagerAdapter(FragmentManager fragmentManager, MainModel mainModel) {
        this.fragmentManager = fragmentManager;
        this.mainModel = mainModel;
    }

    @Override
    public int getCount() {
        return mainModel.getPageCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        String tag = "mainPage:" + container.getId() + ":" + position;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            MainModel.MainPageType type = mainModel.getPageType(position);
            fragment = type == MainModel.MainPageType.SETTINGS ? new MainSettingsFragment() : MainStickerFragment.createInstance(type);
            Bundle args = new Bundle();
            args.putInt(MainModel.MainConst.ARGUMENT_MAIN_PAGER_FRAGMENT_POSITION, position);
            args.putSerializable(MainModel.MainConst.ARGUMENT_MAIN_PAGER_FRAGMENT_TYPE, type);
            fragment.setArguments(args);
            transaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
