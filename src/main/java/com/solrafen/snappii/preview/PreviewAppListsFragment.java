/*
 * Hosts a three-tab pager of app lists under a collapsing app bar, with an options menu for
 * signing out. onCreate builds the tab list. onViewCreated then gives that list to a pager adapter
 * backed by the child fragment manager and links the tabs to the pager. Each tab's fragment is
 * made lazily by its item the first time it is requested. App-bar offset changes reach the host
 * activity only between onResume and onPause. Logging out clears the stored user fields before the
 * host activity is told.
 */
package com.solrafen.snappii.preview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.utils.PreferencesDelegate;

import java.util.ArrayList;
import java.util.List;

public class PreviewAppListsFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener {

    private final static String TAG = PreviewAppListsFragment.class.getName();

    /**
     * These become the tab labels through getPageTitle.
     */
    private static final String MY_APPS_FRAGMENT_NAME = "My Apps";
    private static final String DEMO_FRAGMENT_NAME = "Demo Apps";
    private static final String GOOGLE_PLAY_FRAGMENT_NAME = "Apps in Google Play";

    /**
     * Bundle key for the selected pager page; it is written in onSaveInstanceState and read back
     * in onViewCreated.
     */
    private static final String CURRENT_ITEM_KEY = "CurrentItem";

