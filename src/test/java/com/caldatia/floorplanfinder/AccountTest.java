/*
 * Drives MainActivity and the account activities under Robolectric, passing results between them
 * by hand. startMain builds MainActivity, started takes the next activity it launched for a result
 * and checks the request code, and the test builds that activity from the same intent. submit
 * fills and clicks its form, Idle.until runs the main looper until the service's answer arrives,
 * and returnResult feeds the finished activity's result back. start logs out the shared FPContext
 * that every activity here reads, so each test begins logged out. assertLoggedInScreen checks the
 * drawer and title MainActivity shows after any login.
 */
package com.caldatia.floorplanfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;

import com.caldatia.FPContext;
import com.caldatia.util.HttpUtil;
import com.google.android.material.navigation.NavigationView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Logging in (with a password or from the login page's redirect), out, and creating an account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * An account the service already holds; the wrong-password and taken-e-mail cases reuse the
     * same e-mail.
     */
    private static final String DEMO = "demo@service.example", PASSWORD = "demo-password";

    /**
     * Rebuilt by startMain in each test; mDrawer is that activity's navigation drawer menu.
     */
    private MainActivity mMain;
    private Menu mDrawer;

    @Before
    public void start() {
        // A login stored by an earlier test would otherwise change which drawer items MainActivity
        // shows.
        fp().logout();
    }

    private static FPContext fp() {
        // The same shared context the activities obtain, so a login made here is what they see.
        return FPContext.getSharedContext(RuntimeEnvironment.getApplication());
    }

    private void startMain() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mDrawer = ((NavigationView) mMain.findViewById(R.id.nav_view)).getMenu();
    }

    private IntentForResult started(int requestCode) {
        // In these tests request code 1 is the login/logout activity and 3 is account creation.
        IntentForResult started = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private static void submit(Activity activity, int button, String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The click runs the activity's listener at once, but the service's answer comes later, so
        // callers wait with Idle.until.
        activity.findViewById(button).performClick();
    }

    /** Hands the finished activity's result back to MainActivity, as the system does. */
    private void returnResult(IntentForResult started, Activity finished) {
        // Only a finished activity has its result ready; this catches one still open.
        assertTrue(finished.isFinishing());
        // Robolectric matches the result to the original request by the intent it was started
        // with, then calls MainActivity's result handling.
        shadowOf(mMain).receiveResult(started.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    private void assertLoggedInScreen() {
        // My projects is visible only when logged in, and checked with a matching title once
        // MainActivity has switched to it.
        assertTrue(mDrawer.findItem(R.id.category_myprojects).isVisible());
        assertTrue(mDrawer.findItem(R.id.category_myprojects).isChecked());
        assertEquals("My projects", mMain.getTitle().toString());
        // One item both logs in and out, so its title tells which it will do.
        assertEquals("Log out", mDrawer.findItem(R.id.menu_account).getTitle().toString());
        assertFalse(mDrawer.findItem(R.id.menu_create_account).isVisible());
    }

    @Test
    public void logsInFromTheOptionsMenuAfterAWrongPassword() {
        startMain();
        // The options-menu item; the next test reaches the same request through the drawer item.
        shadowOf(mMain).clickMenuItem(R.id.action_account);
        IntentForResult started = started(1);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();

        submit(login, R.id.button_login, DEMO, "wrong-password");
        // The failure toast is shown from a callback, so the looper runs until one exists.
        Idle.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        // A failed login keeps the screen open for another try and stores nothing.
        assertFalse(login.isFinishing());
        assertFalse(fp().isLoggedIn());

        submit(login, R.id.button_login, DEMO, PASSWORD);
        Idle.until(login::isFinishing);
        returnResult(started, login);
        assertLoggedInScreen();
    }

    @Test
    public void logsInFromTheLoginPageRedirect() throws Exception {
        startMain();
        mDrawer.performIdentifierAction(R.id.menu_account, 0);
        IntentForResult started = started(1);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup();

        // The button opens the service's login page in the browser.
        login.get().findViewById(R.id.button_login_website).performClick();
        // Robolectric only records the browser intent, so the test plays the browser itself below.
        Intent browser = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://service.example/auth/login", browser.getDataString());

        // The browser posts the page's form, and follows the redirect to the app.
        HttpURLConnection form = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // The first request checks that the page carries a password field.
        assertTrue(HttpUtil.getConnectionBody(form).contains("name=\"password\""));
        HttpURLConnection post = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are off so the 302 itself and its Location header can be read.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Only the e-mail is URL-encoded; the password has no characters that need it.
        post.getOutputStream().write(("email=" + URLEncoder.encode(DEMO, "UTF-8") + "&password=" + PASSWORD).getBytes());
        assertEquals(302, post.getResponseCode());
        // Builds the intent a browser sends for the Location, with the BROWSABLE category browsers
        // add.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(post.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);

        // The manifest gives the redirect to LoginResultActivity.
        assertEquals(LoginResultActivity.class.getName(),
                mMain.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        // LoginResultActivity receives the redirect and starts LoginActivity with it.
        LoginResultActivity result = Robolectric.buildActivity(LoginResultActivity.class, redirect).setup().get();
        Intent handedOn = shadowOf(result).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), handedOn.getComponent().getClassName());
        // LoginActivity is on top and SINGLE_TOP is set, so the system hands it the intent.
        assertTrue((handedOn.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // Delivers the intent to the LoginActivity already built, whose onNewIntent reads the
        // token query parameter.
        login.newIntent(handedOn);

        // The stored token is the redirect's: the service gives a short-term token for it.
        Idle.until(login.get()::isFinishing);
        // A short-term token can now be obtained, which needs a valid long-term token.
        assertNotNull(fp().getToken(false));
        returnResult(started, login.get());
        assertLoggedInScreen();
    }

    @Test
    public void logsOutWithTheSameItem() {
        // An array so the lambda can write the flag.
        boolean[] done = {false};
        // Logs in through the context before MainActivity starts, so it opens in the logged-in
        // state.
        fp().login(DEMO, PASSWORD, wasSuccess -> done[0] = wasSuccess);
        Idle.until(() -> done[0]);
        startMain();
        assertLoggedInScreen();

        mDrawer.performIdentifierAction(R.id.menu_account, 0);
        IntentForResult started = started(1);
        LoginActivity logout = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        // LoginActivity logs out in onCreate when already logged in, so the state has changed
        // before any result is returned.
        assertFalse(fp().isLoggedIn());
        returnResult(started, logout);

        // Logged out, My projects is hidden and MainActivity falls back to Homes.
        assertFalse(mDrawer.findItem(R.id.category_myprojects).isVisible());
        assertTrue(mDrawer.findItem(R.id.category_homes).isChecked());
        assertEquals("Homes", mMain.getTitle().toString());
        assertEquals("Log in", mDrawer.findItem(R.id.menu_account).getTitle().toString());
        assertTrue(mDrawer.findItem(R.id.menu_create_account).isVisible());
    }

    @Test
    public void createsAnAccountAndLogsIn() {
        startMain();
        mDrawer.performIdentifierAction(R.id.menu_create_account, 0);
        IntentForResult started = started(3);
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class, started.intent).setup().get();

        // The demo user's e-mail is taken.
        submit(create, R.id.button_create_account, DEMO, "new-password");
        Idle.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(create.getString(R.string.create_account_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());

        // nanoTime makes the e-mail new on each run, so creation succeeds even when earlier runs
        // made accounts.
        submit(create, R.id.button_create_account, "new" + System.nanoTime() + "@example.com", "new-password");
        // Finishing means both the creation and the follow-up login have answered.
        Idle.until(create::isFinishing);
        returnResult(started, create);
        assertLoggedInScreen();
    }
}
