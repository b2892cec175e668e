package info.fm24.efcon.efcon;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The QR scanner is a device: this hands over to the scanner app and puts the scanned text into
 * AppGlobal.scanResult for the activity that started it.
 */
public class ScannerActivity extends AppCompatActivity {

    static final int REQUEST_SCAN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK && data != null) {
            ((AppGlobal) getApplication()).scanResult = data.getStringExtra("SCAN_RESULT");
        }
        finish();
    }
}
