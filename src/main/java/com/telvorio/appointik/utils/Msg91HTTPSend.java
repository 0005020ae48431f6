/*
 * Sends one SMS through an HTTP GET on a background thread and returns the gateway's reply as
 * text. doInBackground builds the query from an SmsObject and reads the whole response;
 * onPostExecute logs it on the main thread.
 */
package com.telvorio.appointik.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.telvorio.appointik.models.SmsObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class Msg91HTTPSend extends AsyncTask<SmsObject, Void, String> {

    private static final String TAG = "Msg91HTTPSend";

    @Override
    protected String doInBackground(SmsObject... params) {

        String authKey = "YOUR_MSG91_AUTH_KEY";
        String smsRoute = "4";
        // Only the first argument is used; further SmsObject values are ignored.
        String messageText = params[0].getMessage();
        String mobileTo = params[0].getMobile();
        String templateId = params[0].getDltTEID();
        String SENDER_ID = "RMARKS";

        //encode message
        String encodedMessage = URLEncoder.encode(messageText);

        // Send data
        String mobiles = "&mobiles=" + mobileTo;
        String message = "&message=" + encodedMessage;
        String DLT_TE_ID = "&DLT_TE_ID=" + templateId;
        // The base address can be replaced through the appointik.msg91.url system property; it
        // ends in '?', so "authkey=" follows it directly.
        String smsUrl = System.getProperty("appointik.msg91.url", "https://api.msg91.com/api/sendhttp.php?") + "authkey="
                                + authKey + mobiles + message + "&route="
                                + smsRoute + "&sender=" + SENDER_ID + DLT_TE_ID;

        try {
            URL url = new URL(smsUrl);
            URLConnection conn = url.openConnection();

            conn.connect();

            // Get the response
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                StringBuilder response = new StringBuilder();
                String line;
                // Lines are joined with no separator.
                while ((line = rd.readLine()) != null) {
                    Log.d("RESPONSE --->", ""+line);
                    response.append(line);
                }
                return response.toString();
            }

        } catch (Exception e) {
            // Any failure becomes a returned "Error ..." string instead of an exception, so
            // onPostExecute always receives text.
            Log.d(TAG, "Error SMS "+e);
            return "Error "+e;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "onPost execute method: ----> "+result);
    }

}
