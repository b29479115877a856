/*
 * Runs on a background thread to download the VIP model list from a fixed remote endpoint, cache
 * it in prefs as JSON text and pass it to the UI thread for the model spinner. The response body
 * is read line by line, parsed as one JSON object and accepted only when its success flag is true
 * and it has a models array. Any exception, such as a timeout or malformed JSON, ends the run with
 * no cache change and no UI update.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

class FetchModelosVipRunnable implements Runnable {
    final ProvedorSpinnerRunnable owner;
    private final SharedPreferences prefs;
    private final Activity activity;
    private final Spinner spMod;

    FetchModelosVipRunnable(ProvedorSpinnerRunnable owner, SharedPreferences prefs, Activity activity, Spinner spMod) {
        this.owner = owner;
        this.prefs = prefs;
        this.activity = activity;
        this.spMod = spMod;
    }

    @Override
    public void run() {
        try {
            URL url = new URL("https://ai-chat.shrishyamdevs.com/v1/models");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Each timeout is 10 seconds, which bounds how long the thread can wait to connect or
            // between reads.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine strips the line breaks, and the JSON parser does not need them.
                    sb.append(line);
                }
                br.close();

                JSONObject fullResponse = new JSONObject(sb.toString());
                if (fullResponse.optBoolean("success", false) && fullResponse.has("models")) {
                    JSONArray modelsArr = fullResponse.getJSONArray("models");
                    // The cache is written before the UI post. ModeloSelectedListener and
                    // ProvedorSpinnerRunnable read cache_modelos_vip, so they then see the same
                    // list the spinner is about to show.
                    prefs.edit().putString("cache_modelos_vip", modelsArr.toString()).apply();

                    // Spinner changes must happen on the UI thread, so the update is posted there
                    // instead of being done here.
                    activity.runOnUiThread(new ModelosVipUiRunnable(this, modelsArr, activity, spMod, prefs));
                }
            }
        } catch (Exception e) {
        }
    }
}
