/*
 * Backs the watchlist with an in-memory list of symbols that callers fill through the add and
 * clear methods, each of which notifies attached views. getView inflates a watchlist row only when
 * no recycled view is offered and caches its text views in a holder stored as the tag. Each bind
 * fills in the symbol, last price, name, and the change together with its percentage. The change
 * is colored by its sign.
 */
package ro.taltatec.mihail.stockio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ro.taltatec.mihail.stockio.R;
import ro.taltatec.mihail.stockio.models.Symbol;

public class SymbolsWatchlistAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Context context;
    private final List<Symbol> items;

    public SymbolsWatchlistAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<Symbol>();
    }

    public void addItem(Symbol symbol) {
        items.add(symbol);
        notifyDataSetChanged();
    }

    public void addAll(Collection<Symbol> symbols) {
        items.addAll(symbols);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Symbol getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they do not stay with a symbol once the list is cleared or
        // refilled in another order.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_watchlist, null);
            mViewHolder = new ViewHolder();
            // The name is shown in the row view with id tvAction.
            mViewHolder.tvName = (TextView) convertView.findViewById(R.id.tvAction);
            mViewHolder.tvLastPrice = (TextView) convertView.findViewById(R.id.tvLastPrice);
            mViewHolder.tvSymbol = (TextView) convertView.findViewById(R.id.tvSymbol);
            mViewHolder.tvChangePercent = (TextView) convertView.findViewById(R.id.tvChangePercent);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        mViewHolder.tvSymbol.setText(getItem(position).getSymbol());
        mViewHolder.tvLastPrice.setText(getItem(position).getLastPrice());
        mViewHolder.tvName.setText(getItem(position).getName());
        // The change and its percentage are joined as shown. For example, "-1.25" and "-0.80%"
        // become "-1.25 (-0.80%)".
        mViewHolder.tvChangePercent.setText(getItem(position).getChange() + " (" + getItem(position).getChangeInPercent() + ")");
        // The sign is read from the change text itself. "-1.25" is red, while "+0.30", "0.00" and
        // any text without a leading minus are green. A null change string would throw here.
        if(getItem(position).getChange().startsWith("-")){
            mViewHolder.tvChangePercent.setTextColor(Color.rgb(204,8,8));
        } else {
            mViewHolder.tvChangePercent.setTextColor(Color.rgb(0,166,25));
        }
        return convertView;
    }

    class ViewHolder {
        public TextView tvName;
        public TextView tvSymbol;
        public TextView tvLastPrice;
        public TextView tvChangePercent;

    }
}
