package com.valrenex.testhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrenex.tokknox.users.robospice.UserApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, the host that stands in for the device: starts the
 * replacement server, then GooglePlayApplication and the launcher activity, follows the screens
 * it opens and prints what each shows. Run it with `mvn test -Dtest=AppLauncher`; plain `mvn test`
 * leaves it out (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final String LAUNCHER = "com.valrenex.campustouch.pkp.HomeActivity";
    private static final String FIRST_SCREEN = "com.valrenex.tokknox.login.SignInActivity";

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        TestHost.startServer();
        TestHost.bindServices(UserApiService.class);

        Class<? extends Activity> start;
        try {
            start = (Class<? extends Activity>) Class.forName(LAUNCHER);
        } catch (ClassNotFoundException notBuiltYet) {
            start = (Class<? extends Activity>) Class.forName(FIRST_SCREEN);
        }
        Activity activity = Robolectric.buildActivity(start).setup().get();
        for (int i = 0; activity != null && i < 5; i++) {
            for (int t = 0; t < 20; t++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("== " + activity.getClass().getName());
            print(activity.getWindow().getDecorView(), "  ");
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = next == null ? null : Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
