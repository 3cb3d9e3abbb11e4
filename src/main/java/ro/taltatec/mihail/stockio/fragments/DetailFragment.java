/*
 * Shows one stock symbol's live quote, price graph and owned quantity, and lets the user buy, sell
 * and watch or unwatch it. The symbol comes from the arguments in onCreate. onCreateView binds the
 * views, wires the graph range buttons and the buy and sell dialogs, then starts the quote and
 * transaction loads. The tasks get this fragment so their results can come back: the YQL result
 * arrives in onYqlResponseReceived and is shown by setQuote, while setTransaction and setWatched
 * take the holding and watch state. The parsed quote is kept in a field that the buy and sell
 * dialogs read for their prices.
 */
package ro.taltatec.mihail.stockio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import ro.taltatec.mihail.stockio.R;
import ro.taltatec.mihail.stockio.interfaces.FragmentInteractionListener;
import ro.taltatec.mihail.stockio.interfaces.YqlResponseListener;
import ro.taltatec.mihail.stockio.tasks.BuyStockTask;
import ro.taltatec.mihail.stockio.tasks.GetTransactionTask;
import ro.taltatec.mihail.stockio.tasks.LoadGraphTask;
import ro.taltatec.mihail.stockio.tasks.RunYqlTask;
import ro.taltatec.mihail.stockio.tasks.SellStockTask;
import ro.taltatec.mihail.stockio.tasks.WatchlistChangeTask;

public class DetailFragment extends Fragment implements YqlResponseListener {

    /**
     * Bundle key under which newInstance stores the symbol and onCreate reads it back.
     */
    private static final String SYMBOL = "symbol";

    private String symbol;
    /**
     * Last quote object parsed by setQuote; the dialogs read its Ask and Bid, so until a response
     * arrives it is null and their price lookups fail into the generic catch branches.
     */
    private JSONObject quote;
    private JSONObject transaction;
    /**
     * Drives the menu icon in onPrepareOptionsMenu and is sent inverted when the watch item is
     * tapped; only setTransaction and setWatched change it.
     */
    private boolean mWatched = false;

    private TextView tvSymbol;
    private TextView tvName;
    private TextView tvLastPrice;
    private TextView tvChangePercent;
    private TextView tvDaysRange;
    private TextView tvYearsRange;
    private TextView tvMarketCapitalization;
    private Button buttonBuy;
    private Button buttonSell;
    private TextView tvOwnedStock;

    private ImageView ivGraph;

    private FragmentInteractionListener mListener;

    /**
     * Puts the symbol in the arguments bundle rather than a field, so the framework can hand it
     * back when it recreates the fragment through the empty constructor.
     */
    public static DetailFragment newInstance(String symbol) {
        DetailFragment fragment = new DetailFragment();
        Bundle args = new Bundle();
        args.putString(SYMBOL, symbol);
        fragment.setArguments(args);
        return fragment;
    }

