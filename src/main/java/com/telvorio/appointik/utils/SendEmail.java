/*
 * Sends one email request as an HTTP form POST from an AsyncTask. doInBackground builds the body,
 * posts it and returns the reply text, and onPostExecute only logs that text on the main thread.
 * Failures come back as a string starting with "Error " instead of an exception.
 */
package com.telvorio.appointik.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.telvorio.appointik.models.EmailObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts one email request to the clinic's mail service on a worker thread. The service builds and
 * sends the mail; only the first EmailObject is used.
 */
public class SendEmail extends AsyncTask<EmailObject, Void, String> {

    private static final String TAG = "SendEmail";

    @Override
    protected String doInBackground(EmailObject... emailObjects) {
        // At least one EmailObject must be passed; this read sits outside the try, so an empty
        // call throws instead of returning an error string.
        EmailObject email = emailObjects[0];
        try {
            // Each value is form-encoded, so a message such as "a b&c" goes out as "a+b%26c" and
            // cannot split into extra fields.
            String data = "message=" + encode(email.getMessage())
                    + "&mobile=" + encode(email.getMobile())
                    + "&toName=" + encode(email.getmToName())
                    + "&toEmail=" + encode(email.getmToEmailID());

            // The endpoint comes from a system property, with a built-in default when that
            // property is unset.
            URL url = new URL(System.getProperty("appointik.mail.url", "https://mail.clinic-app.example/send"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            byte[] postData = data.getBytes("UTF-8");
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is counted in UTF-8 bytes; the encoded body is plain ASCII, so it equals
            // the string length.
            conn.setRequestProperty("Content-Length", Integer.toString(postData.length));

            conn.getOutputStream().write(postData);
            // Opening the input stream sends the request and waits for the reply; the reply's
            // lines are joined with no separator.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();

            return response.toString();
        } catch (Exception e) {
            Log.d(TAG, "Error Email " + e);
            return "Error " + e;
        }
    }

    /** A null field, such as a user without a display name, is sent empty. */
    private static String encode(String value) throws Exception {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "onPost execute method: ----> " + result);
    }
}
