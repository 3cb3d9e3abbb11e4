/*
 * Builds a query URL with format=json from the YQL text in params[0], fetches it off the UI thread
 * and parses the reply as a JSON object. The listener always gets a callback, with null when the
 * request or parsing failed.
 */
package ro.taltatec.mihail.stockio.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONObject;

import ro.taltatec.mihail.stockio.interfaces.YqlResponseListener;

/**
 * Runs a YQL query on the quote service and hands the JSON reply, or null on failure, to the
 * listener with the request code it was given.
 */
public class RunYqlTask extends AsyncTask<String, Void, JSONObject> {

    /**
     * Returned unchanged with the reply, so one listener can run several queries and tell the
     * replies apart.
     */
    private final Integer requestCode;
    private final YqlResponseListener listener;

    public RunYqlTask(Integer requestCode, YqlResponseListener listener) {
        this.requestCode = requestCode;
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        try {
            // The env value is already percent-encoded in the literal; only the query is encoded
            // here.
            String url = "https://query.yahooapis.com/v1/public/yql?format=json"
                    + "&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys&q=" + URLEncoder.encode(params[0], "UTF-8");

            return new JSONObject(Http.get(url));
        } catch (Exception e) {
            Log.d("YQL", e.toString());
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        // Called even when the response is null, so the listener has to handle failure itself.
        listener.onYqlResponseReceived(requestCode, response);
    }
}
