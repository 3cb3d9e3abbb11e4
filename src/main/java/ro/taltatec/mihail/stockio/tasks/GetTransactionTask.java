/*
 * Reads the auth token through the fragment when constructed, asks the server about the symbol in
 * params[0] off the UI thread, and delivers the reply on the UI thread only if the fragment is
 * still attached.
 */
package ro.taltatec.mihail.stockio.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

import ro.taltatec.mihail.stockio.fragments.DetailFragment;

/**
 * Loads how much of symbol the user owns ("quantity") and whether it is watched ("watch"), and
 * hands them, or null on failure, to the detail fragment.
 */
public class GetTransactionTask extends AsyncTask<String, Void, JSONObject> {

    private final String authToken;

    /**
     * A weak reference, so a pending request does not keep a closed detail screen in memory.
     */
    private final WeakReference<DetailFragment> detailFragment;

    public GetTransactionTask(DetailFragment fragment) {
        this.detailFragment = new WeakReference<>(fragment);
        // Goes through getActivity(), so the task must be created while the fragment is attached.
        this.authToken = PreferenceManager.getDefaultSharedPreferences(
                fragment.getActivity()).getString("Auth-Token", "");
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        try {
            // The symbol is a path segment, so Uri.encode escapes characters such as "^" (for
            // example "^GSPC" becomes "%5EGSPC"), while letters, digits and "." are kept.
            HttpGet httpGet = new HttpGet("https://stockio-api.example/api/transaction/" + Uri.encode(params[0]));
            httpGet.setHeader("Auth-Token", authToken);

            return new JSONObject(Http.execute(httpGet));
        } catch (Exception e) {
            Log.d("InputStream", e.toString());
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject transaction) {
        // Both checks are needed: the fragment may be collected, or still exist but be detached,
        // in which case getActivity() is null.
        if(detailFragment.get() == null || detailFragment.get().getActivity() == null)return; // Fragment is gone

        // Passes null on failure, so setTransaction has to handle a missing reply.
        detailFragment.get().setTransaction(transaction);
    }
}
