/*
 * Builds a static "powered by" screen: a logo and four buttons whose widths scale with the
 * configured horizontal factor. Each button click hands a phone number, an email address or a
 * store link to other apps through an intent. Apart from the inflated view and the config
 * reference, nothing is kept after onCreateView returns.
 */
package com.solrafen.snappii.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.Utils;

public class PoweredByTabFragment extends SnappiiBaseFragment {

    private static final String TAG = PoweredByTabFragment.class.getName();
    private View view;
    private Config config;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.poweredby, container, false);
        try {
            // find our items
            config = SnappiiApplication.getConfig();
            ImageView imgLogo = (ImageView) view.findViewById(R.id.img_powered_logo);


            // scale the widths by the configured horizontal factor
            ViewGroup.LayoutParams p = imgLogo.getLayoutParams();
            // Every width here is a design size times config.getScaleX(), in pixels. For example,
            // a scale of 1.5 gives 450 for the logo and 195 for the call and email buttons. The
            // cast truncates, so 130 × 1.25 = 162.5 becomes 162.
            p.width = (int) (300 * config.getScaleX());
            imgLogo.setLayoutParams(p);

            // handle calling
            SystemButton btnCall = (SystemButton) view.findViewById(R.id.btn_poweredby_call);
            btnCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW on a tel: URI opens the dialer with the number filled in; the
                    // user still has to place the call.
                    Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:(555) 010 0199"));
                    startActivity(callIntent);
                }
            });

            p = btnCall.getLayoutParams();
            p.width = (int) (130 * config.getScaleX());
            btnCall.setLayoutParams(p);


            // handle email
            SystemButton btnEmail = (SystemButton) view.findViewById(R.id.btn_poweredby_email);
            btnEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_SEND with text/plain and EXTRA_EMAIL fills in the recipient. The
                    // chooser lets the user pick a sending app each time.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                }
            });
            p = btnEmail.getLayoutParams();
            p.width = (int) (130 * config.getScaleX());
            btnEmail.setLayoutParams(p);

            SystemButton btnAppTest = (SystemButton) view.findViewById(R.id.btn_poweredby_apptester);
            btnAppTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The market: scheme opens the details page for this package in an installed
                    // app-store app.
                    Intent myIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.solrafen.snappii"));
                    startActivity(myIntent);
                }
            });
            p = btnAppTest.getLayoutParams();
            p.width = (int) (300 * config.getScaleX());
            btnAppTest.setLayoutParams(p);

            SystemButton btnAppStore = (SystemButton) view.findViewById(R.id.btn_poweredby_appstore);
            btnAppStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This https link opens in a browser or in any app that handles such links.
                    Intent myIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://market.android.com/developer?pub=SamplePublisher"));
                    startActivity(myIntent);
                }
            });
            p = btnAppStore.getLayoutParams();
            p.width = (int) (300 * config.getScaleX());
            btnAppStore.setLayoutParams(p);

            localize(view);
        } catch (Exception exc) {
            Log.e(TAG, "PoweredBy tab activity", exc);
        }
        return view;
    }

    private void localize(View view) {
        // Each button's text is replaced with the localized string for the key paired with its id.
        Utils.localizeView(view, R.id.btn_poweredby_call, "poweredByCallUsButton");
        Utils.localizeView(view, R.id.btn_poweredby_email, "poweredByEmailUsButton");
        Utils.localizeView(view, R.id.btn_poweredby_appstore, "poweredByBrowseSnappiiAppsButton");
        Utils.localizeView(view, R.id.btn_poweredby_apptester, "poweredByBuildFreeAppButton");
    }

}
