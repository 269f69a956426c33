/*
 * Pages through a news list held by reference, so the caller's changes show after
 * notifyDataSetChanged. Each page is a NewsPageFragment that receives only its news id in its
 * arguments. Building the last page calls the listener with start equal to the list size; the
 * listener must be set before the pager first asks for pages.
 */
package com.garnefen.clientapp.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garnefen.clientapp.Constants;
import com.garnefen.clientapp.database.News;
import com.garnefen.clientapp.fragment.NewsPageFragment;

import java.util.List;

public class NewsListPagerAdapter extends FragmentStatePagerAdapter {

    private List<News> newsList;
    private OnLastReachedListener onLastReachedListener;

    public NewsListPagerAdapter(FragmentManager fm, List<News> newsList) {
        super(fm);
        this.newsList = newsList;
    }

    public void setOnLastReachedListener (OnLastReachedListener listener) {
        onLastReachedListener = listener;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = new NewsPageFragment();
        Bundle args = new Bundle();
        args.putLong(Constants.NEWS_ID, newsList.get(position).getId());
        fragment.setArguments(args);
        // With 10 items, building position 9 calls onLastReached(10). The pager also builds the
        // neighbour of the current page, so this can fire before the last page is on screen.
        if (position == newsList.size()-1) {
            onLastReachedListener.onLastReached(position+1);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return newsList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return newsList.get(position).getTitle();
    }

    /**
     * start is the index of the first item wanted next.
     */
    public interface OnLastReachedListener {
        void onLastReached(int start);
    }
}
