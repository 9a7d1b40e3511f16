/*
 * Feeds an ExpandableListView with topic items: every item is a group row, and child rows exist
 * only when the type passed in is exactly "hierarchical" and the item has a non-null sub-item
 * list. Groups use the expandable-row layout and children the plain one-line layout, both filled
 * by bindRow with the item's Name. setItems swaps the whole list and redraws.
 */
package com.telbeza.lonestar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.telbeza.lonestar.repository.models.Item;

import java.util.List;

/**
 * Topic list of one index. Each item is a group. In a "hierarchical" list its sub-items are the
 * children; in a flat list the groups have no children, and HierarchicalListFragment handles the
 * group taps itself.
 */
public class TopicListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private List<Item> items;
    private final String type;
    private final String displayName;

    public TopicListAdapter(Context context, List<Item> items, String type, String displayName) {
        this.context = context;
        this.items = items;
        this.type = type;
        this.displayName = displayName;
    }

    public void setItems(List<Item> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        // A null list yields no groups, so the adapter can be built before items are loaded.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<Item> children = items.get(groupPosition).items;
        // For type "hierarchical" an item with three sub-items reports 3 children; for any other
        // type, or with null sub-items, it reports 0, so groups in flat lists never expand.
        return "hierarchical".equals(type) && children != null ? children.size() : 0;
    }

    @Override
    public Item getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public Item getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).items.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, which change when setItems swaps the list, hence hasStableIds
        // returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return bindRow(android.R.layout.simple_expandable_list_item_1, getGroup(groupPosition), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return bindRow(android.R.layout.simple_list_item_1, getChild(groupPosition, childPosition), convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private View bindRow(int layout, Item item, View convertView, ViewGroup parent) {
        // A recycled row view is reused as is; only a fresh one is inflated from the given layout.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.Name);
        return view;
    }
}
