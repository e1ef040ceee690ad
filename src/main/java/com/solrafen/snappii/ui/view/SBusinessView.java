/*
 * Shows the business carried by an SBusinessValue as lines of text and, when it has an address,
 * its reviews. setValue builds the details text. It may start a one-time Google details fetch that
 * calls setValue again with the current value, and it starts a review load whenever the business
 * changes. Reviews are fetched on a background AsyncTask and shown only if their business is still
 * the latest one requested. The add-review button opens AddReviewFragment for that business with a
 * callback that reloads its reviews. createView sets up the view for a button control with its id,
 * frame and font size.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.fragments.AddReviewFragment;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the business of a search result (an SBusinessValue): name, description, addresses and
 * phone, with the phone, addresses and web links tappable; below them the business's reviews (total,
 * average rating, each review) and a button to add one.
 */
public class SBusinessView extends LinearLayout implements SView<SValue> {

    private static final String TAG = SBusinessView.class.getSimpleName();

    private String controlId;
    private SnappiiFrame frame;
    private SValue value;
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Business whose Google details fetch was last started, compared by identity so each Business
     * object is fetched at most once in a row.
     */
    private Business detailsRequestedFor;
    /**
     * Business whose reviews were last requested; late review results for any other business are
     * dropped, and the add-review button acts on this one.
     */
    private Business reviewsRequestedFor;
    private final TextView details;
    private final TextView reviews;
    private final Button addReview;

    public SBusinessView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        details = new TextView(context);
        reviews = new TextView(context);
        addReview = new Button(context);
        addReview.setText(Utils.getLocalString("addReviewButton", "Add Review"));
        addReview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured now, so the reload after the dialog targets the business the review was
                // written for even if another one has been set since.
                final Business business = reviewsRequestedFor;
                // The view's context must itself be an Activity for the fragment manager cast
                // below.
                new AddReviewFragment(SnappiiApplication.getRequestor(), business, new Runnable() {
                    @Override
                    public void run() {
                        loadReviews(business);
                    }
                }).show(((Activity) getContext()).getFragmentManager(), "dialog");
            }
        });
        addView(details);
        addView(reviews);
        addView(addReview);
    }

    public static SView createView(Context context, SnappiiButton control) {
        SBusinessView view = new SBusinessView(context);
        view.controlId = control.getControlId();
        view.frame = control.getFrame();
        // Font size is applied only when positive, in raw pixels, and only to the details text.
        if (control.getFontSize() > 0) {
            view.details.setTextSize(TypedValue.COMPLEX_UNIT_PX, control.getFontSize());
        }
        view.details.setAutoLinkMask(Linkify.PHONE_NUMBERS | Linkify.WEB_URLS | Linkify.MAP_ADDRESSES);
        return view;
    }

    @Override
    public void setValue(SValue value) {
        // Stored first, because the details callback re-renders from this field rather than from
        // its result.
        this.value = value;
        // Any other value type yields no business, and its plain text is shown instead.
        Business business = value instanceof SBusinessValue ? ((SBusinessValue) value).getBusiness() : null;
        List<String> lines = new ArrayList<String>();
        if (business != null && business != detailsRequestedFor && StringUtils.isNotBlank(business.getGoogleReference())
                && StringUtils.isBlank(business.getPhone())) {
            // A place found through Google comes without its phone and site: they are fetched once, then shown.
            detailsRequestedFor = business;
            SnappiiApplication.getRequestor().getBusinessDetailsFromGoogle(business, new BaseAsyncHandler<Business>() {
                @Override
                public void onSuccess(Business result) {
                    // Re-renders whatever value is current now; for the same business
                    // detailsRequestedFor already matches, so this pass starts no second fetch.
                    setValue(SBusinessView.this.value);
                }
            });
        }
        if (business != null) {
            lines.add(business.getName());
            lines.add(business.getDescription());
            if (business.getAddresses() != null) {
                for (Address address : business.getAddresses()) {
                    lines.add(address.toString());
                }
            }
            lines.add(business.getPhone());
            lines.add(business.getUrl());
        } else if (value != null) {
            lines.add(value.getTextValue());
        }
        // Null or blank lines are skipped. For example, name "Cafe", null description, no
        // addresses, phone "" and null url gives just "Cafe".
        List<String> shown = new ArrayList<String>();
        for (String line : lines) {
            if (StringUtils.isNotBlank(line)) {
                shown.add(line);
            }
        }
        details.setText(StringUtils.join(shown, "\n"));
        // Reviews are kept by the business's name and place: one with no address has none.
        boolean reviewable = business != null && business.getAddresses() != null && !business.getAddresses().isEmpty();
        reviews.setVisibility(reviewable ? VISIBLE : GONE);
        addReview.setVisibility(reviewable ? VISIBLE : GONE);
        // The identity check keeps repeated setValue calls for the same business, such as the
        // details re-render, from reloading reviews. The text is cleared so the previous
        // business's reviews don't linger.
        if (reviewable && business != reviewsRequestedFor) {
            reviews.setText("");
            loadReviews(business);
        }
        // Fires on every setValue, including the re-render triggered by the details fetch.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    /**
     * Reads the first page of the business's reviews off the main thread (getReviews waits for the
     * answer) and shows them, unless another business was set meanwhile.
     */
    private void loadReviews(final Business business) {
        // Set before the task starts so onPostExecute can tell whether a newer business replaced
        // this one.
        reviewsRequestedFor = business;
        final Address address = business.getAddresses().get(0);
        new AsyncTask<Void, Void, BusinessReviews>() {
            @Override
            protected BusinessReviews doInBackground(Void... params) {
                try {
                    // Looks reviews up by the business name and the first address's coordinates,
                    // page 0.
                    return JsonResponseParser.parseReviews(SnappiiApplication.getRequestor().getReviews(business.getName(),
                            address.getLatitude(), address.getLongitude(), 0));
                } catch (Exception e) {
                    Log.e(TAG, "No reviews of " + business.getName(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(BusinessReviews result) {
                // Identity comparison; a result for a business that has since been replaced is
                // discarded.
                if (result != null && business == reviewsRequestedFor) {
                    List<String> lines = new ArrayList<String>();
                    // With the default pattern, 12 reviews averaging 4.25 show as "Reviews: 12,
                    // average rating 4.3" (one decimal, in the default locale's format).
                    lines.add(String.format(Utils.getLocalString("reviewsSummary", "Reviews: %1$d, average rating %2$.1f"),
                            result.getTotalReviews(), result.getAverageRating()));
                    for (Review review : result.getReviews()) {
                        // Each review becomes its rating, a star, its text and the reviewer's name
                        // in parentheses.
                        lines.add(review.getRating() + "\u2605 " + review.getText() + " (" + review.getUser().getName() + ")");
                    }
                    reviews.setText(StringUtils.join(lines, "\n"));
                }
            }
        }.execute();
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // Null is replaced by DUMMY so calls on sViewListener never need a null check.
        this.sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }
}
