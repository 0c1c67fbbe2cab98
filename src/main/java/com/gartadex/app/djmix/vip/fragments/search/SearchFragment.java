/*
 * Search screen that posts the typed query to the search URL as paged requests through
 * PagedTrackListFragment. performSearch hides the keyboard, empties the list, stores the text and
 * calls retry only when it is non-empty; getRequestBody then builds JSON from pageSize, offset and
 * the stored query. Pull-to-refresh is turned off, the keyboard is forced open when the views are
 * set up and hidden again on pause.
 */
package com.gartadex.app.djmix.vip.fragments.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.adapters.TrackSearchAdapter;
import com.gartadex.app.djmix.vip.fragments.PagedTrackListFragment;
import com.gartadex.app.djmix.vip.utils.ServiceUrls;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends PagedTrackListFragment {

	private String query;
	private TrackSearchAdapter adapter;
	private EditText searchInput;
	private ImageView clearButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter wraps the inherited tracks list, so clearing tracks in performSearch empties
		// what the adapter shows.
		adapter = new TrackSearchAdapter(tracks);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search, container, false);

		// init recycler view
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
		recyclerView.setHasFixedSize(true);

		// Linear recycler
		layoutManager = new LinearLayoutManager(getActivity(),
				LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);

		// recycler view adapter
		recyclerView.setAdapter(adapter);

		return view;
	}

	@Override
	protected boolean isRefreshable() {
		return false;
	}

	@Override
	protected String getHttpMethod() {
		return "POST";
	}

	@Override
	protected String getRequestBody() {
		// Returns an empty body if building the JSON throws. With pageSize 20, offset 40 and query
		// "house" the body carries limit 20, skip 40 and query "house".
		String requestBody = "";
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("limit", pageSize);
			jsonObject.put("skip", offset);
			// Before the first search query is null, and JSONObject.put with a null value leaves
			// the key out of the body.
			jsonObject.put("query", query);
			requestBody = jsonObject.toString();
		} catch (JSONException e) {
		}
		return requestBody;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupViews(view);
		// The error layout is hidden before the connection check runs.
		getView().findViewById(R.id.layoutError).setVisibility(View.GONE);
		checkNetworkConnection();
	}

	@Override
	protected void setupViews(View view) {
		super.setupViews(view);
		// get search text box
		searchInput = (EditText) view.findViewById(R.id.edtSearch);
		// get remove button
		clearButton = (ImageView) view
				.findViewById(R.id.imgSearchRemoveText);
		// set event action press Enter button on keyboard
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the keyboard's search action starts a search; any other action returns
				// false so default handling goes on.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch();
					return true;
				}
				return false;
			}
		});
		// set event action press clear button
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the text box is emptied; the results shown stay until the next search.
				searchInput.setText("");
			}
		});

		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard as soon as the views are set up; onPause and
		// performSearch hide it again.
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				0);
	}

	@Override
	public void onPause() {
		super.onPause();
		InputMethodManager input = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		input.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
	}

	public void performSearch() {
		// hide keyboard
		InputMethodManager input = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		input.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		// Clear tracks
		tracks.clear();
		// The list is emptied and redrawn before the query is read, so an empty query leaves a
		// blank list and sends no request.
		recyclerView.getAdapter().notifyDataSetChanged();
		// call refresh list
		query = searchInput.getText().toString();
		if (!TextUtils.isEmpty(query)) {
			retry();
		}
	}

	@Override
	protected String getUrl() {
		return ServiceUrls.getSearchTrackUrl(getActivity());
	}
}
