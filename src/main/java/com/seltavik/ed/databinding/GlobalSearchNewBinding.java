/*
 * Gives the search screen's views as final fields: the toolbar and search box, the category and
 * sub-category spinners with their surrounding layouts, the progress bar, the empty-state text,
 * and the result list with its FastScroller. Each is found by id once, when the binding is built
 * from an inflated root.
 */
package com.seltavik.ed.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.seltavik.ed.artandhistorical.R;
import com.seltavik.ed.view.FastScroller;

/**
 * The views of layout activity_global_search_new (written by hand: no build plugin generates it).
 */
public class GlobalSearchNewBinding extends LayoutBinding {
    public final Toolbar toolbar;
    public final SearchView searchView;
    public final LinearLayout categoryLayout;
    public final Spinner categorySpinner;
    public final LinearLayout subCategoryLayout;
    public final Spinner subCategorySpinner;
    public final ProgressBar progressBar;
    public final TextView emptyView;
    public final RecyclerView recyclerView;
    public final FastScroller fastScroller;

    /**
     * The root must be the inflated search layout. An id missing from it leaves that field null,
     * because findViewById returns null rather than failing.
     */
    public GlobalSearchNewBinding(DataBindingComponent component, View root) {
        super(component, root);
        toolbar = root.findViewById(R.id.toolbar);
        searchView = root.findViewById(R.id.searchView);
        categoryLayout = root.findViewById(R.id.categoryLayout);
        categorySpinner = root.findViewById(R.id.categorySpinner);
        subCategoryLayout = root.findViewById(R.id.subCategoryLayout);
        subCategorySpinner = root.findViewById(R.id.subCategorySpinner);
        progressBar = root.findViewById(R.id.progressBar);
        emptyView = root.findViewById(R.id.emptyView);
        recyclerView = root.findViewById(R.id.recyclerView);
        fastScroller = root.findViewById(R.id.fastScroller);
        // Tagging the root lets the data binding library hand back this same instance for the
        // view.
        setRootTag(root);
    }
}
