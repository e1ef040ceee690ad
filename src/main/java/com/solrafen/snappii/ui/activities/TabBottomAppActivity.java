/*
 * Hosts one app. onCreate registers the navigation receiver and sets up location, then loadApp
 * chains two backend calls: first the config, then the localizable strings. Only after both does
 * onAppLoaded build the tab bar through renderApp. Config, user and strings are shared through
 * SnappiiApplication, which is cleared before loading and read later by renderApp and the options
 * menu. The selected tab survives recreation through the saved state and is clamped whenever the
 * tabs are rebuilt. Back pops the fragment back stack first, then the form stack, and only then
 * leaves.
 */
package com.solrafen.snappii.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.solrafen.snappii.GCMIntentService;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.broadcastreceiver.SnappiiActionBroadcastReceiver;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SHttpException;
import com.solrafen.snappii.preview.PreviewActivity;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.fragments.PoweredByTabFragment;
import com.solrafen.snappii.ui.fragments.UpdateUserFragment;
import com.solrafen.snappii.ui.listeners.LoginClickListener;
import com.solrafen.snappii.ui.listeners.LogoutClickListener;
import com.solrafen.snappii.ui.view.CustomProgressDialog;
import com.solrafen.snappii.ui.view.SFormValue;
import com.solrafen.snappii.ui.view.SignUpPopupReminder;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs one app: loads its config and localizable strings from the backend, then shows its forms
 * in the tab content above a bar of bottom tabs. Started from the preview with the extras "appid"
 * (int), "appname", "appversion", "itunesversion" and "isFinished" ("true"/"false"); without them
 * (a built app) it runs the app of R.integer.appDbId. Form navigation arrives as
 * SnappiiActionBroadcastReceiver broadcasts; back returns to the previous form.
 */
