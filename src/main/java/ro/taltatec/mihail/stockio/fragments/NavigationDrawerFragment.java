/*
 * Builds the drawer's views and turns taps into positions for the host activity. The funds text
 * yields 0 and list row i yields i + 1. setUp must be called by the activity after its views
 * exist; it wires the toolbar toggle and starts the first funds load. The toggle reloads funds
 * each time the drawer opens. Selection closes the drawer only once setUp has run, and reaches the
 * activity only while the fragment is attached.
 */
package ro.taltatec.mihail.stockio.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ro.taltatec.mihail.stockio.R;
import ro.taltatec.mihail.stockio.tasks.GetFundsTask;

/**
 * The navigation drawer: the profile background with the user's available funds (a tap shows the
 * history, position 0), then Watchlist (1), Leaderboard (2) and Help (3). A pick is handed to the
 * activity and closes the drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * The screen shown at start: the watchlist.
     */
    private static final int FIRST_POSITION = 1;

    /**
     * Set in onAttach and cleared in onDetach, so selectItem reports a pick only while attached.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Stays null until setUp, which lets isDrawerOpen and selectItem work before the drawer is
     * wired.
     */
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private TextView tvFunds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onOptionsItemSelected is never called, and the toolbar's home button
        // would not toggle the drawer.
        setHasOptionsMenu(true);
        // onAttach has already run, so the activity receives position 1 at first start. After a
        // recreation the saved state is non-null and this is skipped, leaving the restored screen
        // in place.
        if (savedInstanceState == null) {
            selectItem(FIRST_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        tvFunds = (TextView) rootView.findViewById(R.id.tvFunds);
        tvFunds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is reserved for the funds text, which opens the history.
                selectItem(0);
            }
        });

        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.drawer_items)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // List rows start at position 1, so row 0 ("Watchlist" in drawer_items) is
                // reported as 1, matching FIRST_POSITION.
                selectItem(position + 1);
            }
        });
        return rootView;
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, when there is no drawer to ask about.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     * The activity's toolbar must already be its support action bar: its home button toggles the
     * drawer.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The fragment's own container is the drawer view that open, close and isDrawerOpen refer
        // to.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Funds change with every order, so they are reloaded each time the drawer opens.
                new GetFundsTask(tvFunds).execute();
                // Rebuilds the options menu so it reflects the new drawer state.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Sets the toolbar indicator to match the drawer's current state, which may already be
        // open after a recreation.
        mDrawerToggle.syncState();

        // The first funds load; after this, funds are reloaded on every opening.
        new GetFundsTask(tvFunds).execute();
    }

    /**
     * The drawer is closed before the activity is told, so the new screen is not hidden behind it.
     */
    private void selectItem(int position) {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement NavigationDrawerCallbacks; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes a tap on the home button and opens or closes the drawer. Any other
        // item falls through to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
