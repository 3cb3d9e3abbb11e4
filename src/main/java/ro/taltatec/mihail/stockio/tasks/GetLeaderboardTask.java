/*
 * Reads the auth token when constructed, fetches the leaderboard as a JSON array off the UI
 * thread, then rewrites the adapter's rows on the UI thread. Rows keep the server's order; this
 * code does no sorting. A failed request shows a toast and leaves the rows that were there.
 */
package ro.taltatec.mihail.stockio.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.text.DecimalFormat;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loads the global leaderboard, users ranked by available funds, into the adapter, one
 * "rank. name  funds" row each.
 */
public class GetLeaderboardTask extends AsyncTask<Void, Void, JSONArray> {

    private final Context context;
    private final ArrayAdapter<String> adapter;
    private final String authToken;

    public GetLeaderboardTask(Context c, ArrayAdapter<String> adapter) {
        this.context = c;
        this.adapter = adapter;
        this.authToken = PreferenceManager.getDefaultSharedPreferences(
                context).getString("Auth-Token", "");
    }

    @Override
    protected JSONArray doInBackground(Void... params) {
        try {
            HttpGet httpGet = new HttpGet("https://stockio-api.example/api/leaderboard");
            httpGet.setHeader("Auth-Token", authToken);

            // The reply must be a top-level JSON array, one object per user with "name" and
            // "funds".
            return new JSONArray(Http.execute(httpGet));
        } catch (Exception e) {
            Log.d("InputStream", e.toString());
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONArray leaders) {
        // A null here means the request or the parsing failed, not that there are no users. An
        // empty array simply clears the list.
        if (leaders == null) {
            Toast.makeText(context, "Failed to load leaderboard!", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // Clearing first makes a reload replace the rows rather than append to them.
            adapter.clear();
            for (int i = 0; i < leaders.length(); i++) {
                // Ranks start at 1 from the array index. For index 0 with funds 10000 the row
                // reads "1. " + name + "  10000.00", with two spaces before the funds.
                adapter.add((i + 1) + ". " + leaders.getJSONObject(i).getString("name") + "  "
                        + new DecimalFormat("0.00").format(leaders.getJSONObject(i).getDouble("funds")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
