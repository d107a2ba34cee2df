/*
 * Checks what a logged-in user can do with their own projects. It covers listing and searching My
 * projects, creating a project through CreateProjectActivity and opening it in EditorActivity, the
 * per-cell edit button, and which controls appear for each category and device. Login runs through
 * the shared FPContext with its real callback, and every wait goes through Idle.until so that work
 * posted to the main looper is delivered. Activities that MainActivity starts are taken from its
 * Robolectric shadow and built by hand from their intents, and a child's result reaches main
 * through receiveResult.
 */
package com.caldatia.floorplanfinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.caldatia.FPContext;
import com.caldatia.FPProject;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.jess.ui.TwoWayGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the shared context that logIn and the tests log in to and out of.
     */
    private final FPContext fp = FPContext.getSharedContext(app);

    @Before
    public void loggedOut() {
        // Tests begin logged out; those that need My projects call logIn themselves.
        fp.logout();
    }

    @Test
    public void myProjectsListsAndSearchesByName() {
        MainActivity main = loggedInMain();
        assertEquals("My projects", main.getTitle().toString());
        // Waits for the first page and keeps its project names, in grid order, for the comparison
        // after the search closes.
        List<String> all = listed(main);
        assertTrue(all.containsAll(Arrays.asList("Beach House", "Kitchen Remodel", "Garden Studio")));
        MenuItem search = searchItem(main);
        search.expandActionView();
        // Submitting calls the activity's query listener directly. The lowercase query still finds
        // names starting with Beach, including Beach Cabin Remodel, which the check above did not
        // name.
        main.onQueryTextSubmit("beach");
        assertEquals(Arrays.asList("Beach House", "Beach Cabin Remodel"), listed(main));
        // Collapsing the search restores the unfiltered list, with the same names in the same
        // order.
        search.collapseActionView();
        assertEquals(all, listed(main));
    }

    @Test
    public void floatingButtonCreatesProjectAndOpensItInEditor() {
        MainActivity main = loggedInMain();
        // The button starts CreateProjectActivity for a result, which createProject then fills,
        // confirms and returns.
        main.findViewById(R.id.fab_create_project).performClick();
        createProject(main, "Tree House");
        // Main opens the editor only after the creation completes, so the test waits until some
        // activity has been started.
        Idle.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getDataString().matches("caldatia://project/\\d+"));
        String id = open.getData().getLastPathSegment();
        WebView web = editor(open).findViewById(R.id.editor_web_view);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The editor page URL carries the same id and a token made of word characters.
        assertTrue(shadowOf(web).getLastLoadedUrl().matches("https://service\\.example/editor/" + id + "\\?token=\\w+"));
        // A search afterwards finds exactly the new project, so it has joined the list.
        main.onQueryTextSubmit("tree house");
        assertEquals(Arrays.asList("Tree House"), listed(main));
    }

    @Test
    public void editButtonOfCellOpensEditorForItsProject() {
        MainActivity main = loggedInMain();
        // Called only for its wait, so the adapter holds the first page before cell 0 is built.
        listed(main);
        TwoWayGridView grid = main.findViewById(R.id.list_projects);
        View cell = grid.getAdapter().getView(0, null, grid);
        View edit = cell.findViewById(R.id.project_edit);
        // Logged in, a cell for the user's own project shows its edit button, unlike the public
        // cells of Homes.
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The id is read from the adapter item at position 0 so that it matches the cell that was
        // clicked.
        int id = ((FPProject) grid.getAdapter().getItem(0)).getId();
        assertEquals(EditorActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("caldatia://project/" + id, open.getDataString());
        assertTrue(url(editor(open)).startsWith("https://service.example/editor/" + id + "?token="));
    }

    @Test
    public void emptyNameShowsSnackbar() {
        MainActivity main = loggedInMain();
        // Starts the create flow through the activity method instead of the button.
        main.createProject();
        createProject(main, "");
        // The snackbar's text view id comes from the Material library, not from the app's
        // resources.
        int snackbarText = com.google.android.material.R.id.snackbar_text;
        Idle.until(() -> main.findViewById(snackbarText) != null);
        assertEquals(main.getString(R.string.create_project_error),
                ((TextView) main.findViewById(snackbarText)).getText().toString());
        // An empty name starts no editor.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void searchFieldAndCreateButtonOnlyInMyProjectsOnSupportedDevice() {
        // Still logged out here, so this activity opens on Homes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(searchItem(main).isVisible());
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.fab_create_project).getVisibility());

        // loggedInMain logs in and builds a second activity, which opens on My projects.
        MainActivity mine = loggedInMain();
        assertTrue(searchItem(mine).isVisible());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.fab_create_project).getVisibility());
        assertNull(((FloatingActionButton) mine.findViewById(R.id.fab_create_project)).getImageTintList());
        NavigationView nav = mine.findViewById(R.id.nav_view);
        // Switching to Homes hides both controls again.
        mine.onNavigationItemSelected(nav.getMenu().findItem(R.id.category_homes));
        assertFalse(searchItem(mine).isVisible());
        assertNotEquals(View.VISIBLE, mine.findViewById(R.id.fab_create_project).getVisibility());

        // The low-RAM flag is set on the shadow ActivityManager. The earlier login still holds, so
        // the new activity opens on My projects, where search shows but the create button stays
        // hidden.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        MainActivity lowRam = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(searchItem(lowRam).isVisible());
        assertNotEquals(View.VISIBLE, lowRam.findViewById(R.id.fab_create_project).getVisibility());
    }

    @Test
    public void editorRetriesWithFreshTokenAndFinishesWithoutOne() {
        logIn();
        // Project 401 belongs to the demo user, so the editor opens for it.
        Intent own = new Intent(app, EditorActivity.class).setData(Uri.parse("caldatia://project/401"));
        // A short-term token answers 3 requests, so the fourth editor needs a fresh one.
        for (int i = 0; i < 4; i++)
            assertTrue(url(editor(own)).startsWith("https://service.example/editor/401?token="));

        // Project 101 is a public project of another user; the editor finishes and shows
        // editor_error.
        Intent notOwn = new Intent(app, EditorActivity.class).setData(Uri.parse("caldatia://project/101"));
        assertTrue(editor(notOwn).isFinishing());
        assertEquals(app.getString(R.string.editor_error), ShadowToast.getTextOfLatestToast());
        // Once logged out, even the user's own project's editor finishes.
        fp.logout();
        assertTrue(editor(own).isFinishing());
    }

    private void logIn() {
        // A one-element array lets the lambda set a flag. The wait ends only on a successful
        // login; a failure leaves the flag false until Idle.until's 15-second timeout fails the
        // test.
        boolean[] done = new boolean[1];
        fp.login("demo@service.example", "demo-password", ok -> done[0] = ok);
        Idle.until(() -> done[0]);
    }

    private MainActivity loggedInMain() {
        logIn();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MenuItem searchItem(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The toolbar menu may not be filled right after setup, so the main looper runs until the
        // search item exists.
        Idle.until(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
        return toolbar.getMenu().findItem(R.id.action_search);
    }

    /** The names in the grid once its first page is in. */
    private static List<String> listed(MainActivity main) {
        TwoWayGridView grid = main.findViewById(R.id.list_projects);
        ListAdapter adapter = grid.getAdapter();
        // Ends once the first page is in (more than one cell) or the only cell is not the loading
        // cell, as with an empty or failed list.
        Idle.until(() -> adapter.getCount() > 1 || adapter.getItemViewType(0) != 1);
        List<String> names = new ArrayList<>();
        // Stops at the first non-project cell, so the trailing loading cell is never cast to
        // FPProject.
        for (int i = 0; i < adapter.getCount() && adapter.getItemViewType(i) == 0; i++)
            names.add(((FPProject) adapter.getItem(i)).getName());
        return names;
    }

    /** Fills and confirms the CreateProjectActivity that main started, and hands main its result. */
    private static void createProject(MainActivity main, String name) {
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Request code 2 is the one main uses for creating a project.
        assertEquals(2, request.requestCode);
        // The same intent is also queued as a plain started activity. Taking it off here lets
        // later getNextStartedActivity calls see what main starts next, such as the editor.
        assertEquals(request.intent, shadowOf(main).getNextStartedActivity());
        assertEquals(CreateProjectActivity.class.getName(), request.intent.getComponent().getClassName());
        // Builds the create screen from the intent main sent, as the system would.
        Activity create = Robolectric.buildActivity(CreateProjectActivity.class, request.intent).setup().get();
        ((EditText) create.findViewById(R.id.project_name_input)).setText(name);
        ((EditText) create.findViewById(R.id.project_description_input)).setText("A plan.");
        create.findViewById(R.id.button_create_project).performClick();
        // Confirming finishes the create screen with a result code and data, which receiveResult
        // hands to main.
        assertTrue(create.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(create).getResultCode(),
                shadowOf(create).getResultIntent());
    }

    private static EditorActivity editor(Intent intent) {
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        // Ends when the WebView has loaded a URL or the activity is finishing, which covers both
        // an editor that opens and one that is refused.
        Idle.until(() -> url(editor) != null || editor.isFinishing());
        return editor;
    }

    private static String url(EditorActivity editor) {
        // Null until the WebView has been asked to load something.
        return shadowOf((WebView) editor.findViewById(R.id.editor_web_view)).getLastLoadedUrl();
    }
}
