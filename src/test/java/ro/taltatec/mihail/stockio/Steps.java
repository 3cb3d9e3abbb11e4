/*
 * Gathers the user steps the tests share: signing in, opening screens, reading lists as text and
 * placing orders. The app's requests finish on real threads while the main looper only runs when a
 * test advances it, so every step that waits for data goes through waitFor. Sign-in state lives in
 * the default shared preferences under Auth-Token. signIn watches that key, and it carries over to
 * every activity a test sets up afterwards.
 */
package ro.taltatec.mihail.stockio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ro.taltatec.mihail.stockio.activities.LoginActivity;

/** What a user does, step by step, against the stub server that stubs/serve runs. */
final class Steps {

    private Steps() {
    }

    /** Runs the main looper, its clock moving on, until the condition holds: tasks work on real threads. */
    static void waitFor(BooleanSupplier condition) {
        // This is a 15 second wall-clock limit. Each round advances the looper clock by 100 ms of
        // posted work against at least 20 ms of real time, so delays in the app pass faster than
        // in real life.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The condition is checked only after the looper has run, so even a condition that is
            // already true costs one 100 ms step.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The short sleep gives the background threads time to progress between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption turns into a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    static String uniqueEmail(String name) {
        // nanoTime makes each email new, so the server registers a fresh account with the starting
        // funds.
        return name + System.nanoTime() + "@example.com";
    }

    static LoginActivity fillSignIn(String email, String password) {
        // A fresh LoginActivity on each call means text and field errors never carry over between
        // attempts.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.buttonSignIn).performClick();
        return login;
    }

    /** Signs in (a new email registers) and starts the main screen. */
    static MainActivity signIn(String email) {
        fillSignIn(email, "secret");
        // Waits on the stored token rather than on the login screen, because the token is what
        // lets MainActivity skip sign-in.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("Auth-Token"));
        return Robolectric.setupActivity(MainActivity.class);
    }

    static Fragment shown(MainActivity activity) {
        // Returns null until a fragment has been committed into the container, which is why
        // callers poll on it.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The rows of a list, each row's texts joined by spaces. */
    static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's view is built from the adapter without a recycled view, so the text
            // matches the adapter's current data.
            rows.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return rows.toString();
    }

    private static String texts(View view) {
        // Every TextView adds its text and one space, and nested groups are walked in child order,
        // so an empty middle text gives the double space in rows like BUY 3  MSFT 143.01. Views
        // that hold no text add nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    static ListView list(MainActivity activity) {
        // The shown fragment's view must already exist and hold R.id.listView.
        return (ListView) shown(activity).getView().findViewById(R.id.listView);
    }

    /** Opens a symbol's detail as a tapped watchlist row does, and waits for its quote and owned stock. */
    static View showDetail(MainActivity activity, String symbol) {
        Bundle data = new Bundle();
        data.putString("symbol", symbol);
        activity.onFragmentInteraction(10001, data);
        // Matching the symbol keeps a detail that still shows an earlier symbol from counting. A
        // filled owned-stock line marks that the quote and holdings have both arrived.
        waitFor(() -> shown(activity).getView() != null && text(shown(activity).getView(), R.id.tvSymbol).equals(symbol)
                && !text(shown(activity).getView(), R.id.tvOwnedStock).isEmpty());
        return shown(activity).getView();
    }

    /** Presses buy or sell on the detail, types the quantity and confirms; returns the money the dialog showed. */
    static String sendOrder(View detail, int button, int quantity) {
        detail.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The quantity field must be the dialog view's first child and the money text its second.
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText(String.valueOf(quantity));
        String money = ((TextView) form.getChildAt(1)).getText().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return money;
    }

    /** As sendOrder, and waits for the owned stock to be reloaded. */
    static String order(View detail, int button, int quantity) {
        ((TextView) detail.findViewById(R.id.tvOwnedStock)).setText("");
        String money = sendOrder(detail, button, quantity);
        waitFor(() -> !text(detail, R.id.tvOwnedStock).isEmpty());
        return money;
    }

    /** As waitFor, drawing the screen each time as a device does, so that the drawer slides. */
    static void waitDrawn(MainActivity activity, BooleanSupplier condition) {
        View window = activity.getWindow().getDecorView();
        // One bitmap sized to the window is reused for every frame, so the window must already
        // have a size.
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            window.draw(frame);
            return condition.getAsBoolean();
        });
    }

    /** Opens the drawer, waits for the funds it loads and closes it again. */
    static String funds(MainActivity activity) {
        TextView funds = (TextView) activity.findViewById(R.id.tvFunds);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View navigation = activity.findViewById(R.id.navigation_drawer);
        // The text is blanked so that the wait notices the freshly loaded funds rather than old
        // text.
        funds.setText("");
        drawer.openDrawer(navigation);
        waitDrawn(activity, () -> funds.getText().length() > 0);
        drawer.closeDrawer(navigation);
        // Waits until the drawer is fully hidden, so later clicks and drawer checks start from a
        // closed drawer.
        waitDrawn(activity, () -> !drawer.isDrawerVisible(navigation));
        return funds.getText().toString();
    }
}
