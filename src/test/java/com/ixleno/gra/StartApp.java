package com.ixleno.gra;

import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixleno.gra.activity.HomeActivity;

import org.junit.Test;

/**
 * The start: Robolectric hosts the app (App and LandingActivity from the manifest) against the
 * backend stand-in, and this prints what the home screen shows. Run it with the README's command.
 */
public class StartApp extends GraTestBase {
    @Test
    public void start() {
        HomeActivity home = startApp();
        ListAdapter grid = ((GridView) home.findViewById(R.id.grid_view)).getAdapter();
        System.out.println("Home screen, promotions tab (" + grid.getCount() + " shown):");
        for (int i = 0; i < grid.getCount(); i++) {
            View cell = grid.getView(i, null, null);
            System.out.println("  " + text(cell, R.id.txt_desc) + " | " + text(cell, R.id.txt_value)
                    + " " + text(cell, R.id.txt_type));
        }
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }
}
