/*
 * Binds a list of ProductItem entries to premium-screen cards. onCreateViewHolder inflates each
 * card and forces its width to itemWidth. onBindViewHolder fills in the title, description and
 * price. A tap on the card or on its Buy button goes to the one listener with the row's position.
 * The adapter keeps the caller's list rather than a copy, so getItemCount follows that list's
 * current size.
 */
package com.seltavik.ed.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seltavik.ed.artandhistorical.R;
import com.seltavik.ed.model.ProductItem;

import java.util.ArrayList;

/**
 * Cards of the premium screen, each itemWidth wide: title, description, price and a Buy button.
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private Context context;
    private ArrayList<ProductItem> products;
    private OnItemClickListener listener;
    private int itemWidth;

    public ProductAdapter(Context context, ArrayList<ProductItem> products, OnItemClickListener listener,
                          int itemWidth) {
        this.context = context;
        this.products = products;
        this.listener = listener;
        this.itemWidth = itemWidth;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View card = LayoutInflater.from(context).inflate(R.layout.item_product, parent, false);
        // Inflating with the parent but attachToRoot false gives the card the parent's layout
        // params, so they exist to be changed here. The fixed width overrides whatever width the
        // layout file sets.
        card.getLayoutParams().width = itemWidth;
        return new ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ProductItem product = products.get(position);
        holder.title.setText(product.getTitle());
        holder.description.setText(product.getDescription());
        holder.price.setText(product.getPrice());
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind, so it stays
                // right after rows move. It can be RecyclerView.NO_POSITION while the row is being
                // removed.
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        };
        holder.itemView.setOnClickListener(onClick);
        holder.buy.setOnClickListener(onClick);
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView description;
        TextView price;
        Button buy;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            price = itemView.findViewById(R.id.price);
            buy = itemView.findViewById(R.id.buy);
        }
    }
}
