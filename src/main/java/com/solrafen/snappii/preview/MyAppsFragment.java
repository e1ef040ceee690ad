/*
 * Lists the signed-in user's applications in the shared swipe-refresh list and opens a tapped one
 * in TabBottomAppActivity. Downloads run only when a user id is stored in the user settings. When
 * the isSuperUser resource is true, the options menu also shows an action view where any app id
 * can be typed or picked from recent ones. That id is stored as the last opened app, recorded in
 * lastApps and launched with a minimal Application. Because lastApps is static, every instance of
 * the fragment shares the same recent ids.
 */
package com.solrafen.snappii.preview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Application;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.Utils;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class MyAppsFragment extends SwipeRefreshRecyclerFragment {

    private static final String TAG = MyAppsFragment.class.getName();
    private static final int FIRST_PAGE = 0;
    /**
     * Kept in insertion order, oldest first, and capped at five by loadLastApps; it feeds the id
     * field's dropdown.
     */
    private static LinkedHashSet<Integer> lastApps = new LinkedHashSet<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setShowDetailItemViews(true);

        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(FIRST_PAGE, false);
            }
        });

        setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                refresh(page, false);
            }
        });

        setItemAppClickListener(new OnItemAppClickListener() {
            @Override
            public void onItemClick(Application app) {
                if (app != null) {
                    SnappiiApplication.getInstance().setCurrentApp(app);
                    startApp(app);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refresh(FIRST_PAGE, true);
    }

    private void refresh(int page, boolean showProgress) {
        // -1 is the default when no user id is stored. In that case nothing is requested, whether
        // on the first load, a refresh or a load-more.
        Integer userId = PreferencesDelegate.getUserSettings().getInt("userid", -1);
        if (userId != -1) {
            downloadApplications(page, userId, showProgress);
        }
    }

    private void downloadApplications(int page, Integer userId, boolean showProgress) {
        // Page 0 counts as a reload of the list.
        boolean isReloadContent = (page == FIRST_PAGE);
        onDownloadPrepare(isReloadContent, showProgress);

        try {
            SnappiiApplication.getRequestor().getUserApps(page, userId, new ApplicationHandler(this, isReloadContent));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            onDownloadError();
        }
    }

    private void startApp(Application app) {
        Intent intent = new Intent(getActivity(), TabBottomAppActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("appid", app.getId());
        extras.putString("appname", app.getName());
        extras.putString("isFinished", "false");
        extras.putString("appversion", app.getVersion());
        extras.putString("itunesversion", "1.0.0");
        intent.putExtras(extras);

        // Fragment arguments are added after the app extras, so an argument with the same key
        // replaces the app's value.
        Bundle arguments = getArguments();
        if (arguments != null) {
            intent.putExtras(arguments);
            // If the arguments hold a Uri under the runData key, it also becomes the intent's
            // data.
            String runDataKey = getResources().getString(R.string.runData);
            if (arguments.containsKey(runDataKey)) {
                intent.setData((Uri) arguments.getParcelable(runDataKey));
            }
        }

        startActivity(intent);
        // The host activity is finished so the list is not left behind the launched app.
        getActivity().finish();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_apps_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // For non-superusers the item is hidden and none of the listeners below are attached.
        boolean isSuperUser = getResources().getBoolean(R.bool.isSuperUser);

        MenuItem menuItem = menu.findItem(R.id.menu_superuser);
        menuItem.setVisible(isSuperUser);

        if(isSuperUser) {
            ViewGroup actionView = (ViewGroup) menuItem.getActionView();
            final View button = actionView.findViewById(R.id.showAppByIdButton);
            final AutoCompleteTextView editText = (AutoCompleteTextView) actionView.findViewById(R.id.applicationId);

            PreferencesDelegate preferencesDelegate = PreferencesDelegate.getInstance();
            final int lastOpenedAppId = preferencesDelegate.getLastOpenedAppId();
            // 0 means no id stored, so the field stays empty and no id joins the recent ones.
            if(lastOpenedAppId != 0) {
                editText.setText(String.valueOf(lastOpenedAppId));
                // Runs on every menu preparation.
                loadLastApps(lastOpenedAppId);
            }

            // The dropdown is rebuilt from a snapshot of lastApps each time the menu is prepared.
            // With a threshold of 1, it opens after one typed character.
            ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(getActivity().getApplicationContext(), R.layout.dropdown_item_1line, lastApps.toArray());
            editText.setAdapter(adapter);
            editText.setThreshold(1);

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Both the Done key and the button load the typed id. Returning false lets the
                    // default editor action run as well.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        Utils.hideKeyboard(getActivity(), editText);
                        loadAppById(editText.getText().toString());
                    }
                    return false;
                }
            });
            MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Posted so that showing the keyboard and selecting the text run after the
                    // expansion is handled. Selecting all the text lets new typing replace the
                    // stored id.
                    editText.post(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showKeyboard(editText);
                            int length = editText.getText().length();
                            editText.setSelection(0, length);
                        }
                    });
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    Utils.hideKeyboard(getActivity(), editText);
                    return true;
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.hideKeyboard(getActivity(), editText);
                            loadAppById(editText.getText().toString());
                        }
                    }
            );
        }
    }

    // keeps the five most recently opened app ids, dropping the oldest
    private void loadLastApps(int lastOpenedAppId) {
        // An id already present moves to the most recent place: {1,2,3,4,5} plus 3 gives {1,2,4,5,3}.
        lastApps.remove(lastOpenedAppId);
        // Example: adding 6 to {1,2,3,4,5} removes nothing, finds the set full, drops 1 and gives
        // {2,3,4,5,6}.
        if (lastApps.size() < 5) {
            lastApps.add(lastOpenedAppId);
        } else {
            // Insertion order makes the first element the oldest.
            Iterator<Integer> iterator = lastApps.iterator();
            iterator.next();
            iterator.remove();
            lastApps.add(lastOpenedAppId);
        }
    }

    /**
     * Text that is not a number, or is out of int range, makes Integer.valueOf throw; the
     * exception is logged and nothing is stored or launched.
     */
    private void loadAppById(String idText) {
        Utils.hideKeyboard(getActivity(), getView());
        try {
            Integer appId = Integer.valueOf(idText);
            PreferencesDelegate preferencesDelegate = PreferencesDelegate.getInstance();
            // The id is saved before the launch, so the next menu preparation puts it in the
            // field.
            preferencesDelegate.setLastOpenedAppId(appId);

            // Only the id is known here, so the name is empty and the version is "0"; these are
            // the values startApp copies into the extras.
            Application app = new Application();
            app.setId(appId);
            app.setName("");
            app.setVersion("0");

            loadLastApps(appId);

            SnappiiApplication.getInstance().setCurrentApp(app);
            startApp(app);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

}
