/*
 * Drives MainActivity from start to finish against StubServer, which AppTestBase reloads from its
 * seed before each test. The tests check both sides: toasts, started activities and prefilled
 * fields on the app side, and the records the stub keeps on the server side. Seed accounts such as
 * anna, with PIN 4711, are assumed. The last test calls CHServercomm.getHttpsDataDirectCore
 * directly against a local server that answers with a "moved" page.
 */
package info.fm24.efcon.efcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Start, registration, login. */
public class LoginTest extends AppTestBase {

    @Test
    public void registerLogInLogOutAndStartAgainShowsStoredCredentials() {
        // A first start has no stored credentials, so the name field is empty.
        MainActivity first = startApp();
        assertTrue(first.getApplication() instanceof AppGlobal);
        assertEquals("", text(first, R.id.etUserName));
        // The e-mail reaches the stub's record under the tag Email.
        MainActivity m = enter("neuling", "9876", "neu@example.org", R.id.btRegister);
        assertEquals(m.getString(R.string.sRegSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals("neu@example.org", stub.field("neuling", "Email"));

        MActPersData p = login("neuling", "9876").get();
        // Login sets cred.lUserID to the id that the stub gave the new account.
        assertEquals(stub.idOf("neuling").longValue(), app.cred.lUserID);
        shadowOf(p).clickMenuItem(R.id.action_logout);
        assertTrue(p.isFinishing());

        // A fresh launcher prefills the name and PIN that were stored at login, even after logging
        // out.
        MainActivity again = startApp();
        assertEquals("neuling", text(again, R.id.etUserName));
        assertEquals("9876", text(again, R.id.etPinPass));
    }

    @Test
    public void takenNameIsRefused() {
        // anna exists in the seed, so the name is refused, and her PIN on the stub stays 4711; the
        // registration did not overwrite it.
        MainActivity m = enter("anna", "1111", "neu@example.org", R.id.btRegister);
        assertEquals(m.getString(R.string.sNameVergeben), ShadowToast.getTextOfLatestToast());
        assertEquals("4711", stub.field("anna", "PIN"));
    }

    @Test
    public void loginLoadsOwnDataAndCompanies() {
        login("anna", "4711");
        assertEquals("Schmidt", app.cdp.sNachname);
        // The stub keeps dates as yyyymmdd, while the app's copy holds the displayed form d.m.yyyy
        // without leading zeros.
        assertEquals("4.7.1985", app.cdp.sGeburtsdatum);
        assertFalse(app.cred.bNoFSDate);
        assertTrue(app.sFirmen.contains("Autohaus Müller"));
        assertTrue(!app.sFirmen.contains(app.getString(R.string.sKeineFirma)));
        // A successful login stores the name in the preferences under the key UserName.
        assertEquals("anna", app.shprefs.getString("UserName", "-"));
    }

    @Test
    public void wrongPinStaysOnLoginScreenWithFailure() {
        // A wrong PIN starts no activity, and the toast is sLoginFail followed by the fault text.
        MainActivity m = enter("anna", "0000", "", R.id.btLogin);
        assertNull(shadowOf(m).getNextStartedActivity());
        assertEquals(m.getString(R.string.sLoginFail) + app.cred.sLoginFault, ShadowToast.getTextOfLatestToast());
        assertEquals(" ... ", app.cred.sLoginFault);
    }

    @Test
    public void requestToMovedAddressReachesNewOneWithItsData() throws Exception {
        // Mimics a "301 Moved Permanently" page that links to app.server. It is sent with status
        // 200, so no redirect can come from the status line, only from the body.
        byte[] notice = ("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\n<html><head>\n"
                + "<title>301 Moved Permanently</title>\n</head><body>\n<h1>Moved Permanently</h1>\n"
                + "<p>The document has moved <a href=\"" + System.getProperty("app.server") + "\">here</a>.</p>\n"
                + "</body></html>\n").getBytes(StandardCharsets.ISO_8859_1);
        // Port 0 takes any free loopback port.
        HttpServer old = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        old.createContext("/", ex -> {
            ex.sendResponseHeaders(200, notice.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(notice);
            }
        });
        old.start();
        try {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("want", "doesuserexist"));
            params.add(new BasicNameValuePair("UserName", "anna"));
            // The old address answers only with the page. The test expects "true", the stub's
            // answer for anna, which the call can only get by following the link in the body.
            assertEquals("true", CHServercomm.getHttpsDataDirectCore("http://127.0.0.1:" + old.getAddress().getPort() + "/", params));
        } finally {
            // In finally, so the port is freed even when the assertion fails; 0 means no wait for
            // open exchanges.
            old.stop(0);
        }
    }
}
