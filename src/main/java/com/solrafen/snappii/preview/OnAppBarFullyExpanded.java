/*
 * Callback pair for reporting and querying an expanded-showing state.
 */
package com.solrafen.snappii.preview;

public interface OnAppBarFullyExpanded {
    void onExpandedShowing(boolean isShowing);

    boolean isExpandedShowing();
}
