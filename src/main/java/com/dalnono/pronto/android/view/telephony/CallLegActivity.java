/*
 * Drives the in-call screen for one call leg, or for the conference when the call ID extra is "*",
 * and lists the other calls beneath it. The ID arrives in the launching intent, and onStart,
 * onResume and some broadcasts re-resolve it into theCall through loadCall. updateCurrentCallInfo
 * then shows the button sets that match the call state. onProntoBroadcast reacts to call events,
 * either refreshing the screen or handing it off to another call's screen and finishing. Each
 * instance gets a jobID, and its callUIActivated broadcast makes other instances showing the same
 * call finish. Clicks, slider gestures, context-menu picks and contact-picker results all act on
 * theCall or on the call chosen from the list.
 */
package com.dalnono.pronto.android.view.telephony;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.model.CGPContact;
import com.dalnono.pronto.android.svc.Call;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.util.DebugLog;
import com.dalnono.pronto.android.util.TimeUtils;
import com.dalnono.pronto.android.view.Alerts;
import com.dalnono.pronto.android.view.BaseActivity;
import com.dalnono.pronto.android.view.MainActivity;
import com.dalnono.pronto.android.view.contacts.ContactsActivity;
import com.dalnono.pronto.android.view.customcontrols.ActionItem;
import com.dalnono.pronto.android.view.customcontrols.ActionOverlay;
import com.dalnono.pronto.android.widgets.SlidingTab;

import java.util.List;

/**
 * The redirect overlay reports back through actionConfirmed, the list of other calls through
 * onItemClick, and the accept/decline slider through onTrigger.
 */
