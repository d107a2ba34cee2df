/*
 * Hosts the project browser: a navigation drawer picks a category, and each choice builds a
 * DataLoader from the shared FPContext and puts it behind a new ProjectAdapter in the grid.
 * mSelectedCategoryId ties these parts together. It decides which loader is built, whether the
 * search action shows (only for the user's own projects) and whether the create-project button
 * appears. Login, account creation and project creation run as separate activities started for a
 * result. onActivityResult then refreshes the drawer after a successful login or account creation,
 * or creates the project from the returned name and description. A tapped project opens the viewer
 * and is logged to analytics.
 */
package com.caldatia.floorplanfinder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.caldatia.DataLoader;
import com.caldatia.FPContext;
import com.caldatia.FPProject;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jess.ui.TwoWayGridView;

public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        SearchView.OnQueryTextListener,
        MenuItemCompat.OnActionExpandListener,
        MenuItem.OnActionExpandListener
{
    private TwoWayGridView mProjectsList;
    private SearchView mSearchView;
    private MenuItem mSearchViewItem;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Id of the checked drawer category item. It is 0 until the first category is selected, and
     * getDataLoaderForCategory returns null for 0.
     */
    private int mSelectedCategoryId = 0;

    /**
     * Back first closes an open drawer; only when the drawer is closed or absent does it fall
     * through to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mProjectsList = (TwoWayGridView)findViewById(R.id.list_projects);
        // Grid positions come from the adapter's loader, so the clicked position maps straight to
        // an FPProject.
        mProjectsList.setOnItemClickListener((parent, view, position, id) -> {
            FPProject project = (FPProject) parent.getAdapter().getItem(position);
            showProject(project);
        });

        DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        if (drawer != null)
        {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }

        FloatingActionButton createProjectFab = (FloatingActionButton)findViewById(R.id.fab_create_project);
        if (createProjectFab != null)
            createProjectFab.setOnClickListener(view -> createProject());

        NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
        if (navigationView != null)
        {
            // Homes is checked and then passed to the listener by hand, since setCheckedItem alone
            // does not fire the listener and the grid would stay empty.
            navigationView.setNavigationItemSelectedListener(this);
            navigationView.setCheckedItem(R.id.category_homes);
            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.category_homes));
        }
        // Runs after the default category is set, so a logged-in user is switched straight to
        // their own projects.
        loginChanged();
    }

    /**
     * Brings the drawer in line with the current login state. My projects is visible only when
     * logged in, and the account item reads logout or login. Create account shows only when logged
     * out on a device that supports the editor.
     */
    private void loginChanged()
    {
        NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
        if (navigationView != null) {
            Menu navigationMenu = navigationView.getMenu();
            MenuItem myProjectsCategoryItem = navigationMenu.findItem(R.id.category_myprojects);
            MenuItem menuAccountItem = navigationMenu.findItem(R.id.menu_account);
            MenuItem menuCreateAccountItem = navigationMenu.findItem(R.id.menu_create_account);
            boolean loggedIn = FPContext.getSharedContext(this).isLoggedIn();
            boolean editorSupported = EditorActivity.isDeviceSupported(this);
            myProjectsCategoryItem.setVisible(loggedIn);
            menuAccountItem.setTitle(loggedIn ? R.string.menu_logout : R.string.menu_login);
            menuCreateAccountItem.setVisible(!loggedIn && editorSupported);
            // When logged in, jump to the user's projects. When logged out while those were
            // showing, fall back to homes, since that item is now hidden. Either way,
            // updateNavigationItemSelected reloads the grid for the newly checked item.
            if (loggedIn) {
                navigationView.setCheckedItem(R.id.category_myprojects);
                updateNavigationItemSelected();
            } else if (myProjectsCategoryItem.isChecked()) {
                navigationView.setCheckedItem(R.id.category_homes);
                updateNavigationItemSelected();
            }
        }
    }

    private void showProject(FPProject project)
    {
        // A null project does nothing, neither logging nor navigation.
        if (project != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + project.getId());
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, project.getName());
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Caldatia Project");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            Intent designViewer = new Intent(this, DesignViewerActivity.class);
            designViewer.setData(Uri.parse("caldatia://project/" + project.getId()));
            startActivity(designViewer);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // The search item is kept so that its visibility can follow the selected category.
        mSearchViewItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView)mSearchViewItem.getActionView();
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setQueryHint(getString(R.string.string_placeholder));
        mSearchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(mSearchViewItem, this);
        // A category may already have been chosen in onCreate while the menu did not exist, so
        // visibility is applied again here.
        updateSearchViewItemVisibility();

        return true;
    }

    /**
     * Returning false leaves typing to the SearchView's default handling; the grid only changes on
     * submit.
     */
    @Override
    public boolean onQueryTextChange(String newText) { return false; }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Clearing focus first dismisses the keyboard before the grid is rebuilt with the filtered
        // loader.
        mSearchView.clearFocus();
        searchProjects(query);
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item)
    {
        // Expanding the search action focuses the field and forces the soft keyboard up, so the
        // user can type at once.
        mSearchView.requestFocus();
        InputMethodManager imgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item)
    {
        // Collapsing the search resets the grid to the unfiltered list of the current category.
        if (item.getItemId() == R.id.action_search) {
            mSearchView.clearFocus();
            searchProjects(null);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_account)
        {
            showAccountActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //==================================================================================================================
    // Account and Project Creation.
    //==================================================================================================================

    public void showAccountActivity()
    {
        Intent accountActivity = new Intent(this, LoginActivity.class);
        // Request code 1 marks the login flow; onActivityResult treats codes 1 and 3 alike as a
        // possible login change.
        startActivityForResult(accountActivity, 1);

    }

    public void createAccount()
    {
        Intent createAccountActivity = new Intent(this, CreateAccountActivity.class);
        // Request code 3: a new account also changes the login state.
        startActivityForResult(createAccountActivity, 3);
    }

    public void createProject()
    {
        Intent createProjectActivity = new Intent(this, CreateProjectActivity.class);
        // Request code 2: a successful result carries the Name and Description extras that
        // createProject(Intent) reads.
        startActivityForResult(createProjectActivity, 2);
    }

    public void createProject(Intent intent)
    {
        String name = intent.getStringExtra("Name");
        String description = intent.getStringExtra("Description");
        // Creation is asynchronous. The callback gets either the new project, which is opened
        // straight in the editor, or no project plus an optional exception.
        FPContext.getSharedContext(this).createProject(name, description, (project, e) -> {
            if (project != null)
            {
                Intent openEditor = new Intent(this, EditorActivity.class);
                openEditor.setData(Uri.parse("caldatia://project/" + project.getId()));
                startActivity(openEditor);
            } else {
                // Exceptions are sent to Crashlytics, and a failure with no exception still shows
                // the error snackbar.
                if (e != null)
                {
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("Unexpected exception while creating project");
                    crashlytics.recordException(e);
                }
                Snackbar.make(findViewById(R.id.app_bar_main), R.string.create_project_error, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK counts; cancelling any of these flows leaves the screen as it is.
        if ((requestCode == 1 || requestCode == 3) && resultCode == RESULT_OK)
            loginChanged();

        if (requestCode == 2 && resultCode == RESULT_OK)
            createProject(data);
    }

    //==================================================================================================================
    // Categories and searching.
    //==================================================================================================================

    private void updateNavigationItemSelected()
    {
        // Replays the drawer's checked item through onNavigationItemSelected so that the title,
        // grid and buttons match it.
        MenuItem checkedMenuItem = getCheckedMenuItem();
        if (checkedMenuItem != null)
            onNavigationItemSelected(checkedMenuItem);
    }

    private void updateSearchViewItemVisibility()
    {
        if (mSearchViewItem != null) {
            mSearchViewItem.setVisible(mSelectedCategoryId == R.id.category_myprojects);
        }
    }

    private MenuItem getCheckedMenuItem()
    {
        NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
        if (navigationView != null) {
            Menu navigationMenu = navigationView.getMenu();
            // Scans only the top-level items in menu order and returns the first checked one. It
            // returns null when nothing is checked or there is no drawer.
            for (int j = 0; j < navigationMenu.size(); j++) {
                MenuItem menuItem = navigationMenu.getItem(j);
                if (menuItem.isChecked())
                    return menuItem;
            }
        }
        return null;
    }

    private void searchProjects(String query)
    {
        // An empty search string counts as no filter, so null and "" both load the whole list.
        if (TextUtils.isEmpty(query))
            query = null;
        @SuppressWarnings("unchecked")
        DataLoader<FPProject> dataLoader = getDataLoaderForCategory(mSelectedCategoryId, query);
        // A category with no loader leaves the grid on its current adapter.
        if (dataLoader != null)
            mProjectsList.setAdapter(new ProjectAdapter(this, dataLoader));
    }

    private DataLoader<FPProject> getDataLoaderForCategory(int categoryId, String query)
    {
        // Each public category passes its own fixed search string and ignores the query; only my
        // projects applies the user's query. Any other id, including the initial 0, returns null.
        switch (categoryId)
        {
        case R.id.category_homes:
            return FPContext.getSharedContext(this).searchProjects("24053");
        case R.id.category_offices:
            return FPContext.getSharedContext(this).searchProjects("24148");
        case R.id.category_venues:
            return FPContext.getSharedContext(this).searchProjects("30241");
        case R.id.category_other:
            return FPContext.getSharedContext(this).searchProjects("24985");
        case R.id.category_myprojects:
            return FPContext.getSharedContext(this).getProjects(query);
        }
        return null;
    }
    
    @Override
    @SuppressWarnings("StatementWithEmptyBody")
    public boolean onNavigationItemSelected(MenuItem item)
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null)
            drawer.closeDrawer(GravityCompat.START);

        // Items in the categories group change the displayed list; other items are actions that
        // start activities.
        if (item.getGroupId() == R.id.menu_group_categories)
        {
            // Order matters here: the id must be stored before the search visibility is updated
            // and the loader is built, since both read it.
            mSelectedCategoryId = item.getItemId();
            setTitle(item.getTitle());
            updateSearchViewItemVisibility();
            // Switching categories always drops any previous search query.
            searchProjects(null);
            boolean editorSupported = EditorActivity.isDeviceSupported(this);
            FloatingActionButton createProjectFab = (FloatingActionButton)findViewById(R.id.fab_create_project);
            // The create button appears only on the user's own projects, and only on devices that
            // can run the editor.
            if (mSelectedCategoryId == R.id.category_myprojects && editorSupported)
                createProjectFab.show();
            else
                createProjectFab.hide();
            return true;
        }
        else
        {
            switch (item.getItemId())
            {
                case R.id.menu_account:
                    showAccountActivity();
                    return true;
                case R.id.menu_create_account:
                    createAccount();
                    return true;
            }
        }
        // Unhandled items return false, so the navigation view does not show them as selected.
        return false;
    }

}
