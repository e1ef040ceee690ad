/*
 * Shows a titleless dialog where the signed-in user changes name, email and password, with name
 * and email prefilled from the user stored in SnappiiApplication. Pressing save checks that the
 * new password matches its verification. It then sends the stored user id, the new values and the
 * current password through NewSnappiiRequestor. The callback stores the returned user and closes
 * the dialog on success, or shows the error as a toast. The requestor lives from onCreate to
 * onDestroy. checkResponse and parseErrorMessage read an XML reply with code and message elements
 * and turn it into a toast.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SHttpException;
import com.solrafen.snappii.utils.Utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UpdateUserFragment extends DialogFragment {

    private static final String TAG = UpdateUserFragment.class.getName();
    Config config = null;

    private NewSnappiiRequestor requestor;

    public UpdateUserFragment() {
    }

    /**
     * Kept as a field because localize sets its caption, so it must be assigned before localize
     * runs.
     */
    Button btnSave = null;
    EditText txtEmail;
    EditText txtUserName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once the activity is attached; released in onDestroy.
        requestor = new NewSnappiiRequestor(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View view = inflater.inflate(R.layout.update_user, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        try {
            config = SnappiiApplication.getConfig();
            btnSave = (Button) view.findViewById(R.id.btn_save);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read from the root view at click time, so the values are what the user
                    // typed, not just the prefilled text.
                    String newPassword = ((TextView) view.findViewById(R.id.txt_signup_password)).getText().toString();
                    String verifyPassword = ((TextView) view.findViewById(R.id.txt_signup_verify_password)).getText().toString();
                    String currentPassword = ((TextView) view.findViewById(R.id.txt_current_password)).getText().toString();

                    String newEmail = ((TextView) view.findViewById(R.id.txt_signup_email)).getText().toString();
                    String newName = ((TextView) view.findViewById(R.id.txt_signup_username)).getText().toString();

                    // Only equality is tested: e.g. "abc" against "abd" shows the toast and
                    // nothing is sent, while two empty fields match and go on to the request.
                    if (!newPassword.equals(verifyPassword)) {
                        final Toast toast = Toast.makeText(getActivity(), "Your new password is not equal verification password.", Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        try {
                            // The id comes from the stored user, so getUserInfo() must already
                            // hold the signed-in user. The current password is sent along with the
                            // new values.
                            requestor.getUpdateUser(SnappiiApplication.getInstance().getUserInfo().getId(), newEmail, newName, newPassword, currentPassword, new BaseAsyncHandler<UserLoginInfo>() {
                                @Override
                                public void onSuccess(UserLoginInfo result) {
                                    // the stored user is what this dialog shows next time
                                    if (result.getId() != UserLoginInfo.NO_USER_ID) {
                                        SnappiiApplication.getInstance().setUserInfo(result);
                                    }
                                    // A detached dialog is neither closed nor shows the toast. After the
                                    // activity saved its state the dismissal may be lost.
                                    if (getActivity() != null) {
                                        UpdateUserFragment.this.dismissAllowingStateLoss();
                                        final Toast toast = Toast.makeText(getActivity(), "Your profile was updated successfully.", Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    // Errors that are not SHttpException show their own message. A
                                    // detached dialog shows nothing.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    if(e instanceof SHttpException){
                                        SHttpException snappiiHttpError = (SHttpException)e;
                                        String message;
                                        // For example, an error with a Snappii code shows
                                        // getSnappiiMessage(), and one without shows the
                                        // exception's getMessage().
                                        if (snappiiHttpError.getSnappiiCode() != null) {
                                            message = snappiiHttpError.getSnappiiMessage();
                                        } else {
                                            message = snappiiHttpError.getMessage();
                                        }
                                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // A failure to start the request is only logged; no toast appears and
                            // the dialog stays open.
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }
            });

            txtUserName = (EditText) view.findViewById(R.id.txt_signup_username);
            // Prefilled each time the view is built, and the email field below likewise, both from
            // the stored user.
            txtUserName.setText(SnappiiApplication.getInstance().getUserInfo().getName());

            txtEmail = (EditText) view.findViewById(R.id.txt_signup_email);
            txtEmail.setText(SnappiiApplication.getInstance().getUserInfo().getEmail());

            // Must come after btnSave is assigned, since localize relabels it too.
            localize(view);
        } catch (Exception exc) {
            // Only logged; the view is returned even if wiring or prefilling stopped partway.
            Log.e(TAG, "On update user form", exc);
        }
        return view;
    }

    /**
     * Treats any reply containing the literal "<error>" as an error. Code "3" shows the reply's
     * own message text. Any other code, including the "0" fallback from parseErrorMessage, gives a
     * generic toast, and a reply without the tag counts as success.
     */
    private void checkResponse(String response) {
        if (response.indexOf("<error>") >= 0) {
            String[] errors = parseErrorMessage(response);
            if (errors[0].equals("3")) {
                Toast.makeText(getActivity(), errors[1], Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), "Server side error. Try again later.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), "Your profile was updated successfully.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parses the text as XML and takes the text of the first code element and the first message
     * element. If either element is absent, item(0) gives null and reading its text throws; a
     * parse failure throws too. Both land in the catch, so e.g. a reply with a code but no message
     * yields {"0", ""} and not its code.
     */
    private String[] parseErrorMessage(String message) {
        String[] codeAndMessage = null;
        try {
            DocumentBuilder db;
            db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(message));

            Document doc = db.parse(is);
            NodeList list = doc.getElementsByTagName("code");
            String code = "";
            String desc = "";
            Element element;
            if (list != null) {
                element = (Element) list.item(0);
                code = element.getTextContent();
            }
            list = doc.getElementsByTagName("message");
            if (list != null) {
                element = (Element) list.item(0);
                desc = element.getTextContent();
            }
            codeAndMessage = new String[]{code, desc};
        } catch (Exception e) {
            codeAndMessage = new String[]{"0", ""};
        }
        return codeAndMessage;
    }

    /**
     * Sets the five captions and the save button from localized strings; relies on btnSave already
     * being assigned in onCreateView.
     */
    private void localize(View view) {
        TextView txtUserLabel = (TextView) view.findViewById(R.id.textView1);
        txtUserLabel.setText(Utils.getLocalString("userNamePlaceholder"));

        TextView txtEmailLabel = (TextView) view.findViewById(R.id.textView2);
        txtEmailLabel.setText(Utils.getLocalString("emailAddressPlaceholder"));

        TextView txtNewPasLabel = (TextView) view.findViewById(R.id.textView3);
        txtNewPasLabel.setText(Utils.getLocalString("newPasswordPlaceholder"));

        TextView txtVerPasLabel = (TextView) view.findViewById(R.id.textView5);
        txtVerPasLabel.setText(Utils.getLocalString("newPasswordVerifyPlaceholder"));

        TextView txtOldPasLabel = (TextView) view.findViewById(R.id.textView4);
        txtOldPasLabel.setText(Utils.getLocalString("oldpasswordPlaceholder"));

        btnSave.setText(Utils.getLocalString("saveButton"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the requestor created in onCreate.
        requestor.destroy();
    }
}
