package com.solrafen.snappii.ui.fragments;

import android.app.Fragment;

/**
 * Base of the screens of a running app (forms, tabs, pickers): framework fragments, hosted by
 * framework fragment managers like the tab content of TabBottomAppActivity.
 */
public abstract class SnappiiBaseFragment extends Fragment {
}
