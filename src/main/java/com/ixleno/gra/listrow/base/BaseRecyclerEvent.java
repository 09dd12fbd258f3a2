/*
 * Callback through which a row reports a button tap with extra parameters.
 */
package com.ixleno.gra.listrow.base;

import android.os.Bundle;
import android.view.View;

public interface BaseRecyclerEvent {

    public void onRowBtnClick(View view, BaseRecyclerRow row, Bundle param);
}
