/*
 * A control filtered server-side names its filter variables, stores and clears their values, and
 * reports when filtering is ready.
 */
package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.view.SValue;

import java.util.HashMap;
import java.util.List;

public interface ServerFilteredControl {
    List<String> getFilterVariables();

    void setFilterValues(HashMap<String, SValue> filterValues);

    HashMap<String, SValue> getFilterValues();

    void clearFilterValues();

    boolean isFilterReady();
}
