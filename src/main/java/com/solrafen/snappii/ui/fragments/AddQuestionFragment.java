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
import com.solrafen.snappii.ui.view.Question;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog that posts a new question through the requestor and runs the optional callback once the
 * server reports success. One that the system recreated (after a configuration change or a
 * restore) has no callback: its target fragment, if set, gets onActivityResult instead.
 */
public class AddQuestionFragment extends DialogFragment implements View.OnClickListener {

    private EditText editText;
    private NewSnappiiRequestor requestor;
    private Runnable callback;

    /**
     * The system recreates the dialog with this one; it sends through the app's requestor.
     */
    public AddQuestionFragment() {
        this(SnappiiApplication.getRequestor(), null);
    }

    public AddQuestionFragment(NewSnappiiRequestor requestor, Runnable callback) {
        this.requestor = requestor;
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Question");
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
        // Empty and whitespace-only text is rejected here, so no request is made for it.
        if (StringUtils.isBlank(editText.getText())) {
            Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"), Toast.LENGTH_LONG).show();
        } else if (!Utils.isConnected()) {
            Toast.makeText(getActivity(), "No internet", Toast.LENGTH_LONG).show();
        } else {
            try {
                // The text is sent as typed, including any leading or trailing spaces.
                requestor.addQuestion(editText.getText().toString(), new BaseAsyncHandler<Question>() {
                    @Override
                    public void onSuccess(Question result) {
                        // The reply may arrive after the dialog has been detached, when
                        // getActivity() is null; the toast and the dismissal are skipped then.
                        // After the activity saved its state the dismissal may be lost.
                        Activity activity = getActivity();
                        if (activity != null) {
                            Toast.makeText(getActivity(), Utils.getLocalString("searchQuestionAddedTitle"), Toast.LENGTH_LONG).show();
                            // Here the dialog is dismissed before the callback runs.
                            dismissAllowingStateLoss();
                        }
                        if (callback != null) {
                            callback.run();
                        } else if (getTargetFragment() != null) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // The dialog stays open on error so the user can retry. A detached one shows
                        // nothing.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"), Toast.LENGTH_LONG).show();
                        }
                    }

                });
            } catch (Exception e) {
                // This catches exceptions thrown while starting the request. It shows the same
                // message as a server error.
                Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"), Toast.LENGTH_LONG).show();
            }

        }

    }
}
