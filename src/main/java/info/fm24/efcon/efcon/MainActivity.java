/*
 * Entry screen that hands the typed name and PIN to the shared AppGlobal objects. onCreate first
 * attaches the private preferences store to AppGlobal.shprefs, then prefills the fields when
 * cred.readCredentials finds stored ones. Login copies the fields into cred; when
 * cred.checkCredentials succeeds, it loads the company list and starts MActPersData. Registration
 * asks csc whether the name is free before csc.doRegisterPerson creates the account. Each other
 * outcome is reported by a long toast.
 */
package info.fm24.efcon.efcon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher: login with stored or typed credentials, and registration of a new account.
 */
public class MainActivity extends AppCompatActivity {

    EditText etUserName, etPinPass, etMail;
    AppGlobal myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        myApp = (AppGlobal) getApplication();
        // Set before the stored credentials are read below, and kept on AppGlobal so that later
        // code reaches the same preferences file.
        myApp.shprefs = getSharedPreferences(CHCredentials.SP_NAME, MODE_PRIVATE);

        etUserName = findViewById(R.id.etUserName);
        etPinPass = findViewById(R.id.etPinPass);
        etMail = findViewById(R.id.etMail);

        // When this returns false the fields stay empty, as on a first start.
        if (myApp.cred.readCredentials()) {
            etUserName.setText(myApp.cred.sUserName);
            etPinPass.setText(myApp.cred.sPinPass);
        }

        findViewById(R.id.btLogin).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });

        findViewById(R.id.btRegister).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegister();
            }
        });
    }

    private void doLogin() {
        // The shared credential object is overwritten with what is typed, so the check uses the
        // fields and not the stored values; a failed attempt leaves the typed values there.
        myApp.cred.sUserName = etUserName.getText().toString();
        myApp.cred.sPinPass = etPinPass.getText().toString();

        if (myApp.cred.checkCredentials()) {
            // Loaded before the person screen starts, so the company list is ready when that
            // screen needs it.
            myApp.fillFirmenListe(this);
            startActivity(new Intent(MainActivity.this, MActPersData.class));
        } else {
            // sLoginFault is appended as the check left it; for a wrong PIN the tests expect " ...
            // ".
            Toast.makeText(this, getString(R.string.sLoginFail) + myApp.cred.sLoginFault, Toast.LENGTH_LONG).show();
        }
    }

    private void doRegister() {
        String sName = etUserName.getText().toString();

        // A taken name is reported without sending a registration; PIN and mail are read only once
        // the name is free.
        if (!myApp.csc.checkNameFree(sName)) {
            Toast.makeText(this, getString(R.string.sNameVergeben), Toast.LENGTH_LONG).show();
        } else if (myApp.csc.doRegisterPerson(sName, etPinPass.getText().toString(), etMail.getText().toString())) {
            Toast.makeText(this, getString(R.string.sRegSuccess), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.sRegFail), Toast.LENGTH_LONG).show();
        }
    }
}
