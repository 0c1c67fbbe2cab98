/*
 * Shows recent tracks as a paged list, optionally filtered by a category picked through a selector
 * whose click handling belongs to the host. The host must call setOnCategoryClickListener before
 * the view is created, and setCategory only after, since setCategory writes to the label bound in
 * onViewCreated and then reloads through refresh(). getUrl turns the current category into either
 * the "all" filter or an id for each page.
 */
package com.gartadex.app.djmix.vip.fragments.tabs;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.adapters.TrackAdapter;
import com.gartadex.app.djmix.vip.fragments.PagedTrackListFragment;
import com.gartadex.app.djmix.vip.models.CategoryItem;
import com.gartadex.app.djmix.vip.utils.ServiceUrls;

public class RecentFragment extends PagedTrackListFragment {

    private TrackAdapter recentAdapter;

    private TextView categorySelect,
                     categoryLabel;

    private CategoryItem selectedCategory;

    private View.OnClickListener categoryClickListener;

    public RecentFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate over the inherited tracks list, so the adapter exists before
        // onCreateView attaches it.
        recentAdapter = new TrackAdapter(tracks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recent, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(recentAdapter);
        return rootView;
    }

    public void setOnCategoryClickListener(View.OnClickListener listener) {
        // Read only in onViewCreated, so setting it later does not reach the selector that is
        // already bound.
        this.categoryClickListener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);

        categorySelect = (TextView) view.findViewById(R.id.tvCategorySelect);
        categoryLabel = (TextView) view.findViewById(R.id.tvCategoryLabel);
        categorySelect.setOnClickListener(categoryClickListener);

        // Called only after setupViews and the category views are bound.
        retry();
    }

    public void setCategory(CategoryItem item) {
        this.selectedCategory = item;
        // Needs the view, because categoryLabel is null before onViewCreated.
        categoryLabel.setText(item.name);

        refresh();
    }

    @Override
    protected String getUrl() {
        String url;
        // A null category and an id of -1 both fall back to "all"; an id of 12 is sent as "12".
        if(selectedCategory != null && selectedCategory.id != -1) {
            url = ServiceUrls.getRecentTracksUrl(getActivity(), String.valueOf(selectedCategory.id), pageSize, offset);
        } else {
            url = ServiceUrls.getRecentTracksUrl(getActivity(), "all", pageSize, offset);
        }
        return url;
    }
}
