/*
 * Backs a list of past transactions with an in-memory list that callers fill through the add and
 * clear methods, each of which notifies attached views. getView inflates a history row only when
 * no recycled view is offered. It caches the row's text views in a holder stored as the view's tag
 * and fills in the symbol, amount, action and formatted total. Action and total are colored red
 * for a negative sign and green otherwise.
 */
package ro.taltatec.mihail.stockio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ro.taltatec.mihail.stockio.R;
import ro.taltatec.mihail.stockio.models.Transaction;

public class HistoryAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Context context;
    private final List<Transaction> items;

    public HistoryAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<Transaction>();
    }

    public void addItem(Transaction transaction) {
        items.add(transaction);
        notifyDataSetChanged();
    }

    public void addAll(Collection<Transaction> transactions) {
        items.addAll(transactions);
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
    public Transaction getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id refers to a different transaction after items are
        // inserted before it or the list is cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder = null;
        // A recycled row already carries its holder as the tag, so findViewById runs once per
        // inflated row, not once per bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_history, null);
            mViewHolder = new ViewHolder();
            mViewHolder.tvAction = (TextView) convertView.findViewById(R.id.tvAction);
            mViewHolder.tvAmount = (TextView) convertView.findViewById(R.id.tvAmount);
            mViewHolder.tvSymbol = (TextView) convertView.findViewById(R.id.tvSymbol);
            mViewHolder.tvBalance = (TextView) convertView.findViewById(R.id.tvBalance);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        // A leading space is prepended to the symbol text.
        mViewHolder.tvSymbol.setText(" " + getItem(position).getSymbol());
        mViewHolder.tvAmount.setText(getItem(position).getAmount().toString());
        mViewHolder.tvAction.setText(getItem(position).getAction());
        // "#.00" always prints two decimals and makes the integer part optional: 1234.5 becomes
        // "1234.50", while 0.5 becomes ".50".
        mViewHolder.tvBalance.setText(new DecimalFormat("#.00").format(getItem(position).getTotal()));

        // Zero counts as non-negative, so a sign of 0 is shown in green.
        if(getItem(position).getSign()<0){
            mViewHolder.tvAction.setTextColor(Color.rgb(204,8,8));
            mViewHolder.tvBalance.setTextColor(Color.rgb(204,8,8));
        } else {
            mViewHolder.tvAction.setTextColor(Color.rgb(0,166,25));
            mViewHolder.tvBalance.setTextColor(Color.rgb(0,166,25));
        }
        return convertView;
    }

    class ViewHolder {
        public TextView tvAction;
        public TextView tvSymbol;
        public TextView tvAmount;
        public TextView tvBalance;

    }
}
