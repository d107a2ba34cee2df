package com.caldatia.floorplanfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;

import com.caldatia.FPContext;
import com.caldatia.FPProject;
import com.jess.ui.TwoWayGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, against the API stand-in (stubs/service), as the launcher
 * would, and prints what the first screen shows (see README):
 * mvn -q test -Dtest=AppStart#browse
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    /** The first page of the default category. */
    @Test
    public void browse() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        FPContext.getSharedContext(context).logout();
        // The launcher starts the manifest's launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

        ListAdapter adapter = ((TwoWayGridView) main.findViewById(R.id.list_projects)).getAdapter();
        Idle.until(() -> adapter.getCount() > 1 || adapter.getItemViewType(0) != 1);
        System.out.println("Title: " + main.getTitle());
        for (int i = 0; i < adapter.getCount() && adapter.getItemViewType(i) == 0; i++)
            System.out.println("  " + ((FPProject) adapter.getItem(i)).getName());
    }
}