    public DetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            symbol = getArguments().getString(SYMBOL);
        }
        // Without this call the fragment never receives onCreateOptionsMenu, so the watch and
        // refresh items would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);

        tvSymbol = (TextView) rootView.findViewById(R.id.tvSymbol);
        tvName = (TextView) rootView.findViewById(R.id.tvAction);
        tvLastPrice = (TextView) rootView.findViewById(R.id.tvLastPrice);

        ivGraph = (ImageView) rootView.findViewById(R.id.ivGraph);

        tvChangePercent = (TextView) rootView.findViewById(R.id.tvChangePercent);
        tvDaysRange = (TextView) rootView.findViewById(R.id.tvDaysRange);
        tvYearsRange = (TextView) rootView.findViewById(R.id.tvYearsRange);
        tvMarketCapitalization = (TextView) rootView.findViewById(R.id.tvMarketCapitalization);

        Button button1d = (Button) rootView.findViewById(R.id.button1);
        Button button5d = (Button) rootView.findViewById(R.id.button2);
        Button button1m = (Button) rootView.findViewById(R.id.button3);
        Button button3m = (Button) rootView.findViewById(R.id.button4);
        Button button6m = (Button) rootView.findViewById(R.id.button5);
        Button button1y = (Button) rootView.findViewById(R.id.button6);

        // Each range button starts a new LoadGraphTask that draws into the same ImageView, passing
        // the symbol and a range code; a later click simply redraws over the earlier graph.
        button1d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoadGraphTask(ivGraph).execute(new String[]{symbol, "1d"});
            }
        });

        button5d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoadGraphTask(ivGraph).execute(new String[]{symbol, "5d"});
            }
        });

        button1m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoadGraphTask(ivGraph).execute(new String[]{symbol, "1m"});
            }
        });

        button3m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoadGraphTask(ivGraph).execute(new String[]{symbol, "3m"});
            }
        });

        button6m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoadGraphTask(ivGraph).execute(new String[]{symbol, "6m"});
            }
        });

        button1y.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoadGraphTask(ivGraph).execute(new String[]{symbol, "1y"});
            }
        });

        tvOwnedStock = (TextView) rootView.findViewById(R.id.tvOwnedStock);

        buttonBuy = (Button) rootView.findViewById(R.id.buttonBuy);
        buttonBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The pattern keeps exactly two decimals and no forced leading zero, so 37.5 shows
                // as 37.50 and 0.5 shows as .50.
                final DecimalFormat df = new DecimalFormat("#.00");

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());

                builder.setTitle("How much stock would you like to buy?");

                final TextView textView = new TextView(getActivity());
                final EditText editText = new EditText(getActivity());
                // Number input restricts the keyboard to digits, so the parse below normally sees
                // only a non-negative integer.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        try {
                            if (editText.getText().length() != 0) {
                                textView.setText(df.format(Integer.parseInt(editText.getText().toString()) * Double.parseDouble(quote.getString("Ask"))));
                            }
                        } catch (JSONException jse) {
                            Log.d("ALERT DIALOG CHANGE", jse.getMessage());
                        } catch(NumberFormatException nfe){
                            Log.d("ALERT DIALOG CHANGE", nfe.getMessage());
                            Toast.makeText(getActivity(), "Stock is closed now. Try again later!", Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            Log.d("OTHER EXCEPTION", ex.getMessage());
                        }
                    }
                });

                LinearLayout linearLayout = new LinearLayout(getActivity());

                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setPadding(16, 16, 16, 16);

                // Both children get weight 1 with the same params, so the input and the total
                // preview share the row width equally.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f
                );

                linearLayout.addView(editText, param);
                linearLayout.addView(textView, param);

                builder.setView(linearLayout);

                // With an empty field nothing is started; otherwise the quantity and the current
                // Ask are passed to BuyStockTask along with this fragment.
                builder.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (editText.getText().length() != 0) {
                            try {
                                // The price is read again at confirm time rather than taken from
                                // the preview, so a quote refreshed while the dialog is open is
                                // the one used.
                                new BuyStockTask(DetailFragment.this, symbol, Integer.valueOf(editText.getText().toString()), Double.parseDouble(quote.getString("Ask"))).execute();
                            } catch (JSONException jse) {
                                Log.d("QUOTE JSON EXCEPTION", jse.getMessage());
                                Toast.makeText(getActivity(), "Failed to load data. Try again later!", Toast.LENGTH_SHORT).show();
                            } catch(NumberFormatException nfe){
                                Log.d("ALERT DIALOG CHANGE", nfe.getMessage());
                                Toast.makeText(getActivity(), "Stock is closed now. Try again later!", Toast.LENGTH_SHORT).show();
                            } catch (Exception ex) {
                                Log.d("OTHER EXCEPTION", ex.getMessage());
                                Toast.makeText(getActivity(), "Failed to load data. Try again later!", Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        // Mirrors the buy flow but prices with Bid; setQuote disables this button whenever Bid is
        // null, so the dialog normally opens only with a bid present.
        buttonSell = (Button) rootView.findViewById(R.id.buttonSell);
        buttonSell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final DecimalFormat df = new DecimalFormat("#.00");

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());

                builder.setTitle("How much stock would you like to sell?");

                final TextView textView = new TextView(getActivity());
                final EditText editText = new EditText(getActivity());
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        try {
                            if (editText.getText().length() != 0) {
                                textView.setText(df.format(Integer.parseInt(editText.getText().toString()) * Double.parseDouble(quote.getString("Bid"))));
                            }
                        } catch (JSONException jse) {
                            Log.d("ALERT DIALOG CHANGE", jse.getMessage());
                        } catch(NumberFormatException nfe){
                            Log.d("ALERT DIALOG CHANGE", nfe.getMessage());
                            Toast.makeText(getActivity(), "Stock is closed now. Try again later!", Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            Log.d("OTHER EXCEPTION", ex.getMessage());
                        }
                    }
                });

                LinearLayout linearLayout = new LinearLayout(getActivity());

                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setPadding(16, 16, 16, 16);

                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f
                );

                linearLayout.addView(editText, param);
                linearLayout.addView(textView, param);

                builder.setView(linearLayout);

                // Starts SellStockTask with the typed quantity and current Bid; any parse or
                // lookup failure shows a toast and no sale task starts.
                builder.setPositiveButton("Sell", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (editText.getText().length() != 0) {
                            try{
                                new SellStockTask(DetailFragment.this, symbol, Integer.valueOf(editText.getText().toString()), Double.parseDouble(quote.getString("Bid"))).execute();
                            } catch (JSONException jse) {
                                Log.d("QUOTE JSON EXCEPTION", jse.getMessage());
                                Toast.makeText(getActivity(), "Failed to load data. Try again later!", Toast.LENGTH_SHORT).show();
                            } catch(NumberFormatException nfe){
                                Log.d("ALERT DIALOG CHANGE", nfe.getMessage());
                                Toast.makeText(getActivity(), "Stock is closed now. Try again later!", Toast.LENGTH_SHORT).show();
                            } catch (Exception ex) {
                                Log.d("OTHER EXCEPTION", ex.getMessage());
                                Toast.makeText(getActivity(), "Failed to load data. Try again later!", Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        // The quote and the holding load in parallel from separate tasks, so the screen fills in
        // as each arrives in either order.
        updateQuote();
        updateSymbolTransaction();

        return rootView;
    }

    /**
     * The host activity must implement FragmentInteractionListener; if not, the cast failure is
     * rethrown with a message naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the detached fragment does not hold it.
        mListener = null;
    }

    @Override
    public void onYqlResponseReceived(Integer requestCode, JSONObject response) {
        // Tasks can finish after the fragment leaves its activity; returning early avoids touching
        // views or making a toast with no context. The request code is not used.
        if (getActivity() == null) return; // Fragment is gone
        if (response == null) {
            Toast.makeText(getActivity(), "Failed to load data. Try again later!", Toast.LENGTH_SHORT).show();
        } else {
            setQuote(response);
        }
    }

    /**
     * Runs after invalidateOptionsMenu, which setWatched and setTransaction both call, so the icon
     * tracks mWatched: watched shows the unwatch icon, otherwise the watch icon.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_watch_unwatch);

        if (mWatched) {
            item.setIcon(R.drawable.ic_unwatch);
        } else {
            item.setIcon(R.drawable.ic_watch);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_watch_unwatch) {
            // Asks the server for the opposite of the current state; mWatched itself only changes
            // when the result is passed back through setWatched.
            new WatchlistChangeTask(this, symbol).execute(!mWatched);
        }

        if (item.getItemId() == R.id.action_refresh) {
            // Refresh reloads both the quote and the holding, which also resets the graph to the
            // one-day range.
            updateQuote();
            updateSymbolTransaction();
        }

        // The superclass result is returned even for handled items, so the item selection is not
        // reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Walks query, results, quote in the YQL response. The quote field is assigned before any view
     * is filled, so a later parse failure still leaves the dialogs the new prices.
     */
    private void setQuote(JSONObject response) {
        try {
            quote = response.getJSONObject("query").getJSONObject("results").getJSONObject("quote");
            tvSymbol.setText(quote.getString("Symbol"));
            tvName.setText(quote.getString("Name"));
            tvLastPrice.setText(quote.getString("LastTradePriceOnly"));
            tvChangePercent.setText(quote.getString("Change") + " (" + quote.getString("ChangeinPercent") + ")");
            // Colour follows only the sign of the percent text: a leading minus gives red,
            // anything else, including zero, gives green.
            if (quote.getString("ChangeinPercent").startsWith("-")) {
                tvChangePercent.setTextColor(Color.rgb(204, 8, 8));
            } else {
                tvChangePercent.setTextColor(Color.rgb(0, 166, 25));
            }
            // A JSON null Bid is shown as NA and turns the sell button off; Ask gets no such check
            // and is shown as returned.
            buttonSell.setText("SELL @ " + (quote.isNull("Bid") ? "NA" : quote.getString("Bid")));
            buttonBuy.setText("BUY @ " + quote.getString("Ask"));
            if (quote.isNull("Bid")) {
                buttonSell.setEnabled(false);
            } else {
                buttonSell.setEnabled(true);
            }
            // The comparison with the text null relies on getString turning a JSON null into that
            // word, in which case NA is shown instead.
            tvDaysRange.setText((quote.getString("DaysRange").equals("null")) ? "NA" : quote.getString("DaysRange"));
            tvYearsRange.setText(quote.getString("YearRange"));
            tvMarketCapitalization.setText((quote.getString("MarketCapitalization").equals("null")) ? "NA" : quote.getString("MarketCapitalization"));
        } catch (JSONException je) {
            je.printStackTrace();
            Toast.makeText(getActivity(), "Failed to load data. Try again later!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Entry point for the watch result; rebuilding the menu makes onPrepareOptionsMenu swap the
     * icon.
     */
    public void setWatched(Boolean watched) {
        mWatched = watched;
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Quotes the symbol straight into the YQL text and runs it with RunYqlTask, whose reply comes
     * back through onYqlResponseReceived; the one-day graph reloads at the same time.
     */
    public void updateQuote() {
        String query = "SELECT * FROM yahoo.finance.quotes WHERE symbol = '" + symbol + "'";
        new RunYqlTask(10000, this).execute(query);
        new LoadGraphTask(ivGraph).execute(new String[] {symbol, "1d"});
    }

    /**
     * Starts the server lookup of the holding and watch state for this symbol, handing over this
     * fragment for the reply.
     */
    public void updateSymbolTransaction() {
        new GetTransactionTask(this).execute(symbol);
    }

    /**
     * A null transaction means the server could not be reached and only a long toast is shown.
     * Otherwise watch and quantity are read in one try, so a missing watch key also leaves the
     * owned count unchanged.
     */
    public void setTransaction(JSONObject _transaction) {
        if (_transaction == null) {
            Toast.makeText(getActivity(), "Could not retrieve data from server", Toast.LENGTH_LONG).show();
        } else {
            try {
                this.mWatched = _transaction.getBoolean("watch");
                this.tvOwnedStock.setText(String.valueOf(_transaction.getInt("quantity")));
            } catch (JSONException jse) {
                Log.d("SET TRANSACTION", jse.getMessage());
            }
            try {
                // Rebuilds the menu so the icon matches the loaded watch state; a failure here,
                // such as having no activity, is only logged.
                getActivity().invalidateOptionsMenu();
            } catch (Exception ex) {
                Log.d("SET TRANSACTION", ex.getMessage());
            }
        }
    }
}
