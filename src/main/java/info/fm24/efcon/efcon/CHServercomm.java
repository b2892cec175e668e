/*
 * Sends form-encoded POST requests to the application server and turns the text replies into
 * results for registration, login, personal data, QR checks, person search and image upload. Each
 * public request method builds a list of name/value pairs, adds a "want" action plus hashed
 * credentials read from the shared AppGlobal, and passes the list to getHttpDataDirect. That
 * helper appends UserID and sends the list either through CHServerCommCore for non-"http:"
 * addresses or through an Apache HttpClient. Most methods compare the trimmed reply with a fixed
 * marker string. Image upload alone runs on its own thread and reports failure with a Toast.
 */
package info.fm24.efcon.efcon;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Holds one AppGlobal whose credentials, picked person and person records feed every request;
 * instances are created with that object and keep it for their lifetime.
 */
public class CHServercomm {
	/**
	 * Shared application state that getHttpDataDirect reads to append UserID, and the injected
	 * PinPass and UserName when asked.
	 */
	AppGlobal    myApp;
	private
	static final String   TAG = "CHServercomm";
	/**
	 * Target of every request; the default address is https and already carries a query, so by
	 * default getHttpDataDirect takes the CHServerCommCore path.
	 */
	String sServerQP = System.getProperty("app.server", "https://www.app-server.example/app/mobile.php?FromMobile=FromMobile");
	/**
	 * Static, so once a failed http request sets it, every later http request in the process
	 * builds the alternate route planner.
	 */
	private static boolean BYPASS_PROXY = false;

	CHServercomm(AppGlobal app){
		this.myApp = app;
	}

	/**
	 * Replaces only these seven entities, for example "M&uuml;ller" becomes "Müller"; any other
	 * entity stays as it is.
	 */
	public static String decodeHtml(String s) {
		s = s.replace("&uuml;", "ü");
		s = s.replace("&ouml;", "ö");
		s = s.replace("&auml;", "ä");
		s = s.replace("&Uuml;", "Ü");
		s = s.replace("&Ouml;", "Ö");
		s = s.replace("&Auml;", "Ä");
		s = s.replace("&szlig;", "ß");
		return s;
	}

/**
 * Asks the server whether a user name exists; the name counts as free only when the reply is
 * exactly "false", so a failure marker or any other text reports it as taken.
 */
public
	boolean checkNameFree(String sUserName) {
		boolean isfree = false;
		String ergstring;
		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		parms.add(new BasicNameValuePair("want", "doesuserexist"));
		parms.add(new BasicNameValuePair("UserName", sUserName));
		ergstring = getHttpDataDirect(sServerQP, parms, false);
		if (ergstring.compareTo("false")==0) {
			isfree = true;
		}
		return (isfree);
		}
	/**
	 * Returns the SHA-1 digest of the UTF-8 bytes as 40 lowercase hex characters, or null if
	 * hashing throws.
	 */
	public static String getSha1Hex(String clearString)
	{
		try{
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			messageDigest.update(clearString.getBytes("UTF-8"));
			byte[] bytes = messageDigest.digest();
			StringBuilder buffer = new StringBuilder();
			for (byte b : bytes){
				// Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
				// keeping leading zeros: byte 0x0a gives 10+256=266, "10a", then "0a".
				buffer.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));}
			return buffer.toString();}
		catch (Exception ignored){
			ignored.printStackTrace();return null;}}
/**
 * Sends the sign-up fields as given, the PIN unhashed, and succeeds only when the server answers
 * exactly "insert.done".
 */
