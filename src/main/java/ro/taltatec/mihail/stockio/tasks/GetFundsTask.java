/*
 * Reads the auth token when constructed, fetches the user record off the UI thread, and writes its
 * "funds" value into the text view with two decimals.
 */
package ro.taltatec.mihail.stockio.tasks;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

import ro.taltatec.mihail.stockio.R;

/**
 * Shows the signed-in user's available funds in the text view. A failed load leaves the text as
 * it is.
 */
public class GetFundsTask extends AsyncTask<Void, Void, Double> {

    private final TextView textView;
    private final String authToken;

    public GetFundsTask(TextView textView) {
        this.textView = textView;
        // Read once on the calling thread. Without a stored token an empty header is sent, the
        // server replies with an error, and the text stays as it was.
        this.authToken = PreferenceManager.getDefaultSharedPreferences(
                textView.getContext()).getString("Auth-Token", "");
    }

    @Override
    protected Double doInBackground(Void... params) {
        try {
            HttpGet httpGet = new HttpGet("https://stockio-api.example/api/user");
            httpGet.setHeader("Auth-Token", authToken);

            // Any failure, whether network, non-200 status or a missing "funds" key, ends in null.
            return new JSONObject(Http.execute(httpGet)).getDouble("funds");
        } catch (Exception e) {
            Log.d("InputStream", e.toString());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Double funds) {
        if (funds != null) {
            // DecimalFormat "0.00" has no grouping, so 9763.32 shows as "9763.32" and 10000 as
            // "10000.00". The decimal separator follows the device's locale.
            textView.setText(textView.getContext().getString(R.string.available_funds, new DecimalFormat("0.00").format(funds)));
        }
    }
}
