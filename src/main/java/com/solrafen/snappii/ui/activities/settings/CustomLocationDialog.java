/*
 * Looks up a typed address with the platform Geocoder and lets the user pick one of the places
 * found. findAddress runs the lookup on an AsyncTask, and showAddresses fills the list on the UI
 * thread. Tapping a row passes the matching Address to the listener and closes the dialog.
 * addresses and adapter are filled together in the same order, so a list position is also the
 * index of its Address.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user type an address, looks it up with the platform geocoder and reports the place the
 * user picks from the found ones.
 */
public class CustomLocationDialog extends Dialog {
    private static final String TAG = CustomLocationDialog.class.getSimpleName();
    /**
     * Upper bound on the places asked of the geocoder per lookup.
     */
    private static final int MAX_RESULTS = 5;

    public interface CustomLocationDialogListener {
        void onCustomLocationDialogAddressSelected(Address address);
    }

    private CustomLocationDialogListener listener;
    private EditText txtAddress;
    private TextView txtMessage;
    private ArrayAdapter<String> adapter;
    /**
     * Kept index-aligned with the adapter's rows; only addresses that have coordinates are added.
     */
    private final List<Address> addresses = new ArrayList<Address>();

    public CustomLocationDialog(Context context) {
        super(context);
    }

    public void setListener(CustomLocationDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_location_dialog);

        txtAddress = (EditText) findViewById(R.id.txt_location_address);
        txtAddress.setHint(Utils.getLocalString("enterAddressPlaceholder", "Address"));
        txtAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a lookup; returning false for other
                // actions leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    findAddress();
                    return true;
                }
                return false;
            }
        });
        txtMessage = (TextView) findViewById(R.id.txt_location_message);

        Button btnFind = (Button) findViewById(R.id.btn_location_find);
        btnFind.setText(Utils.getLocalString("findAddressButton", "Find"));
        btnFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findAddress();
            }
        });

        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listAddresses = (ListView) findViewById(R.id.list_location_addresses);
        listAddresses.setAdapter(adapter);
        listAddresses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is optional; without one, tapping a place only closes the dialog.
                if (listener != null) {
                    listener.onCustomLocationDialogAddressSelected(addresses.get(position));
                }
                dismiss();
            }
        });
    }

    private void findAddress() {
        final String query = txtAddress.getText().toString().trim();
        // A blank query does nothing and leaves the previous results on screen.
        if (StringUtils.isBlank(query)) {
            return;
        }
        Utils.hideKeyboard(getContext(), txtAddress);
        // The geocoder asks a server, so the lookup runs off the UI thread.
        new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Void... params) {
                try {
                    // A network failure (IOException) or a rejected argument yields null, which
                    // showAddresses reports as no place found.
                    return new Geocoder(getContext(), Locale.getDefault()).getFromLocationName(query, MAX_RESULTS);
                } catch (IOException | IllegalArgumentException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Address> result) {
                // Runs on the UI thread, where the list and message views may be changed.
                showAddresses(result);
            }
        }.execute();
    }

    private void showAddresses(List<Address> result) {
        // Both lists are cleared together to keep positions aligned.
        addresses.clear();
        adapter.clear();
        if (result != null) {
            for (Address address : result) {
                // Places without coordinates are dropped, so a selected Address always carries a
                // latitude and longitude.
                if (address.hasLatitude() && address.hasLongitude()) {
                    addresses.add(address);
                    adapter.add(describe(address));
                }
            }
        }
        if (addresses.isEmpty()) {
            txtMessage.setText(Utils.getLocalString("addressNotFoundMessage", "No place was found for this address."));
            txtMessage.setVisibility(View.VISIBLE);
        } else {
            txtMessage.setVisibility(View.GONE);
        }
    }

    private static String describe(Address address) {
        List<String> lines = new ArrayList<String>();
        // getMaxAddressLineIndex is -1 for an address with no lines, so the loop then adds
        // nothing. Lines "1 Main St" and "Springfield" give "1 Main St, Springfield". Otherwise
        // the text falls back to the feature name, and then to "latitude, longitude".
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.add(address.getAddressLine(i));
        }
        if (lines.isEmpty() && address.getFeatureName() != null) {
            lines.add(address.getFeatureName());
        }
        if (lines.isEmpty()) {
            lines.add(address.getLatitude() + ", " + address.getLongitude());
        }
        return StringUtils.join(lines, ", ");
    }
}
