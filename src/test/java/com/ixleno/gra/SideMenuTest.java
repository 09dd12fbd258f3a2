/*
 * Exercises the home screen's side menu against the test server. Each test opens the drawer and
 * taps a filter, sort, card row or search, then waits for the promotions grid to show the expected
 * titles in the expected order. Tests that change the server's shared property list put it back in
 * a finally block, since later tests read the same store. Every check waits by polling with
 * `waitFor`, so an assertion runs only after the asynchronous reload it depends on.
 */
package com.ixleno.gra;

import static com.ixleno.gra.PromoUi.cellText;
import static com.ixleno.gra.PromoUi.menu;
import static com.ixleno.gra.PromoUi.names;
import static com.ixleno.gra.PromoUi.openMenu;
import static com.ixleno.gra.PromoUi.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.LandingActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.fragment.SideMenuFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Store;

/** The side menu's filters, sort and search, each reloading the promotions grid. */
public class SideMenuTest extends GraTestBase {

    private static void waitForGrid(GridView grid, String... names) {
        // Compares with `equals`, so both the promotions shown and their order must match.
        waitFor(() -> names(grid).equals(List.of(names)));
    }

    /** Opens Home as a guest whose currency is not saved, with the properties the server now has. */
    private static HomeActivity homeWithoutSavedCurrency() {
        // Blanking the saved currency filter means the start below cannot reuse a currency from an
        // earlier run.
        App.me.savePref("currentCurrencyFilter", "");
        // Setting up LandingActivity runs the app's start. The wait idles in 100 ms steps until
        // Landing has queued its next activity, which `follow` starts as Home.
        Robolectric.buildActivity(LandingActivity.class).setup();
        waitFor(() -> { idleFor(100); return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null; });
        return follow(HomeActivity.class);
    }

    /** With no currency saved or known, the menu still loads its categories. */
    @Test
    public void withNoPropertiesTheGuestStillGetsTheCategories() {
        // Pending work is settled first so the copy below holds the full property list.
        settle();
        // The copy lets the finally block restore the shared properties even when the wait fails.
        List<Store.Property> properties = new ArrayList<>(server.store().properties);
        try {
            server.store().properties.clear();
            View menu = menu(homeWithoutSavedCurrency());
            // The Dining category still appears even though the server returned no properties.
            waitFor(() -> PromoUi.all(menu, TextView.class).stream().anyMatch(t -> t.getText().toString().equals("Dining")));
        } finally {
            server.store().properties.addAll(properties);
        }
    }

