/*
 * Gives the tasks one way to send a request and get the reply's body as a string, using a new
 * client for each call. The client is always shut down afterwards. Any non-200 status becomes an
 * exception carrying the body, which lets LoginTask show the server's reason.
 */
package ro.taltatec.mihail.stockio.tasks;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends a request and reads the reply's body, as the tasks do one by one; the tasks that read a
 * single reply share it.
 */
final class Http {

    private Http() {
    }

    /**
     * A plain GET with no auth header, used for the public search and query services.
     */
    static String get(String url) throws IOException {
        return execute(new HttpGet(url));
    }

    /**
     * Any status other than 200 throws HttpResponseException, with the reply's body as the message.
     */
    static String execute(HttpUriRequest request) throws IOException {
        // Overwrites any Accept header the caller set, so every request asks for JSON.
        request.setHeader("Accept", "application/json");

        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            HttpResponse httpResponse = httpclient.execute(request);
            // The body is read before the status check, so an error reply's text can become the
            // exception message.
            String body = EntityUtils.toString(httpResponse.getEntity());

            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                throw new HttpResponseException(httpResponse.getStatusLine().getStatusCode(), body);
            }

            return body;
        } finally {
            // Runs on success and on every throw, so each call's connections are released.
            httpclient.getConnectionManager().shutdown();
        }
    }
}
