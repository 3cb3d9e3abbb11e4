/*
 * Exercises the symbol detail screen end to end through the shared steps: its quote texts and
 * chart ranges, buying and selling with the funds that move, the server refusing orders beyond
 * stock or funds, and the watch star. Each test signs in a new user made by uniqueEmail, so it
 * starts with no stock and no watched symbols. waitFor retries a condition until it holds, because
 * results arrive from background tasks.
 */
package ro.taltatec.mihail.stockio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static ro.taltatec.mihail.stockio.Steps.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ro.taltatec.mihail.stockio.fragments.SymbolsFragment;

@RunWith(RobolectricTestRunner.class)
public class DetailFragmentTest {

    /**
     * Returns 0 until the graph holds a bitmap, then the colour of its centre pixel. Changes in
     * that colour show that a different chart was loaded.
     */
    private static int chartColour(View detail) {
        ImageView graph = (ImageView) detail.findViewById(R.id.ivGraph);
        if (!(graph.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap chart = ((BitmapDrawable) graph.getDrawable()).getBitmap();
        return chart.getPixel(chart.getWidth() / 2, chart.getHeight() / 2);
    }

    @Test
    public void showsQuoteOwnedStockAndTheChartOfEachRange() {
        // A new user is signed in, so the owned stock shows 0 in the expected text.
        View detail = showDetail(signIn(uniqueEmail("detail")), "MSFT");

        // The texts are joined with single spaces in a fixed view order, so a change to any one of
        // them fails this comparison.
        assertEquals("Microsoft Corporation 47.66 -0.31 (-0.65%) 47.32 - 48.02 37.35 - 50.05 392.53B 0 SELL @ 47.65 BUY @ 47.67",
                text(detail, R.id.tvAction) + " " + text(detail, R.id.tvLastPrice) + " " + text(detail, R.id.tvChangePercent)
                        + " " + text(detail, R.id.tvDaysRange) + " " + text(detail, R.id.tvYearsRange) + " "
                        + text(detail, R.id.tvMarketCapitalization) + " " + text(detail, R.id.tvOwnedStock) + " "
                        + text(detail, R.id.buttonSell) + " " + text(detail, R.id.buttonBuy));
        // The first chart comes from the range the detail opens with. Its centre colour is kept
        // for the comparisons below.
        waitFor(() -> chartColour(detail) != 0);
        int oneDay = chartColour(detail);
        // Clicking button6 must load a chart with a different centre colour, and clicking button1
        // must bring back the first one.
        detail.findViewById(R.id.button6).performClick();
        waitFor(() -> chartColour(detail) != oneDay);
        detail.findViewById(R.id.button1).performClick();
        waitFor(() -> chartColour(detail) == oneDay);
    }

    @Test
    public void buyAndSellMoveStockAndFundsAndTheServerRefusesBeyondThem() {
        MainActivity activity = signIn(uniqueEmail("trader"));
        View detail = showDetail(activity, "AAPL");

        // Buying 3 returns 354.96, which is 3 × 118.32. Selling 1 then returns 118.28, so buy and
        // sell prices differ.
        assertEquals("354.96", order(detail, R.id.buttonBuy, 3));
        assertEquals("3", text(detail, R.id.tvOwnedStock));
        assertEquals("118.28", order(detail, R.id.buttonSell, 1));
        assertEquals("2", text(detail, R.id.tvOwnedStock));
        // 10000 − 354.96 + 118.28 = 9763.32, which means a new user starts with 10000.00 in funds.
        assertEquals("Available funds: 9763.32", funds(activity));

        // Selling 5 when only 2 are owned is refused with the server's text, shown as a toast.
        order(detail, R.id.buttonSell, 5);
        assertEquals("You own only 2 of AAPL", ShadowToast.getTextOfLatestToast());
        // Buying 100 at 118.32 needs 11832.00, more than the 9763.32 available, so it is refused.
        order(detail, R.id.buttonBuy, 100);
        assertEquals("Insufficient funds: 11832.00 needed, 9763.32 available", ShadowToast.getTextOfLatestToast());
        // Neither refused order changes the stock or the funds.
        assertEquals("2", text(detail, R.id.tvOwnedStock));
        assertEquals("Available funds: 9763.32", funds(activity));
    }

    @Test
    public void leavingTheDetailBeforeAnOrderIsDoneKeepsTheAppRunning() {
        MainActivity activity = signIn(uniqueEmail("leaver"));
        // sendOrder does not wait for the reply. The detail is left at once by selecting drawer
        // position 1, the watchlist.
        sendOrder(showDetail(activity, "GOOG"), R.id.buttonBuy, 1);
        activity.onNavigationDrawerItemSelected(1);
        // The app must survive the late reply and show the watchlist, whose first row starts with
        // "GOOG ".
        waitFor(() -> shown(activity) instanceof SymbolsFragment && rows(list(activity)).startsWith("GOOG "));
    }

    /**
     * True once the toolbar holds the watch item and its icon comes from the given drawable.
     * Drawables are compared by their constant state.
     */
    private static boolean starShows(MainActivity activity, int icon) {
        MenuItem star = activity.mToolbar.getMenu().findItem(R.id.action_watch_unwatch);
        return star != null && star.getIcon().getConstantState().equals(activity.getResources().getDrawable(icon).getConstantState());
    }

    @Test
    public void theStarWatchesAndUnwatchesTheSymbol() {
        MainActivity activity = signIn(uniqueEmail("watcher"));
        showDetail(activity, "IBM");
        // A symbol that is not watched shows ic_watch.
        waitFor(() -> starShows(activity, R.drawable.ic_watch));

        // After a tap, the icon turns to ic_unwatch, and the watchlist then holds only IBM in the
        // row form "symbol price name change (percent)".
        shadowOf(activity).clickMenuItem(R.id.action_watch_unwatch);
        waitFor(() -> starShows(activity, R.drawable.ic_unwatch));
        activity.onNavigationDrawerItemSelected(1);
        waitFor(() -> shown(activity) instanceof SymbolsFragment && rows(list(activity)).equals(
                "IBM 155.38 International Business Machines +0.92 (+0.60%) \n"));

        // Opening the detail again must show the saved state, watched and then unwatched, not just
        // the last tap.
        showDetail(activity, "IBM");
        waitFor(() -> starShows(activity, R.drawable.ic_unwatch));
        shadowOf(activity).clickMenuItem(R.id.action_watch_unwatch);
        waitFor(() -> starShows(activity, R.drawable.ic_watch));
        showDetail(activity, "IBM");
        waitFor(() -> starShows(activity, R.drawable.ic_watch));
    }
}
