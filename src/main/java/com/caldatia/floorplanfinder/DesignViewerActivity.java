/*
 * Finds the viewer fragment or adds one, points it at the project file named by the last path
 * segment of the intent's data, and registers itself for errors and load events. When the project
 * loads it fetches the floor list and rebuilds the options menu. onPrepareOptionsMenu derives each
 * item's title, visibility and check state from the fragment's current view mode, camera, render
 * style and mFloors, so a menu choice only changes the fragment and then invalidates the menu. The
 * view-mode switch instead waits for onViewPrepared. Callbacks that may arrive off the main thread
 * are posted to it before touching the UI.
 */
package com.caldatia.floorplanfinder;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.caldatia.floorplannerviewer.Design;
import com.caldatia.floorplannerviewer.FPViewerFragment;
import com.caldatia.floorplannerviewer.FPViewerFragment.CameraMode;
import com.caldatia.floorplannerviewer.FPViewerFragment.ErrorType;
import com.caldatia.floorplannerviewer.FPViewerFragment.RenderStyle;
import com.caldatia.floorplannerviewer.FPViewerFragment.ViewMode;
import com.caldatia.floorplannerviewer.Floor;

import java.util.Collections;
import java.util.List;

/**
 * Shows the project of the intent's data (caldatia://project/ID) in FPViewerFragment. The options
 * menu offers the viewer's controls: 2D/3D, the 3D camera, the Sketch render style and the floors.
 */
public class DesignViewerActivity extends AppCompatActivity implements
        FPViewerFragment.OnErrorListener,
        FPViewerFragment.ProjectLoadedHandler
{
    private FPViewerFragment mViewer;
    /**
     * Starts empty rather than null so onPrepareOptionsMenu can run before any project has loaded;
     * an empty list hides the floors item.
     */
    private List<Floor> mFloors = Collections.emptyList();

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_design_viewer);

        // After a configuration change the fragment manager already holds the fragment under
        // R.id.viewer, so a second one is not added.
        mViewer = (FPViewerFragment)getSupportFragmentManager().findFragmentById(R.id.viewer);
        if (mViewer == null) {
            mViewer = new FPViewerFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.viewer, mViewer).commit();
        }
        // Also for a found fragment: after a configuration change the retained fragment has built a
        // new 2D page, and one restored after the process ended has no project.
        String projectId = getIntent().getData().getLastPathSegment();
        // The ID is used as it stands: data ending in project/42 requests 42.fml under the API's
        // projects path.
        mViewer.loadProject("https://service.example/api/v2/projects/" + projectId + ".fml");
        mViewer.setOnErrorListener(this);
        mViewer.setProjectLoadedHandler(this);
    }

    //==================================================================================================================
    // Viewer callbacks.
    //==================================================================================================================

    @Override
    public void onError(FPViewerFragment view, ErrorType type, Exception exception)
    {
        // Only a download failure has its own message; every other ErrorType shares the loading
        // message.
        int message = type == ErrorType.ProjectDownload ? R.string.viewer_error_download : R.string.viewer_error_loading;
        // A failed download is reported on OkHttp's worker thread.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onProjectLoaded(FPViewerFragment view)
    {
        // Called on OkHttp's worker thread.
        runOnUiThread(() -> view.getFloors(floors -> {
            // Replaces the list wholesale; the floor items are rebuilt from it, so their IDs stay
            // valid indices into this list.
            mFloors = floors;
            invalidateOptionsMenu();
        }));
    }

    @Override
    public void onViewPrepared(FPViewerFragment view, ViewMode viewMode)
    {
        // Moving between 2D and 3D changes which items are shown and the toggle's title, so the
        // menu is redrawn once the fragment reports the new view ready.
        invalidateOptionsMenu();
    }

    //==================================================================================================================
    // Options menu.
    //==================================================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.design_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean mode3d = mViewer.getViewMode() == ViewMode.Mode3D;
        // The toggle offers the other mode: in 3D it reads as the 2D action, otherwise as the 3D
        // action.
        menu.findItem(R.id.action_view_mode).setTitle(mode3d ? R.string.action_view_2d : R.string.action_view_3d);

        // The camera and the render style are controls of the 3D view only.
        menu.setGroupVisible(R.id.group_camera, mode3d);
        boolean walkthrough = mViewer.get3DCameraMode() == CameraMode.Walkthrough;
        // Any camera mode other than Walkthrough checks the Overview item.
        menu.findItem(walkthrough ? R.id.action_camera_walkthrough : R.id.action_camera_overview).setChecked(true);
        MenuItem sketch = menu.findItem(R.id.action_render_sketch);
        // Sketch is shown only in 3D and only where the viewer supports it; its check mark follows
        // the current style even while hidden.
        sketch.setVisible(mode3d && mViewer.isRenderStyleSketchSupported());
        sketch.setChecked(mViewer.get3DRenderStyle() == RenderStyle.Sketch);

        MenuItem floorsItem = menu.findItem(R.id.action_floors);
        floorsItem.setVisible(!mFloors.isEmpty());
        SubMenu floors = floorsItem.getSubMenu();
        // onPrepareOptionsMenu runs on every invalidate, so without clearing, the floors would be
        // appended again each time.
        floors.clear();
        // Each floor's item id is its index in mFloors.
        for (int i = 0; i < mFloors.size(); i++)
            floors.add(R.id.group_floors, i, i, mFloors.get(i).getName());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getGroupId() == R.id.group_floors) {
            // The item ID is the floor's index, so the third floor's item has ID 2 and selects
            // mFloors.get(2).
            List<Design> designs = mFloors.get(item.getItemId()).getDesigns();
            // A floor with no designs loads nothing, but the selection is still consumed;
            // otherwise only its first design is shown.
            if (!designs.isEmpty())
                mViewer.loadDesign(designs.get(0));
            return true;
        }

        switch (item.getItemId())
        {
            case R.id.action_view_mode:
                // The fragment answers with onViewPrepared, which updates the menu.
                mViewer.setViewMode(mViewer.getViewMode() == ViewMode.Mode3D ? ViewMode.Mode2D : ViewMode.Mode3D);
                return true;
            case R.id.action_camera_overview:
                mViewer.set3DCameraMode(CameraMode.Overview);
                // Redraws the menu so the check mark moves to the chosen camera item.
                invalidateOptionsMenu();
                return true;
            case R.id.action_camera_walkthrough:
                mViewer.set3DCameraMode(CameraMode.Walkthrough);
                invalidateOptionsMenu();
                return true;
            case R.id.action_render_sketch:
                // The item's check state is still the old one: a checked Sketch item switches to
                // Textured, an unchecked one to Sketch.
                mViewer.set3DRenderStyle(item.isChecked() ? RenderStyle.Textured : RenderStyle.Sketch);
                invalidateOptionsMenu();
                return true;
        }

        // Any item not handled above, such as the Up button, goes to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
