/*
 * Opens the system contact editor prefilled with a name, postal address, phone, email and company.
 * The constructor only stores these values and the context, so nothing happens until execute is
 * called.
 */
package com.solrafen.snappii.ui.listeners;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;

public class AddToContactListener implements Executor {

    private String name;
    private String address;
    private String company;
    private String email;
    private String phone;

    private Context context;

    private static final String TAG = AddToContactListener.class.getSimpleName();

    public AddToContactListener (Context context, String name, String address, String phone, String email, String company){
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.company = company;

        this.context = context;
    }

    @Override
    public void execute() {
        // ACTION_INSERT with the raw-contacts content type asks the device's contacts app to
        // create a new entry, and each field is passed as an insert extra.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
        // startActivity can throw, for example when no app handles the insert, so any exception is
        // logged and turned into a toast rather than escaping execute.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            Toast.makeText(context, "Invalid contact data", Toast.LENGTH_LONG).show();
        }
    }

}
