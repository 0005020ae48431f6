/*
 * Sends one SMS through an HTTP form POST off the main thread and records the outcome in the
 * signed-in user's Firebase log. doInBackground reads only the first SmsObject, builds the form
 * body and returns either the gateway's response text or an "Error" string. onPostExecute then
 * hands that string to logMessageToDB. The field messageToSend is set in doInBackground and read
 * later by logMessageToDB, so logging depends on doInBackground having run first.
 */
package com.telvorio.appointik;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.telvorio.appointik.models.SMSLog;
import com.telvorio.appointik.models.SmsObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Objects;

public class SendSMS extends AsyncTask<SmsObject, Void, String> {

    private static final String TAG = "SendSMS";

    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mFirebaseAuth;
    private DatabaseReference mDatabaseRef;
    private String data;
    /**
     * Set by doInBackground and read by logMessageToDB, so every log entry pairs the outgoing text
     * with its result.
     */
    private String messageToSend;


    @Override
    protected String doInBackground(SmsObject... smsObjects) {
        HttpURLConnection conn = null;

        // Only the first element is used; any further SmsObjects passed to execute are ignored.
        messageToSend = smsObjects[0].getMessage();
        String numberToSend = smsObjects[0].getMobile();
        String senderID = smsObjects[0].getSMSID();
        long scheduleTime = smsObjects[0].getScheduleTime();

        try
        {

            String apiKey = "&hash=" + "YOUR_TEXTLOCAL_HASH";
            String message = "&message=" + URLEncoder.encode(messageToSend, "UTF-8");
            String sender = "&sender=" + URLEncoder.encode(senderID, "UTF-8");
            String numbers = "&numbers=" + URLEncoder.encode(numberToSend, "UTF-8");
            String schedule_time = "&schedule_time=" + scheduleTime;
            String userName = "username=sms-user@mail.example";

            URL url = new URL(System.getProperty("appointik.sms.url", "https://api.textlocal.in/send/?"));

            conn = (HttpURLConnection) url.openConnection();

            // A schedule time of 0 leaves out the schedule_time field entirely; any other value,
            // e.g. 1700000000, is sent as "&schedule_time=1700000000".
            if (scheduleTime == 0)
                data = userName + apiKey + numbers + message + sender;
            else
                data = userName + apiKey + numbers + message + sender + schedule_time;

            // Log the request without the account credentials
            Log.d(TAG, "SMS Data ---> " + data.substring(userName.length() + apiKey.length()));
            // Content-Length must count bytes rather than characters, so the body is encoded
            // before its length is taken.
            byte[] postData = data.getBytes("UTF-8");
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Length", Integer.toString(postData.length));

            try (OutputStream out = conn.getOutputStream()) {
                out.write(postData);
            }
            // Lines are appended without separators, so a multi-line response comes back as one
            // joined string.
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                final StringBuffer stringBuffer = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    stringBuffer.append(line);
                }
                return stringBuffer.toString();
            }
        } catch (Exception e) {
            Log.d(TAG, "Error SMS "+e);
            logMessageToDB(e.toString());
            return "Error "+e;
        } finally {
            // Runs after either return, so the connection is released on success and on error.
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(final String message) {
        Log.d(TAG, "onPost execute method: ----> " + message);
        logMessageToDB(message);
    }

    /**
     * Each call appends a new child under users/<uid>/smsLogs. With no signed-in user,
     * requireNonNull throws, and the catch below only logs it, so nothing is stored.
     */
    private void logMessageToDB(final String logMessage) {

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mFirebaseAuth = FirebaseAuth.getInstance();

        try{
            mDatabaseRef = mFirebaseDatabase.getReference().child("users")
                    .child(Objects.requireNonNull(mFirebaseAuth.getCurrentUser()).getUid()).child("smsLogs");
            // push() generates a new unique child key locally; writing to child(key) stores the
            // entry under that key, and the same key is kept inside the SMSLog.
            String key = mDatabaseRef.push().getKey();
            SMSLog smsLog = new SMSLog(key, messageToSend, logMessage);
            mDatabaseRef.child(key).setValue(smsLog);
        } catch (Exception e) {
            Log.d(TAG, "Error while setting DB reference"+e);
        }

    }

}
