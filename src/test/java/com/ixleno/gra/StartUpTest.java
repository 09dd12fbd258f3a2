package com.ixleno.gra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.GridView;

import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.app.App;

import org.junit.Test;

public class StartUpTest extends GraTestBase {
    @Test
    public void landingOpensHomeWithPromotions() {
        HomeActivity home = startApp();
        assertEquals(10, ((GridView) home.findViewById(R.id.grid_view)).getAdapter().getCount());
        assertNotNull(App.me.allProperties);
    }

    @Test
    public void memberLogsInFromHome() {
        HomeActivity home = startApp();
        login(home, "ann@example.com", "Passw0rd!");
        assertEquals("ann@example.com", App.me.account.json.get("Email"));
    }
}