public class TabBottomAppActivity extends AppCompatActivity {
    private static final String TAG = TabBottomAppActivity.class.getSimpleName();
    private static final String SELECTED_TAB_KEY = "selectedTab";
    /**
     * Request code that onRequestPermissionsResult matches to recognise the location permission
     * answer.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    private NewSnappiiRequestor requestor;
    private SnappiiActionBroadcastReceiver actionReceiver;
    private CustomProgressDialog progressDialog;
    private LinearLayout tabBar;
    /**
     * Config tabs in bar order; a bar index equal to its size stands for the powered-by tab.
     */
    private List<SnappiiButton> tabs = new ArrayList<SnappiiButton>();
    /**
     * Index into the bar's views; it can exceed the current tab count after a reload, which is why
     * renderApp clamps it.
     */
    private int selectedTab;
    /**
     * Set by loadApp and read by leave() to decide whether to return to PreviewActivity.
     */
    private boolean openedFromPreview;
    private int appDbId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_bottom_app);
        tabBar = (LinearLayout) findViewById(R.id.tab_bar);
        if (savedInstanceState != null) {
            // Restored before loadApp, so the first renderApp reopens the tab that was showing.
            selectedTab = savedInstanceState.getInt(SELECTED_TAB_KEY);
        }

        // getAppConfigExt parses the config with this requestor's context, which must be an Activity.
        requestor = new NewSnappiiRequestor(this);
        actionReceiver = new SnappiiActionBroadcastReceiver(this);
        // Registered for the activity's whole life and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver,
                new IntentFilter(SnappiiActionBroadcastReceiver.INTENT_ACTION));

        // When permission is already held, location updates start now; otherwise they are switched
        // on once the permission dialog answers.
        if (LocationUtils.hasLocationPermission(this)) {
            SnappiiApplication.getInstance().setLocationUpdateEnabled(true);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
        loadApp();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // Without a granted permission this requests nothing.
            SnappiiApplication.getInstance().setLocationUpdateEnabled(true);
        }
    }

    private void loadApp() {
        Bundle extras = getIntent().getExtras();
        // Only the presence of "appid" decides preview mode; a missing "isFinished" gives false,
        // because Boolean.parseBoolean(null) is false and only a case-insensitive "true" gives
        // true.
        openedFromPreview = extras != null && extras.containsKey("appid");
        String appVersion;
        String iTunesVersion;
        boolean isFinished;
        if (openedFromPreview) {
            appDbId = extras.getInt("appid");
            appVersion = extras.getString("appversion");
            iTunesVersion = extras.getString("itunesversion");
            isFinished = Boolean.parseBoolean(extras.getString("isFinished"));
            if (StringUtils.isNotBlank(extras.getString("appname"))) {
                setTitle(extras.getString("appname"));
            }
        } else {
            // For a built app the iTunes version sent to the backend is simply the build version.
            appDbId = getResources().getInteger(R.integer.appDbId);
            appVersion = Utils.getBuildVersion(this);
            iTunesVersion = appVersion;
            isFinished = false;
        }

        // Nothing of a previously run app is shown while this one loads.
        SnappiiApplication.setConfig(null);
        SnappiiApplication.getInstance().clearAppData();
        // Dismissed by onAppLoaded or showLoadError, whichever the load ends in.
        progressDialog = CustomProgressDialog.show(this, getString(R.string.loadingAppMessage), true);
        try {
            // Failure can come two ways: asynchronously through onError, or as an IOException
            // thrown while starting the request. Both lead to showLoadError.
            requestor.getAppConfigExt(appDbId, appVersion, iTunesVersion, openedFromPreview, isFinished, new BaseAsyncHandler<Config>() {
                @Override
                public void onSuccess(Config config) {
                    SnappiiApplication.setConfig(config);
                    // Strings are requested only after the config is stored, so onAppLoaded always
                    // runs with a config set.
                    loadLocalization();
                }

                @Override
                public void onError(Exception e) {
                    showLoadError(e);
                }
            });
        } catch (IOException e) {
            showLoadError(e);
        }
    }

    /**
     * The app's strings: the R.string texts, replaced by the ones the backend has for this app.
     */
    private void loadLocalization() {
        // Starts from the R.string defaults; putAll lets each backend key override the default of
        // the same name. Every failure path still calls onAppLoaded with the defaults, so a failed
        // strings request never stops the app from showing.
        final Map<String, String> strings = Utils.getLocalizationMap(this);
        try {
            requestor.getLocalizableStrings(appDbId, new BaseAsyncHandler<Map<String, String>>() {
                @Override
                public void onSuccess(Map<String, String> result) {
                    strings.putAll(result);
                    onAppLoaded(strings);
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "Localizable strings not loaded", e);
                    onAppLoaded(strings);
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "Localizable strings not loaded", e);
            onAppLoaded(strings);
        }
    }

    private void onAppLoaded(Map<String, String> strings) {
        // Stored before the finishing check, so the application gets the strings even when this
        // activity is already gone.
        SnappiiApplication.getInstance().setLocalizationStrings(strings);
        // A callback can arrive after the user left, and then no dialog or view of this activity
        // may be touched.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Once per installation: the push host's registration id is kept by GCMIntentService.onRegistered.
        if (PreferencesDelegate.getSharedPreferences("appconfig").getString("registration_id", null) == null) {
            GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
        }
        dismissProgress();
        renderApp();
        // Makes onPrepareOptionsMenu run again, now with a config loaded, so the login items can
        // show.
        invalidateOptionsMenu();
        // The user is compared by identity with the EMPTY_USER sentinel, as elsewhere in this
        // class.
        if (SnappiiApplication.getInstance().getUserInfo() == SnappiiApplication.EMPTY_USER && LoginUtils.isSignUpEnabled()) {
            new SignUpPopupReminder(this).show();
        }
    }

    private void showLoadError(Exception e) {
        Log.e(TAG, "App " + appDbId + " not loaded", e);
        // The error is logged even when the activity is already finishing; only the UI is skipped.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        dismissProgress();
        String message = getString(R.string.appLoadErrorMessage);
        // The server's own message goes on a second line, and only when it is non-blank.
        if (e instanceof SHttpException && StringUtils.isNotBlank(((SHttpException) e).getSnappiiMessage())) {
            message += "\n" + ((SHttpException) e).getSnappiiMessage();
        }
        // The dialog cannot be cancelled, so OK, which leaves the app, is the only way out of a
        // failed load.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leave();
                    }
                })
                .show();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared so that later calls, for instance from onDestroy, do nothing.
        progressDialog = null;
    }

    /**
     * Builds the bottom tabs from the config (plus the "powered by" tab when the config asks for it)
     * and shows the selected one from its first form.
     */
    public void renderApp() {
        // Public so FormFragment can rebuild the tabs after a login or sign-up. With no config yet
        // loaded it does nothing.
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return;
        }
        tabs = new ArrayList<SnappiiButton>(config.getTabs());
        // With 3 config tabs and powered-by shown, count is 4; the view at index 3 equals
        // tabs.size(), which selectTab treats as the powered-by tab.
        int count = tabs.size() + (config.isShowPoweredBy() ? 1 : 0);

        // Cleared first so that rendering again replaces the tabs instead of adding to them.
        tabBar.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < count; i++) {
            View tabView = inflater.inflate(R.layout.tab_indicator, tabBar, false);
            TextView title = (TextView) tabView.findViewById(R.id.tab_title);
            if (i < tabs.size()) {
                SnappiiButton tab = tabs.get(i);
                title.setText(tab.getTitle());
                if (StringUtils.isNotBlank(tab.getImage())) {
                    ImageView icon = (ImageView) tabView.findViewById(R.id.tab_icon);
                    icon.setVisibility(View.VISIBLE);
                    SnappiiApplication.getInstance().getDrawableManager().fetchDrawableOnThread(tab.getImage(), icon);
                }
            } else {
                title.setText(Utils.getLocalString("poweredByTabTitle", getString(R.string.poweredByTabTitle)));
            }
            final int index = i;
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            tabBar.addView(tabView);
        }
        // A single tab, or none, needs no bar.
        tabBar.setVisibility(count > 1 ? View.VISIBLE : View.GONE);

        if (count > 0) {
            // If the saved index was 4 and only 2 tabs remain, tab 1 is selected. With no tabs
            // nothing is selected.
            selectTab(Math.min(selectedTab, count - 1));
        }
    }

    private void selectTab(int index) {
        // Stored first so onSaveInstanceState always saves the tab last chosen.
        selectedTab = index;
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            // Only the chosen view is marked selected, which drives the tab indicator's selected
            // state.
            tabBar.getChildAt(i).setSelected(i == index);
        }
        if (index < tabs.size()) {
            // The tab starts again from its form; the receiver puts it into the tab content.
            SnappiiApplication.getFormManager().setRootForm(new SFormValue(tabs.get(index).getControlId()));
        } else {
            // The powered-by tab has no form, so its fragment is put straight into the tab
            // content, under the receiver's fragment tag.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.tabcontent, new PoweredByTabFragment(), SnappiiActionBroadcastReceiver.FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // A login or sign-up form over the whole screen is closed first.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            return;
        }
        Fragment shown = getFragmentManager().findFragmentById(android.R.id.tabcontent);
        // Leaves when the content is not a form, such as the powered-by tab, or when popForm
        // returns false.
        if (shown instanceof FormFragment && SnappiiApplication.getFormManager().popForm()) {
            return;
        }
        leave();
    }

    /**
     * Closes the app; an app opened from the preview returns to the preview, which finished itself
     * when it started the app.
     */
    private void leave() {
        if (openedFromPreview) {
            startActivity(new Intent(this, PreviewActivity.class));
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tab_bottom_app_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Until a config is loaded, all three items stay hidden.
        boolean loaded = SnappiiApplication.getConfig() != null;
        boolean loggedIn = SnappiiApplication.getInstance().getUserInfo() != SnappiiApplication.EMPTY_USER;
        MenuItem loginItem = menu.findItem(R.id.menu_login);
        // Titles are set each time the menu is prepared, so strings loaded later from the backend
        // take effect.
        loginItem.setTitle(Utils.getLocalString("loginMenuTitle", getString(R.string.loginMenuTitle)));
        loginItem.setVisible(loaded && !loggedIn);
        MenuItem logoutItem = menu.findItem(R.id.menu_logout);
        logoutItem.setTitle(Utils.getLocalString("logoutMenuTitle", getString(R.string.logoutMenuTitle)));
        logoutItem.setVisible(loaded && loggedIn);
        MenuItem profileItem = menu.findItem(R.id.menu_profile);
        profileItem.setTitle(Utils.getLocalString("profileMenuTitle", getString(R.string.profileMenuTitle)));
        profileItem.setVisible(loaded && loggedIn);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_login) {
            new LoginClickListener(this).execute();
            return true;
        }
        if (item.getItemId() == R.id.menu_logout) {
            new LogoutClickListener(this).execute();
            // Prepares the menu again so its items follow the new login state.
            invalidateOptionsMenu();
            return true;
        }
        if (item.getItemId() == R.id.menu_profile) {
            new UpdateUserFragment().show(getFragmentManager().beginTransaction(), "dialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so recreation reopens the same tab.
        outState.putInt(SELECTED_TAB_KEY, selectedTab);
    }

    @Override
    protected void onDestroy() {
        // Unregistered first so no navigation broadcast reaches the activity while it is torn
        // down. The progress dialog is dismissed so its window does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        SnappiiApplication.getInstance().setLocationUpdateEnabled(false);
        dismissProgress();
        requestor.destroy();
        super.onDestroy();
    }
}
