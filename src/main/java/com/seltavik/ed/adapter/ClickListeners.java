/*
 * Declares the callback through which SearchResultAdapter reports a tapped row and its position.
 */
package com.seltavik.ed.adapter;

import android.view.View;

public class ClickListeners {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
