/*
 * Holds the toolbar, product list, progress bar and progress text of the premium layout. Each is
 * found by id once in the constructor, so callers reach them as final fields.
 */
package com.seltavik.ed.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.seltavik.ed.artandhistorical.R;

/**
 * The views of layout activity_premium_new (written by hand: no build plugin generates it).
 */
public class ActivityPremiumBinding extends LayoutBinding {
    public final Toolbar toolbar;
    public final RecyclerView recyclerView;
    public final ProgressBar progressBar;
    public final TextView progressText;

    public ActivityPremiumBinding(DataBindingComponent component, View root) {
        super(component, root);
        toolbar = root.findViewById(R.id.toolbar);
        recyclerView = root.findViewById(R.id.recyclerView);
        progressBar = root.findViewById(R.id.progressBar);
        progressText = root.findViewById(R.id.progressText);
        // Tagging the root with this binding lets the data binding library return this instance
        // for that view later.
        setRootTag(root);
    }
}
