/*
 * Shared key pad screen. Each of the twelve keys appends its character to mNumberBuf, plays a
 * short click sound and redraws the number text, and subclasses react through onKeyPadClick and
 * onClick. In dialer mode the buffer is also formatted as a phone number: international prefixes
 * and a country code from a small table are detected and the rest is grouped, while delete and
 * long presses edit the buffer. In the other mode the text is shown as typed. Subclasses must call
 * onCreate(Bundle, int) with their layout and change the buffer through setNumBufferAndFormat or
 * formatAndSetNumber so the display follows.
 */
package com.dalnono.pronto.android.view.telephony;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.view.BaseActivity;

import java.util.HashMap;

public class KeyPadActivity extends BaseActivity implements
		View.OnLongClickListener
{

	
	protected static class keypadKey
	{
		int soundResId;
		MediaPlayer sound;
		int buttonResId;
		char screenCode;

		keypadKey(
				int xSound,
				int xButton,
				char xCode)
		{
			soundResId = xSound;
			buttonResId = xButton;
			screenCode = xCode;
		}

	}

	
	/**
	 * Static, so each MediaPlayer is created by the first activity that runs onCreate and is then
	 * shared by later instances for the life of the process.
	 */
	private static keypadKey[] Keys =
	{
			new keypadKey(R.raw.k1, R.id.dial1Button, '1'),
			new keypadKey(R.raw.k2, R.id.dial2Button, '2'),
			new keypadKey(R.raw.k3, R.id.dial3Button, '3'),
			new keypadKey(R.raw.k4, R.id.dial4Button, '4'),
			new keypadKey(R.raw.k5, R.id.dial5Button, '5'),
			new keypadKey(R.raw.k6, R.id.dial6Button, '6'),
			new keypadKey(R.raw.k7, R.id.dial7Button, '7'),
			new keypadKey(R.raw.k8, R.id.dial8Button, '8'),
			new keypadKey(R.raw.k9, R.id.dial9Button, '9'),
			new keypadKey(R.raw.k0, R.id.dial0Button, '0'),
			new keypadKey(R.raw.kstar, R.id.dialStarButton, '*'),
			new keypadKey(R.raw.khash, R.id.dialHashButton, '#')
	};

	/**
	 * Built lazily by findCountryCode from the flat code/name pairs below; only the codes, the
	 * keys, are used for matching.
	 */
	private static HashMap<String, String> countryCodes = null;

	private static final String[] xCountryCodes =
	{
			"1", "North America", "7", "Russian Federation", "20", "Egypt",
			"27", "South Africa", "30", "Greece", "31", "Netherlands", "32",
			"Belgium", "33", "France", "34", "Spain", "36", "Hungary", "39",
			"Italy", "40", "Romania", "41", "Switzerland", "43", "Austria",
			"44", "United Kingdom", "45", "Denmark", "46", "Sweden", "47",
			"Norway", "48", "Poland", "49", "Germany", "51", "Peru", "52",
			"Mexico", "53", "Cuba", "54", "Argentina", "55", "Brazil", "56",
			"Chile", "57", "Columbia", "58", "Venezuela", "60", "Malaysia",
			"61", "Australia", "62", "Indonesia", "63", "Philippines", "64",
			"New Zealand", "65", "Singapore", "66", "Thailand", "81", "Japan",
			"82", "South Korea", "84", "Vietnam", "86", "China", "90",
			"Turkey", "91", "India", "92", "Pakistan", "93", "Afganistan",
			"94", "Sri Lanka", "95", "Myanmar", "98", "Iran"
	};

	protected StringBuffer mNumberBuf;
	protected TextView mNumberText;
	private boolean isDialer = false;
	
	protected KeyPadActivity(boolean xIsDialer)
	{
		isDialer = xIsDialer;
	}


	/**
	 * Takes a layout id so each subclass supplies its own screen. Every such layout must contain
	 * all twelve key buttons and dialNumberText, because the findViewById results are used without
	 * null checks.
	 */
	public void onCreate(Bundle savedInstanceState, int aLayoutId)
	{
		super.onCreate(savedInstanceState);
		setContentView(aLayoutId);
		// sound creating
		for (keypadKey xKey : Keys)
		{
			if (xKey.sound == null)
			{
				xKey.sound = MediaPlayer.create(this, xKey.soundResId);
				// Clicks play at a tenth of full volume on both channels.
				xKey.sound.setVolume((float) 0.1, (float) 0.1);
			}
			findViewById(xKey.buttonResId).setOnClickListener(this);
		}
		if (isDialer)
		{
			// note: R.id.dialDeleteButton handled in base
			findViewById(R.id.dialDeleteButton).setOnLongClickListener(this);
			findViewById(R.id.dial0Button).setOnLongClickListener(this);
		}
		mNumberText = (TextView) findViewById(R.id.dialNumberText);
		mNumberText.setOnClickListener(this);
		mNumberBuf = new StringBuffer();
	}

	@Override
	protected void onProntoServiceConnected()
	{
	}

	/**
	 * Saved in onResume and restored in onPause, so portrait is forced only while this screen is
	 * in front.
	 */
	int savedOrientation = 0;

	@Override
	protected void onResume()
	{
		super.onResume();
		savedOrientation = getRequestedOrientation();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		setRequestedOrientation(savedOrientation);
	}

	@Override
	protected void onProntoBroadcast(Context context, Intent intent)
	{
	}

	/**
	 * A long press on delete clears the whole number, and one on 0 appends '+' in place of the
	 * digit; both apply only in dialer mode. Returning false otherwise leaves the event
	 * unconsumed.
	 */
	@Override
	public boolean onLongClick(View v)
	{
		switch (v.getId())
		{
			case R.id.dialDeleteButton:
				if (isDialer)
				{
					setNumBufferAndFormat("");
					return true;
				}
				break;
			case R.id.dial0Button:
				if (isDialer)
				{
					mNumberBuf.append("+");
					formatAndSetNumber();
					return true;
				}
					break;
		}
		return false;
	}
	
	/**
	 * Hook called with the key's character before it is appended to the buffer; SendDTMFActivity
	 * overrides it to send the tone.
	 */
	protected void onKeyPadClick(char aCode) { }

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		// check All Keys
		for (keypadKey xKey : Keys)
		{
			if (xKey.buttonResId == id)
			{
				onKeyPadClick(xKey.screenCode);
				mNumberBuf.append(xKey.screenCode);
				formatAndSetNumber();
				xKey.sound.start();
				break;
			}
		}

		// Runs after the key loop for every click. Key ids are not cases here, so a key press ends
		// without further action.
		switch (view.getId())
		{
			case R.id.back_button:
				finish();
				break;
			case R.id.dialDeleteButton:
				if (isDialer)
					if (mNumberBuf.length() > 0)
						mNumberBuf.deleteCharAt(mNumberBuf.length() - 1);
				// The delete button plays the first key's sound and reformats even when nothing
				// was removed or the activity is not in dialer mode.
				Keys[0].sound.start();
				formatAndSetNumber();
				break;
		}
	}

	/**
	 * Returns the length of the longest known country code, trying 3 digits down to 1, that starts
	 * at from, or 0 if none matches. E.g. for "+4930..." at from 1 it tries "493", then finds "49"
	 * and returns 2. When nothing remains after from, the loop never runs and 0 is returned.
	 */
	private static int findCountryCode(StringBuffer s, int from)
	{
		if (countryCodes == null)
		{
			countryCodes = new HashMap<String, String>();
			for (int x = 0; x < xCountryCodes.length; x += 2)
				countryCodes.put(xCountryCodes[x], xCountryCodes[x + 1]);
		}
		int lCode = Math.min(s.length() - from, 3);
		while (lCode >= 1)
		{
			if (countryCodes.get(s.substring(from, from + lCode)) != null)
				return lCode;
			else
				lCode--;
		}
		return 0;
	}

	/**
	 * Scans from the end, and an empty buffer counts as a number. E.g. "+123" passes, while "1+23"
	 * and "12#" fail.
	 */
	static boolean containsTelnum(StringBuffer buf)
	{
		int x = buf.length();
		while (--x >= 0)
		{
			char sym = buf.charAt(x);
			// only digits are allowed, plus a leading '+'
			if (sym < '0' || sym > '9')
				if (sym == '+' && x == 0)
					;
				else
					return false;
		}
		return true;
	}

	/**
	 * Rebuilds s as the international part, an optional "(area)", a first group, then groups of
	 * otherGroups digits, each group followed by a space, with the remainder last. A group is
	 * split off only if digits remain after it. Buffers no longer than lIntlCode+lArea are
	 * returned unchanged. E.g. "+4930123456" with (3, 0, 3, 2) gives "+49 301 23 45 6".
	 */
	private static StringBuffer formatAreaCodeNumber(
			StringBuffer s,
			int lIntlCode,
			int lArea,
			int firstGroup,
			int otherGroups)
	{
		int length = s.length();
		if (length > lIntlCode + lArea)
		{
			StringBuffer out = new StringBuffer();
			out.append(s.substring(0, lIntlCode));
			if (lArea != 0)
				out.append('(').append(
						s.substring(lIntlCode, lIntlCode + lArea)).append(')');
			else if (lIntlCode != 0)
				out.append(' ');
			int offset = lIntlCode + lArea;
			if (firstGroup != 0 && (offset + firstGroup < length))
			{
				out.append(s.substring(offset, offset + firstGroup)).append(' ');
				offset += firstGroup;
			}
			while (otherGroups != 0 && (offset + otherGroups < length))
			{
				out.append(s.substring(offset, offset + otherGroups)).append(
						' ');
				offset += otherGroups;
			}
			out.append(s.substring(offset, length));
			s = out;
		}
		return s;
	}

	/**
	 * An eleven-digit number with no prefix that starts with one of these digits is treated as
	 * having a one-digit country code.
	 */
	private static boolean isSingleDigitCode(char firstDigit)
	{
		return firstDigit == '1' || firstDigit == '7' || firstDigit == '8';
	}

	protected void formatAndSetNumber()
	{
		// Once the buffer reaches 135 characters its first 20 are dropped, which keeps it bounded.
		if (mNumberBuf.length() >= 135)
			mNumberBuf = new StringBuffer().append(mNumberBuf.substring(20));
		StringBuffer formattedNumber = mNumberBuf;
		if (isDialer && containsTelnum(mNumberBuf))
		{
			int lIntlPrefix = 0;
			int lCountryCode = 0;
			// Prefixes are looked for only from five characters on: '+', "00", "011" or "810",
			// each followed by a country code lookup.
			if (mNumberBuf.length() >= 5)
			{
				if (mNumberBuf.charAt(0) == '+')
				{
					lIntlPrefix = 1;
					lCountryCode = findCountryCode(mNumberBuf, lIntlPrefix);
				}
				else if (mNumberBuf.charAt(0) == '0' && mNumberBuf.charAt(1) == '0')
				{
					lIntlPrefix = 2;
					lCountryCode = findCountryCode(mNumberBuf, lIntlPrefix);
				}
				else if (mNumberBuf.charAt(0) == '0' && mNumberBuf.charAt(1) == '1' && mNumberBuf.charAt(2) == '1')
				{
					lIntlPrefix = 3;
					lCountryCode = findCountryCode(mNumberBuf, lIntlPrefix);
				}
				else if (mNumberBuf.charAt(0) == '8' && mNumberBuf.charAt(1) == '1' && mNumberBuf.charAt(2) == '0')
				{
					lIntlPrefix = 3;
					lCountryCode = findCountryCode(mNumberBuf, lIntlPrefix);
				}


				else if (mNumberBuf.length() == 11 && isSingleDigitCode(mNumberBuf.charAt(0)))
					lCountryCode = 1;
			}

			// A one-digit country code, or a bare 10-digit number not starting with 1, gets the
			// area-code layout: "+12125550123" finds code 1 and becomes "+1(212)555 0123", and
			// "2125550123" becomes "(212)555 0123". Any other known code gets a group of 3 and
			// then groups of 2.
			if (lCountryCode == 1 || (lIntlPrefix == 0 && mNumberBuf.length() == 10 && mNumberBuf.charAt(lIntlPrefix) != '1'))
				formattedNumber = formatAreaCodeNumber(mNumberBuf, lIntlPrefix+lCountryCode, 3, 3, 0);
			else if (lCountryCode != 0)
				formattedNumber = formatAreaCodeNumber(mNumberBuf, lIntlPrefix+lCountryCode, 0, 3, 2);
		}
		mNumberText.setText(formattedNumber);
		int lFormatted = formattedNumber.length(); 
		// Sizes are in sp. The dialer uses 30 for up to 16 shown characters and 22 beyond that;
		// the other mode uses 70 up to 7, 40 below 40, and 20 otherwise.
		mNumberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (isDialer? (lFormatted <= 16? 30 : 22) : (lFormatted <=  7 ? 70 : lFormatted < 40 ? 40 : 20)));
	}
		
	/**
	 * Replaces the contents of the existing buffer in place and redraws.
	 */
	protected void setNumBufferAndFormat(String number)
	{
		mNumberBuf.setLength(0);
		mNumberBuf.append(number);
		formatAndSetNumber();
	}

}
