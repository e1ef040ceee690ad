package com.solrafen.snappii.ui.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.Response;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog that posts a response to one question and runs the optional callback on success. One that
 * the system recreated (after a configuration change or a restore) has no callback: its target
 * fragment, if set, gets onActivityResult instead.
 */
public class AddResponseFragment extends DialogFragment implements View.OnClickListener {

    private static final String QUESTION_ID = "questionId";

    private EditText editText;
    private NewSnappiiRequestor requestor;
    private int questionId;
    private Runnable callback;

    /**
     * The system recreates the dialog with this one; it sends through the app's requestor, and the
     * question id comes from the arguments.
     */
    public AddResponseFragment() {
        this.requestor = SnappiiApplication.getRequestor();
    }

    /**
     * questionId is the question the response is attached to. The callback may be null.
     */
    public AddResponseFragment(NewSnappiiRequestor requestor, int questionId, Runnable callback) {
        this.requestor = requestor;
        this.callback = callback;
        Bundle arguments = new Bundle();
        arguments.putInt(QUESTION_ID, questionId);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        questionId = getArguments().getInt(QUESTION_ID);
        getDialog().setTitle("Response");
        // This reuses the question layout. Its "question" field holds the response text.
        View v = inflater.inflate(R.layout.add_question, container, false);
        editText = (EditText) v.findViewById(R.id.question);
        v.findViewById(R.id.btnYes).setOnClickListener(this);
        v.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }

    @Override
    public void onClick(View v) {
        // Blank or whitespace-only text is rejected without a request.
        if (StringUtils.isBlank(editText.getText())) {
            Toast.makeText(getActivity(), "Error add response", Toast.LENGTH_LONG).show();
        } else if (!Utils.isConnected()) {
            Toast.makeText(getActivity(), "No internet", Toast.LENGTH_LONG).show();
        } else {
            try {
                requestor.addResponse(questionId, editText.getText().toString(), new BaseAsyncHandler<Response>() {
                    @Override
                    public void onSuccess(Response result) {
                        // The reply may arrive after detachment, when there is no activity for the
                        // toast and the dismissal. After the activity saved its state the dismissal
                        // may be lost.
                        Activity activity = getActivity();
                        if (activity != null) {
                            Toast.makeText(activity, "Response added", Toast.LENGTH_LONG).show();
                        }
                        // Unlike the question dialog, the callback runs before dismissal.
                        if (callback != null) {
                            callback.run();
                        } else if (getTargetFragment() != null) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                        }
                        if (activity != null) {
                            dismissAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // On error the dialog stays open with the entered text, so the user can
                        // resend it. A detached one shows nothing.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Error add response", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception e) {
                // This covers exceptions thrown while starting the request.
                Toast.makeText(getActivity(), "Error add response", Toast.LENGTH_LONG).show();

            }

        }

    }
}
