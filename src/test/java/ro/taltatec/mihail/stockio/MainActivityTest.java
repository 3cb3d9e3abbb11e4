/*
 * Checks the main screen in three ways: a signed-out start hands off to sign-in, the navigation
 * drawer shows funds and swaps the fragment in R.id.container, and the search dialog filters
 * symbols and opens a detail. Each test signs in a fresh user through Steps. Each then polls with
 * waitFor or waitDrawn, because data comes back from the stub server on other threads.
 */
package ro.taltatec.mihail.stockio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.taltatec.mihail.stockio.Steps.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ro.taltatec.mihail.stockio.activities.LoginActivity;
import ro.taltatec.mihail.stockio.fragments.DetailFragment;
import ro.taltatec.mihail.stockio.fragments.HistoryFragment;
import ro.taltatec.mihail.stockio.fragments.LeaderboardFragment;
import ro.taltatec.mihail.stockio.fragments.SymbolsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void signedOutStartOpensSignInOverTheMainScreen() {
        // Without a stored token the activity starts LoginActivity, but it still builds its own
        // action bar and loads its ad, which AdView shows as the text Ad.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.getSupportActionBar() != null);
        assertEquals("Ad", text(activity.findViewById(R.id.drawer_layout), R.id.adView));
    }

    @Test
    public void drawerShowsFundsAndEachPickSwapsTheScreen() {
        MainActivity activity = signIn(uniqueEmail("drawer"));
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The watchlist fragment is the first screen shown after sign-in.
        waitFor(() -> shown(activity) instanceof SymbolsFragment);

        View navigation = activity.findViewById(R.id.navigation_drawer);
        assertEquals("Available funds: 10000.00", funds(activity));
        // The home button opens the drawer; waitDrawn draws frames so that its slide actually
        // advances.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        waitDrawn(activity, () -> drawer.isDrawerOpen(navigation));
        // Tapping the funds line must both show the history and close the drawer.
        activity.findViewById(R.id.tvFunds).performClick();
        waitDrawn(activity, () -> shown(activity) instanceof HistoryFragment && !drawer.isDrawerVisible(navigation));

        ListView items = (ListView) navigation.findViewById(R.id.listView);
        // Position 1 picks the leaderboard, 2 the placeholder about buying and selling, and 0
        // returns to the watchlist.
        items.performItemClick(null, 1, 1);
        waitFor(() -> shown(activity) instanceof LeaderboardFragment);
        items.performItemClick(null, 2, 2);
        waitFor(() -> shown(activity) instanceof MainActivity.PlaceholderFragment);
        assertTrue(text(shown(activity).getView(), R.id.section_label).contains("Buying and selling"));
        items.performItemClick(null, 0, 0);
        waitFor(() -> shown(activity) instanceof SymbolsFragment);
    }

    @Test
    public void searchListsMatchesByNameOrSymbolAndOpensThePick() {
        MainActivity activity = signIn(uniqueEmail("search"));
        shadowOf(activity).clickMenuItem(R.id.action_search);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText editText = (EditText) dialog.findViewById(R.id.editText);
        ListView listView = (ListView) dialog.findViewById(R.id.listView);

        // Each text change queries the server; the name fragment coca yields the single KO row.
        editText.setText("coca");
        waitFor(() -> rows(listView).equals("KO The Coca-Cola Company \n"));
        // An empty query empties the list and shows no error toast.
        editText.setText("");
        waitFor(() -> listView.getAdapter().getCount() == 0);
        assertNull(ShadowToast.getLatestToast());
        editText.setText("am");
        waitFor(() -> rows(listView).equals("AMZN Amazon.com Inc. \n"));

        shadowOf(listView).performItemClick(0);
        // Picking a row must dismiss the dialog and open that symbol's detail; the null check
        // keeps text from being read before the fragment's view exists.
        waitFor(() -> shown(activity) instanceof DetailFragment && shown(activity).getView() != null
                && text(shown(activity).getView(), R.id.tvSymbol).equals("AMZN"));
        assertFalse(dialog.isShowing());
    }
}
