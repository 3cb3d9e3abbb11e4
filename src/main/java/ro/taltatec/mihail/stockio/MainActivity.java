/*
 * Hosts the main screen: a toolbar, a navigation drawer, a content container and an ad banner.
 * Creation first sends users with no stored auth token to the login screen, then sets up the
 * drawer, whose selections swap fragments into the container. The search action opens a dialog
 * whose text field loads matching symbols into an autocomplete list. Picking a symbol there, or a
 * fragment reporting one through the interaction callback, replaces the container with a detail
 * view for that symbol. A nested fragment renders static help and about text from HTML.
 */
package ro.taltatec.mihail.stockio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import ro.taltatec.mihail.stockio.activities.LoginActivity;
import ro.taltatec.mihail.stockio.adapters.SymbolsAutocompleteAdapter;
import ro.taltatec.mihail.stockio.fragments.DetailFragment;
import ro.taltatec.mihail.stockio.fragments.HistoryFragment;
import ro.taltatec.mihail.stockio.fragments.LeaderboardFragment;
import ro.taltatec.mihail.stockio.fragments.NavigationDrawerFragment;
import ro.taltatec.mihail.stockio.fragments.SymbolsFragment;
import ro.taltatec.mihail.stockio.interfaces.FragmentInteractionListener;
import ro.taltatec.mihail.stockio.tasks.GetSymbolsTask;

/**
 * Acts as both the drawer's selection callback and the fragments' interaction listener, so every
 * content swap into R.id.container goes through this class.
 */
public class MainActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, FragmentInteractionListener {

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    /**
     * Installed as the support action bar in onCreate, which is what makes getSupportActionBar
     * usable in restoreActionBar.
     */
    Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set. If the token key is absent it starts the login activity,
        // but it returns normally and onCreate goes on building this screen anyway.
        checkAuthStatus();
        setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Depends on the layout set above; both the drawer layout and this fragment must be found
        // before setUp is called below.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Captured once here; restoreActionBar reapplies this value each time the menu is rebuilt
        // with the drawer closed.
        mTitle = getTitle();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                mDrawerLayout);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Marking the emulator as a test device makes emulator runs request test ads for the
        // banner.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)    // Emulator
                .build();
        mAdView.loadAd(adRequest);
    }

    private void checkAuthStatus() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the key's presence is checked, not its stored value.
        if(!prefs.contains("Auth-Token")){
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Positions map to fixed screens: 0 is history, 1 the watchlist, 2 the leaderboard and 3
        // the help placeholder. Any other position leaves the container as it is. Each replace is
        // committed without adding to the back stack.
        switch (position){
            case 0:
                Log.d("FRAGMENT CHANGE", "Changing to PROFILE");
                fragmentManager.beginTransaction().replace(R.id.container, HistoryFragment.newInstance()).commit();
                break;
            case 1:
                Log.d("FRAGMENT CHANGE", "Changing to WATCHLIST");
                fragmentManager.beginTransaction().replace(R.id.container, SymbolsFragment.newInstance()).commit();
                break;
            case 2:
                Log.d("FRAGMENT CHANGE", "Changing to LEADERS");
                fragmentManager.beginTransaction().replace(R.id.container, LeaderboardFragment.newInstance()).commit();
                break;
            case 3:
                Log.d("FRAGMENT CHANGE", "Changing to SETTINGS");
                fragmentManager.beginTransaction().replace(R.id.container, PlaceholderFragment.newInstance(position)).commit();
                break;
        }
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here only because onCreate installed the toolbar as the
        // action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            // Resets navigation mode and the title whenever the menu is built with the drawer
            // closed.
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_search:
                // A one-element final array lets the click listener below reach the dialog, which
                // exists only after builder.show() returns.
                final AlertDialog[] dialog = {null};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View rootView = LayoutInflater.from(this).inflate(R.layout.dialog_search, null);
                // Shared by the text watcher, which has the task fill it, and the item click
                // listener, which reads the tapped symbol from it by position.
                final SymbolsAutocompleteAdapter autocompleteAdapter = new SymbolsAutocompleteAdapter(this);
                builder.setView(rootView);
                EditText editText = (EditText) rootView.findViewById(R.id.editText);
                ListView listView = (ListView) rootView.findViewById(R.id.listView);
                listView.setAdapter(autocompleteAdapter);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit, deletions included, starts a separate task with the full
                        // current text. For example, typing "ABC" starts three tasks, for "A",
                        // "AB" and "ABC".
                        new GetSymbolsTask(MainActivity.this, autocompleteAdapter).execute(s.toString());
                    }
                });
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Shows the tapped symbol's detail view in the main container, then closes
                        // the search dialog.
                        DetailFragment detailFragment = DetailFragment.newInstance(autocompleteAdapter.getItem(position).getSymbol());
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.container, detailFragment).commit();
                        // Already set by builder.show() at the end of this case, before any list
                        // item can be tapped.
                        dialog[0].dismiss();
                    }
                });
                dialog[0] = builder.show();
                break;
        }
        // The search case also falls through to the superclass result instead of returning true
        // itself.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentInteraction(int messageType, Bundle data) {
        // 10001 is the only message type handled; all others are ignored. Its bundle must carry
        // the symbol string under the key "symbol". The replace, like the drawer's, is not added
        // to the back stack.
        switch (messageType){
            case 10001:
                String selectedSymbol = data.getString("symbol");
                DetailFragment detailFragment = DetailFragment.newInstance(selectedSymbol);
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.container, detailFragment).commit();
                break;
        }
    }

    /**
     * Fragment showing the help and about text.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number goes into the fragment's arguments, so the fragment can be
            // recreated by the framework through its no-argument constructor.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Reuses the watchlist layout only for its section_label text view, which receives the
            // help text.
            View rootView = inflater.inflate(R.layout.fragment_watchlist, container, false);
            TextView tv = (TextView) rootView.findViewById(R.id.section_label);

            StringBuilder html = new StringBuilder();
            html.append("<h2>Help</h3>");

            html.append("<h3>Menu</h3>");
            html.append("<p>You can access the navigation drawer by pressing the icon next to the Stockio in action bar. Navigation drawer provides information about your available funds and a menu for the application. </p>");
            html.append("<p>By pressing the profile background image you can access your history of transactions. Watchlist will show you the stock items you're following. Leaderboard is work-in-progress. At the moment it shows the global leaderboard, based on the amount of available funds.</p>");

            html.append("<h3>Search for stock quotes</h3>");
            html.append("<p>Action bar contains icons based on what is displayed on the screen. All the views have a search icon. By typing in the popup that appeared you will be able to pick the searched stock quote from the autocomplete list.</p>");

            html.append("<h3>Adding stocks to watchlist</h3>");
            html.append("<p>When you're on the stock detail page, you can see a star in the action bar. Filled star means that this item is not yet followed, and by pressing it you will start following it. The empty star means that the item is on the watchlist and by pressing it you will remove it from the watchlist. When you buy stock the stock item will be automatically placed on the watchlist.</p>");

            html.append("<h3>Buying and selling</h3>");
            html.append("<p>The stock detail page contains two buttons meant for buying and selling stock. When you press one of this buttons, a dialog will appear prompting user input. To the left of the input you will see the funds, that will be deducted / added from / to your balance, as you type.</p>");

            html.append("<h2>About</h3>");
            html.append("<p>This app is for fun only. If you experience any problems, do not hesitate to contact me by email, that can be found on the Play Store app page.</p>");


            // Html.fromHtml turns the headings and paragraphs built above into styled text for the
            // single TextView.
            tv.setText(Html.fromHtml(html.toString()));
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }
    }

}
