/*
 * Shows an invitation to a multiuser chat and lets the user accept it, accept and open it, or
 * decline it. onCreate reads the chat ID, mode and inviter address from the launching intent. If
 * the inviter is a known contact with a real name, that name replaces the address, and the result
 * goes into the prompt text. onClick hands the stored peer and reason to Chat and then closes the
 * screen.
 */
package com.dalnono.pronto.android.view.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.model.CGPContact;
import com.dalnono.pronto.android.svc.Chat;
import com.dalnono.pronto.android.svc.Core;

public class ChatAccept extends Activity implements View.OnClickListener {
	
    private String peer;
    private String reason;

    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	peer = getIntent().getStringExtra(Core.Extra.chatID);
    	// The mode extra is kept as the reason and passed unchanged to Chat.findOrCreateMultiuser
    	// on either accept button.
    	reason = getIntent().getStringExtra(Core.Extra.mode);
    	
    	String inviter = getIntent().getStringExtra(Core.Extra.email);
    	
    	CGPContact theContact = CGPContact.findContact(inviter);
    	if( null != theContact ) {
    	    String realName = theContact.getRealName();
    	    if( !TextUtils.isEmpty(realName) ) {
    	        inviter = realName;
    	    }
    	}
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.chat_accept);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, 
                R.drawable.call_chat);
        
        String peerName = peer;
        // peer must be non-null here. IDs starting with "uniqtask-" are shown as the generic group
        // chat label instead of the raw ID.
        if( peer.startsWith("uniqtask-") ) {
        	peerName = getString(R.string.groupChat);
        }
        
        TextView tv = (TextView)findViewById(R.id.chat_accept_text);
        tv.setText(inviter + " "+getString(R.string.groupChatInvite)+" "+peerName);

		findViewById(R.id.chat_accept).setOnClickListener(this);
		findViewById(R.id.chat_accept_and_open).setOnClickListener(this);
		findViewById(R.id.chat_decline).setOnClickListener(this);

    }

	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
			case R.id.chat_accept:
				Chat.findOrCreateMultiuser(peer, reason);
				break;
			case R.id.chat_accept_and_open:
				Chat.findOrCreateMultiuser(peer, reason);
				startActivity(new Intent(this, ChatActivity.class).
                            putExtra(Core.Extra.chatID, peer)
                            );
				break;
			case R.id.chat_decline:
				Chat.declineMultiuser(peer);
				break;

		}
		// Runs after every branch, including an unmatched view ID, so any click closes the
		// invitation.
		finish();
		
	}

}
