/*
 * Sends the text in params[0] to the symbol search off the UI thread and turns each result into a
 * Symbol without quote data. The adapter's rows are replaced on the UI thread. A null result means
 * failure and keeps the current rows; an empty list clears them.
 */
package ro.taltatec.mihail.stockio.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.taltatec.mihail.stockio.adapters.SymbolsAutocompleteAdapter;
import ro.taltatec.mihail.stockio.models.Symbol;

/**
 * Asks the symbol search for the typed text and replaces the adapter's rows with the symbols it
 * matches. Empty text gives no rows without asking.
 */
public class GetSymbolsTask extends AsyncTask<String, Void, List<Symbol>> {

    private final Context context;
    private final SymbolsAutocompleteAdapter adapter;

    public GetSymbolsTask(Context c, SymbolsAutocompleteAdapter adapter) {
        this.context = c;
        this.adapter = adapter;
    }

    @Override
    protected List<Symbol> doInBackground(String... params) {
        List<Symbol> symbols = new ArrayList<Symbol>();
        // Blank text, such as "   ", returns an empty list without a request, and onPostExecute
        // then clears the rows.
        if (params[0].trim().isEmpty()) return symbols;

        try {
            // URLEncoder uses form encoding, so a space in the text becomes "+".
            String url = "https://autoc.finance.yahoo.com/autoc?region=1&lang=en&query=" + URLEncoder.encode(params[0], "UTF-8");

            // Results are read from ResultSet.Result in the reply.
            JSONArray result = new JSONObject(Http.get(url)).getJSONObject("ResultSet").getJSONArray("Result");
            for (int i = 0; i < result.length(); i++) {
                JSONObject row = result.getJSONObject(i);
                // Every key is required. A single result lacking one makes getString throw, and
                // the whole search counts as failed.
                symbols.add(new Symbol(row.getString("symbol"), row.getString("name"), row.getString("exch"),
                        row.getString("type"), row.getString("exchDisp"), row.getString("typeDisp"), "", "", ""));
            }
            return symbols;
        } catch (Exception e) {
            Log.d("SYMBOL SEARCH", e.toString());
        }

        // A failed search leaves the rows that are shown.
        return null;
    }

    @Override
    protected void onPostExecute(List<Symbol> symbols) {
        // Null comes only from a failed search, so the rows already shown are kept.
        if (symbols == null) return;

        adapter.clear();
        adapter.addAll(symbols);
    }
}
