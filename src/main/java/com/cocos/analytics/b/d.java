/*
 * Uploads the stored events in one batch. f.d copies every record into a JSON array, the array is
 * posted to the agent's upload address, and f.e then deletes only the rows that were read, so
 * records added during the upload wait for the next run.
 */
package com.cocos.analytics.b;

import com.cocos.analytics.CAAgent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

/** Posts the stored records as one JSON array; deletes them only after a 2xx answer. */
final class d implements Runnable {

    d(a owner) {
        // The owner is not needed: the records are read from f.
    }

    @Override
    public final void run() {

        JSONArray events = new JSONArray();
        long last = f.d(events);
        // -1 means the store held no rows, so no connection is made.
        if (last < 0) {
            return;
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(CAAgent.sharedInstance().getUploadUrl()).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream os = conn.getOutputStream();
            os.write(events.toString().getBytes(StandardCharsets.UTF_8));
            os.close();
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                // Only rows up to the last rowid read are removed, and rows inserted meanwhile get
                // larger rowids. A row that failed to parse in f.d still counted toward last, so
                // it is deleted here without being sent.
                f.e(last);
            } else {
                com.cocos.analytics.c.b.b("upload failed, HTTP " + code + "; records kept");
            }
        } catch (IOException ex) {
            com.cocos.analytics.c.b.a(ex);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
