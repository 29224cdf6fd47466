/*
 * Builds and caches tab indicator views for a list of TabIndicator entries. The constructor copies
 * the list for positional access and indexes the non-null entries by tag. getView inflates a tab's
 * layout once, fills its image and text from the entry's resource ids, and stores the views on the
 * entry, so later calls for that tag return the same view.
 */
package com.dalnono.pronto.android.view.tab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnono.pronto.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TabIndicatorAdapter
{
	private int mLayoutResId;
	private ArrayList<TabIndicator> mData;
	/**
	 * Keyed by tag. A later entry with a duplicate tag replaces the earlier one, and null entries
	 * are kept only in mData.
	 */
	private HashMap<String, TabIndicator> mTabMap;
	private LayoutInflater mInflater = null;

	public TabIndicatorAdapter(
			Context context,
			int layoutResId,
			List<TabIndicator> data)
	{
		if (data == null)
			throw new IllegalArgumentException("data must not be null");

		mLayoutResId = layoutResId;
		mData = new ArrayList<TabIndicator>();
		mData.addAll(data);

		mTabMap = new HashMap<String, TabIndicator>();
		mInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		for (TabIndicator ti : data)
			if (ti != null)
				mTabMap.put(ti.getTag(), ti);
	}

	public View getView(String tag)
	{
		View theView;

		TabIndicator ti = mTabMap.get(tag);
		if (ti == null)
			theView = null;
		else
		{
			theView = ti.getView();
			if (theView == null) {
				// Inflated without a parent. The layout must contain indicator_image and
				// indicator_text, because both lookups below are used without null checks.
				theView = mInflater.inflate(mLayoutResId, null);

				ImageView imageView = (ImageView) theView.findViewById(R.id.indicator_image);
				imageView.setImageResource(ti.getImageResId());

				TextView textView = (TextView) theView.findViewById(R.id.indicator_text);
				textView.setText(ti.getTextResId());
				
				ti.setView(theView);
				ti.setImage(imageView);
				ti.setText(textView);
			}
		}
		return theView;
	}
	
	public int getCount()
	{
		// Counts distinct tags, so with duplicate tags or null entries it is smaller than mData,
		// which getTabIndicator(int) indexes.
		return mTabMap.size();
	}
	
	public TabIndicator getTabIndicator(int position)
	{
		return mData.get(position);
	}
	
	public TabIndicator getTabIndicator(String tag)
	{
		return mTabMap.get(tag);
	}

}
