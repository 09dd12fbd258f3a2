/*
 * Base for grids that load data from the server one page at a time. Subclasses set apiPath and
 * optionally layoutRes before onCreateView, then add each page in onLoadSuccess. reload() goes
 * back to page one and calls onReload; reaching the end of the grid calls checkNextPage to fetch
 * the next page. isLoading keeps requests from overlapping, and isLoadAll stops paging once a
 * subclass sets it. Pull-to-refresh calls reload, and the refresh spinner is shown and hidden
 * after a 100 ms delay.
 */
package com.ixleno.gra.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garmerel.androidbase.util.Common;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.GRAFragmentActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.event.GridEvent;
import com.ixleno.gra.network.GRAServerTaskListener;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class GRAGridFragment extends GRAFragment {

    GridView gridView;


    String apiPath;
    int layoutRes = R.layout.page_grid_base;

    TextView txt_no_result;

    public SwipeRefreshLayout swipeLayout;

    /**
     * Scroll paging needs this to be true, and this class never sets it, so only a subclass that
     * sets it gets more pages on scroll.
     */
    boolean needLoadMore = false;
    boolean isLoading = false;
    boolean isLoadAll = false;
    /**
     * Pages are numbered from 1; reload resets to 1 and checkNextPage adds one before each
     * request.
     */
    int page = 1;
    int pageSize = 10;
    int curSize = 0;


    public void onResume() {
        super.onResume();

        // needReload is used once: it is cleared before reloading so the next resume does not
        // reload again.
        if (needReload) {
            needReload = false;
            reload();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(layoutRes, container, false);
        gridView = rootView.findViewById(R.id.grid_view);

        txt_no_result = rootView.findViewById(R.id.txt_no_result);

        initPTR();

        setScroll();

        // The base call only registers this fragment with the activity; its null return is
        // ignored.
        super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    void initPTR() {

        swipeLayout = rootView.findViewById(R.id.swipe_container);
        // Layouts without swipe_container simply have no pull-to-refresh, and
        // showLoading/hideLoading check for null.
        if (swipeLayout == null) return;
        setPTR();

        swipeLayout.setColorSchemeResources(R.color.main_red,
                R.color.black);

    }

    public void setPTR() {

        swipeLayout.setEnabled(true);

        swipeLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        // The reload runs 10 ms later on this thread's looper; setPTR then enables
                        // the layout again and sets a new listener.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reload();
                                setPTR();
                            }
                        }, 10);
                    }
                });

    }

    public void onPrepareParams(HashMap<String, String> params) {
        // Both values go as strings, e.g. the second page gives page "2" and pageSize "10".
        params.put("pageSize", pageSize + "");
        params.put("page", page + "");
    }


    public void onSTMStart() {
        Common.d("onSTMStart");
        gridView.setEmptyView(null);
        showLoading();
    }

    public void onSTMSuccess(Map json, Map meta) {

        // onLoadSuccess runs before isLoading is cleared, so a scroll event during it cannot start
        // another request.
        onLoadSuccess(json, meta);
        hideLoading();
        isLoading = false;
        System.gc();
    }

    public void onSTMError(Map json, Map meta) {
        hideLoading();
        // A failed next page is taken back, so the next scroll asks for it again.
        if (page > 1) page--;
        isLoading = false;
    }

    // 從伺服器獲得資料;
    public void loadFromServer() {

        Common.d("life_loadFromServer");
        try {

            // A missing apiPath goes through the error path so isLoading and page are reset as for
            // a failed request.
            if (apiPath == null || apiPath.equalsIgnoreCase("")) {
                onSTMError(null, null);
                return;
            }
            HashMap params = App.me.serverParams();
            onPrepareParams(params);

            // json and meta are fields of the listener and are passed on as they are to the
            // success and error handlers.
            stm.startGet(ServerLink.SERVER_PREFIX + apiPath, params, new GRAServerTaskListener(stm) {

                public void onStart() {
                    super.onStart();
                    onSTMStart();
                }

                @Override
                public void onSuccess(String result) {
                    onSTMSuccess(json, meta);

                }

                public void onError(String errCode, String responseType, String errMsg) {
                    showMsg(errMsg);
                    onSTMError(json, meta);

                }
            });

        } catch (Exception e) {
        }
    }

    public GRAFragmentActivity getFragmentActivity() {
        return (GRAFragmentActivity) getActivity();
    }

    public boolean checkNextPage() {
        Common.d("life_checkNextPage");

        // The next page is refused while any load runs or after everything is loaded; otherwise
        // page is raised before the request, and onSTMError lowers it again if the request fails.
        if (isLoading || isLoadAll) {
            return false;
        } else {
            isLoading = true;
            page++;
            showLoading();

            loadFromServer();
            return true;
        }

    }

    public void reload() {

        // A reload is ignored while any request, including a next-page one, is still running.
        if (isLoading) {
            return;
        } else {
            isLoading = true;
            isLoadAll = false;
            page = 1;
            // onReload runs before the request so subclasses clear their old data before page one
            // arrives.
            onReload();
            showLoading();
            loadFromServer();
        }
    }

    public abstract void onLoadSuccess(Map json, Map meta);

    public void onReload() {

    }

    @Override
    public void showLoading() {

        // Both showing and hiding wait 100 ms, so a hide queued after a show still runs after it.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(true);

                    Timestamp ts = new Timestamp(System.currentTimeMillis());
                    Date date = new Date(ts.getTime());

                    Common.d("Load_Properties_Show_Loading_Time :" + new SimpleDateFormat(
                            "HH:mm:ss:SSS").format(date));
                }
            }
        }, 100);

    }

    @Override
    public void hideLoading() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(false);
                }
            }
        }, 100);
    }

    public void setScroll() {
        Common.d("life_setScroll");
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // True when the last item is visible, e.g. first 4 plus 6 visible equals 10 total.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {

                    if (!isLoading && needLoadMore && curSize != 0 && !isLoadAll) {

                        checkNextPage();
                    }
                }

                // Only allow pull-to-refresh when the grid is scrolled to the top
                int topRowVerticalPosition =
                        (gridView == null || gridView.getChildCount() == 0) ?
                                0 : view.getChildAt(0).getTop();
                if (swipeLayout != null) {
                    swipeLayout.setEnabled(topRowVerticalPosition >= 0);
                }
            }
        });
    }

    /**
     * Package-private and abstract, so subclasses in this package must handle grid item clicks.
     */
    abstract void gridEventOnClick(View rootView, int id, Bundle bundle);

    /**
     * Set when the fragment is constructed, so adapters created in onCreateView can already send
     * clicks to gridEventOnClick.
     */
    GridEvent gridEvent = new GridEvent() {

        @Override
        public void onClick(View rootView, int id, Bundle bundle) {
            gridEventOnClick(rootView, id, bundle);
        }
    };


}
