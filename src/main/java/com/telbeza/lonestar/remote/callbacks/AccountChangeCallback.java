/*
 * Turns the broadcast sent once the user's profile is fetched into a call of onAccountChanged, the
 * action being fixed by the constructor.
 */
package com.telbeza.lonestar.remote.callbacks;

import android.content.Context;
import android.content.Intent;

import com.telbeza.lonestar.receivers.BaseReceiver;

/**
 * Called when UserInfoFetcherService has fetched the user's profile.
 */
public abstract class AccountChangeCallback extends BaseReceiver {

    public AccountChangeCallback() {
        super("com.telbeza.lonestar.USER_INFO_FETCHED");
    }

    public abstract void onAccountChanged();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not read, so the subclass gets no profile data here.
        onAccountChanged();
    }
}
