/*
 * Static helpers used across the app: reading a stream into one string, pulling single values out
 * of the server's tag format, building the person list from a search reply, SHA-1 hashing into
 * lowercase hex, and small debug helpers. In replies each value follows its tag name and one
 * separator character and runs up to the next ">", with numbered tags like "Name_1" for further
 * records.
 */
package info.fm24.efcon.efcon;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CHHelper {

        /**
         * Lines are appended without separators, so line breaks in the stream are lost; the reader
         * uses the platform's default charset.
         */
        public static String inputStreamToString(InputStream is) {
            String line = "";
            StringBuilder total = new StringBuilder();

            // Wrap a BufferedReader around the InputStream
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            // Read response until the end
            try {
                while ((line = rd.readLine()) != null) {
                    total.append(line);
                }
            } catch (Exception e){
                // a read that breaks off is a failed request, not a shorter answer
                throw new RuntimeException(e);
            };

            // Return full string
            return total.toString();
        }


        /**
         * Example: for f "Vorname" and s "<Vorname=abc>", sr is "Vorname=abc>", p is 7, k is 11,
         * and the result is "abc", skipping the name and one separator character. Returns "" if
         * the tag is absent, the value is empty, or anything throws. The first match of "<"+f
         * wins, so a tag whose name starts with f can be matched instead.
         */
        public static String parseML(String s, String f){
            String r="",sr;
            int i,j,k,p;
            try {
                if (s.length() > f.length()) {
                    p = f.length();
                    i = s.indexOf("<" + f);
                    j = i + 1;
                    if (j == 0)
                        return "";
                    sr = s.substring(j);
                    k = (sr.indexOf(">"));
                    if (p < k - 1) {
                        r = sr.substring(p + 1, k);
                    }
                }
            }
            catch (Exception e){
                // catch this one, because we cannot do all string checks...
            }
            return r;
        }

        public static String parseMLdb(String s, String f){
            String r="",sr;
            int i,j,k,p;
            // see parseML, but without the check for a missing tag
            try {
                if (s.length() > f.length()) {
                    p = f.length();
                    i = s.indexOf("<" + f);
                    // When the tag is missing, i is -1 and j is 0, so the search runs over s from
                    // its start instead of returning "" early.
                    j = i + 1;
                    sr = s.substring(j);
                    k = (sr.indexOf(">"));
                    if (p < k - 1) {
                        r = sr.substring(p + 1, k);
                    }
                }
            }
            catch (Exception e){
                // catch this one, because we cannot do all string checks...
            }

            return r;
        }

        public static String sreformat(String s){
            String r;
            r=s.replace("{br}","\n");
            return r;
        }

        public static String getStackTraceAsString(Exception e) {
            StackTraceElement[] el = e.getStackTrace();
            String r="";
            for (StackTraceElement a : el) {
                // Only the stack frames are collected, each after a newline; the exception message
                // is not included.
                r+="\n"+a.toString();
            }
            return r;
        }

        /**
         * Clears cdplist and rebuilds it from a search reply; a missing or non-numeric zahltreffer
         * leaves the list empty.
         */
        public static void prepareCDPL(AppGlobal a, String r){
            int l,m;

            long k=-1;
            a.cdplist.clear();
            String z=CHHelper.parseML(r,"zahltreffer");
            if (z.equals("-"))
                return;
            try {
                m=Integer.parseInt(z);
            } catch (Exception e) {
                return;
            }
            // we begin with first record, which is always taken, and continue numbering
            for (l = 0; l == 0 || l < m; l++) {
                // If the id cannot be parsed, record 0 gets -1 from the initial value of k.
                try {
                    if (l == 0)
                        k = Long.parseLong(CHHelper.parseML(r, "KundenID"));
                    else
                        k = Long.parseLong(CHHelper.parseML(r, "KundenID_" + l));
                } catch (Exception e) {
                    // keep the previous id
                }
                String v,n,t,c,p,o,tm,mn,gd,fnr,fkl,beh,gu,fi;
                if (l == 0) {
                    v = CHHelper.parseML(r, "Vorname");
                    n = CHHelper.parseML(r, "Nachname");
                    fnr = CHHelper.parseML(r, "FSNummer");
                    gd = CHHelper.parseML(r, "GeburtsDatum");
                    t = CHHelper.parseML(r, "Anschrift");
                    c = CHHelper.parseML(r, "PLZ");
                    o = CHHelper.parseML(r, "Ort");
                    tm = CHHelper.parseML(r, "TelMobil");
                    mn = CHHelper.parseML(r, "Mobilnummer");
                    fkl=CHHelper.parseML(r,"FSKlassen");
                    beh=CHHelper.parseML(r,"Behoerde");
                    gu=CHHelper.parseML(r,"AblaufDatum");
                    fi=CHHelper.parseML(r,"Firma");
                    a.cdplist.add(new CDPersData(k, v, n, t , c , o , tm , mn , gd , fnr , fkl , beh ,gu ,fi));
                } else {
                    v = CHHelper.parseML(r, "Vorname_" + l);
                    n = CHHelper.parseML(r, "Nachname_" + l);
                    fnr = CHHelper.parseML(r, "FSNummer_" + l);
                    gd = CHHelper.parseML(r, "GeburtsDatum_" + l);
                    t = CHHelper.parseML(r, "Anschrift_" + l);
                    c = CHHelper.parseML(r, "PLZ_" + l);
                    o = CHHelper.parseML(r, "Ort_" + l);
                    tm = CHHelper.parseML(r, "TelMobil_" + l);
                    mn = CHHelper.parseML(r, "Mobilnummer_" + l);
                    fkl=CHHelper.parseML(r,"FSKlassen_"+l);
                    beh=CHHelper.parseML(r,"Behoerde_"+l);
                    gu=CHHelper.parseML(r,"AblaufDatum_"+l);
                    fi=CHHelper.parseML(r,"Firma_"+l);
                    a.cdplist.add(new CDPersData(k, v, n, t, c, o, tm, mn, gd, fnr, fkl, beh, gu,fi));
                }
            }
        }





    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            // Each byte yields two lowercase hex characters, high nibble first, as the do-while
            // runs exactly twice; for example byte 0x3C gives "3c".
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String SHA1(String text)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 encodes one byte per character, so text.length() equals the byte count; the
        // 20-byte digest becomes 40 hex characters.
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }
    public static String SHA1TC(String m){
        //try catch with SHA1
        try {
            m=CHHelper.SHA1(m);
        } catch (Exception e) {
            Log.d("hash",e.toString());
        }
        // If hashing failed, m still holds the input text, so the caller gets it back unhashed.
        return m;
    }

    public static void doDebugLog(Context c,AppGlobal a) {
        Log.d("DDT","fromserver= " + a.sRes);
        Log.d("DDT","elogstack= " + a.sMyLog);
        // Clears the local log after writing it, so the next call shows only new entries.
        a.sMyLog="";
    }


 }
