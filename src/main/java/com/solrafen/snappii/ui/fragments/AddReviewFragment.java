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
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/**
 * Dialog that posts a rating and review text for one business. The server's reply decides in the
 * handler that addReview calls back.
 */
public class AddReviewFragment extends DialogFragment implements View.OnClickListener {

    private static final String BUSINESS = "business";

    private RatingBar ratingBar;
    private EditText reviewText;
    private Button addReviewButton;
    private TextView reviewLabel;
    private NewSnappiiRequestor requestor;
    private Business business;
    private Runnable callback;

    /**
     * The system recreates the dialog with this one: the app's requestor, the business from the
     * arguments and no callback.
     */
    public AddReviewFragment() {
        this.requestor = SnappiiApplication.getRequestor();
    }

    /**
     * The callback may be null; it runs after a successful save.
     */
    public AddReviewFragment(NewSnappiiRequestor requestor, Business business, Runnable callback) {
        this.requestor = requestor;
        this.callback = callback;
        Bundle arguments = new Bundle();
        arguments.putSerializable(BUSINESS, business);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        business = (Business) getArguments().getSerializable(BUSINESS);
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
                Address address = business.getAddresses().get(0);
                requestor.addReview(loginInfo.getId(), ratingBar.getRating(),
                        reviewText.getText().toString(), business.getName(), address.getLatitude(), address.getLongitude(), new BaseAsyncHandler<String>() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            // A reply the parser does not accept is treated like any other failure.
                            // The dialog stays open.
                            if (!JsonResponseParser.isAddReviewSuccess(response)) {
                                onError(null);
                            } else {
                                // The callback runs before the dialog is dismissed. A detached dialog
                                // is not dismissed; after the activity saved its state the dismissal
                                // may be lost.
                                if (callback != null) {
                                    callback.run();
                                }
                                if (getActivity() != null) {
                                    dismissAllowingStateLoss();
                                }
                            }
                        } catch (JSONException e) {
                            onError(e);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // A detached dialog shows nothing.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception e) {
                // Failures getting the login info, reading the address or starting the request all
                // end here with the same message; the server's failures in the handler.
                Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"), Toast.LENGTH_LONG).show();
            }

        }

    }
}
