/*
 * Base adapter for a list made of sections, each an optional header cell and then its rows;
 * subclasses describe sections and rows and build their views. Every list call maps a flat
 * position to a section and a row through locate, which walks the sections from the start on each
 * call. Header cells use their own view types and cannot be clicked, and clicks on rows come back
 * as section and row through onRowItemClick.
 */
package com.renrezo.qeepo.utils.headerview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * List adapter made of sections: each section is an optional header cell followed by its rows.
 * Positions are worked out from the current data on every call, so changes in place show after
 * notifyDataSetChanged.
 */
public abstract class SectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    public abstract int numberOfSections();

    public abstract int numberOfRows(int section);

    public abstract Object getRowItem(int section, int row);

    public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

    public boolean hasSectionHeaderView(int section) {
        return false;
    }

    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return null;
    }

    public int getSectionHeaderViewTypeCount() {
        return 0;
    }

    public int getSectionHeaderItemViewType(int section) {
        return 0;
    }

    /**
     * Called only for rows; taps on header cells never reach it.
     */
    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
    }

    /**
     * {section, row} of a list position; row is -1 for the section's header cell.
     */
    int[] locate(int position) {
        // With section 0 having a header and 2 rows, and section 1 a header and 3 rows, position 3
        // skips section 0's header, leaving 2, then its 2 rows, leaving 0, and lands on section
        // 1's header: {1, -1}.
        for (int section = 0, n = numberOfSections(); section < n; section++) {
            if (hasSectionHeaderView(section)) {
                if (position == 0)
                    return new int[]{section, -1};
                position--;
            }
            int rows = numberOfRows(section);
            if (position < rows)
                return new int[]{section, position};
            position -= rows;
        }
        // Positions at or past getCount hold no section, and locate throws for them.
        throw new IndexOutOfBoundsException("No section holds this position");
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0, n = numberOfSections(); section < n; section++) {
            // The count has to match locate's walk: one cell for each header plus every row.
            count += (hasSectionHeaderView(section) ? 1 : 0) + numberOfRows(section);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? null : getRowItem(at[0], at[1]);
    }

    @Override
    public long getItemId(int position) {
        // The flat position is the id, so ids change when rows are added or removed above.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Header types first, then the one row type.
        return getSectionHeaderViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        // With 2 header types, headers use types 0 and 1 and every row uses type 2, matching
        // getViewTypeCount of 3.
        return at[1] < 0 ? getSectionHeaderItemViewType(at[0]) : getSectionHeaderViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header cells cannot be selected or clicked.
        return locate(position)[1] >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        if (at[1] < 0)
            return getSectionHeaderView(at[0], convertView, parent);
        return getRowView(at[0], at[1], convertView, parent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int[] at = locate(position);
        // Taps on header cells are dropped here, besides being disabled by isEnabled.
        if (at[1] >= 0)
            onRowItemClick(parent, view, at[0], at[1], id);
    }
}
