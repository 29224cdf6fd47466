/*
 * Describes one tab: its tag, the activity class it launches, its label and icon resource ids, and
 * the indicator view with its text and image children. TabIndicatorAdapter inflates those views
 * and stores them back here through the setters on first use.
 */
package com.dalnono.pronto.android.view.tab;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class TabIndicator
{
	private String mTag;
	private Class<?> mActivityClass;
	private int mTextResId;
	private int mImageResId;
	/**
	 * Stays null until TabIndicatorAdapter.getView inflates the indicator; after that the same
	 * view is reused for this tab.
	 */
	private View mView;
	private TextView mText;
	private ImageView mImage;

	public String getTag()
	{
		return mTag;
	}

	public Class<?> getActivityClass()
	{
		return mActivityClass;
	}

	public int getTextResId()
	{
		return mTextResId;
	}

	public int getImageResId()
	{
		return mImageResId;
	}

	public View getView()
	{
		return mView;
	}

	public void setView(View mView)
	{
		this.mView = mView;
	}

	public TextView getText()
	{
		return mText;
	}

	public void setText(TextView mText)
	{
		this.mText = mText;
	}

	public ImageView getImage()
	{
		return mImage;
	}

	public void setImage(ImageView mImage)
	{
		this.mImage = mImage;
	}

	public TabIndicator(
			String tag,
			Class<?> activityClass,
			Context context,
			int textResId,
			int imageResId)
	{
		mTag = tag;
		mActivityClass = activityClass;
		mTextResId = textResId;
		mImageResId = imageResId;
	}
}
