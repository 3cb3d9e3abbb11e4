/*
 * Fills a fresh account by placing orders on the detail screen, then reads the history, watchlist
 * and leaderboard as plain text rows and compares them with the stub server's fixed prices. pick
 * swaps the screen through the drawer callback and waits until the new list has rows, so each
 * assertion reads loaded data.
 */
package ro.taltatec.mihail.stockio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ro.taltatec.mihail.stockio.Steps.*;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.taltatec.mihail.stockio.fragments.DetailFragment;
import ro.taltatec.mihail.stockio.fragments.HistoryFragment;
import ro.taltatec.mihail.stockio.fragments.LeaderboardFragment;
import ro.taltatec.mihail.stockio.fragments.SymbolsFragment;

/** History, watchlist and leaderboard, each as the drawer shows it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The wait requires a non-empty adapter as well as the right fragment, because the list fills
     * only after its request returns; a list that stays empty times out here.
     */
    private static void pick(MainActivity activity, int position, Class<?> screen) {
        activity.onNavigationDrawerItemSelected(position);
        waitFor(() -> screen.isInstance(shown(activity)) && list(activity).getAdapter().getCount() > 0);
    }

    @Test
    public void historyAndWatchlistListBoughtSymbolsAndARowOpensItsDetail() {
        MainActivity activity = signIn(uniqueEmail("history"));
        order(showDetail(activity, "AAPL"), R.id.buttonBuy, 2);
        order(showDetail(activity, "MSFT"), R.id.buttonBuy, 3);

        pick(activity, 0, HistoryFragment.class);
        // History lists the newest order first, so the later MSFT purchase is on top.
        assertEquals("BUY 3  MSFT 143.01 \nBUY 2  AAPL 236.64 \n", rows(list(activity)));

        pick(activity, 1, SymbolsFragment.class);
        ListView watchlist = list(activity);
        assertEquals("AAPL 118.30 Apple Inc. +1.27 (+1.09%) \nMSFT 47.66 Microsoft Corporation -0.31 (-0.65%) \n", rows(watchlist));
        watchlist.performItemClick(null, 1, 1);
        waitFor(() -> shown(activity) instanceof DetailFragment && shown(activity).getView() != null
                && text(shown(activity).getView(), R.id.tvSymbol).equals("MSFT"));
    }

    @Test
    public void watchlistOfOneSymbolTakesTheSingleQuoteAnswer() {
        MainActivity activity = signIn(uniqueEmail("single"));
        order(showDetail(activity, "KO"), R.id.buttonBuy, 1);

        pick(activity, 1, SymbolsFragment.class);
        // A watchlist of a single symbol must still render its one row, here with a zero change.
        assertEquals("KO 42.66 The Coca-Cola Company 0.00 (0.00%) \n", rows(list(activity)));
    }

    @Test
    public void leaderboardRanksUsersByAvailableFunds() {
        // The nanoTime tag keeps these three users apart from those of earlier runs on the shared
        // server.
        String tag = String.valueOf(System.nanoTime());
        order(showDetail(signIn("poorer" + tag + "@example.com"), "GOOG"), R.id.buttonBuy, 2);
        order(showDetail(signIn("middle" + tag + "@example.com"), "IBM"), R.id.buttonBuy, 1);
        MainActivity activity = signIn("richest" + tag + "@example.com");

        pick(activity, 2, LeaderboardFragment.class);
        String rows = rows(list(activity));
        // Funds fall by the order cost: 10000.00 less one IBM leaves 9844.55 (155.45 each), and
        // two GOOG leave 8949.80 (525.10 each).
        int richest = rows.indexOf(". richest" + tag + "  10000.00");
        int middle = rows.indexOf(". middle" + tag + "  9844.55");
        int poorer = rows.indexOf(". poorer" + tag + "  8949.80");
        // Users from earlier runs may rank in between, so only the relative order is checked, and
        // the rows text serves as the failure message.
        assertTrue(rows, richest >= 0 && richest < middle && middle < poorer);
        assertTrue(rows.startsWith("1. "));
    }
}
