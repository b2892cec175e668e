/*
 * Runs the licence check as a round trip through the shared AppGlobal object. The scan button
 * clears scanResult, sets bScanning and starts ScannerActivity. When this screen comes to the
 * front again, onResume picks up the scanned text, copies it to sQRCode and passes it to
 * csc.doFSCheck. On success it shows the verdict, and for privileged credentials also the seal
 * holder from cdpt. It then starts MActSnapshot for the proof photo.
 */
package info.fm24.efcon.efcon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Licence check: scans the QR seal, lets the server check it and, on success, takes the proof
 * photo.
 */
public class MActFSKontrolle extends AppCompatActivity {

    TextView tvErgebnis;
    AppGlobal myApp;
    /**
     * onResume also runs on first display and after the photo screen closes; this flag limits the
     * check to the resume that follows a scan started here.
     */
    boolean bScanning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mact_fskontrolle);
        myApp = (AppGlobal) getApplication();

        tvErgebnis = findViewById(R.id.tvPruefErgebnis);

        findViewById(R.id.btQRScan).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // cleared so that a result from an earlier scan is not checked again
                myApp.scanResult = null;
                bScanning = true;
                startActivity(new Intent(MActFSKontrolle.this, ScannerActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A cancelled scan leaves scanResult null, so nothing is checked and the flag stays set
        // until a later scan delivers a result.
        if (bScanning && myApp.scanResult != null) {
            // Reset before the check, so that the resume after MActSnapshot finishes does not
            // check the same code again.
            bScanning = false;
            myApp.sQRCode = myApp.scanResult;

            // On success the holder's fields are read from myApp.cdpt, which this code expects the
            // check to have filled.
            if (myApp.csc.doFSCheck(myApp, myApp.sQRCode)) {
                // Privileged accounts see who holds the seal; other accounts see only the verdict.
                if (myApp.cred.bIsPrivileged) {
                    tvErgebnis.setText(getString(R.string.sPruefungOK) + "\n" + myApp.cdpt.sVorname + " "
                            + myApp.cdpt.sNachname + "\n" + myApp.cdpt.sFirma + "\n"
                            + myApp.cdpt.sFSKlassen + "\n" + myApp.cdpt.sFSGueltig);
                } else {
                    tvErgebnis.setText(getString(R.string.sPruefungOK));
                }
                // The photo screen starts only after a passed check; a failed check shows the
                // failure text and starts nothing.
                startActivity(new Intent(MActFSKontrolle.this, MActSnapshot.class));
            } else {
                tvErgebnis.setText(getString(R.string.sPruefungFail));
            }
        }
    }
}