public
	boolean doRegisterPerson(String sUserName, String sPinPass, String sEmail){
	String ergstring;
		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		parms.add(new BasicNameValuePair("usernamesignup", sUserName));
		parms.add(new BasicNameValuePair("passwordsignup", sPinPass));
		parms.add(new BasicNameValuePair("emailsignup", sEmail));
		parms.add(new BasicNameValuePair("want", "reg"));
		ergstring = getHttpDataDirect(sServerQP, parms, false);
		return (ergstring.compareTo("insert.done")==0);
		}
	/**
	 * Stores whatever reply comes back as cres.sSalt, including a failure marker; only an
	 * exception leaves the previous salt in place, and it is logged.
	 */
	void getSalt(CHCredentials cres) {
		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		String ergstring;
		parms.add(new BasicNameValuePair("want", "getSalt"));
		parms.add(new BasicNameValuePair("UserID",""+cres.lUserID));
		try {
			ergstring = getHttpDataDirect(sServerQP, parms, false);
			cres.sSalt = ergstring;
		} catch (Exception e) {
			Log.e("salzen", e.toString());}
	}
	/**
	 * Returns the user id the server reports for these credentials, or -1 when the request throws
	 * or the reply is not a number.
	 */
	long doLoginCheck(CHCredentials cres) {
	long uid = -1;
	List<NameValuePair> parms = new ArrayList<NameValuePair>();
	// The salt must be fetched first because both hashes below prefix it; with salt "x" and name
	// "anna" the server receives getSha1Hex("xanna").
	getSalt(cres);
	parms.add(new BasicNameValuePair("UserName", getSha1Hex(cres.sSalt + cres.sUserName)));
	parms.add(new BasicNameValuePair("PinPass", getSha1Hex(cres.sSalt + cres.sPinPass)));
	parms.add(new BasicNameValuePair("want", "checklogin"));
	String ergstring;
	try {
		ergstring = getHttpDataDirect(sServerQP, parms, false);
		// A reply such as "42" yields 42; text like "-fail-" throws NumberFormatException and
		// leaves uid at -1.
		uid = Long.valueOf(ergstring).longValue();
	} catch (Exception e) {
		Log.e("salzen", e.toString());}
	return uid;
}
/**
 * Returns the raw reply for the picked person's data, or "-" if the request throws.
 */
protected
String getPersonalData(CHCredentials cres){
	List<NameValuePair> parms = new ArrayList<NameValuePair>();
	String ergstring;
	parms.add(new BasicNameValuePair("ClientUserID",String.valueOf(cres.myApp.iPickedPerson)));
	parms.add(new BasicNameValuePair("UserID",String.valueOf(cres.lUserID)));
	// Authenticated calls hash name and PIN with the user id appended instead of the salt: name
	// "anna" with id 7 sends CHHelper.SHA1TC("anna7").
	parms.add(new BasicNameValuePair("UserName", CHHelper.SHA1TC(cres.sUserName + cres.lUserID)));
	parms.add(new BasicNameValuePair("PinPass", CHHelper.SHA1TC(cres.sPinPass + cres.lUserID)));
	parms.add(new BasicNameValuePair("want", "getPersData"));
	ergstring="-";
	try {
		ergstring = getHttpDataDirect(sServerQP, parms, false);
	} catch (Exception e) {
	}
	return ergstring;
}
/**
 * Same request shape as getPersonalData with action getFirmenListe; the reply is logged and
 * returned unchanged, or "-" when the request throws.
 */
protected String getFirmenListe(CHCredentials cres){
	List<NameValuePair> parms = new ArrayList<NameValuePair>();
	String ergstring;
	parms.add(new BasicNameValuePair("ClientUserID",String.valueOf(cres.myApp.iPickedPerson)));
	parms.add(new BasicNameValuePair("UserID",String.valueOf(cres.lUserID)));
	parms.add(new BasicNameValuePair("UserName", CHHelper.SHA1TC(cres.sUserName + cres.lUserID)));
	parms.add(new BasicNameValuePair("PinPass", CHHelper.SHA1TC(cres.sPinPass+ cres.lUserID)));
	parms.add(new BasicNameValuePair("want", "getFirmenListe"));
	ergstring="-";
	try {
		ergstring = getHttpDataDirect(sServerQP, parms, false);
	} catch (Exception e) {
	}
	Log.e("efcon.FL", ergstring);
	return ergstring;
}
/**
 * Sends one person's address and contact fields and succeeds only when the server replies
 * "update.done".
 */
