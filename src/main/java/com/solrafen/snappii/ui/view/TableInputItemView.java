package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solrafen.snappii.R;

/**
 * One row of a table input (the root of table_input_item_layout): a photo, the cell layout or a
 * line of text, and the edit and delete buttons. The cell layout takes room only when it holds
 * cell controls.
 */
public class TableInputItemView extends LinearLayout {
    private EditText txtText;
    private ImageView editButton;
    private ImageView deleteButton;
    private View cellContainer;

    public TableInputItemView(Context context) {
        super(context);
    }

    public TableInputItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        txtText = (EditText) findViewById(R.id.txt_item_text);
        editButton = (ImageView) findViewById(R.id.btn_item_edit);
        deleteButton = (ImageView) findViewById(R.id.btn_item_delete);
        cellContainer = findViewById(R.id.table_cell_container);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (cellContainer instanceof ExpandableAbsoluteLayout) {
            int visibility = ((ExpandableAbsoluteLayout) cellContainer).getChildCount() > 0 ? VISIBLE : GONE;
            if (cellContainer.getVisibility() != visibility) {
                cellContainer.setVisibility(visibility);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public EditText getTxtText() {
        return txtText;
    }

    public ImageView getEditButton() {
        return editButton;
    }

    public ImageView getDeleteButton() {
        return deleteButton;
    }
}
