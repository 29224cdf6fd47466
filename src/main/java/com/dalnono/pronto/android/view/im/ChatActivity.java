/*
 * Shows one chat's messages and lets the user send text or files, add a member, open group
 * settings, call the peer or close the chat. The chat is looked up by the ID in the launching
 * intent; if none is found, the activity finishes without building its layout. While resumed, it
 * registers itself with IM as the open chat and clears notifications. Pronto broadcasts then
 * reload messages, swap in an updated Chat, or leave the screen when the chat type changes. Adding
 * a member to a one-to-one chat first requests a unique room name, and the uniqueNameCreated
 * broadcast then creates the group chat.
 */
package com.dalnono.pronto.android.view.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.model.CGPMessage;
import com.dalnono.pronto.android.svc.Chat;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.svc.IM;
import com.dalnono.pronto.android.view.BaseCallAwareActivity;
import com.dalnono.pronto.android.view.MainActivity;
import com.dalnono.pronto.android.view.contacts.ContactsActivity;
import com.dalnono.pronto.android.view.files.FileCategoriesActivity;
import com.dalnono.pronto.android.view.telephony.CallLegActivity;

public class ChatActivity extends BaseCallAwareActivity 
            implements AdapterView.OnItemClickListener
{
	MessagesAdapter theAdapter;
	/**
	 * Contact picked for adding to a one-to-one chat. It is held from the room name request until
	 * uniqueNameCreated arrives, and is null when no such upgrade is pending.
	 */
	String peerToAdd = null;
			
	ListView mList;
	EditText mMessageEdit;

	Chat theChat;

        /**
         * Request codes that tell the two onActivityResult callbacks apart.
         */
        final static int REQUEST_CONTACT_SELECTION = 100;
        final static int REQUEST_SHARE_FILE = 99;

        static public void startChat( Activity ctx, String thePeer, String IMtoSend )
        {
            // A peer without '@' is treated as a phone number, so "5551234" becomes
            // "5551234@telnum". The optional message is sent before the screen opens, and the
            // intent carries getPeer() so onCreate finds this same chat.
            Chat theChat = Chat.findOrCreateChat(thePeer.indexOf('@') < 0 ? (thePeer+"@telnum") : thePeer);
            if( null != IMtoSend ) theChat.send(IMtoSend);
            ctx.startActivity(new Intent(ctx, ChatActivity.class)
                .putExtra(Core.Extra.chatID, theChat.getPeer()));          
	}    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            theChat = Chat.findChat(getIntent().getStringExtra(Core.Extra.chatID));
            // With no matching chat, no layout is set and no broadcasts are subscribed; that is
            // why onResume and onPause check theChat.
            if( null == theChat ) {
                finish();
            } else  {
                setContentView(R.layout.chat);
                setOnClickListeners(new int[] { R.id.chatSendButton, R.id.chatGoChatsButton, R.id.chatAddMemberButton, R.id.chatSettingsButton } );

                // The two buttons are mutually exclusive: add member appears only on one-to-one
                // chats, settings only on multiuser chats.
                findViewById(R.id.chatAddMemberButton).setVisibility(theChat.isMultiuser() ? View.GONE : View.VISIBLE);
                findViewById(R.id.chatSettingsButton).setVisibility(theChat.isMultiuser() ? View.VISIBLE : View.GONE);

                mMessageEdit = (EditText)findViewById(R.id.chatMessageEdit);
                mList = (ListView)findViewById(R.id.chatMessageList);                  
                mList.setOnItemClickListener(this);

                theAdapter = new MessagesAdapter(this);
                theAdapter.setDataSource(theChat);
                mList.setAdapter(theAdapter);
                // Scrolls to the newest message; with 3 messages the selection is index 2. An
                // empty chat skips this step, because -1 is not a position.
                if( theAdapter.getCount() > 0 ) {
                    mList.setSelection(theAdapter.getCount()-1);
                }
                setUIName();
                // These subscriptions feed onProntoBroadcast; presenceChanged and contactUpdated
                // currently lead to no change.
                subscribeToProntoEvent(Core.Broadcast.readIM);
                subscribeToProntoEvent(Core.Broadcast.uniqueNameCreated);
                subscribeToProntoEvent(Core.Broadcast.contactUpdated);
                subscribeToProntoEvent(Core.Broadcast.presenceChanged);
                subscribeToProntoEvent(Core.Broadcast.chatUpdated);
            }
	}

	@Override
	protected void onProntoServiceConnected() 
        {
	}

	@Override
	protected void onResume() 
        {
            super.onResume();
            if( null != theChat ) {
                // Marks messages read and takes the open chat slot each time the screen comes to
                // the front.
                registerChatScreenForNotifications();
            }
	}

	@Override
	protected void onPause() 
        {
        	// Releases the open chat registration made in onResume.
        	if( null != theChat )
                    unregisterChatScreenForNotifications();
		super.onPause();
	}

	@Override
	public void onClick(View v) 
        {
            switch( v.getId() ) {
                case R.id.chatGoChatsButton:
                    // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instead of
                    // stacking a new one, and the jumpTo extra names the chats section.
                    startActivity(
                        new Intent(this, MainActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP )
                            .putExtra(MainActivity.Extra.jumpTo, MainActivity.TAG.chats))                            
                            ;
                    finish();
                    break;
                case R.id.chatAddMemberButton: {
                    if( Core.isConnectedToServer() ) {
                        // The contact picker runs in email mode, and the chosen address comes back
                        // in onActivityResult under REQUEST_CONTACT_SELECTION.
                        startActivityForResult(
                            new Intent(this, ContactsActivity.class)
                                .putExtra(Core.Extra.mode, "email"),
                                REQUEST_CONTACT_SELECTION);
                    } else {
                        Core.broadcastError(R.string.serverOpFailed,
                                "No connection to server");
                    }
                }
                break;
                case R.id.chatSettingsButton: {
                    // The button is hidden for one-to-one chats, but the type is checked again
                    // before opening settings.
                    if( theChat.isMultiuser() ) {
                        startActivity(
                            new Intent(this, ChatSettingsActivity.class)
                                .putExtra(Core.Extra.chatID, theChat.getPeer()));
                    }
                }
                break;
                case R.id.chatSendButton:
                    // Offline sends are refused with an error broadcast, and the typed text stays
                    // in the box.
                    if( Core.isConnectedToServer() ) 
                        sendCurrentlyTypedMessage();
                    else
                        Core.broadcastError(R.string.serverOpFailed, "No connection to server");
                break;
            }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
        {
            // The menu follows the chat type. A type change finishes the activity, so the inflated
            // menu keeps matching the chat.
            getMenuInflater().inflate( 
                        theChat.isMultiuser() ? R.menu.chat_group : R.menu.chat_single,
                                menu);
            return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
        {
            // Every menu action needs the server; returning false reports the item as not handled.
            if( !Core.isConnectedToServer() ) {
                Core.broadcastError(R.string.serverOpFailed,
                    "No connection to server");
                return false;
            }
            switch( item.getItemId() ) {
                case R.id.chatMenuSendFile: {
                    startActivityForResult(
                        new Intent(this, FileCategoriesActivity.class)                               
                            ,REQUEST_SHARE_FILE);
                    return true;
                }
                case R.id.chatMenuClose: 
                    closeChat();
                    return true;
                case R.id.chatMenuCall: 
                    // Calling is offered only for one-to-one chats; true is returned either way.
                    if( !theChat.isMultiuser() )
                        CallLegActivity.startNewCall(this, theChat.getPeer(), true);
                    return true;
            }
            return false;
        }
	
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
        {
            CGPMessage msg = (CGPMessage)theAdapter.getItem(position);
            if( null !=  msg ) {
                String message = msg.getMessage();
                if( message.startsWith("http://") )
                {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW, Uri.parse(msg.getMessage())));
                }
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode,
                        Intent data) 
        {
            if (resultCode == RESULT_OK) {
                switch( requestCode ) {
                    case REQUEST_CONTACT_SELECTION : {
                        // For a group chat, the contact is invited at once and the pending value
                        // cleared. For a one-to-one chat, it is kept until uniqueNameCreated
                        // supplies the new room.
                        peerToAdd = data.getStringExtra(Core.Extra.email);
                        if( theChat.isMultiuser() ) {
                            theChat.inviteToGroupChat(peerToAdd);
                            peerToAdd = null;
                        } else {
                            IM.requestUniqueRoomName();
                        }
                    } break;
                    case REQUEST_SHARE_FILE : {
                        // The chosen file's URL is sent as an ordinary text message.
                        sendSelectedFile(data.getStringExtra(Core.Extra.URL));
                    } break;
            }
        }
    }    

	@Override
	protected void onProntoBroadcast(Context context, Intent intent) {
            String theAction = intent.getAction();
            String chatId = intent.getStringExtra(Core.Extra.chatID);
            if( theAction.equals(Core.Broadcast.readIM) ) {
                // readIM for this chat reloads the adapter from the chat.
                if( theChat.getPeer().equals(chatId) )
                    theAdapter.setDataSource(theChat);	
            } else if( theAction.equals(Core.Broadcast.chatUpdated) ) {
        		if( theChat.getPeer().equals(chatId) ) {
        			// The chat is fetched again. If it is gone or has switched between one-to-one
        			// and multiuser, the screen closes, since its buttons and menu were built for
        			// the old type.
        			Chat updatedChat = Chat.findChat(theChat.getPeer());
        			if( null == updatedChat ||
        					theChat.isMultiuser() != updatedChat.isMultiuser() ) {
        				finish();
        			} else {
        				theChat = updatedChat;
            			setUIName();
        			}
        			
        		}
            } else if( theAction.equals(Core.Broadcast.uniqueNameCreated) && null != peerToAdd ) {
                // Acts only when this screen started the upgrade. The new room ID arrives in the
                // email extra; the current peer and the picked contact are both invited before the
                // new chat opens.
                Chat chat = Chat.findOrCreateMultiuser(intent.getStringExtra(Core.Extra.email), "unique created" );
                chat.inviteToGroupChat(theChat.getPeer());
                chat.inviteToGroupChat(peerToAdd);
            	startActivity( new Intent(this, ChatActivity.class)
                    .putExtra(Core.Extra.chatID, chat.getPeer()));
            	// Cleared so a later uniqueNameCreated from elsewhere starts no second group chat.
            	peerToAdd = null;
            } else if( theAction.equals(Core.Broadcast.presenceChanged) ) {
                if( theChat.getPeer().equals(intent.getStringExtra(Core.Extra.email)) ) {
                    
                }
            } else if( theAction.equals(Core.Broadcast.contactUpdated) ) {
            }
	}
	
	/**
	 * Marks messages read, claims the open chat slot in IM and clears notifications; onResume
	 * calls it after its own null check.
	 */
	private void registerChatScreenForNotifications() {
		if( null != theChat ) {
                    theChat.markAsRead();
                    IM.registerOpenChat(theChat.getPeer());
                    IM.clearNotifications();
		}
	}
	
	private void unregisterChatScreenForNotifications() {
		IM.registerOpenChat(null);
	}
	
	private void closeChat() 
        {
            if( null != theChat)
                theChat.close();
            finish();
	}
	
	private void sendCurrentlyTypedMessage() 
        {
            String s = mMessageEdit.getText().toString();
            if( !TextUtils.isEmpty(s) ) { // avoid sending empty messages
                // The box is cleared before sending, so the same text is not sent twice by a
                // repeated tap.
                mMessageEdit.setText("");
                theChat.send(s);
            }
	}
	
    private void sendSelectedFile( String url ) 
    {
        theChat.send(url);            
    }    
    
    /**
     * Called after creation and after each chatUpdated, so the title follows renames.
     */
    private void setUIName() 
    {
        ((TextView)findViewById(R.id.chatName)).setText(theChat.getUIName(this));            
    }    
}
