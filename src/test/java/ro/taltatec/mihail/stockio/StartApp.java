/*
 * Runs the app as the launcher would and saves a picture of the screen it ends on. follow builds
 * each activity from its intent and then builds whatever that activity starts, so a signed-out
 * start lands on LoginActivity. When an email property is given, the sign-in is filled in and the
 * test waits for success or a refusal, then prints the outcome. The final activity's window is
 * drawn into a bitmap in native graphics mode and written as a PNG.
 */
package ro.taltatec.mihail.stockio;

import static org.robolectric.Shadows.shadowOf;
import static ro.taltatec.mihail.stockio.Steps.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start, not a test: Android's launcher starts the app, each activity it starts in
 * turn is followed, and what shows is saved to target/screen.png. Given -Demail and -Dpassword,
 * the user signs in on the screen that shows, and the main screen is saved with its drawer open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Stops at the first activity that starts nothing; that activity is the one the screen then
     * shows.
     */
    private static Activity follow(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component, because the class is loaded from that name.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? activity : follow(next);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity shown = follow(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

        if (System.getProperty("email") != null) {
            Activity login = fillSignIn(System.getProperty("email"), System.getProperty("password", ""));
            TextView email = (TextView) login.findViewById(R.id.etEmail);
            TextView password = (TextView) login.findViewById(R.id.etPassword);
            // Any of four outcomes ends the wait: the sign-in finishing, a toast such as Wrong
            // password, or an error on either field.
            waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null
                    || email.getError() != null || password.getError() != null);
            // On success, the activity that sign-in started is followed in turn; otherwise the
            // sign-in screen itself is saved.
            shown = login.isFinishing() ? follow(shadowOf(login).getNextStartedActivity()) : login;
            if (shown instanceof MainActivity) {
                MainActivity main = (MainActivity) shown;
                DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
                drawer.openDrawer(main.findViewById(R.id.navigation_drawer));
                waitDrawn(main, () -> drawer.isDrawerOpen(main.findViewById(R.id.navigation_drawer)));
                System.out.println(text(drawer, R.id.tvFunds));
            } else {
                // Field errors are checked first, so the toast text is printed only when both
                // fields were accepted.
                System.out.println("Refused: " + (email.getError() != null ? email.getError()
                        : password.getError() != null ? password.getError() : ShadowToast.getTextOfLatestToast()));
            }
        }

        View window = shown.getWindow().getDecorView();
        // The window must already be laid out with a nonzero size, or createBitmap throws.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative, so the target directory must exist under the working directory.
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so Android ignores the quality value of 100.
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Saved target/screen.png: " + shown.getClass().getSimpleName());
    }
}