public class CallLegActivity extends BaseActivity implements ActionOverlay.ActionResultListener,
		AdapterView.OnItemClickListener,
        SlidingTab.OnTriggerListener
{

	/**
	 * Both request codes launch ContactsActivity in "telnum" mode, so onActivityResult can tell
	 * them apart only by this code.
	 */
	private static final int REQUEST_CONTACT_FOR_ADD_PERSON = 222;
	private static final int REQUEST_CONTACT_FOR_REDIRECT   = 223;

	/**
	 * loadCall switches to conference view when the ID equals this marker, the list draws the
	 * conference row for it, and startActivityForAnyCall uses it for calls in the MIXED state.
	 */
	public static final String conferenceCallID = "*";

	/**
	 * Static method to start a outgoing call by dialing.
	 * @param theContext context to start from
	 * @param phoneNumber phone number to dial
	 */
	public static void startNewCall( Context theContext, String phoneNumber,boolean isFromLockScreen)
	{
		// startOutgoing can return null, and then no screen is launched; FLAG_ACTIVITY_NEW_TASK is
		// added only when isFromLockScreen is set.
		Call theCall = Call.startOutgoing( phoneNumber, null);
		if( theCall != null)
		theContext.startActivity( new Intent( theContext, CallLegActivity.class)
									.addFlags(isFromLockScreen ? Intent.FLAG_ACTIVITY_NEW_TASK : 0)
									.putExtra( Core.Extra.callID, theCall.getCallLeg())
								);
	}

	// VOICEMAIL, CONTACTS, TEXT
	private static final int ACTION_REDIRECT_VOICEMAIL    = 1;
	/**
	 * These codes are given to the ActionItems in doSelectRedirectionOption and dispatched in
	 * actionConfirmed.
	 */
	private static final int ACTION_REDIRECT_CONTACTS     = 2;
	private static final int ACTION_REDIRECT_TEXT         = 3;

	/**
	 * Null in conference view, and null before loadCall has succeeded.
	 */
	private Call theCall;
    private SlidingTab callAcceptOrDeclineSlider;
	private String  theCallID;
    private TextView callTitleText;
	private boolean displayConference;
	/**
	 * Makes initEndedCall do its work once, so a later state broadcast cannot schedule a second
	 * delayed finish.
	 */
	private boolean endedInited = false;
	/**
	 * True while a timer updater is pending on uiHandler, which keeps the once-per-second title
	 * refresh from multiplying.
	 */
	private boolean timerUpdaterPosted = false;
	private boolean proximityLockCounted = false;
	/**
	 * Shared by all instances, so each new screen gets a larger jobID than the ones before it.
	 */
	private static int nextJobID = 0;
	private int jobID;

    /**
     * Stays null if onCreate finishes early for lack of a call ID, which is why onDestroy checks
     * it.
     */
    Handler uiHandler = null;

	private ActionOverlay redirectOptionsSelector;
    /**
     * Taken from the "keyGuard" extra; it picks the lock-screen accept set in
     * updateCurrentCallInfo and makes onStop relock the keyguard.
     */
    boolean wasKeyGuarded = false;

    /**
     * The jobID prefix separates the log lines of overlapping instances that show the same call.
     */
    private void legLog( String logMessage)
	{
		DebugLog.info("CallLegActivity(" + jobID + ") " + logMessage);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate( Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState);

		theCallID = getIntent().getStringExtra(Core.Extra.callID);
		// Without an ID nothing is inflated or subscribed, so screenLock and uiHandler stay null
		// for onDestroy.
		if( theCallID == null)
		{
			finish();
			return;
		}
		// The increment runs under the service's lock so two screens created at once still get
		// distinct IDs.
		synchronized( Core.getService())
		{
			jobID = ++nextJobID;
		}
        legLog("onCreate: callID=" + theCallID);

        // These flags keep the screen on, ignore cheek presses, show the call above the lock
        // screen and wake the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		setContentView( R.layout.call_leg);
		// Every ID listed here is routed to onClick; a button left out would do nothing.
		setOnClickListeners( new int[] { R.id.callHangup, R.id.callDecline,
										   R.id.callHoldResume,
                                            R.id.callSpeaker,
										   R.id.callMute, R.id.callAccept,
										   R.id.callHoldAndAccept,
										   R.id.callEndAndAccept,
										   R.id.callRedirect,
										   R.id.callMerge,
                                           R.id.btn_call_togsm,
										   R.id.callAddPerson,
										   R.id.callKeyPadOrNew,
                                           R.id.callQuiet,
                                           R.id.callEndCallback,
                                           R.id.callEndCancel,
                R.id.callPeerInfo
								         });
		// This overlay is stacked above the call layout and stays hidden until a proximity
		// broadcast makes lockScreen show it.
		screenLock = getLayoutInflater().inflate( R.layout.call_screen_lock, null);
		screenLock.setVisibility( View.GONE);
        addContentView(screenLock, new ViewGroup.LayoutParams(getWindow().getAttributes()));

        uiHandler = new Handler();
        callTitleText = (TextView) findViewById( R.id.callTitleText);

		redirectOptionsSelector = new ActionOverlay(this);
		redirectOptionsSelector.setActionResultListener( this);

		ListView		  callLegList = (ListView) findViewById( R.id.callLegList);
        callAcceptOrDeclineSlider = (SlidingTab) findViewById( R.id.callAcceptOrDeclineSlider);
        callAcceptOrDeclineSlider.setOnTriggerListener(this);
		callLegList.setOnItemClickListener(this);
		// The adapter holds call ID strings only; each row looks its call up again when it is
		// drawn.
		theAdapter	   = new CallLegsAdapter( this);
		callLegList.setAdapter( theAdapter);
		// Long presses on the list lead to onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(callLegList);

	    // All five events arrive in onProntoBroadcast; proximityChanged is handled there before
	    // the call-ID filter.
	    subscribeToProntoEvent( Core.Broadcast.callEnded);
	    subscribeToProntoEvent( Core.Broadcast.callStateChanged);
	    subscribeToProntoEvent( Core.Broadcast.callIncoming);
	    subscribeToProntoEvent( Core.Broadcast.callUIActivated);
		subscribeToProntoEvent( Core.Broadcast.proximityChanged);

        wasKeyGuarded = getIntent().getBooleanExtra("keyGuard",false);

	}
	@Override
	protected void onDestroy()
	{
		lockScreen( false);
		// The timer updater re-posts itself; it ends with the screen.
		if( uiHandler != null)
			uiHandler.removeCallbacksAndMessages( null);
		legLog("onDestroy: callID=" + theCallID);
		super.onDestroy();
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        legLog("onNewIntent: callID="+getIntent().getStringExtra(Core.Extra.callID));
    }

    @Override
	protected void onStart()
	{
		super.onStart();
		// The proximity lock is counted only after the call has loaded, and onStop gives back
		// only a lock that was counted.
		proximityLockCounted = loadCall();
		if( proximityLockCounted)
			Core.changeProximityLock( 1);
	}
	@Override
	protected void onStop()
	{
        // The flag is cleared so that a second onStop without an onStart between them cannot
        // release the lock twice.
        if( proximityLockCounted)
            Core.changeProximityLock( -1);
        proximityLockCounted = false;
        if(wasKeyGuarded)
            Core.relockKeyguard();
		super.onStop();
		// A call that ended while the screen was going to the background closes the screen instead
		// of leaving it in the back stack.
		if( theCall != null
		  && theCall.getState() == Call.State.ENDED
		  && !isFinishing()
		) finish();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
        // The call is loaded again because a broadcast may have turned this screen into the
        // conference view. The jobID sent with the broadcast lets other screens for the same call
        // close themselves.
        if(loadCall()) {
            Core.broadcastCallUIActivated( theCallID, jobID);
            updateCurrentCallInfo();
            updateOtherCallsInfo();
        }
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onClick( View theButton)
	{
		switch( theButton.getId())
		{
		// In conference view theCall is null, so hangup ends every call attached to the
		// conference.
		case R.id.callHangup:
			if( theCall != null)
				theCall.disconnect(null);
			else
				Call.disconnectAllAttached();
			break;
		  case R.id.callDecline:  rejectCall(); break;

		  case R.id.callHoldResume:
			  if( theCall != null)
				  theCall.holdResume( theCall.getState()==Call.State.ONHOLD);
			     // This refresh runs even when theCall is null; only the holdResume call is
			     // guarded.
			     updateStatusButtons();
			  break;
            case R.id.callSpeaker:
                Call.setAudioLoud( !Call.getAudioLoud());
                updateStatusButtons();
                break;

		  case R.id.callMute:
			if( theCall != null) theCall.setMuted( !theCall.isMuted());
				 updateStatusButtons();
				 break;
		  // A plain accept also uses the "hold" mode.
		  case R.id.callAccept: acceptCall("hold"); break;
		  case R.id.callHoldAndAccept: acceptCall("hold"); break;
		  case R.id.callEndAndAccept: acceptCall("kill");break;
		  // The picked number is handled in onActivityResult, which starts a new outgoing call
		  // linked to this leg.
		  case R.id.callAddPerson: startActivityForResult( new Intent( this, ContactsActivity.class)
							.putExtra(Core.Extra.mode, "telnum"),
						REQUEST_CONTACT_FOR_ADD_PERSON); break;
		  case R.id.callRedirect: if( theCall != null && theCall.getState() == Call.State.INCOMING) doSelectRedirectionOption(); break;
		  // While the call is active the button opens the DTMF keypad; in any other state it opens
		  // the contacts tab of the main screen.
		  case R.id.callKeyPadOrNew: if( theCall != null && theCall.getState() == Call.State.ACTIVE)
													 startActivity( new Intent( this, SendDTMFActivity.class)
											.putExtra(Core.Extra.callID, theCall.getCallLeg()));
												 else
													 startActivity(new Intent( this, MainActivity.class).putExtra(MainActivity.Extra.jumpTo, MainActivity.TAG.contacts));
							 break;
          case R.id.callQuiet:
               // A checked box quiets the ringer and an unchecked one restarts it; the break sits
               // outside both ifs.
               if( theCall != null)
                   if( ((CompoundButton)findViewById( R.id.callQuiet)).isChecked())
                      Call.quietRinger(theCall);
                   else Call.startRinger(theCall);
                    break;
          case R.id.callMerge: mergeIncomingCall(); break;
          case R.id.btn_call_togsm: if( theCall != null) transferCallToGsm(); break;
          case R.id.callEndCallback: callBack(); break;
          case R.id.callEndCancel: finish(); break;
		}
	}

	private CallLegsAdapter theAdapter;

	/**
	 * Load the call and find out whether it's conference.
	 *
	 * @return true if call is loaded, false if should not continue.
	 */
	boolean loadCall()
	{
		// For example, theCallID "*" sets displayConference, clears theCall and returns true
		// without a lookup. An unknown ID finishes the screen and returns false, so callers skip
		// their updates.
		displayConference = conferenceCallID.equals( theCallID);
		if( displayConference)
			theCall = null;
		else
		if( (theCall = Call.getById( theCallID)) == null)
		{
			legLog( "CallID=" + theCallID + " is not found, finishing");
			if( !isFinishing()) finish();
			return false;
		}
		return true;
	}

    @Override
	protected void onProntoBroadcast( Context context, Intent intent)
	{
		String theAction = intent.getAction();
		String callLeg = intent.getStringExtra(Core.Extra.callID);
		if( !isFinishing())
		{
			// The proximity event carries no call ID, so it is handled first; its mode extra is
			// parsed as "true" or "false".
			if (theAction.equals( Core.Broadcast.proximityChanged)) {
				lockScreen (Boolean.parseBoolean (intent.getStringExtra (Core.Extra.mode)));
				return;
			}
			// callLeg may be null, and then the event counts as one for another call.
			if( !theCallID.equals( callLeg))
            {
                // Once the conference has gone, the conference view opens a screen for whichever
                // call remains and closes itself.
                if(displayConference && !Call.isConferenceActive())
                {
                    startActivityForAnyCall(this);
                    legLog("Conference has died, finishing");
                    finish();
                    return;
                }
                updateOtherCallsInfo();
			}
			else
			{
				if( theAction.equals( Core.Broadcast.callUIActivated))
				{
					// currently we just finish as the battle is over between UI's
					int activatedJobID = (int)intent.getLongExtra(Core.Extra.ID,0) ;
					if( activatedJobID != jobID)
					{
						legLog("CalLegActivity(" + activatedJobID + ") has been activated, finishing");
						finish();
					}
				}
				else
				if( theAction.equals( Core.Broadcast.callEnded)
				 && Call.findOtherCall( theCall) != null
                )
                {
                    // The other call's screen is opened only when this one is in the foreground,
                    // so a background screen does not pull another to the front.
                    if(isBaseResumed())
                        startActivityForAnyCall(this);
                    finish();
                }
				else
				if( theCall != null && theCall.getState() == Call.State.MIXED)
				{
					legLog( "Becoming the conference activity");
					theCallID = conferenceCallID;
					if( loadCall())
                    {
						updateCurrentCallInfo();
                        updateOtherCallsInfo();
                    }
				}
				else
					updateCurrentCallInfo();
			}
		}
	}

	private void updateOtherCallsInfo()
	{
		// In conference view the second argument is null; otherwise it is the conference marker.
		theAdapter.updateAll( Call.listAllCallIds( theCallID, displayConference ? null : conferenceCallID));
	}

	static int getColorForCall( Activity ctx, Call aCall)
	{
		Call.State theState = aCall.getState();
		// ACTIVE, MIXED, ENDED and any other state share the active color.
		return ctx.getResources().getColor(  theState == Call.State.INCOMING    ? R.color.callIncoming
		  : theState == Call.State.DIALING     ? R.color.callDialing
		  : theState == Call.State.ONHOLD      ? R.color.callHold
		  : R.color.callActive
		  );
	}
	static int getIconIdForCallState( Call aCall)
	{
		Call.State theState = aCall.getState();
		// For example, a MIXED call shows the mute icon when its conference audio is muted and the
		// merge icon otherwise; ACTIVE and ENDED calls fall through to the speaker icon.
		return theState == Call.State.INCOMING    ? R.drawable.call_icon_missed
		  : theState == Call.State.DIALING     ? R.drawable.call_icon_outgoing
		  : theState == Call.State.ONHOLD      ? R.drawable.call_hold
		  : theState == Call.State.MIXED       ?
				  aCall.isConferenceMuted() ? R.drawable.call_mute : R.drawable.call_merge
		  : R.drawable.call_speaker;
	}


	private static int toVisibility( boolean isVisible)
	{
		// GONE is used rather than INVISIBLE, so hidden button sets take no space in the layout.
		return isVisible ? View.VISIBLE : View.GONE;
	}

	protected void updateCurrentCallInfo()
	{
		// The flags are worked out from the call state and then drive every visibility below. For
		// example, an INCOMING call while another call is active shows hold-and-accept and
		// end-and-accept, hides plain accept and hangup, and enables merge.
		boolean isOutgoing     = false,
			    isIncoming     = false,
			    isEnded        = false,
			    isConnected    = false,
				isConference   = false,
                canMerge       = false;

		View theView = findViewById( R.id.callPeerInfo);
		theView.setVisibility( toVisibility( !displayConference));
		if( displayConference)
		{
			// In conference view isConference stays false once the conference has ended, which
			// hides control set 1.
			isConference = Call.isConferenceActive();
			postTimerUpdater();
		}
		else
		if( theCall != null)
		{
			ImageView peerImage = (ImageView) findViewById( R.id.callPeerInfoImage);
			((TextView) findViewById( R.id.callPeerInfoAddress)).setText(theCall.getPeerAddress());
            int callTypeResId = theCall.getPeerAddressTypeResId();
			((TextView) findViewById( R.id.callPeerInfoType)).setText( callTypeResId == 0 ? "" : getString( callTypeResId));
			((TextView) findViewById( R.id.callPeerInfoName)).setText( theCall.getPeerContact().getNonNullRealName());
			theCall.getPeerContact().loadPhoto( peerImage);
			isOutgoing  = theCall.getState() == Call.State.DIALING;
			isIncoming  = theCall.getState() == Call.State.INCOMING;
			isEnded     = theCall.getState() == Call.State.ENDED;
			// A held call counts as connected, so it keeps both control sets and the running
			// timer.
			isConnected = theCall.getState() == Call.State.ACTIVE
					   || theCall.getState() == Call.State.ONHOLD;
            }
            // This runs for both branches above; in conference view isIncoming is false, so merge
            // stays disabled.
            canMerge = (isIncoming && (Call.isConferenceActive()||Call.findActive()!=null));
            View incomingControls=findViewById(R.id.callIncomingControlSet);
            // On the keyguard only the lock-screen accept set is shown; otherwise the two normal
            // incoming sets are shown.
            incomingControls.setVisibility(toVisibility(isIncoming && !wasKeyGuarded));
            incomingControls=findViewById(R.id.callIncomingButtonSet);
            incomingControls.setVisibility(toVisibility(isIncoming && !wasKeyGuarded));
            findViewById( R.id.callIncomingInLockScreenButtonSet).setVisibility(toVisibility(isIncoming && wasKeyGuarded));

		findViewById( R.id.callEndButtonSet).setVisibility( toVisibility( isEnded));

		// theCall is null in conference view.
		Call otherCall = Call.findOtherCall( theCall);

		findViewById( R.id.callControlSet1).setVisibility( toVisibility( isConnected | isOutgoing | isConference));

		findViewById( R.id.callControlSet2).setVisibility( toVisibility( isConnected | isOutgoing));
		findViewById( R.id.callHangup).setVisibility( toVisibility( !( isIncoming || isEnded)));

		if( isIncoming)
        {
            findViewById( R.id.callHoldAndAccept).setVisibility( toVisibility( otherCall != null));
            findViewById( R.id.callEndAndAccept).setVisibility( toVisibility( otherCall != null));
            findViewById( R.id.callAccept).setVisibility( toVisibility( otherCall == null));
            ((TextView) findViewById( R.id.callTitleText)).setText( getString(R.string.callTitleIncoming));
        }
        else if( isOutgoing)
        {
            ((TextView) findViewById( R.id.callTitleText)).setText(getString(R.string.callTitleDialing));
        }
        else if( isConnected)
			postTimerUpdater();

		else if( isEnded)
		{
			((TextView) findViewById( R.id.callTitleText)).setText( getString(R.string.callTitleEnded));
			initEndedCall();
		}

        findViewById( R.id.callMerge).setEnabled(canMerge);
        updateStatusButtons();
	}
    private void setCompoundIcon(int buttonId, int resourceId)
    {
        // The null check lets this run on a layout that lacks the button; the icon is placed above
        // the text.
        Button theButton = (Button) findViewById(buttonId);
        if(theButton != null)
            theButton.setCompoundDrawablesWithIntrinsicBounds(0, resourceId,0,0);
    }
    boolean isActiveCall()
    {
        return theCall != null && theCall.getState() == Call.State.ACTIVE;
    }

	protected void updateStatusButtons()
	{
        setCompoundIcon(R.id.callHoldResume, (theCall != null && theCall.getState()==Call.State.ONHOLD) ? R.drawable.call_hold_on : R.drawable.call_hold);
        // The speaker state comes from Call.getAudioLoud and not from theCall, so it shows even in
        // conference view.
        setCompoundIcon(R.id.callSpeaker, Call.getAudioLoud() ? R.drawable.call_speaker_on : R.drawable.call_speaker);
        setCompoundIcon(R.id.callMute, (theCall != null && theCall.isMuted()) ? R.drawable.call_mute_on : R.drawable.call_mute);
        setCompoundIcon(R.id.callKeyPadOrNew, isActiveCall() ? R.drawable.call_keypad : R.drawable.call_newcall);
        ((Button) findViewById(R.id.callKeyPadOrNew)).
            setText(isActiveCall() ? R.string.callKeypadButton : R.string.callNewCallButton);
	}

    @Override
	public void actionConfirmed( int code)
	{
		switch( code)
		{
		  case ACTION_REDIRECT_VOICEMAIL:
			if( theCall != null)
			{
				// The call is redirected to the "#voicemail" target and the screen closes at once.
				theCall.redirect( "#voicemail");
				finish();
			}
			break;
		  case ACTION_REDIRECT_CONTACTS:
			startActivityForResult( new Intent( this, ContactsActivity.class)
							.putExtra(Core.Extra.mode, "telnum"),
						REQUEST_CONTACT_FOR_REDIRECT);
			break;

		  // The typed address comes back through textAddressEntered.
		  case ACTION_REDIRECT_TEXT: enterTextAddress( null); break;
		}
	}

	@Override
	public void actionCancelled() { }

	@Override
	protected void textAddressEntered( String theAddress)
	{
		if( theCall != null) theCall.redirect( theAddress);
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data)
	{
		// The picked address arrives in the Core.Extra.email extra; data is null when the picker
		// returns nothing.
		String theAddress = data == null ? null : data.getStringExtra( Core.Extra.email);
		if( resultCode == Activity.RESULT_OK)
		{
			if( requestCode == REQUEST_CONTACT_FOR_REDIRECT)
			{
				// The call may have ended while the picker was open.
				if( theAddress != null && theCall != null)
					theCall.redirect( theAddress);
			}
			else
			if( requestCode == REQUEST_CONTACT_FOR_ADD_PERSON)
			{
				if( theAddress != null)
					Call.startOutgoing( theAddress, theCall == null ? "" : theCall.getCallLeg());
			}
		}
	}

	private void acceptCall(String acceptMode)
	{
		if( theCall != null)
            theCall.acceptIncoming(acceptMode);
	}
	private void rejectCall()
	{
		if( theCall != null)
			theCall.rejectIncomingAndKill( 603);
	}

    private void transferCallToGsm()
    {
        // On success the toast shows and the screen closes even when theCall is null; otherwise an
        // error alert is shown and the screen stays.
        if( Core.canTransferCallsToGsm())
        {
            if( theCall != null)
                theCall.transferToGSM();
            Alerts.showLongToast(this,getString(R.string.transfer_to_gsm_info));
            finish();
        }
        else
            showErrorAlert(R.string.transfer_to_gsm_fail,null);
    }

	/**
	 * The flag keeps at most one updater pending. It re-posts itself every 1000 ms while the call
	 * is active or on hold, and always in conference view, and stops once the call reaches any
	 * other state or the screen is destroyed.
	 */
	private void postTimerUpdater()
	{
		if( !timerUpdaterPosted)
		{
			timerUpdaterPosted = true;
			uiHandler.postDelayed( new Runnable()
								{
									@Override
                                    public void run()
									{
										// The flag is cleared first so that the postTimerUpdater
										// call below can queue the next tick.
										timerUpdaterPosted = false;
										// theCall is null only in conference view, so the
										// conference branch uses Call.getConferenceTime for the
										// title.
										if( theCall == null
										 || theCall.getState() == Call.State.ACTIVE
										 || theCall.getState() == Call.State.ONHOLD
										)
										{
											callTitleText.setText(
												getString( theCall == null ? R.string.callTitleConference : R.string.callTitleConnected,
											  TimeUtils.getPrintableCallDuration(
												theCall == null ? Call.getConferenceTime()
												: theCall.getCallDurationTime()))
										   );
											postTimerUpdater();
										}
									}
								}
							  , 1000
								);
		}
	}
	private void initEndedCall()
	{
		// For example, a call closed from this side has no error code shown and finishes after
		// 2000 ms. A call that ended remotely with no filtered code finishes after 5000 ms. With a
		// code, the text is shown and the screen stays until callback or cancel.
		if( !endedInited && theCall != null)
		{
			endedInited = true;
			String finalErrorCode = theCall.getActivelyClosed() ? null : theCall.getFilteredFinalErrorCode();
			if( finalErrorCode != null)
			((TextView) findViewById( R.id.callEndErrorText)).setText( finalErrorCode);

            if( finalErrorCode == null)
                new Handler().postDelayed( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        legLog("CallEnd delayed started");
                        finish();
                    }
                } , theCall.getActivelyClosed() ? 2000L : 5000L
                );
		}
	}
	private void callBack()
	{
        // The new call gets its own screen, and this ended screen stays until it finishes.
        if(theCall!=null)
            startNewCall(this, theCall.getPeerAddress(),false);
	}

	private View screenLock;
	private void lockScreen(boolean doLock)
	{
		DebugLog.info( "screen lock set to " + doLock);
		// not inflated when onCreate finished early without a call ID
		if( screenLock != null)
			screenLock.setVisibility( doLock ? View.VISIBLE : View.GONE);
	}


	private void doSelectRedirectionOption()
		{
		// The three items carry the ACTION_REDIRECT codes that come back in actionConfirmed.
		redirectOptionsSelector.showAction(	 R.string.callRedirectActionTitle,
											 true,
											 new ActionItem( this, ACTION_REDIRECT_VOICEMAIL,
																   R.string.callTargetVoicemail),
											 new ActionItem( this, ACTION_REDIRECT_CONTACTS,
																   R.string.callTargetContacts),
											 new ActionItem( this, ACTION_REDIRECT_TEXT,
																   R.string.callTargetText)
						                  );
		}

		private void mergeIncomingCall()
		{
			if( theCall != null && theCall.getState() == Call.State.INCOMING)
			{
				// If a conference exists, the incoming call joins it. Otherwise it is accepted
				// with the active call's leg as the mode, in place of "hold" or "kill".
				if( Call.isConferenceActive())
					theCall.attachToConference( null);
				else
				{
					Call otherCall = Call.findActive();
					if( otherCall != null)
						theCall.acceptIncoming( otherCall.getCallLeg());
				}
			}
		}

		private void mergeOtherCall( Call aCall)
		{
			// A call picked from the list joins the existing conference. Without a conference it
			// joins this screen's call, but only when that call is active or on hold; otherwise
			// nothing happens.
			if( aCall != null)
			{
				if( Call.isConferenceActive())
					aCall.attachToConference( null);
				else if (theCall != null && (theCall.getState() == Call.State.ACTIVE
											|| theCall.getState() == Call.State.ONHOLD)
												)
					aCall.attachToConference( theCall.getCallLeg());
			}
		}


		/**
		 * Adapter for viewing call legs as a list.
		 */
		public static class CallLegsAdapter extends ArrayAdapter<String>
		{
			public CallLegsAdapter( BaseActivity context)
			{
				// The resource ID goes to the superclass, but getView inflates the rows itself.
				super( context, R.layout.call_leg_info_small);
				theActivity = context;
				mInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
			}

			public void updateAll( List<String> theList)
			{
				DebugLog.info( "refreshing line list, size=" + theList.size());
				// Notification is paused while clearing and adding, so the list redraws once;
				// notifyDataSetChanged turns it back on.
				setNotifyOnChange( false);
				clear();
				for (String callID : theList)
				{
					add(callID);
				}
				theActivity. listViewChanged();
				notifyDataSetChanged();
			}

			@Override
			public View getView( int thePosition, View convertView, ViewGroup theParent)
			{
				View theView;
				if( convertView != null) theView = convertView;
				else theView = mInflater.inflate(R.layout.call_leg_info_small, null);

				// This guards positions outside the current item count.
				if( thePosition < getCount())
				{
					String aCallId = getItem( thePosition);
					DebugLog.info( "line list element:" + aCallId);
					// The conference row gets the group photo and the merge icon instead of a call
					// lookup.
					if( CallLegActivity.conferenceCallID.equalsIgnoreCase( aCallId))
					{
						((TextView) theView.findViewById( R.id.callOtherInfoText)).setText( R.string.callConferenceName);
						((ImageView) theView.findViewById( R.id.callOtherInfoState))
								.setImageResource( R.drawable.call_merge)
                                    ;
						CGPContact.loadGroupPhoto(  (ImageView) theView.findViewById( R.id.callOtherInfoImage));
					}
					else
					{
						Call aCall = Call.getById( aCallId);
						// A call that has vanished since the last update leaves the row with
						// whatever a recycled view already held.
						if( aCall != null)
						{
							((TextView) theView.findViewById( R.id.callOtherInfoText)).setText(aCall.getDisplayName());
							((ImageView) theView.findViewById( R.id.callOtherInfoState))
									.setImageResource( getIconIdForCallState( aCall))
                                        ;
							CGPContact.loadPhoto( aCall.getPeerContact(), (ImageView) theView.findViewById( R.id.callOtherInfoImage));
						}
					}
				}
				return theView;
			}

			private BaseActivity theActivity;
			private LayoutInflater mInflater = null;

		}

	@Override
	public void onItemClick( AdapterView<?> parent, View theView, int itemPosition, long itemID)
	{
		Call aCall;
		String aCallId = this.theAdapter.getItem( itemPosition);
		// The conference row opens the conference view. An ID that no longer resolves is ignored,
		// as is a tap on a conference member.
		if( conferenceCallID.equals( aCallId))
			aCall = null;
		else
			if( (aCall = Call.getById( aCallId)) == null)
				return;

		if( aCall == null || aCall.getState() != Call.State.MIXED)
        {
            // A held call is resumed before its screen opens.
            if(aCall!=null && aCall.getState()==Call.State.ONHOLD)
                aCall.holdResume(true);
            startActivity( new Intent(this,CallLegActivity.class)
                        .putExtra(Core.Extra.callID, aCallId));
        }
	}

	@Override
	public void onCreateContextMenu( ContextMenu theMenu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu (theMenu, v, menuInfo);
		String aCallId = theAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo)
														   .position);
		Call aCall = Call.getById( aCallId);
		if( aCall != null)
		{
			// A conference member gets mute or unmute, chosen by its current muted state, plus the
			// mixed items. Active and held calls get the active items, and every call that
			// resolves gets hangup and a header.
			if( aCall.getState() == Call.State.MIXED)
			{
				getMenuInflater().inflate( (aCall.isConferenceMuted() ? R.menu.call_menu_unmute : R.menu.call_menu_mute), theMenu);
				getMenuInflater().inflate( R.menu.call_menu_mixed, theMenu);
			}
			else
			if( aCall.getState() == Call.State.ACTIVE || aCall.getState() == Call.State.ONHOLD)
				getMenuInflater().inflate( R.menu.call_menu_active, theMenu);
			getMenuInflater().inflate( R.menu.call_menu_hangup, theMenu);
			theMenu.setHeaderTitle(aCall.getDisplayName());
		}
	}
	@Override
	public boolean onContextItemSelected( MenuItem item)
	{
		String aCallId = theAdapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo())
														   .position);

		Call aCall;
		if( conferenceCallID.equals( aCallId))
			aCall = null;
		else
			if( (aCall = Call.getById( aCallId)) == null)
			{
				DebugLog. err( "onContextItemSelected: null", null);
				return false;
			}
		DebugLog. info( "onContextItemSelected:" + aCallId);

		switch( item.getItemId())
		{
		  case R.id.callMenuHangup:
			  // On the conference row aCall is null, so hangup ends every call attached to the
			  // conference.
			  if( aCall == null)
				  Call.disconnectAllAttached();
			  else
				  aCall.disconnect( null);
				  break;
		  case R.id.callMenuDisplay:
				if( aCall == null || aCall.getState() != Call.State.MIXED)
					startActivity( new Intent(this,CallLegActivity.class)
								.putExtra(Core.Extra.callID, aCallId));
                break;
		  case R.id.callMenuSplit: if( aCall != null) aCall.detachFromConference( true); break;
		  case R.id.callMenuMerge: mergeOtherCall( aCall); break;
		  case R.id.callMenuMute: if( aCall != null) aCall.setConferenceMuted( true); break;
		  case R.id.callMenuUnMute: if( aCall != null) aCall.setConferenceMuted(  false); break;
                    case R.id.callMenuTransfer:
                        // theCall is transferred together with the list call; on the conference
                        // row aCall is null.
                        if( theCall != null) theCall.transferCalls(  aCall); break;
		default:
			return super.onContextItemSelected( item);
		}
		return true;
	}

	public static void startActivityForAnyCall( Activity ctx)
	{
		// Passing null lets any remaining call be chosen. A call in the MIXED state opens the
		// conference view rather than its own leg, and with no call left nothing starts.
		Call theCall = Call.findOtherCall( null);
		if( theCall != null)
		{
			String callID = theCall.getState() == Call.State.MIXED ? conferenceCallID
														  : theCall.getCallLeg();
			DebugLog. info( "starting activity for callID=" + callID);
			ctx.startActivity( new Intent(ctx, CallLegActivity.class)
								.putExtra(Core.Extra.callID, callID));
		}
	}

    /*
     *
     * Sliding Tab
     */

    @Override
    public void onTrigger(View v, int whichHandle) {
       // Handle 0 accepts with the "hold" mode and any other handle rejects; the slider is reset
       // afterwards so it can be used again.
       if (whichHandle == 0) { // accept call
           acceptCall("hold");
       } else { // declined
           rejectCall();
       }
        callAcceptOrDeclineSlider.resetView();
    }
}