    /** Properties that cannot be read stop the grid's loading and show the load error. */
    @Test
    public void unreadablePropertiesShowTheLoadError() {
        // This property has a code and name but no currency.
        Store.Property noCurrency = new Store.Property();
        noCurrency.code = "XX";
        noCurrency.name = "No currency";
        settle();
        try {
            server.store().properties.add(noCurrency);
            HomeActivity home = homeWithoutSavedCurrency();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // The load error dialog must appear.
            assertEquals(home.getString(R.string.TXT_MSG_Load_Error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            idleFor(300);
            // After 300 ms, the pull-to-refresh spinner must have stopped, so the failed load does
            // not leave the grid spinning.
            assertFalse(((SwipeRefreshLayout) home.findViewById(R.id.swipe_container)).isRefreshing());
        } finally {
            server.store().properties.remove(noCurrency);
        }
    }

    @Test
    public void guestChoosesACategoryAndASortOrder() {
        HomeActivity home = startApp();
        GridView grid = home.findViewById(R.id.grid_view);
        openMenu(home);
        assertEquals(true, home.mDrawerLayout.isDrawerOpen(Gravity.LEFT));
        View menu = menu(home);
        // A guest sees the currency and country filters but no card selector.
        assertNotNull(find(menu, "MYRGP"));
        assertNotNull(find(menu, "Malaysia"));
        assertNull(find(menu, "Select Card"));

        tap(menu, "Dining");
        // The Dining filter narrows the grid to three dining promotions.
        waitForGrid(grid, "Breakfast at the Lobby Lounge", "Chinese set dinner", "Buffet for two at Coffee Terrace");

        tap(menu, "Most Recent");
        // Item 1 of the sort chooser is Lowest Price, as the menu shows after picking it. The grid
        // reorders so the cell worth 90 comes first.
        pick(1);
        waitForGrid(grid, "Breakfast at the Lobby Lounge", "Buffet for two at Coffee Terrace", "Chinese set dinner");
        assertNotNull(find(menu, "Lowest Price"));
        assertEquals("90", cellText(grid, 0, R.id.txt_value));
    }

    @Test
    public void guestChoosesACurrencyThenACountry() {
        HomeActivity home = startApp();
        GridView grid = home.findViewById(R.id.grid_view);
        openMenu(home);
        View menu = menu(home);

        tap(menu, "MYRGP");
        // Item 2 of the currency chooser is SGDRP. The grid then lists only the two promotions
        // offered in it, and the menu shows the new currency.
        pick(2);
        waitForGrid(grid, "Branded umbrella", "One night stay at Genting Grand");
        assertEquals("SGDRP", cellText(grid, 1, R.id.txt_type));
        assertEquals("700", cellText(grid, 1, R.id.txt_value));
        assertNotNull(find(menu, "SGDRP"));

        tap(menu, "Malaysia");
        // Item 1 of the country chooser is Singapore. That keeps the currency's two promotions and
        // adds a third between them.
        pick(1);
        waitForGrid(grid, "Branded umbrella", "Universal Studios day pass", "One night stay at Genting Grand");
        assertNotNull(find(menu, "Singapore"));
    }

    /** A properties answer that lands once the member is in, before his cards have loaded, is no error. */
    @Test
    public void propertiesLandingBeforeTheMembersCardsShowNoError() {
        HomeActivity home = startApp();
        login(home, "ann@example.com", "Passw0rd!");
        App.me.updateApp(); // the card list is null until the side menu loads it again
        // Clearing earlier dialogs means only a dialog raised by the reload below is counted.
        ShadowAlertDialog.reset();
        ((SideMenuFragment) home.getSupportFragmentManager().findFragmentById(R.id.search_fragment_container)).loadProperties();
        settle();
        // A properties reply that arrives while the member's card list is null must not raise the
        // load error.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void memberPicksOneOfHisCardRows() {
        HomeActivity home = startApp();
        login(home, "ann@example.com", "Passw0rd!");
        GridView grid = home.findViewById(R.id.grid_view);
        View menu = menu(home);
        openMenu(home);
        // The wait covers both the member's card rows and the full grid of 10 promotions.
        waitFor(() -> find(menu, "Resort World Sentosa-Main") != null && grid.getAdapter().getCount() == 10);
        TextView genting = find(menu, "Resort World Genting-Main");
        // The card row in use is drawn in the main red colour.
        assertEquals(home.getColor(R.color.main_red), genting.getCurrentTextColor());
        // A member filters by card rows, so the currency filter is gone.
        assertNull(find(menu, "MYRGP"));

        tap(menu, "Resort World Sentosa-Main");
        waitForGrid(grid, "Branded umbrella", "One night stay at Genting Grand");
        assertEquals("SGDRP", cellText(grid, 0, R.id.txt_type));
        // Tapping another card row moves the red highlight to it and narrows the grid to its
        // promotions.
        assertEquals(home.getColor(R.color.main_red), find(menu, "Resort World Sentosa-Main").getCurrentTextColor());
    }

    @Test
    public void searchShowsItsBarOrTheNoResultTextAndTheBarClearsIt() {
        HomeActivity home = startApp();
        GridView grid = home.findViewById(R.id.grid_view);
        openMenu(home);
        EditText search = PromoUi.find(menu(home), EditText.class);
        search.setText("buffet");
        // An Enter key press submits the search.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForGrid(grid, "Buffet for two at Coffee Terrace");
        View bar = home.findViewById(R.id.layout_search_query);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The query bar repeats the term with spaces inside the quotes.
        assertEquals("Search for ' buffet ' ", ((TextView) home.findViewById(R.id.txt_search_query)).getText().toString());

        openMenu(home);
        search.setText("zzz");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        View noResult = home.findViewById(R.id.txt_no_search_result);
        waitFor(() -> noResult.getVisibility() == View.VISIBLE);
        // A search that matches nothing empties the grid and shows the no-result text.
        assertEquals(0, grid.getAdapter().getCount());

        // Tapping the query bar clears the search. The full grid of 10 returns, and the bar, the
        // no-result text and the search box are all emptied.
        bar.performClick();
        waitFor(() -> grid.getAdapter().getCount() == 10);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, noResult.getVisibility());
        assertEquals("", search.getText().toString());
    }
}
