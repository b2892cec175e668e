/*
 * Tracks the login: the user name and PIN are read from and saved to the app's SharedPreferences,
 * checked through the server client, and on success the user's own record is loaded into
 * AppGlobal.cdp. Call readCredentials first, since it needs myApp.shprefs, then checkCredentials,
 * which calls getPersData.
 */
package info.fm24.efcon.efcon;

import android.content.SharedPreferences;

public class CHCredentials {
    public final static String SP_NAME = "";
    String sUserName;
    String sPinPass;
    String sUserQRCode;
    String sLoginFault;
    String sSalt;

    long lUserID;
    boolean bGotCredentials;
    boolean bIsLoggedIn;
    boolean bIsPrivileged;
    boolean bHavePersonData;

    boolean bNoFirma;
    boolean bFirmaChanged;

    boolean bNoFSDate;
    AppGlobal myApp;

    CHCredentials(AppGlobal x){
        myApp=x;
        sUserName="-";
        sPinPass="-";
        sUserQRCode="-";
        sLoginFault="";
        sSalt="";
        lUserID=-1;
        bGotCredentials=false;
        bIsLoggedIn=false;
        bIsPrivileged=false;
        bHavePersonData=false;
        bNoFirma=false;
        bFirmaChanged=false;
        bNoFSDate=false;

    };

    public boolean readCredentials(){
        sUserName=myApp.shprefs.getString("UserName","-");
        sPinPass=myApp.shprefs.getString("PinPass","-");

        // "-" is the default for a missing preference, so either value left at "-" counts as not
        // stored.
        if (sUserName.compareTo("-") !=0 && sPinPass.compareTo("-")!=0)
            bGotCredentials=true;
        else
            bGotCredentials=false;

        return bGotCredentials;

    }

    private void writeCredentials(){
        SharedPreferences.Editor editor = myApp.shprefs.edit();
        editor.putString("UserName",sUserName);
        editor.putString("PinPass",sPinPass);
        editor.commit();
    }

    public boolean checkCredentials(){
        long i=myApp.csc.doLoginCheck(this);
        lUserID=i;
        // Only a positive id counts as success, and only then are the credentials saved. Codes -2
        // and -3 set a login fault text; any other value keeps the previous one.
        if (i>0){
            myApp.iPickedPerson = i;
            writeCredentials();
            bIsLoggedIn=true;
            bHavePersonData=getPersData();
        } else {
            bIsLoggedIn=false;
            bHavePersonData=false;
            switch((int)i){
                case -2:
                    sLoginFault=" .. ";
                    break;
                case -3:
                    sLoginFault=" ... ";
                    break;
            }
        }

        return bIsLoggedIn;
    }

    protected boolean getPersData(){
        String r=myApp.csc.getPersonalData(this);
        boolean b= myApp.cdp.integrateData(r);
        bNoFirma=myApp.cdp.bNoFirma;
        bNoFSDate=myApp.cdp.bNoFSDate;
        // Privileged only if the Pruefstelle value is exactly "ja"; fillFirmenListe then adds the
        // no-company entry.
        bIsPrivileged=CHHelper.parseML(r,"Pruefstelle").equals("ja");
        return b;
    }

}
