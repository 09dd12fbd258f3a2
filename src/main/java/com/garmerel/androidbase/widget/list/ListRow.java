package com.garmerel.androidbase.widget.list;

import android.content.Context;
import android.view.View;

/**
 * A row of a list. Rows with the same view type name share recycled views.
 */
public interface ListRow {

    String getViewTypeName();

    View getView(View view);

    /**
     * A row that needs a Context to build its view.
     */
    interface ListRowContext {
        View getView(Context context, View view);
    }
}
