/*
 * Reads the email and password, refuses the sign-in when either is empty, and otherwise runs
 * LoginTask. That task calls signedIn back on the UI thread with the server's token.
 */
package ro.taltatec.mihail.stockio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;

import ro.taltatec.mihail.stockio.MainActivity;
import ro.taltatec.mihail.stockio.R;
import ro.taltatec.mihail.stockio.tasks.LoginTask;

/**
 * Signs the user in. The server's token is stored under "Auth-Token" and the main screen is
 * started again, so that it loads with it.
 */
public class LoginActivity extends ActionBarActivity {

    private EditText etEmail;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);

        findViewById(R.id.buttonSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email is trimmed. The password is sent exactly as typed, so leading or
                // trailing spaces in it count.
                String email = etEmail.getText().toString().trim();
                String password = etPassword.getText().toString();

                // An empty field is refused here, before any request.
                if (email.isEmpty()) {
                    etEmail.setError(getString(R.string.error_field_required));
                } else if (password.isEmpty()) {
                    etPassword.setError(getString(R.string.error_field_required));
                } else {
                    // The task keeps only a weak reference to this activity, so leaving the screen
                    // mid-request drops the result. On success it calls signedIn; on failure it
                    // shows a toast.
                    new LoginTask(LoginActivity.this).execute(email, password);
                }
            }
        });
    }

    public void signedIn(String token) {
        // apply writes to disk in the background, but the in-memory preferences hold the token at
        // once, so tasks started right after can read it.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("Auth-Token", token).apply();

        Intent intent = new Intent(this, MainActivity.class);
        // Unless MainActivity declares another launch mode, CLEAR_TOP closes the running
        // MainActivity and whatever sits above it and creates a fresh one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing removes the login screen, so Back from the main screen does not return here.
        finish();
    }
}
