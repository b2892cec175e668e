/*
 * Drives MActPersData after a real login against StubServer. The helpers open a dialog by tapping
 * a view, take it from ShadowDialog.getLatestDialog, fill EditTexts by id and press btSave. Each
 * test then compares the screen text with the fields the stub stored. The person dialog reuses the
 * licence dialog's ids: etFSNummer is the first name, etFSKlassen the surname, etFSGueltigbis the
 * street, etFSBehoerde the birth date. Station tests log in as pruefer, a privileged account, and
 * edit a person picked through the search dialog.
 */
package info.fm24.efcon.efcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MActPersData: own data, the edit dialogs, first-time setup, person search and the menu. */
public class PersDataTest extends AppTestBase {

    /**
     * The id must name an EditText in that dialog; otherwise the cast or the lookup fails.
     */
    static void set(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /** Opens a dialog by a tap on the view, fills its fields (id, text, id, text ...) and saves it. */
    static void editAndSave(MActPersData p, int tapId, Object... fields) {
        // Relies on the tap opening a dialog. If it opens none, getLatestDialog returns whichever
        // dialog was shown before.
        p.findViewById(tapId).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Fields alternate id and text. (R.id.etOrt, "Bremen") runs one pass with i = 0. An odd
        // count fails at the last id, and a swapped pair fails the cast.
        for (int i = 0; i < fields.length; i += 2) set(d, (Integer) fields[i], (String) fields[i + 1]);
        // Saving is what sends the dialog's data to the server.
        d.findViewById(R.id.btSave).performClick();
    }

    /** Searches by name in the person picker and returns the dialog. */
    static Dialog search(MActPersData p, String name) {
        // The menu item opens the person picker, and the search runs when ibSearch is tapped; the
        // picker is returned so its results can be read.
        shadowOf(p).clickMenuItem(R.id.actionFSSuch);
        Dialog d = ShadowDialog.getLatestDialog();
        set(d, R.id.etNamensfeld, name);
        d.findViewById(R.id.ibSearch).performClick();
        return d;
    }

    @Test
    public void showsOwnPersonAndLicenceData() {
        // Shows anna's seed data; the licence expiry appears as d.m.yyyy.
        MActPersData p = login("anna", "4711").get();
        assertEquals("Anna Schmidt", text(p, R.id.tvVornameNachname));
        assertEquals("20095 Hamburg", text(p, R.id.tvPlzOrt));
        assertEquals("Autohaus Müller", text(p, R.id.tvFirma));
        assertEquals("J010000SD51", text(p, R.id.tvFSNummer));
        assertEquals("30.6.2028", text(p, R.id.tvGueltigBis));
    }

    @Test
    public void personDialogSavesWithPickedCompany() {
        MActPersData p = login("anna", "4711").get();
        p.findViewById(R.id.tvVornameNachname).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        set(d, R.id.etFSNummer, "Annabel");
        // Opens a second dialog with the company list; getLatestDialog now returns that list,
        // while d still refers to the person dialog, which is saved afterwards.
        d.findViewById(R.id.tvFirma2CH).performClick();
        ListView firmen = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvFirmenwahl);
        // The position comes from app.sFirmen, so the list view must show sFirmen in the same
        // order.
        int pos = app.sFirmen.indexOf("Tectrion");
        firmen.performItemClick(null, pos, pos);
        d.findViewById(R.id.btSave).performClick();

        assertEquals(p.getString(R.string.sDataToServerSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals("Annabel", stub.field("anna", "Vorname"));
        assertEquals("Tectrion", stub.field("anna", "Firma"));
        // The birth date left unchanged went back as shown, 4.7.1985, and is stored as 19850704.
        assertEquals("19850704", stub.field("anna", "GeburtsDatum"));
        assertEquals("Annabel Schmidt", text(p, R.id.tvVornameNachname));
        assertEquals("Tectrion", text(p, R.id.tvFirma));
    }

    @Test
    public void refusedSaveShowsFailure() {
        MActPersData p = login("anna", "4711").get();
        // The save is then sent with a PIN the server does not accept for anna, so it is refused
        // and her first name stays Anna.
        app.cred.sPinPass = "0000";
        editAndSave(p, R.id.tvVornameNachname, R.id.etFSNummer, "Annabel");
        assertEquals(p.getString(R.string.sDataToServerFail), ShadowToast.getTextOfLatestToast());
        assertEquals("Anna", stub.field("anna", "Vorname"));
    }

    @Test
    public void licenceDialogSaves() {
        MActPersData p = login("anna", "4711").get();
        // The expiry, left as shown (30.6.2028), comes back stored as 20280630.
        editAndSave(p, R.id.tvFSNummer, R.id.etFSKlassen, "B, BE, C1");
        assertEquals("B, BE, C1", stub.field("anna", "FSKlassen"));
        assertEquals("20280630", stub.field("anna", "AblaufDatum"));
        assertEquals("B, BE, C1", text(p, R.id.tvFSKlassen));
    }

    @Test
    public void newUserWhoSavesBothDialogsGetsInfoScreen() {
        enter("erika", "5555", "erika@example.org", R.id.btRegister);
        MActPersData p = login("erika", "5555").get();
        // A newly registered account has no person data yet.
        assertFalse(app.cred.bHavePersonData);

        // Person dialog with its reused ids: Erika is the first name, Mustermann the surname,
        // Heideweg 3 the street, 12.8.1964 the birth date.
        editAndSave(p, R.id.tvVornameNachname, R.id.etFSNummer, "Erika", R.id.etFSKlassen, "Mustermann",
                R.id.etFSGueltigbis, "Heideweg 3", R.id.etPLZ, "28195", R.id.etOrt, "Bremen",
                R.id.etFSBehoerde, "12.8.1964", R.id.etTelefon, "0421555");
        // Saving only the person dialog starts no screen; the info screen comes once both dialogs
        // have been saved.
        assertNull(shadowOf(p).getNextStartedActivity());
        editAndSave(p, R.id.tvFSNummer, R.id.etFSNummer, "B123456789", R.id.etFSKlassen, "B",
                R.id.etFSGueltigbis, "1.9.2031", R.id.etFSBehoerde, "Stadt Bremen");

        // Typed dates reach the stub as yyyymmdd: 12.8.1964 becomes 19640812, and 1.9.2031 becomes
        // 20310901.
        assertEquals("19640812", stub.field("erika", "GeburtsDatum"));
        assertEquals("20310901", stub.field("erika", "AblaufDatum"));
        Intent info = shadowOf(p).getNextStartedActivity();
        assertEquals(HActInfoScreen.class.getName(), info.getComponent().getClassName());
        HActInfoScreen h = Robolectric.buildActivity(HActInfoScreen.class, info).setup().get();
        // The info menu item opens a page through an ACTION_VIEW intent, and the OK button closes
        // the info screen.
        shadowOf(h).clickMenuItem(R.id.action_infosite);
        assertEquals(Intent.ACTION_VIEW, shadowOf(h).getNextStartedActivity().getAction());
        h.findViewById(R.id.btHierOk).performClick();
        assertTrue(h.isFinishing());
    }

    @Test
    public void stationSearchesPicksAndSavesToPickedPerson() {
        MActPersData p = login("pruefer", "1234").get();
        Dialog d = search(p, "Niemand");
        // No hit gives this text, ending in a space, and leaves the take-over button disabled.
        assertEquals("Es wurde kein Datensatz gefunden. ", ((TextView) d.findViewById(R.id.tvDisplayResults)).getText().toString());
        assertFalse(d.findViewById(R.id.btUebernehmen).isEnabled());

        d = search(p, "anna");
        assertTrue(d.findViewById(R.id.btUebernehmen).isEnabled());
        // Taking over a hit sets app.iPickedPerson to anna's id and shows her on the person
        // screen.
        d.findViewById(R.id.btUebernehmen).performClick();
        assertEquals(stub.idOf("anna").longValue(), app.iPickedPerson);
        assertEquals("Anna Schmidt", text(p, R.id.tvVornameNachname));

        // After a pick, both dialogs save to the picked person; pruefer's own record keeps Berlin
        // and Stadt Berlin.
        editAndSave(p, R.id.tvVornameNachname, R.id.etOrt, "Bremen");
        editAndSave(p, R.id.tvFSNummer, R.id.etFSBehoerde, "Stadt Bremen");
        assertEquals("Bremen", stub.field("anna", "Ort"));
        assertEquals("Stadt Bremen", stub.field("anna", "Behoerde"));
        assertEquals("Berlin", stub.field("pruefer", "Ort"));
        assertEquals("Stadt Berlin", stub.field("pruefer", "Behoerde"));
        // Only Ort was changed, so anna's postcode 20095 stays.
        assertEquals("20095 Bremen", text(p, R.id.tvPlzOrt));
    }

    @Test
    public void personWithoutCompanyPickedAfterOneWithDoesNotKeepItsCompany() {
        MActPersData p = login("pruefer", "1234").get();
        search(p, "anna").findViewById(R.id.btUebernehmen).performClick();
        assertEquals("Autohaus Müller", text(p, R.id.tvFirma));

        // Two accounts have the surname Schmidt, and the test expects bernd at position 1.
        ListView hits = (ListView) search(p, "schmidt").findViewById(R.id.lvPersonenwahl);
        assertEquals(2, hits.getAdapter().getCount());
        // Tapping a hit picks it without the take-over button.
        hits.performItemClick(null, 1, 1);
        assertEquals(stub.idOf("bernd").longValue(), app.iPickedPerson);
        assertEquals("Bernd Schmidt", text(p, R.id.tvVornameNachname));
        // bernd has no company, so "-" shows instead of the company of the person picked before.
        assertEquals("-", text(p, R.id.tvFirma));
    }

    @Test
    public void menuReloadsViewOpensInfoPageAndLogsOut() {
        MActPersData p = login("anna", "4711").get();
        // app.cdp is changed directly, and the reload menu item shows Kiel, so it redraws from the
        // in-memory copy rather than from the server.
        app.cdp.sOrt = "Kiel";
        shadowOf(p).clickMenuItem(R.id.actionPersData);
        assertEquals("20095 Kiel", text(p, R.id.tvPlzOrt));
        shadowOf(p).clickMenuItem(R.id.action_infosite);
        assertEquals(Intent.ACTION_VIEW, shadowOf(p).getNextStartedActivity().getAction());
        shadowOf(p).clickMenuItem(R.id.action_logout);
        assertTrue(p.isFinishing());
    }
}
