/*
 * Checks, under Robolectric and a local stub server, that a member with no role in an organization
 * is sent from the organization chooser to AccountActivity, and that the form's edits are written
 * to the server. Login is a raw HTTP POST, and the returned cookie is put into a new Session, so
 * the sign-in screens play no part. The test then picks the first organization, edits two fields,
 * saves, and reads the user back from the store.
 */
package com.valrenex.tokknox.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.valrenex.testhost.TestHost;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.login.SignInOrgActivity;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.UserApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.ApiServer;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    /** A member without a role picks the organization, completes the account, and the edits reach the server. */
    @Test
    public void memberWithoutRoleCompletesAccount() throws Exception {
        Store store = TestHost.startServer();
        TestHost.bindServices(UserApiService.class);
        Application app = RuntimeEnvironment.getApplication();
        // Signed in with email and password, no organization chosen yet
        HttpURLConnection login = (HttpURLConnection) new URL("http://localhost:" + ApiServer.configuredPort() + "/login").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        try (OutputStream os = login.getOutputStream()) {
            os.write("email=dan.blank@example.org&password=danpass1".getBytes(StandardCharsets.UTF_8));
        }
        // Keeps only the name=value part of Set-Cookie; everything after the first ';' is
        // attribute text.
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        // Becomes the current Session with the cookie but no organization, as a sign-in without a
        // chosen organization would leave it.
        Session.setCurrent(app, new Session("u4", "dan.blank@example.org", "Dan Dunn", cookie));

        SignInOrgActivity orgs = Robolectric.buildActivity(SignInOrgActivity.class).setup().get();
        ListView list = ((ListFragment) orgs.getSupportFragmentManager().findFragmentById(R.id.orgList)).getListView();
        // Counting the list's footer, more than one item means at least one organization has
        // loaded.
        assertTrue(TestHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1));
        // Clicks row 0 with the view the adapter builds for it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = TestHost.nextStartedActivity(orgs);
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, next).setup().get();
        EditText firstName = (EditText) account.findViewById(R.id.firstName);
        // Waits for the loaded first name before editing, so the edit is made on a form that has
        // been filled.
        assertTrue(TestHost.idleUntil(() -> "Dan".equals(firstName.getText().toString())));
        firstName.setText("Daniel");
        ((EditText) account.findViewById(R.id.mobilePhone)).setText("555-0104");
        shadowOf(account).clickMenuItem(R.id.action_done);

        assertTrue(TestHost.idleUntil(account::isFinishing));
        // RESULT_OK and finishing both come after the save has been answered.
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        JsonObject dan = store.user("u4");
        assertEquals("Daniel", dan.get("firstName").getAsString());
        // The mobile phone field is stored on the server as phoneNumber.
        assertEquals("555-0104", dan.get("phoneNumber").getAsString());
    }
}
