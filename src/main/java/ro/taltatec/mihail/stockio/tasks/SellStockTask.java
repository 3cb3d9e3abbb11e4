/*
 * Sends a sell order for a symbol, quantity and price to the transaction API as JSON,
 * authenticated with the stored token, on a background thread. Back on the UI thread,
 * onPostExecute shows a toast if the sale failed and then starts GetTransactionTask for the same
 * symbol to refresh the detail fragment. The fragment is held only weakly, and results are dropped
 * once it or its activity is gone. mError carries the failure text from doInBackground to
 * onPostExecute, which AsyncTask always runs after it. The auth token is read in the constructor,
 * so the task must be built while the fragment is attached to an activity.
 */
package ro.taltatec.mihail.stockio.tasks;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import ro.taltatec.mihail.stockio.fragments.DetailFragment;

public class SellStockTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Stays empty until a failure, so it is only shown when doInBackground returned false.
     */
    private String mError = "";

    private final String symbol;
    private final Integer quantity;
    private final Double price;
    private final String authToken;

    /**
     * Held weakly so a pending request does not keep a closed fragment in memory.
     */
    private final WeakReference<DetailFragment> detailFragment;

    public SellStockTask(DetailFragment fragment, String symbol, Integer quantity, Double price) {
        this.detailFragment = new WeakReference<>(fragment);
        this.symbol = symbol;
        this.quantity = quantity;
        this.price = price;
        // Read on the constructing thread through fragment.getActivity(); a missing token is sent
        // as an empty Auth-Token header.
        this.authToken = PreferenceManager.getDefaultSharedPreferences(
                fragment.getActivity()).getString("Auth-Token", "");
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if(detailFragment.get() == null || detailFragment.get().getActivity() == null)return; // Fragment is gone

        // mError holds the response body for a non-200 reply, and a general message after an
        // exception.
        if(!success) {
            Toast.makeText(detailFragment.get().getActivity(), mError, Toast.LENGTH_LONG).show();
        }

        // The refresh runs after failures too, so the screen shows the server's state either way.
        new GetTransactionTask(detailFragment.get()).execute(symbol);

        super.onPostExecute(success);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpClient httpclient = new DefaultHttpClient();
        try {
            String url = "https://stockio-api.example/api/transaction/sell";

            HttpPost httpPost = new HttpPost(url);

            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("symbol", symbol);
            jsonObject.accumulate("quantity", quantity);
            jsonObject.accumulate("price", price);

            String json = jsonObject.toString();

            StringEntity se = new StringEntity(json);
            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            httpPost.setHeader("Auth-Token", authToken);

            HttpResponse httpResponse = httpclient.execute(httpPost);

            InputStream inputStream = httpResponse.getEntity().getContent();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder result = new StringBuilder();
            String line;
            while((line = bufferedReader.readLine()) != null)
                result.append(line);

            inputStream.close();

            // The body is read before the status check so that a rejection text from the server,
            // such as a refusal to sell more than is held, can become the toast; any status other
            // than 200 counts as failure.
            if(httpResponse.getStatusLine().getStatusCode() != 200) {
                mError = result.toString();
                return false;
            }

            return true;
        } catch (Exception e) {
            Log.d("InputStream", e.getLocalizedMessage());
            mError = "Could not sell stock! Try again later!";
        } finally {
            // Closes the connection, and with it the response stream, also when reading failed.
            httpclient.getConnectionManager().shutdown();
        }

        // Reached only after an exception, with mError already holding the general message.
        return false;
    }
}
