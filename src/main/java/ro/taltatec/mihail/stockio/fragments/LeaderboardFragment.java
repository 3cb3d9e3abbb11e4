/*
 * Shows the leaderboard as a plain list of strings. The rows are built entirely by
 * GetLeaderboardTask, which reloads them every time the view is created.
 */
package ro.taltatec.mihail.stockio.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ro.taltatec.mihail.stockio.R;
import ro.taltatec.mihail.stockio.tasks.GetLeaderboardTask;

/**
 * The global leaderboard, based on the amount of available funds.
 */
public class LeaderboardFragment extends Fragment {

    public static LeaderboardFragment newInstance() {
        return new LeaderboardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_watchlist, container, false);
        // Rows are ready-made strings such as "1. name  10000.00", so the platform's one-line item
        // is enough.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        ((ListView) rootView.findViewById(R.id.listView)).setAdapter(adapter);
        // Nothing is shown until the task finishes; on failure it leaves the list empty and shows
        // a toast.
        new GetLeaderboardTask(getActivity(), adapter).execute();
        return rootView;
    }
}
