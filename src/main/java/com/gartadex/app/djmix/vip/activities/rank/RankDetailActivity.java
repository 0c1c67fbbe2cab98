package com.gartadex.app.djmix.vip.activities.rank;

import com.gartadex.app.djmix.vip.activities.BaseOnlinePlaylistDetailActivity;

/**
 * The online playlist screen opened from the trend rows and the charts with the Parcelable
 * EXTRA_PLAYLIST_INFO. BaseOnlinePlaylistDetailActivity does all the work (layout
 * rank_detail_activity, URL by playlist type, list, play button and states).
 */
public class RankDetailActivity extends BaseOnlinePlaylistDetailActivity {
}
