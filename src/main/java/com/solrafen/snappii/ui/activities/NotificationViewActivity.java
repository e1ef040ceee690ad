/*
 * Shows one notification from the launching intent's extras. The text is always set. The image
 * view and the open-link button are made visible only when their extras are non-blank. The image
 * is loaded into its view by the application's drawable manager. The button hands the URL to
 * whichever activity handles ACTION_VIEW for it.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Opened from a push notification: shows its text and image, and opens its link on request.
 * Extras: "text", "url", "image" (an image URL).
 */
public class NotificationViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_view);

        Intent intent = getIntent();
        final String text = intent.getStringExtra("text");
        final String url = intent.getStringExtra("url");
        final String image = intent.getStringExtra("image");

        ((TextView) findViewById(R.id.txt_notification)).setText(text);

        // With a blank or absent "image" extra the image view is left with the visibility the
        // layout gives it; StringUtils.isNotBlank treats null, "" and whitespace alike.
        if (StringUtils.isNotBlank(image)) {
            ImageView imageView = (ImageView) findViewById(R.id.img_notification);
            imageView.setVisibility(View.VISIBLE);
            SnappiiApplication.getInstance().getDrawableManager().fetchDrawableOnThread(image, imageView);
        }

        // The button gets its text, visibility and listener only here, so without a URL it stays
        // as the layout defines it.
        if (StringUtils.isNotBlank(url)) {
            Button btnOpen = (Button) findViewById(R.id.btn_notification_open);
            btnOpen.setText(Utils.getLocalString("notificationOpenLinkButton", "Open link"));
            btnOpen.setVisibility(View.VISIBLE);
            btnOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured url is parsed but not checked, and the system chooses the
                    // handler from its scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            });
        }
    }
}
