/*
 * Lets the user manage a multiuser chat: rename it, invite contacts and change a member's role
 * from a long-press menu. The screen closes unless the intent's chat ID names a multiuser chat.
 * chatUpdated broadcasts swap in the refreshed Chat and redraw the name and member list, and
 * onResume redraws them as well. MembersAdapter turns the chat's member list into rows. Each row
 * shows the nickname and role, the member address when it differs from the nickname, and the
 * matching contact photo.
 */
package com.dalnono.pronto.android.view.im;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.model.CGPContact;
import com.dalnono.pronto.android.model.CGPGroupChatMember;
import com.dalnono.pronto.android.svc.Chat;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.view.BaseActivity;
import com.dalnono.pronto.android.view.BaseCallAwareActivity;
import com.dalnono.pronto.android.view.contacts.ContactsActivity;

import java.util.List;

public class ChatSettingsActivity extends BaseCallAwareActivity
    implements AdapterView.OnItemClickListener {
	
    LayoutInflater    inflater;
    MembersAdapter    theAdapter;
    Chat theChat;
    
    /**
     * Request code for the contact picker opened by the add member button.
     */
    static final int CONTACT_SELECTION_REQUEST = 107;
    static final int FILE_SELECTION_REQUEST = 108;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_settings);
        setOnClickListeners(new int[] { R.id.room_name, R.id.chatAddMemberButton });

        inflater = getLayoutInflater();
        
        theChat = Chat.findChat(getIntent().getStringExtra(Core.Extra.chatID));
        // Settings apply only to group chats, so a missing or one-to-one chat closes the screen.
        if( null == theChat || !theChat.isMultiuser() ) {
        	finish();
        } else {
	        ((TextView) findViewById(R.id.chatName)).setText(theChat.getPeer());
	        displayName();
	        
	        ListView mList = (ListView)findViewById(R.id.chat_participants);
	        mList.setOnItemClickListener(this);
	        // Enables the long-press menu built in onCreateContextMenu for each member row.
	        registerForContextMenu(mList);
	        theAdapter = new MembersAdapter(this);
	        mList.setAdapter( theAdapter );
	
	        subscribeToProntoEvent(Core.Broadcast.chatUpdated);        
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the members and name each time the screen returns, for example after the
        // contact picker.
        updateUI();
    }

	@Override 
    public void onProntoServiceConnected() {
	}

	@Override
	public void onProntoBroadcast(Context context, Intent intent) {
		String theAction = intent.getAction();
		String chatId = intent.getStringExtra(Core.Extra.chatID);
		if( theAction.equals(Core.Broadcast.chatUpdated) ) {
		    if( theChat.getPeer().equals(chatId) ) {
		    	// The chat is fetched again; the screen closes if it is gone or is no longer
		    	// multiuser.
		    	Chat updatedChat = Chat.findChat(theChat.getPeer());
		    	if( null == updatedChat  || 
		    			theChat.isMultiuser() != updatedChat.isMultiuser() ) {
		    		finish();
		    	} else {
	    			theChat = updatedChat;
		    		updateUI();
		    	}
		    }
		} 
	}

    @Override
    public void onClick( View v ) {
        switch( v.getId() ) {
            case R.id.chatAddMemberButton:
                startActivityForResult(new Intent(this, ContactsActivity.class).putExtra(Core.Extra.mode, "email"),
                        CONTACT_SELECTION_REQUEST);
            break;
            case R.id.room_name:
                editChatName();
                break;
        }
    }    
        
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                    Intent data) 
    {
        if (resultCode == RESULT_OK) {
            if( requestCode == CONTACT_SELECTION_REQUEST ) {
                String selectedPeer = data.getStringExtra(Core.Extra.email);
                // The picker may return no address; nothing is invited then.
                if(null != selectedPeer) {
                    theChat.inviteToGroupChat(selectedPeer);
                }
            } else if( requestCode == FILE_SELECTION_REQUEST ) {
 	            // The file URL is sent as a message, then the settings screen closes.
 	            theChat.send(data.getStringExtra(Core.Extra.URL));
 	            finish();
            } 
        }
    }

    private void editChatName()
    {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.chat_name_dialog);
        dialog.setTitle(R.string.chatNameTitle);
        dialog.setCancelable(true);

        final EditText roomName = (EditText)dialog.findViewById(R.id.chatName);
        // The dialog starts with the current chat name for editing.
        roomName.setText(theChat.getName());
        
        dialog.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                // An empty name is ignored; the dialog is dismissed either way.
                if(!TextUtils.isEmpty(roomName.getText()))
                    theChat.submitNewChatName(roomName.getText().toString());
                dialog.dismiss();
            }
        });
        
        dialog.show();        
    }
    
    private void displayName() {
        String chatName = theChat.getUIName(this);
        // If the chat has no display name, the layout's existing room name text is kept.
        if( !TextUtils.isEmpty(chatName)) {
            ((TextView) findViewById(R.id.room_name)).setText(chatName);
        }
    }
    
    private void updateUI() {
        theAdapter.updateAll(theChat.listGroupChatMembers());
        displayName();
    }

    public void onItemClick(AdapterView<?> av, View theView, int position, long id) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View theView, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chat_member, menu);
        
        // The menu header shows the client ID of the long-pressed row.
        String person = theAdapter.getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position).getClientId();
        menu.setHeaderTitle(person);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String nickName = theAdapter.getItem(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position).getClientId();
        
        // Each item maps to sendMUCAdmin with a role: moderator, participant, visitor (mute) or
        // none (kick). Ban also passes "outcast" as the second argument. Other items go to the
        // superclass.
        switch( item.getItemId() ) {
            case R.id.menu_chat_member_moderator:
                theChat.sendMUCAdmin("moderator", null, nickName, null);
                break;
            case R.id.menu_chat_member_regular:
                theChat.sendMUCAdmin("participant", null, nickName, null);
                break;
            case R.id.menu_chat_member_mute:
                theChat.sendMUCAdmin("visitor", null, nickName, null);
                break;
            case R.id.chatMenuMemberKick: 
                theChat.sendMUCAdmin("none", null, nickName, null);
                break;
            case R.id.menu_chat_member_ban:
                theChat.sendMUCAdmin("none", "outcast", nickName, null);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }    
    
    public static class MembersAdapter extends ArrayAdapter<CGPGroupChatMember> 
    {
    	private LayoutInflater mInflater = null;
    	private BaseActivity theActivity;
    	    	
    	public MembersAdapter(BaseActivity context) {
            super(context, R.layout.chat_member_item);
            theActivity = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

        public void updateAll( List<CGPGroupChatMember> theList ) {
            // Auto notify is off, so clear and each add do not refresh the list one by one; a
            // single notifyDataSetChanged follows the rebuild.
            setNotifyOnChange(false);
            clear();
            for( CGPGroupChatMember member : theList ) {
                add(member);
            }
            theActivity.listViewChanged();
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View theView;
            // Reuses a recycled row when the list offers one, otherwise inflates a new one.
            if( null != convertView ) {
                theView = convertView;
        	} else {
                theView = mInflater.inflate(R.layout.chat_member_item, null);
	        }
            
	        if( position < getCount() ) {
                CGPGroupChatMember theMember = getItem(position);
                
                String thePeer = theMember.getId();
                // The address is hidden when it equals the client ID, ignoring case. For example,
                // ID "bob@x" with client ID "Bob@X" leaves the email field empty.
                if( null != thePeer && thePeer.equalsIgnoreCase(theMember.getClientId()) ) 
                    thePeer = null;

                ((TextView)theView.findViewById(R.id.member_nickname)).setText(theMember.getClientId());
                ((TextView)theView.findViewById(R.id.member_role)).setText(theMember.getRole());
                ((TextView)theView.findViewById(R.id.member_email)).setText(null==thePeer?"":thePeer);

                CGPContact contact = null; // avoid findContact(null)
                if( null != thePeer ) {
	                // The user's own address uses the stored profile instead of a contact lookup.
	                if( thePeer.equalsIgnoreCase(Core.getMyEMail() )) {
	                	contact = Core.getMyProfile();
	                } else {
	                	contact = CGPContact.findContact(thePeer);
	                }
                }
                // contact is null when no address is shown or no contact matches, and loadPhoto
                // receives it as is.
                CGPContact.loadPhoto(contact, (ImageView)theView.findViewById(R.id.member_image));
	        }
	        return theView;
        }
    }    
}
