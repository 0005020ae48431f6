package com.telvorio.appointik.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.telvorio.appointik.models.SmsObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Hands one SMS to the clinic's own SMS device over a TCP socket on a worker thread. The request
 * is one line, "mobile|message", and the device answers with one line, which is returned. Only
 * the first SmsObject is used.
 */
public class SendToSocket extends AsyncTask<SmsObject, Void, String> {

    private static final String TAG = "SendToSocket";
    private static final int TIMEOUT_MS = 10000;

    @Override
    protected String doInBackground(SmsObject... smsObjects) {
        try (Socket socket = new Socket()) {
            String host = System.getProperty("appointik.smsdevice.host", "sms-device.clinic-app.example");
            int port = Integer.parseInt(System.getProperty("appointik.smsdevice.port", "5000"));
            // Line breaks in the text would end the request early, so they are sent as spaces.
            String line = smsObjects[0].getMobile() + "|" + smsObjects[0].getMessage().replace('\n', ' ');

            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write(line + "\n");
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            return in.readLine();
        } catch (Exception e) {
            Log.d(TAG, "Error SMS " + e);
            return "Error " + e;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "onPost execute method: ----> " + result);
    }
}
