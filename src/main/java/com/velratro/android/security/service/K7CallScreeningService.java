package com.velratro.android.security.service;

import android.content.Context;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import androidx.annotation.NonNull;

import com.velratro.android.security.privacy.PrivacyConfig;
import com.velratro.android.security.privacy.PrivacyListActivity;
import com.velratro.android.security.util.ApiHelper;
import com.velratro.android.security.util.BFUtils;

/**
 * Bound by the system for each call while the app holds the call-screening role (Q+) or is the
 * default dialer (N..P). An incoming call is rejected when call filtering is on and the stored mode
 * and lists say so; a withheld number is rejected when unknown-number blocking is on. A rejected
 * call is recorded in the blocked history.
 */
public class K7CallScreeningService extends CallScreeningService {

    @Override
    public void onScreenCall(@NonNull Call.Details callDetails) {
        Context context = ApiHelper.applicationContext(this);
        boolean block = false;
        // Outgoing calls (screened from Q on) are always let through.
        boolean incoming = !BFUtils.isAtleastQ() || callDetails.getCallDirection() == Call.Details.DIRECTION_INCOMING;
        PrivacyConfig config = PrivacyConfig.load(context);
        Uri handle = callDetails.getHandle();
        String number = handle == null ? "" : handle.getSchemeSpecificPart();
        if (incoming && config.isCallFilteringEnabled()) {
            if (number.length() == 0) {
                block = config.isUnknownCallFilterEnabled();
            } else {
                switch (config.getCallFilteringMode()) {
                    case BlackList:
                        block = BFUtils.phoneNumberInList(number, config.getCallBlackList());
                        break;
                    case WhiteList:
                        block = !BFUtils.phoneNumberInList(number, config.getCallWhiteList());
                        break;
                    case ContactOnly:
                        block = PrivacyListActivity.getContactName(context, number) == null;
                        break;
                    default:
                        break;
                }
            }
        }
        if (block)
            PrivacyConfig.addBlockedCall(context, number);

        CallScreeningService.CallResponse.Builder builder = ApiHelper.newCallResponseBuilder();
        builder.setDisallowCall(block);
        builder.setRejectCall(block);
        builder.setSkipNotification(block);
        ApiHelper.respondToCall(this, callDetails, builder.build());
    }
}
