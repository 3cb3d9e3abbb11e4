/*
 * Fetches a chart image for a symbol and range off the UI thread and decodes it into a Bitmap. The
 * view is updated only when decoding succeeds.
 */
package ro.taltatec.mihail.stockio.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Loads the chart image of params[0] (the symbol) over params[1] (1d, 5d, 1m, 3m, 6m or 1y) into
 * the image view. A failed load leaves the image that is shown.
 */
public class LoadGraphTask extends AsyncTask<String, Void, Bitmap> {

    private final ImageView imageView;

    public LoadGraphTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            // Only the symbol is encoded; params[1] goes in as given, so it must be one of the
            // plain range codes.
            String url = "https://chart.finance.yahoo.com/z?q=l&z=m&s=" + Uri.encode(params[0]) + "&t=" + params[1];

            // Http.execute is not used here because the body is binary, not text. No status check
            // is made either, so a reply that is not an image decodes to null.
            InputStream inputStream = httpclient.execute(new HttpGet(url)).getEntity().getContent();
            // decodeStream returns null for data it cannot decode, which also keeps the current
            // image.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

            return bitmap;
        } catch (Exception e) {
            Log.d("GRAPH", e.toString());
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
