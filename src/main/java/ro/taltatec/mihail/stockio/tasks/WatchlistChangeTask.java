/*
 * Adds a symbol to the user's watchlist or removes it, choosing by the Boolean passed to execute:
 * true sends a POST and false a DELETE to the same watch URL. doInBackground returns the new
 * watched state on success (true after adding, false after removing) and null on a non-200 reply
 * or an exception. onPostExecute hands a non-null result to the fragment's setWatched and shows a
 * toast for null. The fragment is held weakly, and onPostExecute drops the result once it or its
 * activity is gone.
 */
package ro.taltatec.mihail.stockio.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import ro.taltatec.mihail.stockio.fragments.DetailFragment;

public class WatchlistChangeTask extends AsyncTask<Boolean ,Void, Boolean> {

    private final String symbol;

    private final WeakReference<DetailFragment> detailFragment;

    public WatchlistChangeTask(DetailFragment fragment, String symbol) {
        this.detailFragment = new WeakReference<>(fragment);
        this.symbol = symbol;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null result means failure, not "not watched", so false and null must stay distinct.
        if(detailFragment.get() == null || detailFragment.get().getActivity() == null)return; // Fragment is gone

        if(result != null)
            detailFragment.get().setWatched(result);
        else
            Toast.makeText(detailFragment.get().getActivity(), "Could not modify watchlist! Try again later!", Toast.LENGTH_LONG).show();

        super.onPostExecute(result);
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        // The token is read from the fragment's activity on the background thread.
        String authToken = PreferenceManager.getDefaultSharedPreferences(detailFragment.get().getActivity()).getString("Auth-Token", "");

        try {
            // Uri.encode escapes the symbol so characters such as "^" or "/" stay inside one path
            // segment.
            String url = "https://stockio-api.example/api/watch/" + Uri.encode(symbol);

            // execute must be called with one Boolean; with none, params[0] throws, is caught
            // below and gives null.
            if(params[0]) {
                if(add(url, authToken))
                    return true;
            } else {
                if(delete(url, authToken))
                    return false; // not watched anymore
            }

        } catch (Exception e) {
            Log.d("InputStream", e.getLocalizedMessage());
        }

        // Reached after a non-200 reply or an exception, either way reported as failure.
        return null;
    }

    private Boolean delete(String url, String authToken) throws IOException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpDelete httpDelete = new HttpDelete(url);

        httpDelete.setHeader("Accept", "application/json");
        httpDelete.setHeader("Auth-Token", authToken);

        HttpResponse httpResponse = httpclient.execute(httpDelete);
        // The status line was already read by execute, so checking it after shutdown still works.
        httpclient.getConnectionManager().shutdown();

        // Any status other than 200, including 204, is treated as failure.
        if(httpResponse.getStatusLine().getStatusCode() != 200) {
            return false;
        }

        return true;
    }

    private Boolean add(String url, String authToken) throws IOException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);

        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Auth-Token", authToken);

        HttpResponse httpResponse = httpclient.execute(httpPost);
        // Same order as in delete: shut down first, then check the already received status.
        httpclient.getConnectionManager().shutdown();

        if (httpResponse.getStatusLine().getStatusCode() != 200) {
            return false;
        }

        return true;
    }
}
