/*
 * Turns phone call broadcasts into call-lifecycle callbacks that subclasses override: ringing,
 * outgoing start, missed call, and the end of an incoming or outgoing call. onReceive records the
 * dialed number from outgoing-call broadcasts and maps phone-state strings to TelephonyManager
 * states for onCallStateChanged. onCallStateChanged compares each state with the last one seen.
 * That state, along with the number, start time and call direction, is static, so it carries over
 * between broadcasts even when each one is handled by a new receiver instance.
 */
package com.gartadex.app.djmix.vip.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

public class PhoneStateReceiver extends BroadcastReceiver {
    private static String phoneNumber;
    private static Date callStartDate;
    private static boolean isIncomingCall;
    /**
     * Starts at IDLE, so a first IDLE broadcast is ignored as no change.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
            // Stored in the static field so that the later OFFHOOK state reports this number to
            // onOutgoingCallStarted.
            phoneNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
        } else {
            String phoneState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            // This local shadows the static field. It is passed on as number, and only the RINGING
            // case copies it into the static field.
            String phoneNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

            // A state string matching none of the three below leaves CALL_STATE_IDLE.
            int state = TelephonyManager.CALL_STATE_IDLE;

            if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                state = TelephonyManager.CALL_STATE_IDLE;

            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

                state = TelephonyManager.CALL_STATE_OFFHOOK;

            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                state = TelephonyManager.CALL_STATE_RINGING;
            }

            onCallStateChanged(context, state, phoneNumber);
        }

    }

    //Derived classes should override these to respond to specific events of interest
    protected void onRinging(Context ctx, String number, Date start) {
    }

    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
    }

    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
    }

    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
    }

    protected void onMissedCall(Context ctx, String number, Date start) {
    }

    // Deals with actual events
    public void onCallStateChanged(Context context, int state, String number) {
        if (lastState == state) {
            //No change, debounce extras
            return;
        }
        // IDLE→RINGING→IDLE gives onRinging, then onMissedCall. IDLE→RINGING→OFFHOOK→IDLE gives
        // onRinging, nothing at pickup, then onIncomingCallEnded, because isIncomingCall stays
        // true. IDLE→OFFHOOK→IDLE gives onOutgoingCallStarted, then onOutgoingCallEnded.
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncomingCall = true;
                callStartDate = new Date();
                phoneNumber = number;
                onRinging(context, phoneNumber, callStartDate);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    //Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
                    isIncomingCall = false;
                    callStartDate = new Date();
                    onOutgoingCallStarted(context, phoneNumber, callStartDate);
                }

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup-  a miss
                    onMissedCall(context, phoneNumber, callStartDate);
                } else if (isIncomingCall) {
                    onIncomingCallEnded(context, phoneNumber, callStartDate, new Date());
                } else {
                    onOutgoingCallEnded(context, phoneNumber, callStartDate, new Date());
                }
                break;
        }

        // Updated after the switch so each case can still compare against the previous state.
        lastState = state;
    }
}