public
	boolean updatePersData(AppGlobal myApp){
		List<NameValuePair> parms = new ArrayList<NameValuePair>();
	String ergstring;
	parms.add(new BasicNameValuePair("ClientUserID",String.valueOf(myApp.iPickedPerson)));
	parms.add(new BasicNameValuePair("UserID",String.valueOf(myApp.cred.lUserID)));
	parms.add(new BasicNameValuePair("UserName", CHHelper.SHA1TC(myApp.cred.sUserName + myApp.cred.lUserID)) );
	parms.add(new BasicNameValuePair("PinPass", CHHelper.SHA1TC(myApp.cred.sPinPass + myApp.cred.lUserID)));
		// The cdpt record and the PR action are used only when a privileged user has picked a
		// positive id other than their own; every other case sends the cdp record.
		if ((myApp.iPickedPerson != myApp.cred.lUserID) && (myApp.iPickedPerson > 0) && (myApp.cred.bIsPrivileged)) {
			// privileged user editing a picked person
		parms.add(new BasicNameValuePair("Vorname",myApp.cdpt.sVorname));
		parms.add(new BasicNameValuePair("Nachname",myApp.cdpt.sNachname));
		parms.add(new BasicNameValuePair("Anschrift",myApp.cdpt.sAnschrift));
		parms.add(new BasicNameValuePair("PLZ",myApp.cdpt.sPLZ));
		parms.add(new BasicNameValuePair("Ort",myApp.cdpt.sOrt));
		parms.add(new BasicNameValuePair("GeburtsDatum",myApp.cdpt.sGeburtsdatum));
		parms.add(new BasicNameValuePair("TelMobil",myApp.cdpt.sTelMobil));
		parms.add(new BasicNameValuePair("Mobilnummer",myApp.cdpt.sMobilnummer));
		parms.add(new BasicNameValuePair("emailsignup",myApp.cdpt.sEmail));
			// "firma" is sent only when bFirmaChanged is set, so otherwise the request carries no
			// firma value at all.
			if (myApp.cred.bFirmaChanged) {
				parms.add(new BasicNameValuePair("firma", myApp.cdpt.sFirma));}
			parms.add(new BasicNameValuePair("want", "setPersDataPR"));	}
		else
		{	// own data
		parms.add(new BasicNameValuePair("Vorname",myApp.cdp.sVorname));
		parms.add(new BasicNameValuePair("Nachname",myApp.cdp.sNachname));
		parms.add(new BasicNameValuePair("Anschrift",myApp.cdp.sAnschrift));
		parms.add(new BasicNameValuePair("PLZ",myApp.cdp.sPLZ));
		parms.add(new BasicNameValuePair("Ort",myApp.cdp.sOrt));
		parms.add(new BasicNameValuePair("GeburtsDatum",myApp.cdp.sGeburtsdatum));
		parms.add(new BasicNameValuePair("TelMobil",myApp.cdp.sTelMobil));
		parms.add(new BasicNameValuePair("Mobilnummer",myApp.cdp.sMobilnummer));
		parms.add(new BasicNameValuePair("emailsignup",myApp.cdp.sEmail));
		if (myApp.cred.bFirmaChanged) {
			parms.add(new BasicNameValuePair("firma", myApp.cdp.sFirma));}
		parms.add(new BasicNameValuePair("want", "setPersData"));
		}
	ergstring="-";
	try {
		ergstring = getHttpDataDirect(sServerQP, parms, false);
	} catch (Exception e) {
	}
	// A thrown exception leaves "-", so it reports false just like any reply other than
	// "update.done".
	return (ergstring.equals("update.done"));
}
	/**
	 * Same selection and success rule as updatePersData, but for the FS fields and the setFSData
	 * or setFSDataPR action.
	 */
	public boolean updateFSData(AppGlobal myApp) {
		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		String ergstring;
		parms.add(new BasicNameValuePair("ClientUserID", String.valueOf(myApp.iPickedPerson)));
		parms.add(new BasicNameValuePair("UserID", String.valueOf(myApp.cred.lUserID)));
		parms.add(new BasicNameValuePair("UserName", CHHelper.SHA1TC(myApp.cred.sUserName + myApp.cred.lUserID)));
		parms.add(new BasicNameValuePair("PinPass", CHHelper.SHA1TC(myApp.cred.sPinPass + myApp.cred.lUserID)));
		if ((myApp.iPickedPerson != myApp.cred.lUserID) && (myApp.iPickedPerson > 0) && (myApp.cred.bIsPrivileged)) {
			// privileged user editing a picked person
			parms.add(new BasicNameValuePair("FSNummer", myApp.cdpt.sFSNummer));
			parms.add(new BasicNameValuePair("FSKlassen", myApp.cdpt.sFSKlassen));
			parms.add(new BasicNameValuePair("FSGueltig", myApp.cdpt.sFSGueltig));
			parms.add(new BasicNameValuePair("FSBehoerde", myApp.cdpt.sFSBehoerde));
			parms.add(new BasicNameValuePair("want", "setFSDataPR"));
		} else {
			// own data
			parms.add(new BasicNameValuePair("FSNummer", myApp.cdp.sFSNummer));
			parms.add(new BasicNameValuePair("FSKlassen", myApp.cdp.sFSKlassen));
			parms.add(new BasicNameValuePair("FSGueltig", myApp.cdp.sFSGueltig));
			parms.add(new BasicNameValuePair("FSBehoerde", myApp.cdp.sFSBehoerde));
			parms.add(new BasicNameValuePair("want", "setFSData"));
		}
		ergstring="-";
		try {
			ergstring = getHttpDataDirect(sServerQP, parms, false);
		} catch (Exception e) {
		}
		return (ergstring.equals("update.done"));
	}
