/*
 * Shows the history list: each time the view is created it makes a fresh adapter and starts
 * GetHistoryTask, which fills that adapter later.
 */
package ro.taltatec.mihail.stockio.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ro.taltatec.mihail.stockio.R;
import ro.taltatec.mihail.stockio.adapters.HistoryAdapter;
import ro.taltatec.mihail.stockio.tasks.GetHistoryTask;

/**
 * The user's transaction history, loaded from the server each time the screen is shown.
 */
public class HistoryFragment extends Fragment {

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The watchlist layout is reused because this screen needs only its R.id.listView.
        View rootView = inflater.inflate(R.layout.fragment_watchlist, container, false);
        HistoryAdapter adapter = new HistoryAdapter(getActivity());
        ((ListView) rootView.findViewById(R.id.listView)).setAdapter(adapter);
        // The task gets the same adapter the list shows, so its rows appear as soon as it adds
        // them. Until then the list is empty.
        new GetHistoryTask(getActivity(), adapter).execute();
        return rootView;
    }
}
