package com.ixleno.gra;

import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.LandingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartUpTest extends GraTestBase {
    @Test
    public void landingOpensHomeWithPromotions() {
        Robolectric.buildActivity(LandingActivity.class).setup();
        idleFor(1100);
        waitFor(() -> org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        HomeActivity home = follow(HomeActivity.class);
        GridView grid = home.findViewById(R.id.grid_view);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertTrue(grid.getAdapter().getCount() > 0);
    }
}