/**
 * Sends a scanned code for checking and reports whether it succeeded.
 */
public
	boolean doFSCheck(AppGlobal app, String instring){
		// sends instring to server for checkup
	List<NameValuePair> parms = new ArrayList<NameValuePair>();
	String ergstring = "";
	// Underscores are stripped before sending, for example "AB_12_3" becomes "AB123".
	String inputstring = instring.replace("_","");
	parms.add(new BasicNameValuePair("UserID",String.valueOf(app.cred.lUserID)));
	parms.add(new BasicNameValuePair("UserName", CHHelper.SHA1TC(app.cred.sUserName + app.cred.lUserID)));
	parms.add(new BasicNameValuePair("PinPass", CHHelper.SHA1TC(app.cred.sPinPass + app.cred.lUserID) ));
	// Privileged users send checkQRprio together with the picked person; all others send
	// checkQRown without a ClientUserID.
	if (app.cred.bIsPrivileged) {
		parms.add(new BasicNameValuePair("want", "checkQRprio"));
		parms.add(new BasicNameValuePair("ClientUserID",String.valueOf(app.iPickedPerson)));
		}
		else{
		parms.add(new BasicNameValuePair("want", "checkQRown"));
		}
	parms.add(new BasicNameValuePair("QRCode",inputstring));
	try {
		ergstring = getHttpDataDirect(sServerQP, parms, false);
		if(app.cred.bIsPrivileged){
			// For privileged users the reply is handed to processResultFS, and success is then
			// decided by cdpt.lKundenID being positive, not by the reply text.
			app.cdpt.processResultFS(ergstring, app); // übernehme die Daten zu ergstring in myApp.cdpt
			if (app.cdpt.lKundenID>0L){ergstring = "check.success";}
			}
	} catch (Exception e) {
	}
	// Non-privileged users succeed only on the exact reply "check.success"; an exception leaves
	// the empty string and gives false.
	return (ergstring.equals("check.success"));
}
/**
 * Starts the upload on a new thread and returns at once, so the caller gets no result; failure
 * surfaces only as the Toast in SendFileThread.
 */
