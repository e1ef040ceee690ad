// Stand-in for com.google.zxing.client.android.CaptureActivity (the zxing Barcode Scanner's camera activity,
// not served by any registry here): a plain activity that answers the SCAN intent. It has no camera; the
// text to return is typed into a field and sent back as SCAN_RESULT (with SCAN_RESULT_FORMAT, the first of
// the requested SCAN_FORMATS), as the scanner does.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
    private EditText resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        resultText = new EditText(this);
        resultText.setSingleLine(true);
        resultText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        layout.addView(resultText);
        Button scanButton = new Button(this);
        scanButton.setText("Scan");
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult(resultText.getText().toString());
            }
        });
        layout.addView(scanButton);
        setContentView(layout);
    }

    private void returnResult(String text) {
        if (text.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent(getIntent().getAction());
            result.putExtra("SCAN_RESULT", text);
            String formats = getIntent().getStringExtra("SCAN_FORMATS");
            if (formats != null && !formats.isEmpty()) {
                result.putExtra("SCAN_RESULT_FORMAT", formats.split(",")[0]);
            }
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
