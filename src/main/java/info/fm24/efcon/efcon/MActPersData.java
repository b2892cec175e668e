/*
 * Shows and edits the personal and driving-licence data of either the logged-in user or, for a
 * privileged user, a person picked through a search dialog. All data lives in the shared AppGlobal
 * object: cdp holds the user's own record, cdpt the picked person's, and iPickedPerson together
 * with cred decides which one the dialogs read and write. Each edit dialog writes its fields into
 * the chosen record, runs a server sync, shows a toast and rebuilds the summary view. The menu
 * also starts a seal assignment: after a confirmation, a QR scan runs, its result is handled in
 * onResume, and a successful assignment then opens the snapshot screen.
 */
package info.fm24.efcon.efcon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class MActPersData extends AppCompatActivity {

    /**
     * Shared listeners: every summary view of one section gets the same listener, so a tap
     * anywhere in that block opens its dialog.
     */
    OnClickListener oclPerson, oclFSData, saveListener;
    TextView  tvName,  tvBDay,  tvHandy,  tvEMail,
            tvAngabenPerson,  tvFirma,  tvAdresse,  tvPLZOrt;

    TextView tvAngabenFS,  tvFSNummer,  tvFSKlassen,  tvFSBehoerde,  tvGueltig;
    LinearLayout llPerson, llFS;
    /**
     * Set in onCreate before any view is built; all record data, flags and search results are read
     * from and written to this object.
     */
    AppGlobal myApp;
    /**
     * Per-instance progress of first-time setup, one flag per section; both must be true before
     * the info screen is started.
     */
    boolean bNewPers = false, bNewFS = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the app's Application class to be AppGlobal, and it must happen before
        // buildView, which reads myApp at once.
        myApp = (AppGlobal) getApplication();

        // Listeners are created before buildView because buildView attaches them to the freshly
        // inflated views.
        oclPerson = new OnClickListener() {
            @Override
            public void onClick(View v) {
                doDialogPersonenDaten();
            }
        };

        oclFSData = new OnClickListener() {
            @Override
            public void onClick(View v) {
                doDialogFSData();
            }
        };

        buildView();

    }

    /**
     * Inflates the layout anew each time, which drops any text set earlier, then fills the summary
     * from cdp and rewires the listeners. Callers rebuild after saves so the summary matches the
     * shared record.
     */
    private void buildView(){
        setContentView(R.layout.activity_mact_pers_data);

        llPerson  = findViewById(R.id.llPerson);

        tvAngabenPerson = findViewById(R.id.tvAngabenPerson);
        tvName  = findViewById(R.id.tvVornameNachname);
        tvAdresse  = findViewById(R.id.tvAdresse);
        tvPLZOrt  = findViewById(R.id.tvPlzOrt);
        tvBDay  = findViewById(R.id.tvGeburtstag);
        tvHandy  = findViewById(R.id.tvMobilfon);
        tvEMail  = findViewById(R.id.tvMail);
        tvFirma  = findViewById(R.id.tvFirma);

        llFS  = findViewById(R.id.llFS);
        tvAngabenFS  = findViewById(R.id.tvFuehrerschein);
        tvFSNummer  = findViewById(R.id.tvFSNummer);
        tvFSKlassen  = findViewById(R.id.tvFSKlassen);
        tvFSBehoerde  = findViewById(R.id.tvBehoerde);
        tvGueltig  = findViewById(R.id.tvGueltigBis);


        // Values of two characters or fewer count as empty, and the view keeps its layout text; a
        // surname "Li" with an empty first name therefore leaves the name line unchanged.
        if(myApp.cdp.sNachname.length() > 2 || myApp.cdp.sVorname.length() > 2){
            tvName.setText(myApp.cdp.sVorname + " " + myApp.cdp.sNachname);
        }

        if(myApp.cdp.sAnschrift.length() > 2){
            tvAdresse.setText(myApp.cdp.sAnschrift);
        }

        if(myApp.cdp.sPLZ.length() > 2 || myApp.cdp.sOrt.length() > 2){
            tvPLZOrt.setText(myApp.cdp.sPLZ + " " + myApp.cdp.sOrt);
        }

        if(myApp.cdp.sGeburtsdatum.length() > 2){
            tvBDay.setText(myApp.cdp.sGeburtsdatum);
        }

        if(myApp.cdp.sTelMobil.length()  > 2){
            tvHandy.setText(myApp.cdp.sTelMobil);
        }

        if(myApp.cdp.sEmail.length()  > 2){
            tvEMail.setText(myApp.cdp.sEmail);
        }

        if(myApp.cdp.sFirma.length()  > 2){
            tvFirma.setText(myApp.cdp.sFirma);
        }

        if(myApp.cdp.sFSNummer.length()  > 2){
            tvFSNummer.setText(myApp.cdp.sFSNummer);
        }

        if(myApp.cdp.sFSKlassen.length()  > 2){
            tvFSKlassen.setText(myApp.cdp.sFSKlassen);
        }

        if(myApp.cdp.sFSBehoerde.length()  > 2){
            tvFSBehoerde.setText(myApp.cdp.sFSBehoerde);
        }

        if(myApp.cdp.sFSGueltig.length()  > 2){
            tvGueltig.setText(myApp.cdp.sFSGueltig);
        }

        // The listeners must be set again here since setContentView replaced all earlier views.
        tvAngabenPerson.setOnClickListener(oclPerson);
        tvName.setOnClickListener(oclPerson);
        tvAdresse.setOnClickListener(oclPerson);
        tvPLZOrt.setOnClickListener(oclPerson);
        tvBDay.setOnClickListener(oclPerson);
        tvHandy.setOnClickListener(oclPerson);
        tvEMail.setOnClickListener(oclPerson);
        tvFirma.setOnClickListener(oclPerson);
        llPerson.setOnClickListener(oclPerson);

        tvAngabenFS.setOnClickListener(oclFSData);
        tvFSNummer.setOnClickListener(oclFSData);
        tvFSBehoerde.setOnClickListener(oclFSData);
        tvFSKlassen.setOnClickListener(oclFSData);
        tvGueltig.setOnClickListener(oclFSData);
        llFS.setOnClickListener(oclFSData);




        // A privileged user with another person picked sees that person's values written over the
        // own ones just shown; iPickedPerson of zero or less means nothing is picked.
        if(myApp.iPickedPerson != myApp.cred.lUserID && myApp.iPickedPerson > 0 && myApp.cred.bIsPrivileged){

            setFromSelection();

        }

    }



    /**
     * Builds the person edit dialog, prefilled from cdpt or cdp by the same three-part test used
     * throughout, and saves through doSavePersData when the save button is pressed.
     */
    private void doDialogPersonenDaten(){

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_pers_data);
        dialog.setTitle(getString(R.string.sAngabenPerson));

        final EditText etMobilnummer = dialog.findViewById(R.id.etMobilnummer);
        final EditText etVorname = dialog.findViewById(R.id.etFSNummer);
        final EditText etNachname = dialog.findViewById(R.id.etFSKlassen);
        final EditText etAdresse = dialog.findViewById(R.id.etFSGueltigbis);
        final EditText etPLZ = dialog.findViewById(R.id.etPLZ);
        final EditText etOrt = dialog.findViewById(R.id.etOrt);
        final EditText etGebDat = dialog.findViewById(R.id.etFSBehoerde);
        final EditText etMail = dialog.findViewById(R.id.etEmail);
        final EditText etMobil = dialog.findViewById(R.id.etTelefon);

        // Held in a field because the company chooser dialog writes its label after this method
        // has returned.
        tvFirma2CH = dialog.findViewById(R.id.tvFirma2CH);

        // For this one company name the name, address, date and mail fields are hidden and the
        // extra mobile number field is shown; the hidden fields are still filled and their text is
        // still passed on save.
        if(myApp.cdp.sFirma.equalsIgnoreCase("Tectrion")){
            etMobilnummer.setVisibility(View.VISIBLE);
            etVorname.setVisibility(View.GONE);
            etNachname.setVisibility(View.GONE);
            etAdresse.setVisibility(View.GONE);
            etPLZ.setVisibility(View.GONE);
            etOrt.setVisibility(View.GONE);
            etMail.setVisibility(View.GONE);
            etGebDat.setVisibility(View.GONE);
        }
        // A privileged user editing someone else fills from cdpt; picking oneself or having no
        // pick fills from cdp. Only the own branch loads sMobilnummer.
        if(myApp.iPickedPerson != myApp.cred.lUserID && myApp.iPickedPerson > 0 && myApp.cred.bIsPrivileged) {

            // A company chosen earlier survives reopening this dialog, because bFirmaSelected is
            // only reset when the chooser opens again.
            if (!bFirmaSelected) sFirmaSel = myApp.cdpt.sFirma;
            if (myApp.cdpt.sVorname.length() > 2) etVorname.setText(myApp.cdpt.sVorname);
            if (myApp.cdpt.sNachname.length() > 2) etNachname.setText(myApp.cdpt.sNachname);
            if (myApp.cdpt.sAnschrift.length() > 2) etAdresse.setText(myApp.cdpt.sAnschrift);
            if (myApp.cdpt.sPLZ.length() > 2) etPLZ.setText(myApp.cdpt.sPLZ);
            if (myApp.cdpt.sOrt.length() > 2) etOrt.setText(myApp.cdpt.sOrt);
            if (myApp.cdpt.sGeburtsdatum.length() > 2) etGebDat.setText(myApp.cdpt.sGeburtsdatum);
            if (myApp.cdpt.sTelMobil.length() > 2) etMobil.setText(myApp.cdpt.sTelMobil);
            if (myApp.cdpt.sEmail.length() > 2) etMail.setText(myApp.cdpt.sEmail);

            // With two characters or fewer the label keeps its layout text, and that text is what
            // the save button hands on as company.
            if (sFirmaSel.length() > 2) tvFirma2CH.setText(sFirmaSel);
        }else{


            if (!bFirmaSelected) sFirmaSel = myApp.cdp.sFirma;
            if (myApp.cdp.sMobilnummer.length() > 2) etMobilnummer.setText(myApp.cdp.sMobilnummer);
            if (myApp.cdp.sVorname.length() > 2) etVorname.setText(myApp.cdp.sVorname);
            if (myApp.cdp.sNachname.length() > 2) etNachname.setText(myApp.cdp.sNachname);
            if (myApp.cdp.sAnschrift.length() > 2) etAdresse.setText(myApp.cdp.sAnschrift);
            if (myApp.cdp.sPLZ.length() > 2) etPLZ.setText(myApp.cdp.sPLZ);
            if (myApp.cdp.sOrt.length() > 2) etOrt.setText(myApp.cdp.sOrt);
            if (myApp.cdp.sGeburtsdatum.length() > 2) etGebDat.setText(myApp.cdp.sGeburtsdatum);
            if (myApp.cdp.sTelMobil.length() > 2) etMobil.setText(myApp.cdp.sTelMobil);
            if (myApp.cdp.sEmail.length() > 2) etMail.setText(myApp.cdp.sEmail);

            if (sFirmaSel.length() > 2) tvFirma2CH.setText(sFirmaSel);
        }

        Button btSavePers = dialog.findViewById(R.id.btSave);
        Button btCancelPers = dialog.findViewById(R.id.btCancel);


        // The company is not typed; a tap on its label opens the list chooser.
        tvFirma2CH.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doFirmenWahl();
            }
        });

        btSavePers.setOnClickListener(saveListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arguments follow doSavePersData's order: mail before the phone field, the
                // company taken from the chooser label, and the extra mobile number last.
                doSavePersData(etVorname.getText().toString(), etNachname.getText().toString(),
                        etAdresse.getText().toString(), etPLZ.getText().toString(),
                        etOrt.getText().toString(), etGebDat.getText().toString(), etMail.getText().toString(),
                        etMobil.getText().toString(), tvFirma2CH.getText().toString(), etMobilnummer.getText().toString());
                dialog.dismiss();
            }
        });

        btCancelPers.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }


    /**
     * Company label of the open person dialog; null until that dialog has been built once.
     */
    TextView tvFirma2CH = null;
    /**
     * True once a company was picked in the chooser; while true, the person dialog shows sFirmaSel
     * instead of the stored company.
     */
    boolean bFirmaSelected = false;
    String sFirmaSel = "";
    /**
     * Display strings for a multi-hit search, kept in the same order as myApp.cdplist.
     */
    List<String> lsPersonenWahl = new ArrayList<>();
    ArrayAdapter aAdapter;

    /**
     * Shows myApp.sFirmen as a list and stores the tapped entry as the pending company for the
     * person dialog.
     */
    private void doFirmenWahl(){

        // Cleared first, so leaving the chooser with the back entry makes the next person dialog
        // fall back to the stored company.
        bFirmaSelected = false;


        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_firmenwahl);
        dialog.setTitle(getString(R.string.sFirmenwahl));

        ListView lvFirmenwahl = dialog.findViewById(R.id.lvFirmenwahl);

        // The adapter is built on myApp.sFirmen itself, so a click position indexes that list
        // directly.
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, myApp.sFirmen);
        lvFirmenwahl.setAdapter(arrayAdapter);

        lvFirmenwahl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                String sName =  myApp.sFirmen.get(position);

                // The back entry only closes the chooser and changes nothing.
                if(!sName.equals(getString(R.string.sZurueck))){
                    // Marks the company as changed until a person save syncs successfully.
                    myApp.cred.bFirmaChanged = true;
                    sFirmaSel = myApp.sFirmen.get(position);
                    bFirmaSelected = true;
                    // The no-company entry is shown as "-", and that "-" is what a later save
                    // passes as company.
                    if(sName.equals(getString(R.string.sKeineFirma))) {
                        tvFirma2CH.setText("-");
                    }else {
                        tvFirma2CH.setText(sFirmaSel);
                    }
                }

                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * Builds the licence dialog from cdpt or cdp and passes the entered text to doSaveFSData on
     * save.
     */
    private void doDialogFSData(){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_fs_data);
        dialog.setTitle(getString(R.string.sAngabenFSH));

        final EditText eteFSNummer = dialog.findViewById(R.id.etFSNummer);
        final EditText eteFSKlassen = dialog.findViewById(R.id.etFSKlassen);
        final EditText eteFSGueltig = dialog.findViewById(R.id.etFSGueltigbis);
        final EditText eteFSBehoerde = dialog.findViewById(R.id.etFSBehoerde);

        // Explicitly enabled before filling, independent of any state set in the layout.
        eteFSGueltig.setEnabled(true);
        if(myApp.iPickedPerson != myApp.cred.lUserID && myApp.iPickedPerson > 0 && myApp.cred.bIsPrivileged){

            if(myApp.cdpt.sFSNummer.length() > 2) eteFSNummer.setText(myApp.cdpt.sFSNummer);
            // Classes use a lower threshold than the summary: a single class "B" appears here but
            // is treated as empty by buildView.
            if(myApp.cdpt.sFSKlassen.length() > 0) eteFSKlassen.setText(myApp.cdpt.sFSKlassen);
            // The validity date needs at least four characters before it is shown.
            if(myApp.cdpt.sFSGueltig.length() > 3) eteFSGueltig.setText(myApp.cdpt.sFSGueltig);
            if(myApp.cdpt.sFSBehoerde.length() > 2) eteFSBehoerde.setText(myApp.cdpt.sFSBehoerde);

        }else {

            if (myApp.cdp.sFSNummer.length() > 2) eteFSNummer.setText(myApp.cdp.sFSNummer);
            if (myApp.cdp.sFSKlassen.length() > 0) eteFSKlassen.setText(myApp.cdp.sFSKlassen);
            if (myApp.cdp.sFSGueltig.length() > 3) eteFSGueltig.setText(myApp.cdp.sFSGueltig);
            if (myApp.cdp.sFSBehoerde.length() > 2) eteFSBehoerde.setText(myApp.cdp.sFSBehoerde);
        }

        Button btSaveFS = dialog.findViewById(R.id.btSave);
        Button btCancelFS = dialog.findViewById(R.id.btCancel);

        btSaveFS.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doSaveFSData(eteFSNummer.getText().toString(), eteFSKlassen.getText().toString(),
                        eteFSGueltig.getText().toString(), eteFSBehoerde.getText().toString());
                dialog.dismiss();
            }
        });

        btCancelFS.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Writes the licence fields into the record chosen by the usual test, runs the licence sync,
     * and on success rebuilds the summary and advances first-time setup.
     */
    private void doSaveFSData(String sFSNummer, String sFSKlassen, String sFSGueltig, String sFSBehoerde){



        if(myApp.iPickedPerson != myApp.cred.lUserID && myApp.iPickedPerson > 0 && myApp.cred.bIsPrivileged) {
             myApp.cdpt.sFSNummer = sFSNummer;
             myApp.cdpt.sFSKlassen = sFSKlassen ;
             myApp.cdpt.sFSGueltig = sFSGueltig ;
             myApp.cdpt.sFSBehoerde = sFSBehoerde ;
        }else {

            myApp.cdp.sFSNummer = sFSNummer;
            myApp.cdp.sFSKlassen = sFSKlassen;
            myApp.cdp.sFSGueltig = sFSGueltig;
            myApp.cdp.sFSBehoerde = sFSBehoerde;
        }

        // The entered values are already in the shared record, whatever the sync returns.
        boolean bFSSyncSuccess =myApp.cdp.doSyncFSToServer(myApp);

        if(bFSSyncSuccess) {
            Toast.makeText(MActPersData.this, getString(R.string.sDataToServerSuccess) , Toast.LENGTH_LONG).show();
            buildView();
            // First-time setup finishes only after both the person save and the licence save have
            // succeeded in this activity instance, in either order. bNewPers and bNewFS are
            // instance fields, so they reset when the activity is recreated.
            if(!myApp.cred.bHavePersonData){
                bNewFS = true;
                if(bNewPers){
                    myApp.cred.bHavePersonData = true;
                    Intent i = new Intent(MActPersData.this, HActInfoScreen.class);

                    startActivity(i);
                }

            }
        }else{

            // On failure the summary is not rebuilt here and setup progress is unchanged; a debug
            // log is written instead.
            Toast.makeText(MActPersData.this, getString(R.string.sDataToServerFail), Toast.LENGTH_LONG).show();
            CHHelper.doDebugLog(this,myApp);
        }
    }

    /**
     * Same flow as doSavePersData's licence counterpart: write into the chosen record, sync,
     * report, rebuild.
     */
    private void doSavePersData (String sVorname,String sNachname, String sAnschrift,
                                 String sPLZ, String sOrt, String sGeburtsdatum,
                                 String sEmail, String sTelMobil, String sFirma, String sMobilnummer){



        // For another person sMobilnummer is not stored; it is written only into the own record.
        if(myApp.iPickedPerson != myApp.cred.lUserID && myApp.iPickedPerson > 0 && myApp.cred.bIsPrivileged){
            myApp.cdpt.sVorname = sVorname;
            myApp.cdpt.sNachname = sNachname;
            myApp.cdpt.sAnschrift = sAnschrift;
            myApp.cdpt.sPLZ = sPLZ;
            myApp.cdpt.sOrt = sOrt;
            myApp.cdpt.sGeburtsdatum = sGeburtsdatum;
            myApp.cdpt.sEmail = sEmail;
            myApp.cdpt.sTelMobil = sTelMobil;
            myApp.cdpt.sFirma = sFirma;

        }else{


            myApp.cdp.sVorname = sVorname;
            myApp.cdp.sNachname = sNachname;
            myApp.cdp.sAnschrift = sAnschrift;
            myApp.cdp.sPLZ = sPLZ;
            myApp.cdp.sOrt = sOrt;
            myApp.cdp.sGeburtsdatum = sGeburtsdatum;
            myApp.cdp.sEmail = sEmail;
            myApp.cdp.sTelMobil = sTelMobil;
            myApp.cdp.sFirma = sFirma;
            myApp.cdp.sMobilnummer = sMobilnummer;
        }

        // The person fields are pushed through cdp's sync method, whose boolean result picks
        // success or failure handling.
        boolean bSyncSuccess = myApp.cdp.doSyncToServer(myApp);

        if(bSyncSuccess) {
            // Cleared only after a successful sync, so a failed save keeps the company marked as
            // changed.
            myApp.cred.bFirmaChanged = false;
            Toast.makeText(MActPersData.this, getString(R.string.sDataToServerSuccess) , Toast.LENGTH_LONG).show();
            buildView();
            if(!myApp.cred.bHavePersonData){
                bNewPers = true;
                if(bNewFS){
                    myApp.cred.bHavePersonData = true;
                    Intent i = new Intent(MActPersData.this, HActInfoScreen.class);

                    startActivity(i);
                }

            }
        }else{
            Toast.makeText(MActPersData.this, getString(R.string.sDataToServerFail), Toast.LENGTH_LONG).show();
            CHHelper.doDebugLog(this,myApp);
        }

        // Runs after both outcomes, so the summary shows the values just written into the record
        // even when the sync failed.
        buildView();

    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Privileged users get a separate menu resource; the handlers below cover the items of
        // both.
        if(myApp.cred.bIsPrivileged) {
            getMenuInflater().inflate(R.menu.menu_mact_pers_data_priv, menu);
        }else{
            getMenuInflater().inflate(R.menu.menu_mact_pers_data, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // There is no return after finish(), so the remaining id checks still run and the item
        // also reaches super.
        if (id == R.id.action_logout) {
            finish();
        }

        if(id == R.id.actionFSSuch){
            doShowSearchDialog(this);
            return true;
        }

        // Seal assignment is offered only with a picked person other than the user, since the
        // confirmation text names cdpt.
        if (id == R.id.actionSiegelAusgabe){

            if(myApp.iPickedPerson != myApp.cred.lUserID && myApp.iPickedPerson > 0) {
                doDialogSiegel();
            }else{
                Toast.makeText(this,"Bitte wählen sie zunächst eine Person für die Siegelvergabe aus.",Toast.LENGTH_LONG).show();
            }
        }


        if(id == R.id.action_infosite){


                String url = "https://www.company.example/joomla3/index.php?option=com_content&view=article&layout=edit&id=126";
                // Hands a fixed web address to whatever app handles ACTION_VIEW, normally a
                // browser.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);


        }

        // Re-inflates the summary; with another person picked, buildView shows that person's
        // values again.
        if(id == R.id.actionPersData){
            buildView();
        }

        // This screen is finished after starting the licence check, so back does not return here.
        if(id == R.id.actionFSPruef){
            Intent i = new Intent(MActPersData.this, MActFSKontrolle.class);

            startActivity(i);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * mCA serves as context for both the dialog and the hit-list adapter; the search runs when the
     * magnifier button is tapped.
     */
    private void doShowSearchDialog(final AppCompatActivity mCA) {

        final Dialog dialog = new Dialog(mCA);

        dialog.setContentView(R.layout.dialog_personpicker);
        dialog.setTitle(getString(R.string.sBitteKriterien));

        final EditText etdName = dialog.findViewById(R.id.etNamensfeld);
        final EditText etdGebDat = dialog.findViewById(R.id.etGebDat);
        final EditText etdFSNr = dialog.findViewById(R.id.etFSNummerSC);

        final TextView tvDRS = dialog.findViewById(R.id.tvDisplayResults);

        final Button btSave = dialog.findViewById(R.id.btUebernehmen);
        Button btZurueck = dialog.findViewById(R.id.btZurueck);
        ImageButton ibSearch = dialog.findViewById(R.id.ibSearch);

        final ListView lvPersonenwahl = dialog.findViewById(R.id.lvPersonenwahl);


        btSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The accept button is enabled only in the single-hit case, so index 0 is always
                // the one hit here.
                useselectedData();
                dialog.dismiss();

            }
        });

        btZurueck.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ibSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {


                // The search response from the name, birth date and licence number fields goes to
                // CHHelper.prepareCDPL; the branches below treat myApp.cdplist as the resulting
                // hit list and switch on its size.
                CHHelper.prepareCDPL(myApp, myApp.csc.doSearchPersonRequest(
                        myApp,
                        etdFSNr.getText().toString(),
                        etdName.getText().toString(),
                        etdGebDat.getText().toString()));


                if (myApp.cdplist.size() < 1) { // Not found

                    // Keeps useselectedData from running on an empty list, where get(0) would
                    // throw.
                    btSave.setEnabled(false);

                    String sMessage = "Es wurde kein Datensatz gefunden. ";

                    tvDRS.setText(sMessage);



                } else if (myApp.cdplist.size() > 1) {

                    btSave.setEnabled(false); // Deactivate this until action is selected

                    String sMessage = "Es wurden mehrere Treffer gefunden. Bitte spezifizieren Sie Ihre Anfrage. \n";

                    // Cleared so hits from an earlier search in the same dialog do not pile up.
                    lsPersonenWahl.clear();

                    for(CDPersData cdp : myApp.cdplist){

                        sMessage += cdp.toString() + "\n";
                        lsPersonenWahl.add(cdp.toString());
                    }

                    // A new adapter is set for each search, listing the hits in cdplist order so a
                    // tapped position matches its cdplist index.
                    aAdapter = new ArrayAdapter(mCA, android.R.layout.simple_list_item_1, lsPersonenWahl);
                    lvPersonenwahl.setAdapter(aAdapter);

                    tvDRS.setText("");

                    lvPersonenwahl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            myApp.cdplist.add(0, myApp.cdplist.get(position)); // Move the picked entry to position 0
                            // Adding at 0 shifts the original to position + 1, which is then
                            // removed: picking position 2 of [A, B, C] gives [C, A, B, C], then
                            // [C, A, B].
                            myApp.cdplist.remove(position + 1);
                            useselectedData();
                            dialog.dismiss();

                        }
                    });



                } else { // just 1
                    // A single hit needs an explicit confirmation through the accept button before
                    // it is used.
                    btSave.setEnabled(true);

                    String sMessage = "Bitte klicken Sie auf übernehmen, um fortzufahren. \n" + myApp.cdplist.get(0).toString();

                    tvDRS.setText(sMessage);
                }


            }
        });

        dialog.show();
    }

    /**
     * Uses the first hit; the multi-hit path moves the tapped entry there first.
     */
    private void useselectedData(){
        useselectedData(0);
    }

    private void useselectedData(int index){

        // From here on the three-part test in dialogs and saves points at this person whenever the
        // user is privileged.
        myApp.iPickedPerson = myApp.cdplist.get(index).lKundenID;
        // cdpt becomes the same object as the list entry, so edits to cdpt also change that entry
        // in cdplist.
        myApp.cdpt = myApp.cdplist.get(index);

        Toast.makeText(this, "Es wurde " + myApp.cdplist.get(index).toString() + " ausgewählt.", Toast.LENGTH_SHORT).show();

        setFromSelection();
    }

    /**
     * Each field is written with a value or "-" because this runs on an existing view that may
     * still show a previous person.
     */
    private void setFromSelection(){

        //        myApp.cdpt ->real data to use in dialogs
        //        myApp.iPickedPerson -> lKundenID of the selected person

        if(myApp.cdpt.sNachname.length() > 2 || myApp.cdpt.sVorname.length() > 2){
            tvName.setText(myApp.cdpt.sVorname + " " + myApp.cdpt.sNachname);
        }else{
            tvName.setText("-");
        }

        if(myApp.cdpt.sAnschrift.length() > 2){
            tvAdresse.setText(myApp.cdpt.sAnschrift);
        }else{
            tvAdresse.setText("-");
        }

        if(myApp.cdpt.sPLZ.length() > 2 || myApp.cdpt.sOrt.length() > 2){
            tvPLZOrt.setText(myApp.cdpt.sPLZ + " " + myApp.cdpt.sOrt);
        }else{
            tvPLZOrt.setText("-");
        }

        if(myApp.cdpt.sGeburtsdatum.length() > 2){
            tvBDay.setText(myApp.cdpt.sGeburtsdatum);
        }else{
            tvBDay.setText("-");
        }

        if(myApp.cdpt.sTelMobil.length()  > 2){
            tvHandy.setText(myApp.cdpt.sTelMobil);
        }else{
            tvHandy.setText("-");
        }

        if(myApp.cdpt.sEmail.length()  > 2){
            tvEMail.setText(myApp.cdpt.sEmail);
        }else{
            tvEMail.setText("-");
        }

        if(myApp.cdpt.sFirma.length()  > 2){
            tvFirma.setText(myApp.cdpt.sFirma);
        }else{
            tvFirma.setText("-");
        }

        if(myApp.cdpt.sFSNummer.length()  > 2){
            tvFSNummer.setText(myApp.cdpt.sFSNummer);
        }else{
            tvFSNummer.setText("-");
        }

        if(myApp.cdpt.sFSKlassen.length()  > 2){
            tvFSKlassen.setText(myApp.cdpt.sFSKlassen);
        }else{
            tvFSKlassen.setText("-");
        }

        if(myApp.cdpt.sFSBehoerde.length()  > 2){
            tvFSBehoerde.setText(myApp.cdpt.sFSBehoerde);
        }else{
            tvFSBehoerde.setText("-");
        }

        if(myApp.cdpt.sFSGueltig.length()  > 2){
            tvGueltig.setText(myApp.cdpt.sFSGueltig);
        }else{
            tvGueltig.setText("-");
        }

    }


    /**
     * Launches the scanner and leaves the result for onResume, which checks callqrcode once this
     * screen is shown again.
     */
    protected void callQRScanner() {
        // Cleared first, so a result left from an earlier scan is not taken as this scan's result.
        myApp.scanResult = null;
        callqrcode = true;
        Intent qri = new Intent(this, ScannerActivity.class);
        startActivity(qri);
    }

    /**
     * Assigns a scanned code only while seal mode is on; a null result or a scan outside seal mode
     * does nothing.
     */
    public void executeQRScan(String sResult) {
        if(sResult != null && myApp.bSiegelmodus){
            // Turned off before the assignment, so each confirmation allows one assignment
            // attempt.
            myApp.bSiegelmodus = false;

            boolean bSyncSuccess = myApp.csc.doQRAssignment(myApp, sResult);

            if(bSyncSuccess){
                Toast.makeText(this, getString(R.string.sZuweisungSuccess) , Toast.LENGTH_LONG).show();
                // Makes onResume open the camera once this result is handled.
                bsuccessfull = true;
            }else{
                Toast.makeText(this, "Error, invalid QR Code Assignment" , Toast.LENGTH_LONG).show();

                // A failed assignment just rebuilds the summary, and no picture is requested.
                buildView();
            }
        }
    }

    /**
     * Asks for confirmation naming the picked person; only the yes button starts the scan, and the
     * no button just closes the dialog.
     */
    private void doDialogSiegel() {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sSiegelvergabe));
        builder.setMessage(getString(R.string.sSiegelNeuFrage) + "\n" + myApp.cdpt.toString()+ "?");

        builder.setPositiveButton(R.string.sJa, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                doSiegelScan();
            }
        });
        builder.setNegativeButton(R.string.sNein, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Seal mode must be set before the scanner starts, since executeQRScan ignores results outside
     * that mode.
     */
    void doSiegelScan(){

        myApp.bSiegelmodus = true;
        callQRScanner();

    }


    // ************************ Take picture ***************************************

    boolean bsuccessfull = false, bCalledCam = false;

    /**
     * bCalledCam is set here, before the snapshot screen starts.
     */
    void doCamera(){
        bCalledCam = true;
        Intent i = new Intent(MActPersData.this, MActSnapshot.class);

        startActivity(i);
    }

    /**
     * Set by callQRScanner and consumed by the next onResume, so a scan result is handled once.
     */
    boolean callqrcode = false;


    /**
     * The scan check comes first: a successful assignment sets bsuccessfull inside executeQRScan,
     * and the check below then opens the camera in this same onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // once we returned from scan
        if(callqrcode){
            // Reset even when the scan produced no result, so a later resume does not wait for
            // one.
            callqrcode = false;
            if(myApp.scanResult != null){
                executeQRScan(myApp.scanResult);
            }
        }
        Log.d("LDL","onResume" );
        // Reset before doCamera, so returning from the snapshot screen does not start it again.
        if (bsuccessfull) {
            bsuccessfull = false;
            Log.d("LDL","doCamera" );
            doCamera();
        }else if(myApp.imgBeweis != null){
            Log.d("LDL","img done" );
        }
    }
}