public
	void sendFileToEFCON(byte[] bin) {
		Log.d("LDL", "send to efcon");
		Log.d("LDL", "size = "+bin.length);
		SendFileThread sendThread = new SendFileThread(myApp,bin);
		sendThread.start();
	}
	
	/**
	 * Carries one upload: the byte array plus the mode and QR code copied at construction, while
	 * credentials and privilege are read from myApp when run executes.
	 */
	class SendFileThread extends Thread {
		byte[] bdatatx;
		AppGlobal myApp;
		boolean bSiegelmodus = false;
		String sQRCode = "";
		SendFileThread(AppGlobal iapp, byte[] bdtx){
			myApp = iapp;
			bdatatx = bdtx;
			// Copying these two values now means later changes to myApp while the thread is
			// waiting do not alter this upload.
			bSiegelmodus = myApp.bSiegelmodus;
			sQRCode = myApp.sQRCode;
		}
		public void run() {
			super.run();
			List<NameValuePair> parms = new ArrayList<NameValuePair>();
			parms.add(new BasicNameValuePair("UserID",String.valueOf(myApp.cred.lUserID)));
			parms.add(new BasicNameValuePair("UserName", CHHelper.SHA1TC(myApp.cred.sUserName + myApp.cred.lUserID)));
			parms.add(new BasicNameValuePair("PinPass",CHHelper.SHA1TC(myApp.cred.sPinPass + myApp.cred.lUserID) ));
			// Base64.DEFAULT inserts line breaks, and the form encoding later escapes them.
			String encImage  = Base64.encodeToString(bdatatx, Base64.DEFAULT);
			// bytesize counts characters of the encoded text, line breaks included, not the raw
			// byte count.
			parms.add(new BasicNameValuePair("bytesize",String.valueOf(encImage.length())));
			parms.add(new BasicNameValuePair("payload",encImage));
			if (bSiegelmodus){
				parms.add(new BasicNameValuePair("Kontrolltyp","Siegel"));
				}else{
				parms.add(new BasicNameValuePair("Kontrolltyp","Regulaer"));
				}
			parms.add(new BasicNameValuePair("QRCodeString",sQRCode));
			if (myApp.cred.bIsPrivileged){
				parms.add(new BasicNameValuePair("want","sendImagePR"));
				parms.add(new BasicNameValuePair("ClientUserID",String.valueOf(myApp.iPickedPerson)));
			}else{
				parms.add(new BasicNameValuePair("want","sendImage"));}
			String ergstring;
			ergstring="-";
			try {
				ergstring = getHttpDataDirect(sServerQP,parms , false);
				Log.d("LDL", "request fulfilled: " + ergstring);
			} catch (Exception e) {
				ergstring = "-fail-";
			}
			// Only the "-fail-" marker triggers the Toast; posting through the main Looper is
			// needed because this code runs on the worker thread, and a Toast must be shown on the
			// UI thread.
			if (ergstring.equals("-fail-")) {
				// the photo is lost: tell the user, on the main thread
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(myApp, R.string.sDataToServerFail, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	
	}
	// findet Personen zu irgendeinem Abfragekriterium
	public String doSearchPersonRequest(AppGlobal app,
										String FSNummer,
										String FSName,
										String FSGebdat) {
		// Sends all three search criteria in one findUser request and returns the raw reply;
		// unlike its neighbours it has no try block, so an exception from the request reaches the
		// caller.
		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		parms.add(new BasicNameValuePair("UserID",String.valueOf(app.cred.lUserID)));
		parms.add(new BasicNameValuePair("UserName", CHHelper.SHA1TC(app.cred.sUserName + app.cred.lUserID)));
		parms.add(new BasicNameValuePair("PinPass", CHHelper.SHA1TC(app.cred.sPinPass + app.cred.lUserID)));
		parms.add(new BasicNameValuePair("want","findUser"));
		parms.add(new BasicNameValuePair("Name",FSName));
		parms.add(new BasicNameValuePair("bday",FSGebdat));
		parms.add(new BasicNameValuePair("FSNummer",FSNummer));
		String ergstring = getHttpDataDirect(sServerQP,parms , false);
		Log.d("CHServercomm", "doSearchPersonRequest() called with: " + "myApp = [" + app + "], FSNummer = [" + FSNummer + "], FSName = [" + FSName + "], FSGebdat = [" + FSGebdat + "]");
		return ergstring;
	}
	// Weisst einen QR-Code irgendeinem berechtigten Benutzer zu
	public boolean doQRAssignment(AppGlobal app, String QRCode) {
		// Assigns a QR code; succeeds only when the reply is "check.success", and an exception
		// leaves "" and returns false.
		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		parms.add(new BasicNameValuePair("UserID",String.valueOf(app.cred.lUserID)));
		parms.add(new BasicNameValuePair("UserName", CHHelper.SHA1TC(app.cred.sUserName + app.cred.lUserID)));
		parms.add(new BasicNameValuePair("PinPass", CHHelper.SHA1TC(app.cred.sPinPass + app.cred.lUserID)));
		// The action and ClientUserID are added only for privileged users, so a non-privileged
		// request carries no "want" value.
		if (app.cred.bIsPrivileged){
			parms.add(new BasicNameValuePair("want","doQRAssignment"));
			parms.add(new BasicNameValuePair("ClientUserID",String.valueOf(app.iPickedPerson)));
		}
		parms.add(new BasicNameValuePair("QRCode",QRCode));
		String ergstring = "";
		try {
			ergstring = getHttpDataDirect(sServerQP,parms , false);	} catch (Exception e) {}
		return (ergstring.equals("check.success"));
	}
	/**
	 * Builds "&name=value" for each pair, with values URL-encoded as UTF-8 and names left as they
	 * are: UserName "a b" becomes "&UserName=a+b".
	 */
	public static String getHttpsDataDirectCore(String Adr, List<NameValuePair> params){
		String paramstring = "";
		for(NameValuePair n: params){ // encode those parameters
			try {
				// A pair whose encoding throws, for example one with a null value, is skipped
				// without notice and the remaining pairs are still sent.
				paramstring = paramstring + "&"+n.getName()
						+"="+ URLEncoder.encode(n.getValue(),"UTF-8")  ;
				}
			catch(Exception e) {}
			}
		// The reply comes back from this worker as it is, so decodeHtml and trim are not applied
		// on this path.
		return CHServerCommCore.getHttpsDataDirectWorker(Adr,paramstring);
	}
/**
 * Central request helper used by every request method; it mutates the caller's list by appending
 * parameters before sending.
 */
private String getHttpDataDirect( //decodeHTML-enabled,
				String sAdr,
				List<NameValuePair> params,
				boolean bInjectClientCred
			){
		// adds Credentials to these params when commanded
		// executes the POST and returns as String
		String ergstring;
	    // When true, the plain stored PIN and name are appended; every caller in this class passes
	    // false and supplies hashed values itself.
	    if (bInjectClientCred) {
			params.add(new BasicNameValuePair("PinPass", this.myApp.cred.sPinPass));
			params.add(new BasicNameValuePair("UserName", this.myApp.cred.sUserName));
		}
		// UserID is always appended at the end of the list, after any UserID the caller added.
		params.add(new BasicNameValuePair("UserID", String.valueOf(this.myApp.cred.lUserID)));
		try {
			//--- get us ready
			HttpParams  httpparams = new BasicHttpParams();
			// Only used by the http branch; the https branch below returns before this object is
			// read.
			httpparams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			// Any address not starting with "http:", including the default https address, goes to
			// getHttpsDataDirectCore and returns from here.
			if (sAdr.substring(0, 5).compareTo("http:") != 0) {
				// everything but plain http goes through the https worker
				return(getHttpsDataDirectCore(sAdr,params));
				}
			//--- build client object -------------------------
			DefaultHttpClient client = new DefaultHttpClient(httpparams);
			// Set only after an earlier http failure; it gives the client a route planner built on
			// its own registry that maps "https" to CHEasySSLSocketFactory on port 443.
			if (BYPASS_PROXY) {
				// Proxy bypassing registry stuff
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("https", CHEasySSLSocketFactory.getSocketFactory(), 443));
				DefaultHttpRoutePlanner routePlanner = new DefaultHttpRoutePlanner(registry);
				client.setRoutePlanner(routePlanner);
			}
			//--- build post object ------------------------------
			HttpPost post = new HttpPost(sAdr);
			// Encodes the pairs as an application/x-www-form-urlencoded body.
			UrlEncodedFormEntity data  = new UrlEncodedFormEntity(params);
			post.setEntity(data);
			// Disables Expect: 100-continue, so the body is sent without waiting for an interim
			// server response.
			post.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			// Lifting the thread policy keeps StrictMode from stopping the blocking request when
			// the caller is on the main thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			//--- build POST-Response --------------------------------------
			HttpResponse response = client.execute(post);
			org.apache.http.HttpEntity entity = response.getEntity();
			ergstring = CHHelper.inputStreamToString(entity.getContent());
			client.getConnectionManager().shutdown();
		} catch (Exception e){
			// The first failure sets the static flag and retries once with the same list, which
			// already holds the appended parameters; a second failure yields "-fail-".
			if (!BYPASS_PROXY) {
				BYPASS_PROXY = true;
				return getHttpDataDirect(sAdr,params ,bInjectClientCred);
			}else {
				ergstring = "-fail-";
			}
		}
		// Both the http reply and "-fail-" pass through decodeHtml and trim, so callers compare
		// without surrounding whitespace.
		return (decodeHtml(ergstring)).trim();
		}

	/**
	 * Variant using HttpsURLConnection: an http address fails the cast and returns "-fail-"; the
	 * reply is also stored in myApp.sRes.
	 */
	private String getHttpDataDirect_carolold(String sAdr,
			   List<NameValuePair> params,
			   boolean bInjectClientCred
	){
		String ergstring = "-";
		URL url;
		HttpsURLConnection conn = null;
		try {
			url = new URL(sAdr);
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			// Opening the connection does not send anything yet; the request goes out when the
			// output stream is first obtained.
			conn = (HttpsURLConnection) url.openConnection();
			conn.setConnectTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			Uri.Builder paramBuilder = new Uri.Builder();
			if (bInjectClientCred) {
				paramBuilder.appendQueryParameter("PinPass", this.myApp.cred.sPinPass);
				paramBuilder.appendQueryParameter("UserName", this.myApp.cred.sUserName);
			}
			paramBuilder.appendQueryParameter("UserID", String.valueOf(this.myApp.cred.lUserID));
			for (NameValuePair n : params) {
				paramBuilder.appendQueryParameter(n.getName(), n.getValue());
			}
			// Credentials and UserID are placed ahead of the caller's pairs, and the caller's list
			// is not modified.
			String param_string = paramBuilder.build().getEncodedQuery();
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			// writeBytes keeps only the low byte of each char, which is enough here because the
			// encoded query is plain ASCII.
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(param_string);
			dos.flush();
			dos.close();
			DataInputStream dis = new DataInputStream(conn.getInputStream());
			ergstring = CHHelper.inputStreamToString(dis);
			Log.i("efcon.CSC", ergstring);
			this.myApp.sRes = ergstring;
		} catch (Exception e) {
			Log.e("efcon.CSC", e.toString());
			// Failures are appended to myApp.sMyLog, message first and then the stack trace.
			this.myApp.sMyLog = myApp.sMyLog + "\nlocex=" + e.toString();
			this.myApp.sMyLog = myApp.sMyLog + CHHelper.getStackTraceAsString(e);
			ergstring = "-fail-";
		} finally {
			if (conn != null)
			conn.disconnect();
		}
		return (ergstring);

		}

	/**
	 * Variant on plain HttpURLConnection with a 15 s connect timeout and a 20 s read timeout; the
	 * reply is returned without HTML decoding or trimming.
	 */
	private String getHttpDataDirectold(String sAdr,
			   List<NameValuePair> params,
			   boolean bInjectClientCred
	){
		String ergstring = "-";
		URL url;
		HttpURLConnection conn = null;
		try {
			url = new URL(sAdr);
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(20000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			Uri.Builder paramBuilder = new Uri.Builder();
			if (bInjectClientCred) {
				paramBuilder.appendQueryParameter("PinPass", this.myApp.cred.sPinPass);
				paramBuilder.appendQueryParameter("UserName", this.myApp.cred.sUserName);
			}
			paramBuilder.appendQueryParameter("UserID", String.valueOf(this.myApp.cred.lUserID));
			for (NameValuePair n : params) {
				paramBuilder.appendQueryParameter(n.getName(), n.getValue());
			}
			// Produces the percent-encoded "a=1&b=2" form of all pairs, with the credentials
			// first.
			String param_string = paramBuilder.build().getEncodedQuery();
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			// The body is written through a UTF-8 writer and closed before the input stream is
			// read, which finishes the request.
			writer.write(param_string);
			writer.flush();
			writer.close();
			os.close();
			ergstring = CHHelper.inputStreamToString(conn.getInputStream());
			Log.i("efcon.CSC", ergstring);
			this.myApp.sRes = ergstring;
		} catch (Exception e) {
			Log.e("efcon.CSC", e.toString());
			this.myApp.sMyLog = myApp.sMyLog + "\nlocex=" + e.toString();
			this.myApp.sMyLog = myApp.sMyLog + CHHelper.getStackTraceAsString(e);
			ergstring = "-fail-";
		} finally {
			if (conn != null)
			conn.disconnect();
		}
		return (ergstring);

		}

	/**
	 * Apache HttpClient variant that picks the client by scheme, forces UTF-8, and records the
	 * reply or failure details on myApp.
	 */
	private
	String getHttpDataDirectOld( //decodeHTML-enabled,
									String sAdr,
									List<NameValuePair> params,
									boolean bInjectClientCred
	){
		// adds Credentials to these params when commanded
		// executes the POST and returns as String
		String ergstring = "-";
		try {
			// The registry is used only by the https branch below, through
			// SingleClientConnManager.
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("https", CHEasySSLSocketFactory.getSocketFactory(),443));
			//--- get us ready
			HttpParams httpparams = new BasicHttpParams();
			HttpProtocolParams.setContentCharset(httpparams, "UTF-8");
			HttpProtocolParams.setHttpElementCharset(httpparams, "UTF-8");
			httpparams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

			HttpClient client;
			// Only an address starting exactly with "http:" gets the default client; every other
			// address is treated as https.
			if (sAdr.substring(0,5).compareTo("http:")==0) {
				client = new DefaultHttpClient(httpparams);
				}else { //https
				// A single-connection manager over the custom registry, followed by the
				// socket-factory wrapper below.
				SingleClientConnManager ccm = new SingleClientConnManager(httpparams, registry);
				client = new DefaultHttpClient(ccm, httpparams);
				// apply workaround
				workAroundReverseDnsBugInHoneycombAndEarlier(client);
				}
			// Parameters are appended only after the client is built, so a failure while building
			// the client leaves the caller's list unchanged.
			client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
			//--- build post object ------------------------------
			HttpPost post = new HttpPost(sAdr);
			if(bInjectClientCred){
			params.add(new BasicNameValuePair("PinPass",this.myApp.cred.sPinPass));
			params.add(new BasicNameValuePair("UserName",this.myApp.cred.sUserName));}
			params.add(new BasicNameValuePair("UserID",String.valueOf(this.myApp.cred.lUserID)));
			// The UTF-8 charset here makes umlauts in values encode as UTF-8 percent sequences.
			UrlEncodedFormEntity data = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(data);
			post.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			//--- build POST-Response --------------------------------------
			HttpResponse response = client.execute(post);
			org.apache.http.HttpEntity entity = response.getEntity();
			ergstring = CHHelper.inputStreamToString(entity.getContent());
			Log.i("efcon.CSC", ergstring);
			client.getConnectionManager().shutdown();
			this.myApp.sRes = ergstring;
		} catch (Exception e){
			Log.e("efcon.CSC",e.toString());
			this.myApp.sMyLog = myApp.sMyLog + "\nlocex=" + e.toString();
			this.myApp.sMyLog = myApp.sMyLog + CHHelper.getStackTraceAsString(e);
			ergstring = "-fail-";
			}
		// Unlike getHttpDataDirect, the reply is returned without decodeHtml or trim.
		return (ergstring);
		}
/**
 * Registers an https scheme on port 443 whose socket factory delegates to the default
 * SSLSocketFactory but first stamps the target host name into the socket's address.
 */
private void workAroundReverseDnsBugInHoneycombAndEarlier(HttpClient client) {
	// SSL Handshake path fix for Honycomb
	LayeredSocketFactory layeredSocketFactory =
			new LayeredSocketFactory() {
				// All four factory methods forward to this delegate; only the layered createSocket
				// adds a step first.
				SSLSocketFactory delegate = SSLSocketFactory.getSocketFactory();
				@Override
				public Socket createSocket() throws IOException {
					return this.delegate.createSocket();
				}
				@Override
				public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,	HttpParams params)
						throws IOException {return this.delegate.connectSocket(sock, host, port, localAddress, localPort, params);
				}
				@Override
				public boolean isSecure(Socket sock)
						throws IllegalArgumentException {
					return this.delegate.isSecure(sock);}
				@Override
				public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
					// The host name must be set before the delegate layers TLS onto the socket,
					// because the TLS layer is created at that point.
					injectHostname(socket, host);
					return this.delegate.createSocket(socket, host, port, autoClose);}
				// Writes the private InetAddress field hostName through reflection; any failure is
				// ignored and the socket is layered without it.
				private void injectHostname(Socket socket, String host) {
					try {
						Field field = InetAddress.class.getDeclaredField("hostName");
						field.setAccessible(true);
						field.set(socket.getInetAddress(), host);
					} catch (Exception ignored) {
					}
				}
			};
	// Registering under "https" replaces any earlier https entry in the client's registry,
	// including the one from the registry given to the connection manager.
	Scheme sch = new Scheme("https", layeredSocketFactory, 443);
	client.getConnectionManager().getSchemeRegistry().register(sch);

}
}
