/*
 * Shows the watchlist through a SymbolsWatchlistAdapter filled by GetQuotesTask, started each time
 * the view is created. A tapped row hands its symbol to the host activity through
 * FragmentInteractionListener. The host activity must implement that interface.
 */
package ro.taltatec.mihail.stockio.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ro.taltatec.mihail.stockio.R;
import ro.taltatec.mihail.stockio.adapters.SymbolsWatchlistAdapter;
import ro.taltatec.mihail.stockio.interfaces.FragmentInteractionListener;
import ro.taltatec.mihail.stockio.tasks.GetQuotesTask;

/**
 * The watchlist: the followed symbols with their quotes. A tapped row asks the activity to show
 * that symbol's detail (message 10001).
 */
public class SymbolsFragment extends Fragment {

    public static SymbolsFragment newInstance() {
        return new SymbolsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_watchlist, container, false);
        // Final because the click listener below reads rows from this same adapter.
        final SymbolsWatchlistAdapter adapter = new SymbolsWatchlistAdapter(getActivity());
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Bundle data = new Bundle();
                // The symbol is taken from the adapter row at the tapped position and sent under
                // the key "symbol" with code 10001. The activity must use both the key and the
                // code to open the detail.
                data.putString("symbol", adapter.getItem(position).getSymbol());
                ((FragmentInteractionListener) getActivity()).onFragmentInteraction(10001, data);
            }
        });
        // Quotes arrive later; until then the list shows no rows.
        new GetQuotesTask(getActivity(), adapter).execute();
        return rootView;
    }
}
