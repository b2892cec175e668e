/*
 * Holds one person's contact data and driving licence data. Values come from the defaults, from
 * the value constructor used by CHHelper.prepareCDPL, or from parsing a server reply with
 * CHHelper.parseML in integrateData, integrateFSData and processResultFS, and each date passes
 * through formatDate. The two sync methods hand the owning AppGlobal to its server client, which
 * reads the data from there.
 */
package info.fm24.efcon.efcon;

public class CDPersData {
    long lKundenID;
    String sAnrede;
    String sVorname;
    String sNachname;
    String sAnschrift;
    String sPLZ;
    String sOrt;
    String sTelMobil;
    String sEmail;
    String sGeburtsdatum;
    String sMobilnummer;
    String sFirma;
    /*******
     * FS =fahrerlaubnis a.k.a. Führerschein
     ******/
    String sFSNummer;
    String sFSKlassen;
    String sFSBehoerde;
    String sFSGueltig;

    boolean bNoFirma;
    boolean bNoFSDate;

    /**
     * Defaults: -1 as id and "-" as placeholder text; the licence fields start empty.
     */
    public CDPersData(){
        lKundenID=-1;

        sAnrede="-";
        sVorname="-";
        sNachname="-";

        sAnschrift="-";
        sPLZ="-";
        sOrt="-";

        sTelMobil="-";
        sEmail="-";
        sGeburtsdatum="-";
        sMobilnummer="-";
        sFirma=" todo ";
        sFSNummer="";
        sFSKlassen="";
        sFSBehoerde="";
        sFSGueltig="";
        bNoFirma=false;
        bNoFSDate=false;

    }
    @Override
    public String toString() {
        return sNachname+", "+sVorname+", " +sGeburtsdatum+", "+sFSNummer +", "+sFSGueltig+", "+sFirma;
    }

    /**
     * Anrede and Email are not taken from the arguments and stay "-"; both dates are converted by
     * formatDate.
     */
    public CDPersData(long pKundenID,
                      String pVorname,          String pNachname,
                      String pAnschrift,
                      String pPLZ,              String pOrt,
                      String pTelMobil,         String pMobilnummer,
                      String pGeburtsdatum,
                      String pFSNummer,         String pFSKlassen,
                      String pFSBehoerde,       String pFSGueltig,

                      String pFirma){

        sAnrede="-";

        lKundenID=pKundenID;
        sVorname=pVorname;
        sNachname=pNachname;
        sAnschrift=pAnschrift;
        sPLZ=pPLZ;
        sOrt=pOrt;
        sTelMobil=pTelMobil;
        sMobilnummer=pMobilnummer;
        sEmail="-";

        sGeburtsdatum=pGeburtsdatum;
        sGeburtsdatum=formatDate(sGeburtsdatum);

        sFirma=pFirma;

        sFSNummer=pFSNummer;
        sFSKlassen=pFSKlassen;
        sFSBehoerde=pFSBehoerde;
        sFSGueltig=pFSGueltig;
        sFSGueltig=formatDate(sFSGueltig);


    }

    /**
     * Overwrites every field from the reply r, with empty strings where a tag is missing. Returns
     * false if a required personal field is too short or if integrateFSData fails; integrateFSData
     * always runs, so the licence fields are refreshed even when the first check has already
     * failed.
     */
    public boolean integrateData(String r){
        boolean ret=true,chk;
        sAnrede=CHHelper.parseML(r,"Anrede");

        sVorname=CHHelper.parseML(r,"Vorname");
        sNachname=CHHelper.parseML(r,"Nachname");

        sAnschrift=CHHelper.parseML(r,"Anschrift");
        sPLZ=CHHelper.parseML(r,"PLZ");
        sOrt=CHHelper.parseML(r,"Ort");

        sTelMobil=CHHelper.parseML(r,"TelMobil");
        sMobilnummer=CHHelper.parseML(r,"Mobilnummer");

        sEmail=CHHelper.parseML(r,"Email");

        sFirma=CHHelper.parseML(r,"Firma");
        bNoFirma = sFirma.length() < 3;

        sGeburtsdatum=CHHelper.parseML(r,"GeburtsDatum");
        sGeburtsdatum=formatDate(sGeburtsdatum);

        // Length thresholds: PLZ needs at least 4 characters, the other fields at least 3; a
        // missing birth date becomes "-" in formatDate and fails here.
        chk=sVorname.length() > 2 && sNachname.length() > 2 &&
                sAnschrift.length() > 2 && sPLZ.length() > 3 &&
                sOrt.length() > 2 &&
                sEmail.length() > 2 && sGeburtsdatum.length() > 2 ;
        if (!chk)
            ret=false;

        chk = integrateFSData(r);
        if (!chk)
            ret=false;

        return ret;
    }

    public boolean integrateFSData(String r){
        boolean ret=true;
        sFSNummer=CHHelper.parseML(r, "FSNummer");
        sFSKlassen=CHHelper.parseML(r,"FSKlassen");

        sFSGueltig=CHHelper.parseML(r,"AblaufDatum");
        sFSGueltig=formatDate(sFSGueltig);

        // A missing or short date comes back from formatDate as "-", so it sets bNoFSDate.
        bNoFSDate = sFSGueltig.length() <= 4;

        sFSBehoerde=CHHelper.parseML(r,"Behoerde");

        // in herkömmlichen Fällen müssen diese Daten hier enthalten sein
        if (! (sFSNummer.length() > 4 && sFSKlassen.length() > 0 && sFSBehoerde.length() > 3))
            ret=false;

        return ret;
    }

    public boolean doSyncToServer(AppGlobal a) {
        return a.csc.updatePersData(a);
    }

    // turns yyyymmdd into d.m.yyyy
    public String formatDate(String da) {
        // Example: "12340506" gives j=12340506, d=6, m=5, y=1234 and returns "6.5.1234" without
        // leading zeros; input of 8 or more characters that is not a number is left as it was by
        // the catch.
        if ( da.length() < 8) {
            da = "-";
        }else {
            try {
                int d,m,y,j;
                j = Integer.parseInt(da);
                d = j % 100;

                m = (j - d) % 10000 / 100;

                y = (j - m - d) / 10000;

                da = d + "." + m + "." + y;
            } catch (Exception e) {
                //  let da unchanged
            }

        }
        return da;
    }


    public boolean doSyncFSToServer(AppGlobal a) {
        return a.csc.updateFSData(a);
    }

    public void processResultFS(String r, AppGlobal a) {
        // Long.parseLong throws if the reply has no KundenID, because parseML then returns an
        // empty string; the id is stored both in this record and as the app's picked person.
        a.iPickedPerson=lKundenID=Long.parseLong(CHHelper.parseML(r,"KundenID"));
        sVorname=CHHelper.parseML(r,"Vorname");
        sNachname=CHHelper.parseML(r,"Nachname");
        sFirma=CHHelper.parseML(r,"Firma");
        sFSKlassen =CHHelper.parseML(r,"FSKlassen");
        sFSGueltig=CHHelper.parseML(r,"AblaufDatum");
        sFSGueltig=formatDate(sFSGueltig);

    }
}
