/*
 * Drives MainActivity under Robolectric while logged out, and checks the project grid through its
 * adapter's cell types: 0 for a project, 1 for the loading cell at the end of an unfinished list,
 * 2 for the error cell and 3 for the empty cell. Each test either keeps the default Homes category
 * or picks one through the navigation listener. It then waits with Idle.until while the main
 * looper delivers the loaded pages. The failure test reroutes every connection by swapping the
 * default ProxySelector, and restores it before asking for a reload.
 */
package com.caldatia.floorplanfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import com.caldatia.FPContext;
import com.caldatia.FPProject;
import com.google.android.material.navigation.NavigationView;
import com.jess.ui.TwoWayGridView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Browsing a category's public projects in the grid, page by page. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private MainActivity mActivity;
    private TwoWayGridView mGrid;

    @Before
    public void start() {
        // Logging out first makes MainActivity open on the public Homes category, which these
        // tests expect, rather than on My projects, which it shows once logged in.
        FPContext.getSharedContext(RuntimeEnvironment.getApplication()).logout();
        // setup() runs create, start and resume, so the activity has its views and has begun
        // loading the first page.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mGrid = mActivity.findViewById(R.id.list_projects);
    }

    private ListAdapter adapter() {
        return mGrid.getAdapter();
    }

    /**
     * Cell type 1 in the last position means a loading cell, so more pages are still expected.
     */
    private int lastCellType() {
        return adapter().getItemViewType(adapter().getCount() - 1);
    }

    /**
     * Acts as a tap in the drawer: it marks the item checked, then calls the activity's listener
     * directly with the menu item for that id.
     */
    private void select(int categoryId) {
        NavigationView navigation = mActivity.findViewById(R.id.nav_view);
        MenuItem item = navigation.getMenu().findItem(categoryId);
        navigation.setCheckedItem(categoryId);
        mActivity.onNavigationItemSelected(item);
    }

    @Test
    public void homesPagesThroughAllProjects() {
        assertEquals("Homes", mActivity.getTitle().toString());
        // More than one cell means the first page has arrived; before that, the grid holds only
        // the loading cell.
        Idle.until(() -> adapter().getCount() > 1);
        // The first page, then the loading cell.
        assertEquals(11, adapter().getCount());
        assertEquals(1, adapter().getItemViewType(10));
        // A public project of another user has no edit button.
        assertEquals(View.GONE, adapter().getView(0, null, mGrid).findViewById(R.id.project_edit).getVisibility());

        // Scrolling to the loading cell loads the next page, until a short page ends the paging.
        for (int pages = 1; lastCellType() == 1; pages++) {
            // Guards against endless paging, so the test fails on the fifth pass instead of
            // looping forever.
            assertTrue(pages < 5);
            int count = adapter().getCount();
            // Selecting the last position brings the loading cell into view, which asks for the
            // next page. For example, with pages of ten like the first, the count goes 11, then
            // 21, then 23, where a three-project page leaves no loading cell and ends the loop.
            mGrid.setSelection(count - 1);
            Idle.until(() -> adapter().getCount() != count);
        }
        assertEquals(23, adapter().getCount());
        assertEquals(0, lastCellType());
        // Each page was asked for once: no project shows twice.
        Set<Integer> ids = new HashSet<>();
        // Only the 23 project cells are read; a duplicate id would shrink the set below 23.
        for (int i = 0; i < 23; i++)
            ids.add(((FPProject) adapter().getItem(i)).getId());
        assertEquals(23, ids.size());
    }

    @Test
    public void emptyCategoryShowsTheEmptyCell() {
        // Other has no projects, so its list should settle on a single cell that is not the
        // loading cell.
        select(R.id.category_other);
        assertEquals("Other", mActivity.getTitle().toString());
        Idle.until(() -> lastCellType() != 1);
        assertEquals(1, adapter().getCount());
        assertEquals(3, adapter().getItemViewType(0));

        // The empty cell's button asks for a new project (request 2).
        adapter().getView(0, null, mGrid).findViewById(R.id.empty_result_create).performClick();
        IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(CreateProjectActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(2, request.requestCode);
    }

    @Test
    public void failedLoadShowsTheErrorCellAndTryAgainReloads() throws IOException {
        ProxySelector proxies = ProxySelector.getDefault();
        // Every connection goes through a "proxy" on a local port where nothing listens, so it is
        // refused at once, as on a broken network.
        int closedPort;
        // Port 0 lets the system pick a free loopback port, and closing the socket at the end of
        // the block leaves that port with no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // Replaces the process-wide default selector, which connections consult when no proxy is
        // set explicitly.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(
                        new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), closedPort)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            select(R.id.category_offices);
            // Waits while the loading cell is still last, that is, until the load has failed.
            Idle.until(() -> lastCellType() != 1);
        } finally {
            // Restoring in finally keeps a failed wait from leaving the broken proxy for later
            // tests. Doing it before Try again lets the reload reach the network.
            ProxySelector.setDefault(proxies);
        }
        assertEquals(1, adapter().getCount());
        // Type 2, the error cell, is then the only cell.
        assertEquals(2, adapter().getItemViewType(0));

        // Try again reloads the same category, now with working connections.
        adapter().getView(0, null, mGrid).findViewById(R.id.try_again).performClick();
        Idle.until(() -> adapter().getCount() > 1);
        assertFalse(adapter().getItemViewType(0) == 2);
        assertEquals("Offices", mActivity.getTitle().toString());
    }
}
