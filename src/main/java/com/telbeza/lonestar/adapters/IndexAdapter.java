/*
 * Lists HierarchicalList entries in a plain one-line Android row and turns each tap into a
 * callback. The first constructor adapts a SelectIndexActivity into the listener by forwarding the
 * tapped list's display name to openSelectedIndex; the second takes any listener. The adapter
 * keeps the caller's list object, so the caller changes that list and then calls refresh.
 */
package com.telbeza.lonestar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telbeza.lonestar.activities.SelectIndexActivity;
import com.telbeza.lonestar.repository.models.HierarchicalList;

import java.util.ArrayList;

/**
 * One row per index list, showing its display name. A tap goes to the listener, or, when the
 * adapter was made for SelectIndexActivity, returns the display name to that activity.
 */
public class IndexAdapter extends RecyclerView.Adapter<IndexAdapter.ViewHolder> {

    public interface OnIndexClickListener {
        void onIndexClick(HierarchicalList hierarchicalList);
    }

    private final Context context;
    private final ArrayList<HierarchicalList> lists;
    private final OnIndexClickListener listener;

    public IndexAdapter(Context context, final SelectIndexActivity activity, ArrayList<HierarchicalList> lists) {
        // Delegates to the general constructor; the activity is captured only by the anonymous
        // listener, not stored in a field.
        this(context, lists, new OnIndexClickListener() {
            @Override
            public void onIndexClick(HierarchicalList hierarchicalList) {
                activity.openSelectedIndex(hierarchicalList.getDisplayName());
            }
        });
    }

    public IndexAdapter(Context context, ArrayList<HierarchicalList> lists, OnIndexClickListener listener) {
        this.context = context;
        this.lists = lists;
        this.listener = listener;
    }

    /** Redraws the rows after the list has changed. */
    public void refresh() {
        // Rebinds every row, since the adapter is not told which entries changed.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The row's listener captures the list at this position, so each tap reports the entry it
        // was bound with.
        final HierarchicalList list = lists.get(position);
        holder.name.setText(list.getDisplayName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onIndexClick(list);
            }
        });
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View view) {
            super(view);
            // text1 is the single TextView inside simple_list_item_1.
            name = view.findViewById(android.R.id.text1);
        }
    }
}
