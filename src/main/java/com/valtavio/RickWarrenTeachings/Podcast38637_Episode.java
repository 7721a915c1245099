/*
 * Shows one podcast episode on a detail screen. onCreate takes the list that the list screen left
 * in the playlist manager and picks the item at the intent's index. It then fills the title, date
 * and description views from that item. getHandedPlaylist and getListClassName are the two hooks a
 * subclass overrides to aim the same screen at another list. The remaining overrides tell the base
 * activity how to treat this screen.
 */
package com.valtavio.RickWarrenTeachings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

/**
 * One episode of the Podcast38637 list: its title, date and description. The list is handed over
 * through the playlist manager, the index as "TRACK_INDEX".
 */
public class Podcast38637_Episode extends AndromoActivity {

    protected Playlist getHandedPlaylist() {
        return Podcast38637_PlaylistManager.getCurrentPlaylist();
    }

    protected String getListClassName() {
        return "com.valtavio.RickWarrenTeachings.Podcast38637";
    }

    /**
     * Set only in onCreate; stays null when the playlist or the indexed item is missing.
     */
    private AudioItem item;

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_episode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Playlist playlist = getHandedPlaylist();
        // The index defaults to -1 when the extra is absent, and a null playlist skips the lookup,
        // so item is then null.
        item = (playlist != null) ? playlist.getItem(getIntent().getIntExtra("TRACK_INDEX", -1)) : null;
        // Without an item the screen closes before any view is filled, so every later line can
        // rely on item being set.
        if (item == null) {
            finish();
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(item.title);
        }
        setTitle(item.title);
        ((TextView) findViewById(R.id.episode_title)).setText(item.title);
        TextView dateView = (TextView) findViewById(R.id.episode_date);
        // An empty date string hides the date view instead of being parsed.
        if (item.date.length() > 0) {
            dateView.setText(DateUtils.formatDateTime(this, DateParser.parse(item.date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        } else {
            dateView.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.episode_description)).setText(Html.fromHtml(item.description));
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The list named by getListClassName is the only parent, so a subclass's parent follows
        // its own list.
        return new String[] {getListClassName()};
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // item is null when onCreate closed the screen early, so analytics then get an empty
        // title.
        return (item != null) ? item.title : "";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
}
