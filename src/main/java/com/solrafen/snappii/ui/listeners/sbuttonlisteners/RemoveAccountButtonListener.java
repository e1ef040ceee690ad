package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

/**
 * Asks for confirmation, then removes the user's account, logs out and re-renders the app. A
 * failed removal leaves the user logged in.
 */
public class RemoveAccountButtonListener implements Executor {
	private static final String TAG = RemoveAccountButtonListener.class.getSimpleName();
	TabBottomAppActivity activity;
	NewSnappiiRequestor requestor;
	
	public RemoveAccountButtonListener(TabBottomAppActivity activity, NewSnappiiRequestor requestor) {
		this.activity = activity;
		this.requestor = requestor;
	}
	
	@Override
    public void execute() {
		UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
		// Compared by identity with the EMPTY_USER sentinel; when no user is logged in, nothing is
		// shown.
		if (userInfo != SnappiiApplication.EMPTY_USER) {
	    	new AlertDialog.Builder(activity)
	    	.setMessage(Utils.getLocalString("removeAccountConfirmationMessage", "Do you really want to remove your account?"))
	        .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
					try{
						// Called directly from the dialog click handler, which runs on the Android
						// main thread.
						final String removeResult = requestor.removeUser(null);
						Log.d("RemoveAccountButtonListener", "removeUser: "+removeResult);
						// No answer (a network failure) or an answer other than "Success" is a
						// failed removal too.
						if (!JsonResponseParser.isResultSuccess(removeResult)) {
							return;
						}
					} catch (Exception e) {
						// A failed removal is only logged, and the user stays logged in.
						Log.e(TAG, "on REmoveUser", e);
						return;
					}
					LoginUtils.logout(false, activity);
					activity.renderApp();
	            }
	        })
	        .setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {	               
	                dialog.dismiss();
	            }
	        })
	        
	        .create().show();
		}
	}
}
