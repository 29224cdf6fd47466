/*
 * Fills the activity's TabHost from a TabIndicatorAdapter. Each position becomes a tab whose tag
 * and indicator view come from the adapter and whose content is an Intent for the entry's activity
 * class. setAdapter must run before setCurrentTabByTag, which uses the host and adapter it stores.
 */
package com.dalnono.pronto.android.view.tab;

import android.app.TabActivity;
import android.content.Intent;
import android.widget.TabHost;

public class TabWrapperActivity extends TabActivity
{
	private TabHost mTabHost;
	private TabIndicatorAdapter mAdapter;

	public void setAdapter(TabIndicatorAdapter adapter)
	{
		mAdapter = adapter;
		mTabHost = getTabHost();

		for (int i = 0; i < adapter.getCount(); i++)
		{
			TabIndicator ti = adapter.getTabIndicator(i);
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(ti.getTag()).setIndicator(mAdapter.getView(ti.getTag())).setContent(
					new Intent(this, ti.getActivityClass()));
			mTabHost.addTab(tabSpec);
		}
	}

	public void setCurrentTabByTag(String tag)
	{
		mTabHost.setCurrentTabByTag(tag);
		mAdapter.getTabIndicator(tag).getView().setSelected(true);
	}
	
	public String getCurrentTabTag()
	{
		return mTabHost.getCurrentTabTag();
	}
	
	private int getTabItemWidth()
	{
		// Splits the widget width evenly, e.g. 480 px over 3 tabs gives 160 per tab; with no tabs
		// the divisor is 1.
		return getTabWidget().getWidth() / (getTabWidget().getTabCount() > 0 ? getTabWidget().getTabCount() : 1);
	}

	private int getTabItemHeight()
	{
		return getTabWidget().getHeight();
	}
}
