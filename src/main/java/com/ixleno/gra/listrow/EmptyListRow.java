/*
 * Provides a list row that inflates a one-line empty-state layout and shows the label given at
 * construction. The inflated view's tag holds a ViewHolder, so a recycled view skips inflation and
 * only has its text refilled by fill.
 */
package com.ixleno.gra.listrow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmerel.androidbase.widget.list.ListRow;
import com.ixleno.gra.R;

public class EmptyListRow implements ListRow, ListRow.ListRowContext {


	public String label;


	@Override
	public String getViewTypeName() { return getClass().getSimpleName(); }


	public EmptyListRow(Context context, String label) {
		this.label = label;
	}


	@Override
	public View getView(View view) { return null; }

	@Override
	public View getView(Context context, View view) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.list_empty, null);
			ViewHolder holder = new ViewHolder();


			holder.text_empty = view.findViewById(R.id.text_empty);

			view.setTag(holder);
		}
		fill(view);

		return view;
	}


	public void fill(View view) {
		// The view must have come from getView(Context, View), since only that method sets the
		// ViewHolder tag.
		ViewHolder holder = (ViewHolder)view.getTag();


		holder.text_empty.setText(label);
	}


	static class ViewHolder {
		TextView text_empty;
	}
}
