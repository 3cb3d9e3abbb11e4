/*
 * Downloads the user's transaction history from the API as a JSON array in the background, then on
 * the UI thread replaces the adapter's contents with one Transaction per array element. A null
 * result from doInBackground, meaning the request or parsing failed, produces a toast and leaves
 * the adapter untouched. The auth token is read once in the constructor from the default shared
 * preferences of the given context.
 */
package ro.taltatec.mihail.stockio.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

import ro.taltatec.mihail.stockio.adapters.HistoryAdapter;
import ro.taltatec.mihail.stockio.models.Transaction;

public class GetHistoryTask extends AsyncTask<Void ,Void, JSONArray> {

    private final Context context;
    /**
     * The adapter is touched only in onPostExecute, so it is only changed on the UI thread.
     */
    private final HistoryAdapter adapter;
    private final String authToken;

    public GetHistoryTask(Context c, HistoryAdapter adapter) {
        this.context = c;
        this.adapter = adapter;

        this.authToken = PreferenceManager.getDefaultSharedPreferences(
                context).getString("Auth-Token", "");
    }

    @Override
    protected void onPostExecute(JSONArray result) {
        super.onPostExecute(result);

        // doInBackground returns null after any exception, including a body that is not a JSON
        // array.
        if(result == null) {
            Toast.makeText(context, "Failed to load history!", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // Cleared before parsing, so a JSONException on, say, the third element leaves just
            // the first two transactions shown.
            adapter.clear();
            for (int i = 0; i < result.length(); i++) {
                // Each element must carry all six keys with convertible types; created_at is read
                // as a long, and a missing key throws and ends the loop.
                Transaction transaction = new Transaction(
                        result.getJSONObject(i).getString("action"),
                        result.getJSONObject(i).getString("symbol"),
                        result.getJSONObject(i).getInt("sign"),
                        result.getJSONObject(i).getInt("amount"),
                        result.getJSONObject(i).getDouble("price"),
                        result.getJSONObject(i).getLong("created_at")
                );

                adapter.addItem(transaction);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected JSONArray doInBackground(Void... params) {
        HttpClient httpclient = new DefaultHttpClient();
        try {
            String url = "https://stockio-api.example/api/transaction/history";

            HttpGet httpGet = new HttpGet(url);

            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Auth-Token", authToken);

            HttpResponse httpResponse = httpclient.execute(httpGet);

            InputStream inputStream = httpResponse.getEntity().getContent();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder result = new StringBuilder();
            String line;
            while((line = bufferedReader.readLine()) != null)
                result.append(line);

            inputStream.close();

            // Throws for a body that is not an array, such as an error object, which sends control
            // to the catch block and a null result.
            return new JSONArray(result.toString());
        } catch (Exception e) {
            Log.d("InputStream", e.getLocalizedMessage());
        } finally {
            // Closes the connection, and with it the response stream, also when reading failed.
            httpclient.getConnectionManager().shutdown();
        }

        // Reached only after an exception.
        return null;
    }
}
