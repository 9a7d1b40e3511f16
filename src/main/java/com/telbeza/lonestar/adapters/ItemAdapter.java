/*
 * Shows each Item's Name in a one-line Android row and passes the tapped Item to the listener
 * given at construction. The list is kept by reference, so changes the caller makes to it show up
 * once the adapter is notified.
 */
package com.telbeza.lonestar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telbeza.lonestar.repository.models.Item;

import java.util.ArrayList;

/**
 * One row per item, showing its name. A tap hands the item to the listener.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Item item);
    }

    private final Context context;
    private final ArrayList<Item> items;
    private final OnItemClickListener listener;

    public ItemAdapter(Context context, ArrayList<Item> items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding reads the item at this position each time, and the click listener captures that
        // item, so a recycled holder reports the item it now shows.
        final Item item = items.get(position);
        holder.name.setText(item.Name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View view) {
            super(view);
            // text1 is the TextView id that simple_list_item_1 provides.
            name = view.findViewById(android.R.id.text1);
        }
    }
}
