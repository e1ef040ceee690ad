/*
 * Opens map directions from the device's last known location to a destination read from the form's
 * data source item through the button's location field. The destination may be coordinates or free
 * text. If either end is missing, a toast is shown instead.
 */
package com.solrafen.snappii.ui.listeners;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.GetDirectionsButton;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.view.SFormValue;
import com.solrafen.snappii.ui.view.SLocationValue;
import com.solrafen.snappii.ui.view.SValue;
import com.solrafen.snappii.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.apache.commons.lang3.StringUtils;

public class GetDirectionsButtonListener implements Executor {
    Context context;
    GetDirectionsButton button;
    SFormValue formValue;

    public GetDirectionsButtonListener(Context context, SFormValue formValue, GetDirectionsButton button) {
        this.context = context;
        this.button = button;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        // The format allows up to six decimals and forces '.' as the separator, so the URL is the
        // same in every locale. For example, 48.8583701 formats as 48.85837.
        DecimalFormat df = new DecimalFormat("###.######");
        DecimalFormatSymbols decimalFormatSymbols = df.getDecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(decimalFormatSymbols);
        Location userLocation = SnappiiApplication.getInstance().getLocation();
        // With no location yet, the start address is empty, which later blocks the request.
        String saddr = userLocation == null ? "" : df.format(userLocation.getLatitude()) + "," + df.format(userLocation.getLongitude());
        SValue destination = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), button.getLocationFieldId());
        String daddr;
        // Coordinate destinations are formatted as lat,lng with the same format as the start
        // point.
        if (destination instanceof SLocationValue) {
            SLocationValue coordinates = (SLocationValue)destination;

            daddr = df.format(coordinates.getLatitude()) + "," + df.format(coordinates.getLongitude());
        } else {
            // Text destinations have each whitespace run replaced by '+', e.g. "10 Main  St"
            // becomes "10+Main+St"; other characters a query breaks on ('&', '#', '%') are encoded.
            daddr = destination == null ? "" : Uri.encode(destination.getTextValue().replaceAll("\\s+","+"), "+");
        }

        // Both ends must be non-empty. A missing destination value yields an empty daddr and ends
        // at the toast.
        if (StringUtils.isNotEmpty(saddr) && StringUtils.isNotEmpty(daddr)) {
            // saddr and daddr are the start and destination query parameters, and the URL is
            // opened with ACTION_VIEW by whichever app handles it.
            String url = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", saddr, daddr);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } else {
            Toast.makeText(context, Utils.getLocalString("locationCorrupted", "Location corrupted or wrong, please verify"), Toast.LENGTH_LONG).show();
        }
    }
}
