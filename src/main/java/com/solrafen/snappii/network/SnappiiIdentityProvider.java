/*
 * Cognito identity provider that gets its identity id and token from the app's own server through
 * NewSnappiiRequestor, registering the device id as its login.
 */
package com.solrafen.snappii.network;

import android.util.Log;
import android.util.Pair;

import com.amazonaws.auth.AWSAbstractCognitoIdentityProvider;
import com.amazonaws.regions.Regions;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;

import org.json.JSONException;

class SnappiiIdentityProvider extends AWSAbstractCognitoIdentityProvider {
	private static final String TAG = SnappiiIdentityProvider.class
			.getSimpleName();
	private NewSnappiiRequestor requestor;

	public SnappiiIdentityProvider(String acctId, String identityPoolId, NewSnappiiRequestor requestor, Regions regions) {
		super(acctId, identityPoolId, regions);
		this.requestor = requestor;
	}

	@Override
	public String getProviderName() {
		return "login.snappii.";
	}

	/**
	 * Parses the server reply into an identity id and token pair. On an IO or JSON failure both
	 * stay empty strings and are still stored and passed to update, so the returned token is
	 * empty.
	 */
	@Override
	public String refresh() {
		Log.d(TAG, "refresh()");
		String identityId = "";
		String token = "";
		loginsMap.put(getProviderName(), Utils.getDeviceId());
		try {
			String response = requestor.getAmazonCognitoToken();
			Pair<String, String> result = JsonResponseParser.parseAmazonToken(response);
			identityId = result.first;
			token = result.second;
			Log.d(TAG, "refresh() " + identityId);
		} catch (IOException e) {
			Log.d(TAG, "on getAmazonToken", e);
		} catch (JSONException e) {
			Log.d(TAG, "on getAmazonToken", e);
		}
		setIdentityId(identityId);
		setToken(token);
		update(identityId, token);
		return token;
	}
}
