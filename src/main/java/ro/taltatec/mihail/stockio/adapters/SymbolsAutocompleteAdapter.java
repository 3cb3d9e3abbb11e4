/*
 * Keeps the watchlist adapter's data handling and replaces only the row view, drawing each Symbol
 * in the platform's two-line list item. GetSymbolsTask fills it with clear and addAll.
 */
package ro.taltatec.mihail.stockio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Backs the search dialog's list: the watchlist's Symbol rows, shown as symbol and company name.
 */
public class SymbolsAutocompleteAdapter extends SymbolsWatchlistAdapter {

    private final LayoutInflater inflater;

    public SymbolsAutocompleteAdapter(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Both texts are set again below, so any row can serve
        // any position.
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).getSymbol());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(getItem(position).getName());
        return convertView;
    }
}
