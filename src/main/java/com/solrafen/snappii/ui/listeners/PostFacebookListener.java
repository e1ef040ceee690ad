/*
 * Shares a plain-text message by aiming the send intent at the Facebook app's package and handing
 * it to Utils.runExternalApp with the display name "Facebook".
 */
package com.solrafen.snappii.ui.listeners;

import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.utils.Utils;

public class PostFacebookListener implements Executor {

    public static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";

    private String text;
    private Context context;

    public PostFacebookListener(Context context, String text) {
        this.text = text;
        this.context = context;
    }


    @Override
    public void execute() {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        // setPackage limits the share to that single app instead of letting any app that accepts
        // text/plain handle it.
        share.setPackage(FACEBOOK_PACKAGE_NAME);
        share.putExtra(android.content.Intent.EXTRA_TEXT, text);
        Utils.runExternalApp(context, "Facebook", share);
    }
}
