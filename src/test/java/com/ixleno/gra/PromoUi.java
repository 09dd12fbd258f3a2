package com.ixleno.gra;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixleno.gra.activity.HomeActivity;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Finds and drives the views of the promotions screens. */
final class PromoUi {
    private PromoUi() {}

    /** The side menu (the drawer's fragment). */
    static View menu(HomeActivity home) {
        return home.findViewById(R.id.search_fragment_container);
    }

    /** The top bar's left button opens the drawer; Robolectric draws no frames, so the test steps its slide. */
    static void openMenu(HomeActivity home) {
        home.findViewById(R.id.btn_left).performClick();
        for (int i = 0; i < 50 && !home.mDrawerLayout.isDrawerOpen(Gravity.LEFT); i++) {
            GraTestBase.idleFor(16);
            home.mDrawerLayout.computeScroll();
        }
    }

    /** In the open picker dialog, drags the wheel down the list by steps rows, then taps Done. */
    static void pick(int steps) {
        GraTestBase.idleFor(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        float x = picker.getWidth() / 2f, y = picker.getHeight() / 2f - ViewConfiguration.get(picker.getContext()).getScaledTouchSlop() - 1;
        float row = picker.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, picker.getHeight() / 2f, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        for (int i = 1; i <= 10 * steps; i++) {
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + 10 * i, MotionEvent.ACTION_MOVE, x, y - i * row / 10, 0));
        }
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - steps * row, 0));
        GraTestBase.tap(dialog.getWindow().getDecorView(), dialog.getContext().getString(R.string.TXT_ALL_Done));
    }

    /** Pulls the grid down. SwipeRefreshLayout reports the refresh when its spinner's animation ends, in
     *  View.onAnimationEnd, which Robolectric (drawing no frames) never calls: the test calls it. */
    static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 20; i++) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, 10 + 20 * i, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 410, 0));
        GraTestBase.idleFor(500);
        View spinner = swipe.getChildAt(swipe.getChildCount() - 1);
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
    }

    /** The names the grid's cells show, in order. */
    static List<String> names(GridView grid) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) l.add(cellText(grid, i, R.id.txt_desc));
        return l;
    }

    static String cellText(GridView grid, int position, int id) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(id)).getText().toString();
    }

    /** Scrolls the grid to the cell of the promotion named name and returns the cell's view. */
    static View cell(GridView grid, String name) {
        int p = names(grid).indexOf(name);
        grid.setSelection(p);
        GraTestBase.idleFor(100);
        return grid.getChildAt(p - grid.getFirstVisiblePosition());
    }

    static <T extends View> T find(View v, Class<T> c) {
        return all(v, c).get(0);
    }

    /** The views of class c under v, in layout order. */
    static <T extends View> List<T> all(View v, Class<T> c) {
        List<T> l = new ArrayList<>();
        if (c.isInstance(v)) l.add(c.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(all(((ViewGroup) v).getChildAt(i), c));
        }
        return l;
    }

}
