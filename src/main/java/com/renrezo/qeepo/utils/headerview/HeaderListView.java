/*
 * A frame layout that holds a ListView filled by a SectionAdapter and lays a copy of the current
 * section's header over the top of the list. Every scroll event from the list goes first to the
 * caller's listener and then to updateHeader, which asks the adapter which section holds the first
 * visible position, fetches or reuses a header view for it and moves it up when the next section's
 * first cell reaches it. The pinned view is added after the list, so it draws above it. setAdapter
 * resets all header state and must be called before headers appear.
 */
package com.renrezo.qeepo.utils.headerview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A ListView (child 0) for a SectionAdapter, with the header of the top visible section pinned
 * over it. The next section pushes the pinned header up as it arrives.
 */
public class HeaderListView extends FrameLayout {

    private ListView mListView;
    private SectionAdapter mAdapter;
    /**
     * Only one caller listener is kept, because the list's own listener is taken by this view.
     */
    private AbsListView.OnScrollListener mExternalListener;
    // Pinned header views by header view type, so they are reused like list cells.
    private SparseArray<View> mHeaders = new SparseArray<View>();
    /**
     * The header view now added as this layout's child; null until a section with a header is
     * first shown.
     */
    private View mHeader;
    /**
     * Section whose header mHeader shows; -1 forces the next update to fetch the header again.
     */
    private int mHeaderSection = -1;

    public HeaderListView(Context context) {
        super(context);
        initView(context);
    }

    public HeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mListView = new ListView(context);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mExternalListener != null)
                    mExternalListener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mExternalListener != null)
                    mExternalListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                // Runs after the caller's listener, so the header follows every scroll and every
                // relayout.
                updateHeader(firstVisibleItem);
            }
        });
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(SectionAdapter adapter) {
        removeView(mHeader);
        mHeader = null;
        mHeaders.clear();
        mHeaderSection = -1;
        mAdapter = adapter;
        // Data changed in place: fetch the pinned header again on the next scroll event, which
        // the list sends after each layout.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mHeaderSection = -1;
            }
        });
        mListView.setAdapter(adapter);
        // The adapter gets the raw list position and maps it to section and row.
        mListView.setOnItemClickListener(adapter);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mExternalListener = listener;
    }

    /**
     * True when the list is at its very top.
     */
    public boolean isFirst() {
        View first = mListView.getChildAt(0);
        // A first child with a negative top is partly scrolled out, so the list is not yet at its
        // top.
        return mListView.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= 0);
    }

    private void updateHeader(int firstVisibleItem) {
        // An empty adapter, or a position past its end, hides the header instead of locating it.
        if (mAdapter == null || firstVisibleItem >= mAdapter.getCount()) {
            showHeader(false);
            return;
        }
        int section = mAdapter.locate(firstVisibleItem)[0];
        if (!mAdapter.hasSectionHeaderView(section)) {
            showHeader(false);
            return;
        }
        // The header view is fetched only when the section changes or data changed, so an
        // unchanged header is neither rebuilt nor rebound while scrolling.
        if (section != mHeaderSection) {
            int type = mAdapter.getSectionHeaderItemViewType(section);
            View header = mAdapter.getSectionHeaderView(section, mHeaders.get(type), this);
            // The in-list header may have been given a fixed size; the pinned one wraps its content.
            header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            mHeaders.put(type, header);
            // A reused view of the same type is already a child, so it is neither removed nor
            // added again.
            if (header != mHeader) {
                removeView(mHeader);
                addView(header);
                mHeader = header;
            }
            mHeaderSection = section;
        }
        showHeader(true);
        // The first visible cell of the next section pushes the pinned header up.
        float offset = 0;
        // Child 0 is the first visible cell; the loop looks for the first later child that belongs
        // to another section.
        for (int i = 1; i < mListView.getChildCount(); i++) {
            int position = firstVisibleItem + i;
            if (position < mAdapter.getCount() && mAdapter.locate(position)[0] != section) {
                // With a 40 px header, a next-section cell whose top is at 25 gives -15, pushing
                // the header 15 px up; a top at 60 gives 0, leaving it in place.
                offset = Math.min(0, mListView.getChildAt(i).getTop() - mHeader.getHeight());
                break;
            }
        }
        mHeader.setTranslationY(offset);
    }

    private void showHeader(boolean show) {
        if (mHeader != null)
            mHeader.setVisibility(show ? VISIBLE : GONE);
    }
}
