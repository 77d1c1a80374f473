/*
 * Supplies one QuestionFragment per WrittenTestItem to a ViewPager and tracks which page is
 * selected. The tracked index changes only through onPageSelected, so the adapter must also be
 * registered as the pager's page change listener. Until a page has been selected,
 * getCurrentPosition reports 0.
 */
package com.melsarel.hk.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.melsarel.hk.fragment.QuestionFragment;
import com.melsarel.hk.model.WrittenTestItem;

import java.util.List;

public class QuestionPageAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

	private static final String TAG = "QuestionPageAdapter";
	
	List<WrittenTestItem> items;
	Context context;
	
	/**
	 * Read each time getItem builds a fragment, so a change affects only fragments created
	 * afterwards; fragments already built keep the value they were given.
	 */
	public boolean isShowAnswer = false;
	int currentPosition = 0;

	public QuestionPageAdapter(FragmentManager fm, List<WrittenTestItem> items, Context context, boolean isShowAnswer){
        super(fm);
        this.items = items;
        this.context = context;
        this.isShowAnswer= isShowAnswer;
    }
	
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		
		Log.d(TAG, "onPageSelected " + position);
		
		Log.d(TAG, "onPageSelected " + "currentPosition " + currentPosition);
		currentPosition = position;
		Log.d(TAG, "onPageSelected " + "currentPosition " + currentPosition);
	}
    
    @Override
    public Fragment getItem(int position){

    	Log.d(TAG, "isShowAnswer " + isShowAnswer);
    	
    	// The fragment gets its item, its zero-based index, the total count and the answer flag as
    	// it stands at this moment.
    	Fragment f = new QuestionFragment(items.get(position), context, isShowAnswer, position, items.size());
    	Bundle b = new Bundle();

        f.setArguments(b);
        
        return f;
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager.
        return items == null ? 0 : items.size();
    }
    
    public int getCurrentPosition( ){
    	
    	Log.d(TAG, "getCurrentPosition " + currentPosition);
    	return currentPosition;
    }
	
}
