/*
 * Binds SearchResult rows to list items that show the term name and, when present, its category.
 * Each tap goes to a ClickListeners.OnItemClickListener with the row's current adapter position.
 * The results list is the caller's own and is read on every bind and count.
 */
package com.seltavik.ed.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seltavik.ed.artandhistorical.R;
import com.seltavik.ed.model.SearchResult;

import java.util.ArrayList;

/**
 * Rows of the search list: the term name and its category. Header and "no data" rows have no
 * category and show their text only.
 */
public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {
    private Context context;
    private ArrayList<SearchResult> results;
    private ClickListeners.OnItemClickListener listener;

    public SearchResultAdapter(Context context, ArrayList<SearchResult> results,
                               ClickListeners.OnItemClickListener listener) {
        this.context = context;
        this.results = results;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_result, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        SearchResult result = results.get(position);
        holder.termName.setText(result.getTermName());
        holder.categoryName.setText(result.getCategoryName());
        // Visibility is set on every bind, not only when the category is null. Holders are
        // recycled, so a holder last used by a header row would otherwise keep the category hidden
        // for a real term.
        holder.categoryName.setVisibility(result.getCategoryName() == null ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up at click time, so it follows later inserts or
                // removals. It can be RecyclerView.NO_POSITION during a removal.
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView termName;
        TextView categoryName;

        ViewHolder(View itemView) {
            super(itemView);
            termName = itemView.findViewById(R.id.termName);
            categoryName = itemView.findViewById(R.id.categoryName);
        }
    }
}
