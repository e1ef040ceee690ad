/*
 * Reacts to the condition chosen in an advanced-search spinner by showing or hiding its input
 * views and recording the choice on its WhereItem. The three constructors cover a single text
 * input, a from/to text pair, or a text input plus a location input. Views that were not passed
 * stay null and are skipped.
 */
package com.solrafen.snappii.ui.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.SLocationInputView;

public class AdvancedSearchSpinnerSelectItem implements android.widget.AdapterView.OnItemSelectedListener{
    private WhereItem item;

    private SEditTextView singleEditText;
    private SEditTextView toEditText;
    private SLocationInputView mapView;

    public AdvancedSearchSpinnerSelectItem(WhereItem item, SEditTextView singleEditText){
    this.item = item;
        this.singleEditText = singleEditText;
    }

    public AdvancedSearchSpinnerSelectItem(WhereItem item, SEditTextView singleEditText, SEditTextView toEditText){
    this(item, singleEditText);
    this.toEditText = toEditText;
    }

    public AdvancedSearchSpinnerSelectItem(WhereItem item, SEditTextView singleEditText, SLocationInputView locationView){
    this(item, singleEditText);

    this.mapView = locationView;
    }

    public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
        AdvancedSearchCondition condition = (AdvancedSearchCondition)spinner.getItemAtPosition(position);
        // The default entry means no condition, so every attached input is hidden. Any other
        // condition shows them all, and the range check below then narrows that.
        if (AdvancedSearchCondition.DEFAULT_VALUE.equals(condition)) {
            if (singleEditText != null) {
                singleEditText.setVisibility(View.GONE);
            }
            if (toEditText != null) {
                toEditText.setVisibility(View.GONE);
            }
            if (mapView != null) {
                mapView.setVisibility(View.GONE);
            }
        } else {
            if (singleEditText != null) {
                singleEditText.setVisibility(View.VISIBLE);
            }
            if (toEditText != null) {
                toEditText.setVisibility(View.VISIBLE);
            }
            if (mapView != null) {
                mapView.setVisibility(View.VISIBLE);
            }
        }
        // This second pass shows the upper-bound field only for RANGE and overrides the first pass
        // otherwise. For example, a non-range condition with a from/to pair leaves the single
        // field visible and the to field gone.
        if (AdvancedSearchCondition.RANGE.equals(condition)) {
            if (toEditText != null) {
                toEditText.setVisibility(View.VISIBLE);
            }
        } else if (toEditText != null) {
            toEditText.setVisibility(View.GONE);
        }
        // The condition is stored even when it is the default, so the item always matches the
        // current spinner choice.
        item.setCondition(condition);
    }

    public void onNothingSelected(AdapterView<?> adapterView) { }
}