    /**
     * Filled once in onCreate, so it outlives view recreation while this fragment instance lives;
     * each item caches the fragment it creates.
     */
    private List<PreviewPagerItem> mTabs = new ArrayList<>();
    private ViewPager viewPager;
    private AppBarLayout appBarLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the options menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);

        // The order of these adds sets the tab order: position 0 is MyAppsFragment, 1 is
        // DemoAppsFragment and 2 is FinishedAppsFragment.
        mTabs.add(
                new PreviewPagerItem(MY_APPS_FRAGMENT_NAME, new PreviewPagerItem.FragmentCreator() {
                    @Override
                    public Fragment createFragment() {
                        return new MyAppsFragment();
                    }
                }));
        mTabs.add(
                new PreviewPagerItem(DEMO_FRAGMENT_NAME, new PreviewPagerItem.FragmentCreator() {
                    @Override
                    public Fragment createFragment() {
                        return new DemoAppsFragment();
                    }
                }));
        mTabs.add(
                new PreviewPagerItem(GOOGLE_PLAY_FRAGMENT_NAME, new PreviewPagerItem.FragmentCreator() {
                    @Override
                    public Fragment createFragment() {
                        return new FinishedAppsFragment();
                    }
                }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.preview_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        // The saved position is applied only after the adapter is attached, so a saved index of 2
        // selects the third tab.
        if (viewPager != null) {
            setupViewPager(viewPager);
            if (savedInstanceState != null) {
                int currentItem = savedInstanceState.getInt(CURRENT_ITEM_KEY, 0);
                viewPager.setCurrentItem(currentItem);
            }
        }

        // The toolbar becomes the action bar, and gets the long-press info action, only when the
        // host is an AppCompatActivity.
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity)getActivity();

            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            applySuperuserActionsForToolbar(toolbar);

            activity.setSupportActionBar(toolbar);
        }

        // setupWithViewPager creates one tab per adapter page, labelled by getPageTitle.
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Acts only when the isSuperUser boolean resource is true; then a long press on the toolbar
     * opens a dialog showing the build date and build number strings. Otherwise the toolbar is
     * left untouched.
     */
    private void applySuperuserActionsForToolbar(Toolbar toolbar) {
        boolean isSuperUser = getResources().getBoolean(R.bool.isSuperUser);
        if (isSuperUser) {
            toolbar.setLongClickable(true);
            toolbar.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AppCompatDialog infoDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getString(R.string.preview_info_window_title))
                            .setView(R.layout.fragment_preview_info).show();
                    // The views are looked up on the dialog after show(), once it has inflated the
                    // layout given to setView.
                    TextView buildDate = (TextView) infoDialog.findViewById(R.id.build_date);
                    TextView buildNumber = (TextView) infoDialog.findViewById(R.id.build_number);

                    // A failure while reading or setting the strings is only logged, and the
                    // dialog stays open with the layout's default text.
                    try {
                        Context context = infoDialog.getContext();
                        String buildDateString = context.getString(R.string.manifest_build_date);
                        String buildNumberString = context.getString(R.string.manifest_build_version);

                        buildDate.setText(buildDateString);
                        buildNumber.setText(buildNumberString);
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                    // Returning true consumes the long press.
                    return true;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the host activity hears about offset changes
        // only while this fragment is resumed.
        appBarLayout.addOnOffsetChangedListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (viewPager != null) {
            outState.putInt(CURRENT_ITEM_KEY, viewPager.getCurrentItem());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        appBarLayout.removeOnOffsetChangedListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.preview_app_activity_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem logoutItem = menu.findItem(R.id.menu_logout);
        if (logoutItem != null) {
            // The logout item is shown only while the application's current user is not the
            // EMPTY_USER value.
            logoutItem.setVisible(SnappiiApplication.getInstance().getUserInfo() != SnappiiApplication.EMPTY_USER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only the logout item is handled here; every other item falls through to the default
        // handling.
        if (item.getItemId() == R.id.menu_logout) {
            logout();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Clears the in-memory user, writes empty strings for the stored name, email and password and
     * -1 for the id, then notifies the host. commit() writes synchronously, so the preferences are
     * saved before onLoggedOut runs.
     */
    private void logout() {
        SnappiiApplication.getInstance().setUserInfo(null);
        SharedPreferences settings = PreferencesDelegate.getUserSettings();
        SharedPreferences.Editor ed = settings.edit();
        ed.putString("username", "");
        ed.putInt("userid", -1);
        ed.putString("useremail", "");
        ed.putString("userpass", "");
        ed.commit();

        notifyLoggedOut();
    }

    private void notifyLoggedOut() {
        Activity activity = getActivity();
        // A host that does not implement LoginListener gets no notice.
        if (activity instanceof LoginListener) {
            ((LoginListener) activity).onLoggedOut();
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than to the activity's.
        Adapter adapter = new Adapter(getChildFragmentManager());
        adapter.addPagerItems(mTabs);
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        Activity activity = getActivity();
        if (activity instanceof OnAppBarFullyExpanded) {
            ((OnAppBarFullyExpanded) activity).onExpandedShowing(verticalOffset == 0);
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only for positions whose fragment is not already in the
     * fragment manager. Together with the cache in PreviewPagerItem, each position's factory
     * normally runs once.
     */
    static class Adapter extends FragmentPagerAdapter {
        private List<PreviewPagerItem> previewPagerItems = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Appends to the existing list, so each call adds pages; setupViewPager calls it once per
         * new adapter.
         */
        public void addPagerItems(List<PreviewPagerItem> previewPagerItems) {
            this.previewPagerItems.addAll(previewPagerItems);
        }

        @Override
        public Fragment getItem(int position) {
            return previewPagerItems.get(position).getFragment();
        }

        @Override
        public int getCount() {
            return previewPagerItems.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return previewPagerItems.get(position).getTitle();
        }
    }

    /**
     * Pairs a tab title with a factory. The fragment is created on the first getFragment call, and
     * that same instance is returned on later calls.
     */
    static class PreviewPagerItem {
        private Fragment fragmentInstance;
        private PreviewPagerItem.FragmentCreator fragmentCreator;
        private final CharSequence title;

        PreviewPagerItem(CharSequence title, PreviewPagerItem.FragmentCreator fragmentCreator) {
            // Only the factory is required; a null title is accepted.
            if (fragmentCreator == null) {
                throw new IllegalArgumentException("fragmentCreator can not " + "be " +
                        "null");
            }
            this.fragmentCreator = fragmentCreator;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }

        public Fragment getFragment() {
            if (fragmentInstance == null) {
                fragmentInstance = fragmentCreator.createFragment();
            }

            return fragmentInstance;
        }

        public interface FragmentCreator {
            Fragment createFragment();
        }
    }
}
