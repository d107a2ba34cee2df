package com.caldatia.floorplanfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;

import com.caldatia.FPProject;
import com.jess.ui.TwoWayGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, against the API stand-in (stubs/service): launches the
 * manifest's launcher activity as the launcher would, waits until the first page of the default
 * category has loaded, and prints the screen's title and the projects in the grid.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        TwoWayGridView grid = activity.findViewById(R.id.list_projects);
        ListAdapter adapter = grid.getAdapter();
        // The first page is in once the extra cell no longer shows loading.
        Idle.until(() -> adapter.getCount() > 1 || adapter.getItemViewType(0) != 1);

        System.out.println("Title: " + activity.getTitle());
        for (int i = 0; i < adapter.getCount() && adapter.getItemViewType(i) == 0; i++)
            System.out.println("  " + ((FPProject) adapter.getItem(i)).getName());
    }
}
