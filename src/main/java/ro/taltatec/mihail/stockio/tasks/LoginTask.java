/*
 * Posts the email and password as JSON off the UI thread and reads "token" from the reply. The
 * result is delivered to the activity only if it still exists: the token on success, otherwise a
 * toast with mError.
 */
package ro.taltatec.mihail.stockio.tasks;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import ro.taltatec.mihail.stockio.activities.LoginActivity;

/**
 * Signs in with params[0] (email) and params[1] (password). The server's token goes to the
 * activity; a refusal shows the server's reason.
 */
public class LoginTask extends AsyncTask<String, Void, String> {

    /**
     * Kept for network or parsing failures. Only a refusal from the server replaces it.
     */
    private String mError = "Could not reach the server. Try again later!";

    private final WeakReference<LoginActivity> loginActivity;

    public LoginTask(LoginActivity activity) {
        this.loginActivity = new WeakReference<>(activity);
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpPost httpPost = new HttpPost("https://stockio-api.example/api/login");

            JSONObject jsonObject = new JSONObject();
            // On a fresh object accumulate stores a single value, the same as put.
            jsonObject.accumulate("email", params[0]);
            jsonObject.accumulate("password", params[1]);

            httpPost.setEntity(new StringEntity(jsonObject.toString()));
            // Sent as JSON so the server parses the body as such. Http.execute adds Accept.
            httpPost.setHeader("Content-type", "application/json");

            return new JSONObject(Http.execute(httpPost)).getString("token");
        } catch (HttpResponseException e) {
            // The message is the reply's body as set by Http.execute, so the toast shows the
            // server's text as it stands.
            mError = e.getMessage();
        } catch (Exception e) {
            Log.d("InputStream", e.toString());
        }

        return null;
    }

    @Override
    protected void onPostExecute(String token) {
        // The activity may have been collected while the request ran. Then nothing is shown.
        if(loginActivity.get() == null)return; // Activity is gone

        if (token == null) {
            Toast.makeText(loginActivity.get(), mError, Toast.LENGTH_LONG).show();
        } else {
            loginActivity.get().signedIn(token);
        }
    }
}
