package com.caldatia.floorplanfinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.caldatia.FPContext;
import com.caldatia.FPProject;
import com.caldatia.floorplannerviewer.FPViewerFragment;
import com.caldatia.floorplannerviewer.renderer.RendererSurfaceView;
import com.caldatia.util.HttpUtil;
import com.google.android.material.navigation.NavigationView;
import com.jess.ui.TwoWayGridView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Starts the app in its host, Robolectric, against the API stand-in (stubs/service), and uses it as
 * a person would, printing what the screen shows (see README):
 * mvn -q test -Dtest=AppStart#browse   (also #account, #projects, #viewer)
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    private final Context mContext = RuntimeEnvironment.getApplication();
    private MainActivity mMain;
    private IntentForResult mRequest;

    @Before
    public void launch() throws Exception
    {
        FPContext.getSharedContext(mContext).logout();
        // The launcher starts the manifest's launcher activity.
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        mMain = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Job 1: the first page of the default category. */
    @Test
    public void browse()
    {
        show();
    }

    /** Jobs 6, 5, 4 and 3: create an account, log out, log in from the login page's redirect. */
    @Test
    public void account() throws Exception
    {
        String email = "person" + System.currentTimeMillis() + "@example.com";
        System.out.println("> Drawer: " + drawer(R.id.menu_create_account).getTitle() + ", " + email);
        Activity create = fill(3, CreateAccountActivity.class, R.id.button_create_account,
                R.id.email, email, R.id.password, "secret-password");
        finished(create);
        show();

        System.out.println("> Drawer: " + drawer(R.id.menu_account).getTitle());
        finished(started(1, LoginActivity.class).get());
        show();

        System.out.println("> Drawer: " + drawer(R.id.menu_account).getTitle()
                + "; the login page redirects to caldatia://login?token=...");
        ActivityController<? extends Activity> login = started(1, LoginActivity.class);
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("caldatia://login?token="
                + longTermToken(email, "secret-password"))).addCategory(Intent.CATEGORY_BROWSABLE);
        Activity result = Robolectric.buildActivity(LoginResultActivity.class, redirect).setup().get();
        // LoginResultActivity brings LoginActivity, on top, back with the redirect's data.
        login.newIntent(shadowOf(result).getNextStartedActivity());
        finished(login.get());
        show();
    }

    /** Jobs 3, 7, 8 and 9: log in, find a project by name, create one, edit one. */
    @Test
    public void projects()
    {
        System.out.println("> Drawer: " + drawer(R.id.menu_account).getTitle());
        finished(fill(1, LoginActivity.class, R.id.button_login,
                R.id.email, "demo@service.example", R.id.password, "demo-password"));
        show();

        MenuItem search = ((Toolbar) mMain.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        System.out.println("> Search: beach");
        mMain.onQueryTextSubmit("beach");
        show();
        search.collapseActionView();

        System.out.println("> Create project: Tree House");
        mMain.findViewById(R.id.fab_create_project).performClick();
        finished(fill(2, CreateProjectActivity.class, R.id.button_create_project,
                R.id.project_name_input, "Tree House", R.id.project_description_input, "A small plan."));
        editor();

        System.out.println("> Edit: " + show().get(0));
        TwoWayGridView grid = mMain.findViewById(R.id.list_projects);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.project_edit).performClick();
        editor();

        System.out.println("> Create project without a name");
        mMain.findViewById(R.id.fab_create_project).performClick();
        finished(fill(2, CreateProjectActivity.class, R.id.button_create_project,
                R.id.project_name_input, "", R.id.project_description_input, ""));
        int snackbarText = com.google.android.material.R.id.snackbar_text;
        Idle.until(() -> mMain.findViewById(snackbarText) != null);
        System.out.println("Snackbar: " + ((TextView) mMain.findViewById(snackbarText)).getText());
    }

    /** Jobs 2, 10 and 11: open a project in the viewer, then another floor. */
    @Test
    public void viewer()
    {
        String name = show().get(0);
        System.out.println("> Tap: " + name);
        TwoWayGridView grid = mMain.findViewById(R.id.list_projects);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent open = shadowOf(mMain).getNextStartedActivity();
        DesignViewerActivity viewer = Robolectric.buildActivity(DesignViewerActivity.class, open).setup().get();
        FPViewerFragment fragment =
                (FPViewerFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.viewer);
        WebView page = (WebView) ((ViewGroup) fragment.getView()).getChildAt(0);
        RendererSurfaceView surface = (RendererSurfaceView) ((ViewGroup) fragment.getView()).getChildAt(1);
        System.out.println("Viewer " + open.getData() + ", 2D page " + shadowOf(page).getLastLoadedUrl());

        // Robolectric's WebView runs no page: the page's own signals are given as a real one gives them.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        Idle.until(() -> shadowOf(page).getLastEvaluatedJavascript() != null);
        System.out.println("2D page is given the downloaded project; it signals about:projectLoaded");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "about:projectLoaded");
        Idle.until(() -> true);
        Menu menu = shadowOf(viewer).getOptionsMenu();
        SubMenu floors = menu.findItem(R.id.action_floors).getSubMenu();
        for (int i = 0; i < floors.size(); i++)
            System.out.println("Floor: " + floors.getItem(i).getTitle());
        System.out.println("2D page: " + shadowOf(page).getLastLoadedUrl()
                + "; 3D centre x " + surface.mRenderer.getCenter()[0] + " m");

        MenuItem last = floors.getItem(floors.size() - 1);
        System.out.println("> Floors: " + last.getTitle());
        menu.performIdentifierAction(last.getItemId(), 0);
        Idle.until(() -> true);
        System.out.println("2D page: " + shadowOf(page).getLastLoadedUrl()
                + "; 3D centre x " + surface.mRenderer.getCenter()[0] + " m");
    }

    //==================================================================================================================
    // What a person sees and does.
    //==================================================================================================================

    /** Prints the title and the projects of the grid once its page has loaded, and returns them. */
    private List<String> show()
    {
        ListAdapter adapter = ((TwoWayGridView) mMain.findViewById(R.id.list_projects)).getAdapter();
        Idle.until(() -> adapter.getCount() > 1 || adapter.getItemViewType(0) != 1);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount() && adapter.getItemViewType(i) == 0; i++)
            names.add(((FPProject) adapter.getItem(i)).getName());
        MenuItem account = ((NavigationView) mMain.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_account);
        System.out.println("Title: " + mMain.getTitle() + " (drawer: " + account.getTitle() + ")");
        for (String name : names)
            System.out.println("  " + name);
        if (names.isEmpty())
            System.out.println("  (no projects)");
        return names;
    }

    private MenuItem drawer(int itemId)
    {
        Menu menu = ((NavigationView) mMain.findViewById(R.id.nav_view)).getMenu();
        MenuItem item = menu.findItem(itemId);
        menu.performIdentifierAction(itemId, 0);
        return item;
    }

    /** The activity that MainActivity started for the request, as the system starts it. */
    private ActivityController<? extends Activity> started(int requestCode, Class<? extends Activity> activity)
    {
        mRequest = shadowOf(mMain).getNextStartedActivityForResult();
        shadowOf(mMain).getNextStartedActivity();
        if (mRequest.requestCode != requestCode)
            throw new AssertionError("request " + mRequest.requestCode);
        return Robolectric.buildActivity(activity, mRequest.intent).setup();
    }

    /** Fills two fields of the started activity and presses its button. */
    private Activity fill(int requestCode, Class<? extends Activity> activity, int button,
                          int field1, String text1, int field2, String text2)
    {
        Activity started = started(requestCode, activity).get();
        ((EditText) started.findViewById(field1)).setText(text1);
        ((EditText) started.findViewById(field2)).setText(text2);
        started.findViewById(button).performClick();
        return started;
    }

    /** Waits for the activity to finish and hands its result to MainActivity, as the system does. */
    private void finished(Activity activity)
    {
        Idle.until(activity::isFinishing);
        shadowOf(mMain).receiveResult(mRequest.intent, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
    }

    private void editor()
    {
        Idle.until(() -> shadowOf(mMain).peekNextStartedActivity() != null);
        Intent open = shadowOf(mMain).getNextStartedActivity();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, open).setup().get();
        WebView web = editor.findViewById(R.id.editor_web_view);
        Idle.until(() -> shadowOf(web).getLastLoadedUrl() != null);
        System.out.println("Editor " + open.getData() + " opens " + shadowOf(web).getLastLoadedUrl());
    }

    /** What the login page hands to the app's redirect after the person logs in there. */
    private static String longTermToken(String email, String password) throws Exception
    {
        HttpURLConnection login = (HttpURLConnection) new URL("https://service.example/auth/login.json").openConnection();
        HttpUtil.setPostData(login, new JSONObject().put("email", email).put("password", password));
        return new JSONObject(HttpUtil.getConnectionBody(login)).getString("long_term_token");
    }
}
