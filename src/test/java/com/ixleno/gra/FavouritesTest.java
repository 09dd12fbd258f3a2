/*
 * Tests act as a logged-in member on the promotion grid and the Favourites tab. They check each
 * heart by the drawable resource it was created from, and each list by the order of its cell
 * names. Tests change member 1001's favourites in the shared backend store, so an @After step puts
 * them back. memberHome logs in and returns only when the hearts are showing. tab switches the
 * bottom tab, then looks up whichever grid_view the new content holds.
 */
package com.ixleno.gra;

import static com.ixleno.gra.PromoUi.cell;
import static com.ixleno.gra.PromoUi.names;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.PromotionDetailActivity;

import org.junit.After;
import org.junit.Test;

import java.util.List;

import backend.Store;

/** The heart on a promotion cell and the Favourites tab. */
public class FavouritesTest extends GraTestBase {

    /**
     * Runs after every test: one server serves the whole run, so without this reset a favourite
     * added here would still be there at the start of the next test.
     */
    @After
    public void putAnnsFavouritesBack() {
        // A linear scan of the store's members; if member 1001 is missing, nothing changes.
        for (Store.Member m : server.store().members) {
            if (m.id == 1001) {
                m.favourites.clear();
                m.favourites.addAll(List.of(101, 104));
            }
        }
    }

    /**
     * The Robolectric shadow reports which resource the heart's drawable was inflated from, so a
     * result equal to R.drawable.btn_fav_on means the heart is filled.
     */
    private static int heart(View cell) {
        return shadowOf(((ImageView) cell.findViewById(R.id.btn_fav)).getDrawable()).getCreatedFromResId();
    }

    private static GridView memberHome(HomeActivity home, String user, String password) {
        login(home, user, password);
        GridView grid = home.findViewById(R.id.grid_view);
        // A non-empty adapter alone could return before the cells are fully bound, so this also
        // waits for the first cell's heart to be VISIBLE.
        waitFor(() -> grid.getAdapter().getCount() > 0
                && grid.getChildAt(0).findViewById(R.id.btn_fav).getVisibility() == View.VISIBLE);
        return grid;
    }

    /** Taps the bottom tab labelled with the string label and returns the grid it shows. */
    private static GridView tab(HomeActivity home, int label) {
        tap(home.findViewById(R.id.layout_bot_tab), home.getString(label));
        // Gives the looper 100 ms of time so the tab's content is in place before grid_view is
        // looked up.
        idleFor(100);
        return home.findViewById(R.id.grid_view);
    }

    @Test
    public void memberAddsAFavouriteWithTheHeartAndRemovesItInTheTab() {
        HomeActivity home = startApp();
        GridView grid = memberHome(home, "ann@example.com", "Passw0rd!");
        assertEquals(R.drawable.btn_fav_on, heart(cell(grid, "Branded umbrella")));
        View concert = cell(grid, "Live concert tickets");
        assertEquals(R.drawable.btn_fav_off, heart(concert));
        concert.findViewById(R.id.btn_fav).performClick();
        // The cell is found again on every poll rather than through concert, so a view rebuilt
        // after the change is still read.
        waitFor(() -> heart(cell(grid, "Live concert tickets")) == R.drawable.btn_fav_on);

        GridView favourites = tab(home, R.string.TXT_MAIN_Favourite);
        // The favourites tab lists the new favourite last, after the two kept by the reset.
        waitFor(() -> names(favourites).equals(List.of("Buffet for two at Coffee Terrace", "Branded umbrella", "Live concert tickets")));
        cell(favourites, "Live concert tickets").findViewById(R.id.btn_fav).performClick();
        waitFor(() -> names(favourites).equals(List.of("Buffet for two at Coffee Terrace", "Branded umbrella")));
    }

    @Test
    public void favouritesFollowTheChosenCardAndOpenTheirDetail() {
        HomeActivity home = startApp();
        GridView grid = memberHome(home, "ann@example.com", "Passw0rd!");
        PromoUi.openMenu(home);
        // The menu fills in asynchronously, so the card's entry has to show before it can be
        // tapped.
        waitFor(() -> find(PromoUi.menu(home), "Resort World Sentosa-Main") != null);
        tap(PromoUi.menu(home), "Resort World Sentosa-Main");
        // With that card chosen, the grid narrows to two promotions, and the favourites tab below
        // shows only the umbrella.
        waitFor(() -> names(grid).equals(List.of("Branded umbrella", "One night stay at Genting Grand")));

        GridView favourites = tab(home, R.string.TXT_MAIN_Favourite);
        waitFor(() -> names(favourites).equals(List.of("Branded umbrella")));
        cell(favourites, "Branded umbrella").performClick();
        PromotionDetailActivity detail = follow(PromotionDetailActivity.class);
        View page = detail.findViewById(R.id.layout_container);
        waitFor(() -> find(page, "150 SGDRP, Umbrella, delivered to you") != null);
        assertEquals("Branded umbrella", ((TextView) page.findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    public void memberWithoutCardsSeesTheHintThenHisFavourite() {
        Store.Member m = MemberSteps.newMember();
        // The residence is set on the store record before the member logs in.
        m.residence = "Malaysia";
        HomeActivity home = startApp();
        memberHome(home, m.email, m.password);
        tab(home, R.string.TXT_MAIN_Favourite);
        View hint = home.findViewById(R.id.txt_no_result);
        // With no favourites, the tab shows the hint view instead of cells.
        waitFor(() -> hint.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.TXT_FAV_HINT), ((TextView) hint).getText().toString());

        GridView promotions = tab(home, R.string.TXT_MAIN_Promotions);
        waitFor(() -> names(promotions).contains("Spa treatment"));
        cell(promotions, "Spa treatment").findViewById(R.id.btn_fav).performClick();
        waitFor(() -> heart(cell(promotions, "Spa treatment")) == R.drawable.btn_fav_on);
        GridView again = tab(home, R.string.TXT_MAIN_Favourite);
        waitFor(() -> names(again).equals(List.of("Spa treatment")));
    }
}
