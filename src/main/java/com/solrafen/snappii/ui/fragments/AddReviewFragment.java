package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog that posts a rating and review text for one business. addReview returns the server reply
 * directly, so onClick waits for it before deciding.
 */
public class AddReviewFragment extends DialogFragment implements View.OnClickListener {

    private RatingBar ratingBar;
    private EditText reviewText;
    private Button addReviewButton;
    private TextView reviewLabel;
    private NewSnappiiRequestor requestor;
    private Business business;
    private Runnable callback;

    /**
     * The callback must be non-null, because it is run without a check after a successful save.
     */
    public AddReviewFragment(NewSnappiiRequestor requestor, Business business, Runnable callback) {
        this.requestor = requestor;
        this.business = business;
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_review_layout, container, false);
        ratingBar = (RatingBar) view.findViewById(R.id.review_rating);
        reviewText = (EditText) view.findViewById(R.id.review_text);
        addReviewButton = (Button) view.findViewById(R.id.review_add_button);
        reviewLabel = (TextView) view.findViewById(R.id.review_write_review_label);

        getDialog().setTitle(Utils.getLocalString("addReviewTitle", "Add a Review"));
        reviewLabel.setText(Utils.getLocalString("writeReviewHeader", "Write a review"));
        addReviewButton.setText(Utils.getLocalString("addReviewButton", "Add Review"));
        addReviewButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Blank text is rejected before any login or address lookup.
        if (StringUtils.isBlank(reviewText.getText())) {
            Toast.makeText(getActivity(), Utils.getLocalString("saveReviewErrorTitle", "Save Review Error"), Toast.LENGTH_SHORT).show();
        } else if (!Utils.isConnected()) {
            Toast.makeText(getActivity(), "No internet", Toast.LENGTH_LONG).show();
        } else {
            try {
                UserLoginInfo loginInfo = SnappiiApplication.getInstance().getUserInfo();
                // The business needs at least one address. The first one supplies the coordinates
                // sent with the review.
                Address address = (Address) business.getAddresses().get(0);
                String response = requestor.addReview(loginInfo.getId(), ratingBar.getRating(),
                        reviewText.getText().toString(), business.getName(), address.getLatitude(), address.getLongitude());

                // A reply the parser does not accept is treated like any other failure. The dialog
                // stays open.
                if (!JsonResponseParser.isAddReviewSuccess(response)) {
                    Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"), Toast.LENGTH_LONG).show();
                } else {
                    // The callback runs before the dialog is dismissed.
                    callback.run();
                    dismiss();
                }
            } catch (Exception e) {
                // Failures getting the login info, reading the address or making the request all
                // end here with the same message.
                Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"), Toast.LENGTH_LONG).show();
            }

        }

    }
}
