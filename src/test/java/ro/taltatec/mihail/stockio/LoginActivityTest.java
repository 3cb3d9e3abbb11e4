/*
 * Drives the sign-in screen through Steps against the stub server. One test follows a successful
 * sign-in to the main screen, and the other covers field validation and a refused password. Each
 * test uses a fresh email from uniqueEmail, so accounts on the shared server never collide between
 * runs.
 */
package ro.taltatec.mihail.stockio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ro.taltatec.mihail.stockio.Steps.*;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ro.taltatec.mihail.stockio.activities.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void signInStoresTheTokenAndRestartsTheMainScreen() {
        LoginActivity login = fillSignIn(uniqueEmail("new"), "secret");
        // The sign-in answer arrives on another thread, so the test waits for the activity to
        // finish before it inspects what was started.
        waitFor(login::isFinishing);

        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        String token = PreferenceManager.getDefaultSharedPreferences(login).getString("Auth-Token", "");
        assertEquals(32, token.length());

        // With the token now in preferences, a fresh main screen must not redirect to sign-in, and
        // a new account starts with 10000.00 in funds.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Available funds: 10000.00", funds(main));
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() {
        String email = uniqueEmail("known");
        LoginActivity login = fillSignIn("", "secret");
        assertEquals("This field is required", ((EditText) login.findViewById(R.id.etEmail)).getError().toString());
        login = fillSignIn(email, "");
        assertEquals("This field is required", ((EditText) login.findViewById(R.id.etPassword)).getError().toString());
        // Empty fields are refused with an error on the field itself and raise no toast.
        assertNull(ShadowToast.getLatestToast());

        signIn(email);
        // Clears the token that signIn left behind, so the last assertion proves that the refused
        // attempt stored none.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        LoginActivity wrong = fillSignIn(email, "not the password");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(wrong).contains("Auth-Token"));
    }
}
