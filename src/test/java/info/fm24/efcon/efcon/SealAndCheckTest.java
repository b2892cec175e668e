/*
 * Covers both QR flows, each followed by the upload of a proof photo, which the stub records. In
 * the first, the privileged pruefer account hands a seal to a picked person from MActPersData's
 * menu; in the second, a code is checked in MActFSKontrolle. Scanner and camera answers come from
 * the AppTestBase helpers. A scanned code is acted on only when the controller is paused and
 * resumed, because onResume does that work. Uploads run on a thread of their own, so tests wait
 * with awaitImage or poll the latest toast.
 */
package info.fm24.efcon.efcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/** Handing out a QR seal and the licence check, each with its proof photo. */
public class SealAndCheckTest extends AppTestBase {

    /** The checking station picks bernd, confirms a new seal and scans code; the screen is not resumed yet. */
    ActivityController<MActPersData> scanSealForBernd(String code) {
        // The controller is returned so that each caller decides when the screen resumes and the
        // assignment runs.
        ActivityController<MActPersData> c = login("pruefer", "1234");
        MActPersData p = c.get();
        PersDataTest.search(p, "bernd").findViewById(R.id.btUebernehmen).performClick();
        shadowOf(p).clickMenuItem(R.id.actionSiegelAusgabe);
        // Confirms the new seal. Idling the main looper then runs the work the click posted, so
        // the scanner has been started before scan looks for it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The code sits in scanResult until the screen resumes.
        scan(p, code);
        return c;
    }

    @Test
    public void stationHandsSealToPickedPersonAndUploadsPhoto() throws Exception {
        // The app sends EFC_4242; the stub records the seal without the underscore, so it is
        // looked up as EFC4242.
        MActPersData p = scanSealForBernd("EFC_4242").pause().resume().get();

        assertEquals(p.getString(R.string.sZuweisungSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(stub.idOf("bernd"), stub.sealHolder("EFC4242"));
        // The upload is made for the picked person: the image's client is bernd and its size is
        // above zero.
        photo(p);
        List<StubServer.Image> images = awaitImage();
        assertEquals(1, images.size());
        assertEquals(stub.idOf("bernd").longValue(), images.get(0).client);
        assertTrue(images.get(0).size > 0);
    }

    @Test
    public void failedSealAssignmentKeepsPersonScreen() throws Exception {
        ActivityController<MActPersData> c = scanSealForBernd("EFC_4242");
        // Cut after the scan but before the resume, so the assignment request fails. The person
        // screen stays usable, and no seal is recorded.
        cutNetwork();
        MActPersData p = c.pause().resume().get();

        assertEquals("Error, invalid QR Code Assignment", ShadowToast.getTextOfLatestToast());
        assertEquals("Bernd Schmidt", text(p, R.id.tvVornameNachname));
        p.findViewById(R.id.tvFSNummer).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(stub.sealHolder("EFC4242"));
    }

    @Test
    public void sealNeedsPickedPerson() {
        MActPersData p = login("pruefer", "1234").get();
        // Without a picked person the menu item shows this toast and starts nothing.
        shadowOf(p).clickMenuItem(R.id.actionSiegelAusgabe);
        assertEquals("Bitte wählen sie zunächst eine Person für die Siegelvergabe aus.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(p).getNextStartedActivity());
    }

    /** Opens the licence check from the menu, scans code and returns the check screen. */
    MActFSKontrolle check(String user, String pin, String code) {
        MActPersData p = login(user, pin).get();
        shadowOf(p).clickMenuItem(R.id.actionFSPruef);
        ActivityController<MActFSKontrolle> c = Robolectric.buildActivity(MActFSKontrolle.class,
                shadowOf(p).getNextStartedActivity()).setup();
        // The scan button starts ScannerActivity, which the next line answers; the check runs on
        // the resume that follows.
        c.get().findViewById(R.id.btQRScan).performClick();
        scan(c.get(), code);
        return c.pause().resume().get();
    }

    @Test
    public void ownSealChecksAndUploadsPhotoWithCode() throws Exception {
        // EFC_0815 is anna's own seal. As a non-privileged account she sees only the bare OK text.
        MActFSKontrolle k = check("anna", "4711", "EFC_0815");
        assertEquals(k.getString(R.string.sPruefungOK), text(k, R.id.tvPruefErgebnis));
        photo(k);
        List<StubServer.Image> images = awaitImage();
        assertEquals(1, images.size());
        assertEquals(stub.idOf("anna").longValue(), images.get(0).user);
        // The upload carries the control type Regulaer and the code as scanned, including its
        // underscore.
        assertEquals("Regulaer", images.get(0).kontrolltyp);
        assertEquals("EFC_0815", images.get(0).qrCode);
    }

    @Test
    public void failedPhotoUploadIsShown() throws Exception {
        MActFSKontrolle k = check("anna", "4711", "EFC_0815");
        // Cut after the check but before the photo, so only the upload fails.
        cutNetwork();
        photo(k);
        String fail = k.getString(R.string.sDataToServerFail);
        // Polls for up to 100 times 50 ms, that is 5 s, idling the main looper each time so that a
        // toast posted from the upload thread is shown.
        for (int i = 0; i < 100 && !fail.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(fail, ShadowToast.getTextOfLatestToast());
        assertTrue(stub.images().isEmpty());
    }

    @Test
    public void unknownSealFailsWithoutPhoto() {
        // An unknown code shows the failure text and starts no photo screen.
        MActFSKontrolle k = check("anna", "4711", "EFC_9999");
        assertEquals(k.getString(R.string.sPruefungFail), text(k, R.id.tvPruefErgebnis));
        assertNull(shadowOf(k).getNextStartedActivity());
    }

    @Test
    public void stationCheckShowsSealHolder() {
        // Scanned without the underscore, the code still matches anna's seal. The privileged
        // result includes her name, and cdpt.lKundenID holds her id.
        MActFSKontrolle k = check("pruefer", "1234", "EFC0815");
        assertTrue(text(k, R.id.tvPruefErgebnis).contains("Anna Schmidt"));
        assertEquals(stub.idOf("anna").longValue(), app.cdpt.lKundenID);
    }
}
