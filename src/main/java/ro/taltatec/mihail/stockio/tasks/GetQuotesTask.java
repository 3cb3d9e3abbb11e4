/*
 * Fills the watchlist in two stages. doInBackground fetches the user's watched symbols from the
 * API as a JSON array of objects with a "symbol" key. onPostExecute turns those symbols into a YQL
 * query on yahoo.finance.quotes and starts RunYqlTask with this task as its listener.
 * onYqlResponseReceived then clears the adapter and adds one Symbol per quote returned. The
 * adapter is only changed in onYqlResponseReceived, once the quote data has arrived, and a failed
 * first stage leaves it unchanged.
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
import org.json.JSONObject;

import ro.taltatec.mihail.stockio.adapters.SymbolsWatchlistAdapter;
import ro.taltatec.mihail.stockio.interfaces.YqlResponseListener;
import ro.taltatec.mihail.stockio.models.Symbol;

/**
 * Acts as its own YqlResponseListener, so the quote results come back to the same instance that
 * built the query.
 */
public class GetQuotesTask extends AsyncTask<String, Void, JSONArray> implements YqlResponseListener {

    private final Context context;
    private final SymbolsWatchlistAdapter adapter;

    public GetQuotesTask(Context c, SymbolsWatchlistAdapter adapter) {
        this.context = c;
        this.adapter = adapter;
    }

    @Override
    protected void onPostExecute(JSONArray jsonArray) {
        super.onPostExecute(jsonArray);

        // A failed watchlist fetch is silent here; no toast is shown and the adapter keeps its old
        // items.
        if(jsonArray == null) return;

        try {
            StringBuilder symbols = new StringBuilder();

            // Appends every symbol but the last, each followed by a comma; for AAPL, MSFT, GOOG
            // this gives 'AAPL', 'MSFT', and the next step adds 'GOOG'.
            for(int i = 0; i < jsonArray.length() - 1; i++) {
                symbols.append("'" + jsonArray.getJSONObject(i).getString("symbol") + "', ");
            }

            if(jsonArray.length() > 1)
                symbols.append("'" + jsonArray.getJSONObject(jsonArray.length() - 1).getString("symbol") + "'");

            // With one element the loop above runs zero times and the previous branch is skipped,
            // so the single symbol is added here; an empty array adds nothing and the query ends
            // in IN ().
            if(jsonArray.length() == 1) {
                symbols.append("'" + jsonArray.getJSONObject(0).getString("symbol") + "'");
            }

            String query = "SELECT * FROM yahoo.finance.quotes WHERE symbol IN (" + symbols.toString() + ")";

            // The query runs even for an empty watchlist, whose reply then reaches
            // onYqlResponseReceived like any other.
            new RunYqlTask(10000, this).execute(query);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected JSONArray doInBackground(String... params) {
        // Read on the background thread at each run, unlike the trading tasks which read it when
        // built.
        String authToken = PreferenceManager.getDefaultSharedPreferences(context).getString("Auth-Token", "");

        HttpClient httpclient = new DefaultHttpClient();
        try {
            String url = "https://stockio-api.example/api/watch";

            HttpGet httpGet = new HttpGet(url);

            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            httpGet.setHeader("Auth-Token", authToken);


            HttpResponse httpResponse = httpclient.execute(httpGet);

            InputStream inputStream = httpResponse.getEntity().getContent();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder result = new StringBuilder();
            String line;
            while((line = bufferedReader.readLine()) != null)
                result.append(line);

            inputStream.close();

            // Throws for a body that is not a JSON array, which ends in a null result.
            return new JSONArray(result.toString());
        } catch (Exception e) {
            Log.d("InputStream", e.getLocalizedMessage());
        } finally {
            // Closes the connection, and with it the response stream, also when reading failed.
            httpclient.getConnectionManager().shutdown();
        }

        return null;
    }

    @Override
    public void onYqlResponseReceived(Integer requestCode, JSONObject response) {
        // A null response produces a toast and keeps the current list.
        if(response == null) {
            Toast.makeText(context, "There was a problem retrieving the quotes... Try again in a moment", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // Cleared before parsing, so a JSONException part way leaves only the quotes parsed so
            // far.
            adapter.clear();

            // YQL returns "quote" as an array for several symbols and as a single object for one,
            // so both shapes are handled below; any other value adds nothing after the clear.
            Object objQuote = response.getJSONObject("query").getJSONObject("results").get("quote");

            if(objQuote instanceof JSONArray) {
                JSONArray resultSet = (JSONArray)objQuote;

                for (int i = 0; i < resultSet.length(); i++) {
                    JSONObject jsonSymbol = resultSet.getJSONObject(i);
                    // The exchange code here is the whole StockExchange value upper-cased; the
                    // fields that take empty strings get no data from this reply.
                    Symbol symbol = new Symbol(
                            jsonSymbol.getString("Symbol"),
                            jsonSymbol.getString("Name"),
                            jsonSymbol.getString("StockExchange"),
                            "",
                            jsonSymbol.getString("StockExchange").toUpperCase(),
                            "",
                            jsonSymbol.getString("LastTradePriceOnly"),
                            jsonSymbol.getString("Change"),
                            jsonSymbol.getString("ChangeinPercent")
                    );

                    adapter.addItem(symbol);
                }
            } else if(objQuote instanceof JSONObject) {
                JSONObject jsonSymbol = (JSONObject)objQuote;

                // Here the exchange code is cut to at most four characters before upper-casing, so
                // "NasdaqNM" becomes "NASD" and "NYSE" stays "NYSE".
                Symbol symbol = new Symbol(
                        jsonSymbol.getString("Symbol"),
                        jsonSymbol.getString("Name"),
                        jsonSymbol.getString("StockExchange"),
                        "",
                        jsonSymbol.getString("StockExchange").substring(0, Math.min(4, jsonSymbol.getString("StockExchange").length())).toUpperCase(),
                        "",
                        jsonSymbol.getString("LastTradePriceOnly"),
                        jsonSymbol.getString("Change"),
                        jsonSymbol.getString("ChangeinPercent")
                );

                adapter.addItem(symbol);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
