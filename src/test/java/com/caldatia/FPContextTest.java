package com.caldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caldatia.floorplanfinder.Idle;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The token rules that logging in and out rest on, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FPContextTest {
    private FPContext mContext;

    @Before
    public void start() {
        mContext = new FPContext(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the callback has set the box. */
    private static <T> T await(AtomicReference<T> box) {
        Idle.until(() -> box.get() != null);
        return box.get();
    }

    private boolean login(String email, String password) {
        AtomicReference<Boolean> result = new AtomicReference<>();
        mContext.login(email, password, result::set);
        return await(result);
    }

    @Test
    public void cachesTheShortTermTokenUntilARefreshIsForced() throws Exception {
        assertTrue(login("demo@service.example", "demo-password"));
        String cached = mContext.getToken(false);
        assertNotNull(cached);
        assertEquals(cached, mContext.getToken(false));
        String fresh = mContext.getToken(true);
        assertNotNull(fresh);
        assertNotEquals(cached, fresh);
        assertEquals(fresh, mContext.getToken(false));
    }

    @Test
    public void logoutClearsBothTokens() throws Exception {
        assertTrue(login("demo@service.example", "demo-password"));
        String before = mContext.getToken(false);
        mContext.logout();
        assertFalse(mContext.isLoggedIn());
        assertNull(mContext.getToken(false));
        // The long-term token is no longer stored for the next start.
        assertFalse(new FPContext(RuntimeEnvironment.getApplication()).isLoggedIn());
        // The short-term token is not kept for the next login.
        assertTrue(login("demo@service.example", "demo-password"));
        assertNotEquals(before, mContext.getToken(false));
    }

    @Test
    public void retriesWithAFreshTokenAfterAccessDenied() throws Exception {
        // A user of its own, so the project made here is in no one else's list.
        String email = "retry" + System.nanoTime() + "@example.com";
        AtomicReference<Object> user = new AtomicReference<>();
        mContext.createAccount(email, "retry-password", (created, e) -> user.set(created));
        assertNotNull(await(user));
        assertTrue(login(email, "retry-password"));

        // The cached short-term token answers three requests, then it is refused.
        String used = mContext.getToken(false);
        for (int i = 0; i < 3; i++) {
            URL url = new URL("https://service.example/api/v2/projects/search.json?token=" + used);
            assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
        }
        AtomicReference<FPProject> project = new AtomicReference<>();
        mContext.createProject("Retried", "", (created, e) -> project.set(created));
        assertNotNull(await(project));
        assertEquals("Retried", project.get().getName());
        assertNotEquals(used, mContext.getToken(false));
    }
}
