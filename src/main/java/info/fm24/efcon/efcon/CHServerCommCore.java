package info.fm24.efcon.efcon;

import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class CHServerCommCore {

    private static final String TAG = "CHServerCommCore";

    public static String getHttpsDataDirectWorker(String sSrv, String pairs) {
        String result;
        Log.d(TAG, "getHttpsDataDirectCore() called with: sSrv = [" + sSrv + "], pairs = [" + pairs + "]");

        try {
            // remove leading "&", because a&b cannot follow a ? but a?b or a&b&c can
            if (pairs.startsWith("&"))
                pairs = pairs.substring(1);

            // allow network access on the calling thread
            StrictMode.ThreadPolicy pol = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(pol);


            URL url = new URL(sSrv);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Only the connect timeout is set, to 30 seconds; reading waits for the connection's
            // default read timeout.
            connection.setConnectTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            connection.setDoInput(true);
            connection.setDoOutput(true);

            // add post data
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

            // writeBytes keeps only the low byte of each char, so pairs must already be
            // URL-encoded ASCII.
            wr.writeBytes(pairs);
            wr.flush();
            wr.close();

            // send request to server
            int responseCode;
            responseCode = connection.getResponseCode();
            // and read the result

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            StringBuffer response = new StringBuffer();

            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            //print result
            result = response.toString();
            Log.d(TAG, "result is " + result);

            if (result.contains("301 Moved Permanently")) {

                Log.d(TAG, "getHttpsDataDirectCore() has 301");
                if (result.contains("http://")) {
                    String[] sB = result.split("http://");
                    String newUrl = "http://" + sB[1].split("[\"'<>\\s]")[0];
                    Log.d(TAG, "getHttpsDataDirectCore: set " + newUrl + " as new server url for this request");
                    return getHttpsDataDirectWorker(newUrl, pairs);
                } else if (result.contains("https://")) {
                    String[] sB = result.split("https://");
                    String newUrl = "https://" + sB[1].split("[\"'<>\\s]")[0];
                    Log.d(TAG, "getHttpsDataDirectCore: set " + newUrl + " as new server url for this request");
                    return getHttpsDataDirectWorker(newUrl, pairs);
                }
            }

            Log.d(TAG, "getHttpsDataDirectCore() returs " + result);
        } catch (Exception e) {
            // The exception text is logged, then replaced, so callers only ever see "-fail-".
            result = "" + e.toString();
            Log.d(TAG, "getHttpsDataDirectCore() runned into " + result);
            result = "-fail-";
        }
        return result;
    }

    }
