/*
 * Builds an Intent that opens the ZXing CaptureActivity with the SCAN action, carrying the barcode
 * formats, an optional camera choice and a history flag as extras. Callers chain the mode, camera
 * and history methods on one builder, each returning the same instance, then call build; later
 * calls override earlier ones, so qrMode().allMode() ends with all formats.
 */
package com.solrafen.snappii.utils.scanner;

import android.content.Context;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

public class ScannerIntentBuilder {

    private static final EnumSet<BarcodeFormat> SUPPORTED_BAR_CODES = EnumSet.of(BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_128, BarcodeFormat.EAN_8,
            BarcodeFormat.EAN_13, BarcodeFormat.ITF, BarcodeFormat.UPC_A, BarcodeFormat.UPC_EAN_EXTENSION);
    private static final EnumSet<BarcodeFormat> QR_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE);
    private static final EnumSet<BarcodeFormat> ALL_FORMATS;

    static {
        // A copy is taken so that adding QR_CODE below leaves SUPPORTED_BAR_CODES unchanged.
        ALL_FORMATS = EnumSet.copyOf(SUPPORTED_BAR_CODES);
        ALL_FORMATS.addAll(QR_FORMATS);
    }
    private Context context;
    /**
     * -1 means no camera was chosen, and build then sends no camera extra.
     */
    private int cameraId = -1;
    private String scanMode = "";
    private boolean saveHistory = false;
    /**
     * Holds one of the shared static sets itself, not a copy, so it must not be changed in place.
     */
    private EnumSet<BarcodeFormat> formats = ALL_FORMATS;

    public ScannerIntentBuilder(Context context) {
        this.context = context;
    }

    public ScannerIntentBuilder qrMode() {
        this.formats = QR_FORMATS;
        return this;
    }

    public ScannerIntentBuilder barMode() {
        this.formats = SUPPORTED_BAR_CODES;
        return this;
    }

    public ScannerIntentBuilder allMode() {
        this.formats = ALL_FORMATS;
        return this;
    }

    public ScannerIntentBuilder useFrontCamera() {
        this.cameraId = 1;
        return this;
    }

    public ScannerIntentBuilder useBackCamera() {
        this.cameraId = 0;
        return this;
    }

    public ScannerIntentBuilder saveHistory() {
        this.saveHistory = true;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(context, CaptureActivity.class);
        // Joins the enum names with commas in declaration order, so qrMode gives "QR_CODE".
        intent.putExtra("SCAN_FORMATS", StringUtils.join(formats, ","));

        if (cameraId != -1) {
            intent.putExtra("SCAN_CAMERA_ID", cameraId);
        }

        intent.setAction("com.google.zxing.client.android.SCAN");

        // Always sent: false unless saveHistory was called.
        intent.putExtra("SAVE_HISTORY", saveHistory);
        return intent;
    }
}
