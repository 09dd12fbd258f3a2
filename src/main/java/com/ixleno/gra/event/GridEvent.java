/*
 * Callback for a tapped grid item, giving its view, position and a data bundle.
 */
package com.ixleno.gra.event;

import android.os.Bundle;
import android.view.View;

public interface GridEvent {
	public void onClick(View view, int position, Bundle data);
}
