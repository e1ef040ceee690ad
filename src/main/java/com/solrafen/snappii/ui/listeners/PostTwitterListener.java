/*
 * Builds a plain-text ACTION_SEND intent tied to a single package and passes it, labelled
 * "Twitter", to Utils.runExternalApp; the text is fixed when the listener is built.
 */
package com.solrafen.snappii.ui.listeners;

import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.utils.Utils;

/**
 * Shares plain text through the Twitter app only, as PostFacebookListener does through Facebook's.
 */
public class PostTwitterListener implements Executor {

    /**
     * With setPackage, the intent can resolve only to activities in this package.
     */
    public static final String TWITTER_PACKAGE_NAME = "com.twitter.android";

    private final String text;
    private final Context context;

    public PostTwitterListener(Context context, String text) {
        this.text = text;
        this.context = context;
    }

    @Override
    public void execute() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.setPackage(TWITTER_PACKAGE_NAME);
        share.putExtra(Intent.EXTRA_TEXT, text);
        Utils.runExternalApp(context, "Twitter", share);
    }
}
