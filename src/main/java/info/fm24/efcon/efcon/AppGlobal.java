/*
 * Application-wide state shared by the activities and helper classes: login credentials (cred),
 * the server client (csc), the current and a second person record, the person search results in
 * cdplist, and parallel lists of company names and ids. cred and csc receive this object at
 * construction and read its fields back, for example shprefs, which has to be assigned before
 * cred.readCredentials runs. fillFirmenListe rebuilds the company lists from the server reply each
 * time it is called.
 */
package info.fm24.efcon.efcon;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;


public class AppGlobal extends Application {

    long iPickedPerson=0;   // holds the selected person
    String sCheckAnswer="";
    boolean bSiegelmodus=false;
    Bitmap imgBeweis=null;

    SharedPreferences shprefs;

    List<CDPersData> cdplist=new ArrayList<>();

    /**
     * sFirmen and iFirmen are parallel: the id at index i belongs to the name at index i, with -2
     * for the back entry and -1 for the no-company entry.
     */
    List<String> sFirmen=new ArrayList<>();
    List<Integer> iFirmen=new ArrayList<>();

    CHCredentials cred=new CHCredentials(this);
    CHServercomm csc=new CHServercomm(this);
    CDPersData cdp=new CDPersData();
    CDPersData cdpt=new CDPersData();

    String   sRes="";
    String   sMyLog="";
    public String    scanResult;
    public String   sQRCode="";
    public boolean bFallbackmode=false;



    public AppGlobal(){

        initFirmenliste();

    }

    public boolean setFallbackmode(boolean b){
        bFallbackmode=b;
        return bFallbackmode;
    }
    public boolean getFallbackmode(){
        return bFallbackmode;
    }

    void fillFirmenListe(MainActivity a){
        String sr;
        sFirmen.clear();
        iFirmen.clear();
        sFirmen.add(a.getString(R.string.sZurueck));
        iFirmen.add(-2);
        if (cred.bIsPrivileged) {
            sFirmen.add(a.getString(R.string.sKeineFirma));
            iFirmen.add(-1);
        }
        sr=csc.getFirmenListe(cred);
        // Example: "<12=A><13=B>" splits into "<12=A" and "13=B>"; the leading "<" becomes a digit
        // 0 ("012" gives 12), and the trailing ">" is cut from the name.
        String[] sa=sr.split("><");
        try {
            for (String s : sa) {
                String[] sb = s.split("=");
                if (sb.length>1) {
                    if (sb[1]!= null && sb[1].length() > 0) {
                        Integer id=null;
                        try {
                            id=Integer.valueOf(sb[0].replace('<', '0'));
                        } catch (NumberFormatException en) {
                            // keep the id list in step with the name list
                        }
                        iFirmen.add(id);
                        if (sb[1].contains(">")){
                            sFirmen.add(sb[1].substring(0,(sb[1].indexOf(">"))));
                        } else
                            sFirmen.add(sb[1]);

                    }
                }
            }
        }catch (Exception ef){
            Log.e("efcon.FLRSE",ef.toString());
        }
    };

    void initFirmenliste(){
        // todo make it useful,
        //  everything is appened via fillFirmenListe(a is the MainActivity)


    }


}
