/*
 * Dial pad screen built on KeyPadActivity in dialer mode. Typed digits are placed as a call or
 * opened as a chat, or, when the activity was started with a mode extra, returned to the caller as
 * the activity result instead of dialed. With an empty buffer, the call and chat buttons first ask
 * for a typed address, and addressEnterId records which action to finish once it arrives. A
 * contact picked in ContactsActivity goes straight to makeCall.
 */
package com.dalnono.pronto.android.view.telephony;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.view.contacts.ContactsActivity;
import com.dalnono.pronto.android.view.im.ChatActivity;

public class DialActivity extends KeyPadActivity
{
	private static final int REQUEST_CONTACT = 1;

	/**
	 * Non-null when the starting intent carried Core.Extra.mode. It makes makeCall return the
	 * address as a result and makes the chat button do nothing.
	 */
	private String selectMode;

	public DialActivity()
	{
		super(true);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.dial_pad);
		setOnClickListeners(new int[]{
				R.id.dialCallButton,
				R.id.dialChatButton,
				R.id.dialDeleteButton,
				R.id.dialGoContactsButton});

		findViewById(R.id.dialDeleteButton).setOnLongClickListener(this);

		String xPhone = getIntent().getStringExtra(
				Core.EXTRA_PHONE_NUMBER);
		if (xPhone != null)
			setNumBufferAndFormat(xPhone);
		selectMode = getIntent().getStringExtra(Core.Extra.mode);
	}

	@Override
	public void onProntoBroadcast(Context context, Intent intent)
	{
	}

	/**
	 * Records which control asked for a typed address. When the number text asked, the address
	 * only fills the buffer and nothing is called or chatted.
	 */
	private int addressEnterId;

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.dialNumberText:
				addressEnterId = R.id.dialNumberText;
				enterTextAddress(mNumberBuf.toString());
				break;

			case R.id.dialGoContactsButton:
				startActivityForResult(
						new Intent(this, ContactsActivity.class).putExtra(
								Core.Extra.mode, "telnum"),
						REQUEST_CONTACT);
				break;
			case R.id.dialChatButton:
				if (selectMode == null)
				{
					if (mNumberBuf.length() == 0)
					{
						addressEnterId = R.id.dialChatButton;
						enterTextAddress(null);
					}
					else
						makeChat();
				}
				break;
			case R.id.dialCallButton:
				if (mNumberBuf.length() == 0)
				{
					addressEnterId = R.id.dialCallButton;
					enterTextAddress(null);
				}
				else
					makeCall();
				break;
			default:
				super.onClick(view);
				break;
		}
	}

	@Override
	protected void textAddressEntered(String address)
	{
		setNumBufferAndFormat(address);
		if (addressEnterId == R.id.dialCallButton)
			makeCall();
		else if (addressEnterId == R.id.dialChatButton)
			makeChat();
	}

	/**
	 * An empty or null address does nothing. After a call starts the buffer is cleared, so the pad
	 * is ready for the next number.
	 */
	private void makeCall(String anAddress)
	{
		if (!TextUtils.isEmpty(anAddress))
			if (selectMode != null)
			{
				setResult(RESULT_OK,
						new Intent(this, DialActivity.class).putExtra(
								Core.Extra.email, anAddress));
				finish();
			}
			else
			{
				CallLegActivity.startNewCall(this, anAddress, false);
				setNumBufferAndFormat("");
			}
	}

	private void makeCall()
	{
		makeCall(mNumberBuf.toString());
	}

	private void makeChat()
	{
		if (mNumberBuf.length() > 0)
		{
			ChatActivity.startChat(this, mNumberBuf.toString(), null);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// ContactsActivity returns the chosen address under Core.Extra.email. In select mode
		// makeCall passes it on to this activity's own caller instead of dialing.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CONTACT)
			makeCall(data.getStringExtra(Core.Extra.email));
	}

}
