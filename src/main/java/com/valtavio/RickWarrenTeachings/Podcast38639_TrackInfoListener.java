/*
 * Receives fetched tags for one item and fills the Podcast38639 screen's track-info fields before
 * showing the dialog. Artist, album and year come from the fetched info, while title and
 * description always come from the item itself.
 */
package com.valtavio.RickWarrenTeachings;

final class Podcast38639_TrackInfoListener implements TrackInfoCallback {
	final Podcast38639 podcast;
	final AudioItem item;

	Podcast38639_TrackInfoListener(Podcast38639 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * When no track info is available, artist, album and year are blanked so values from an
	 * earlier track do not show. All fields are set before showDialog(DIALOG_TRACK_INFO).
	 */
	@Override
	public final void onDownloadFinished(AudioItem info) {
		// The progress dialog is removed and trackInfoTask cleared first, so the screen stops
		// treating a fetch as running.
		podcast.removeDialog(Podcast38639.DIALOG_GETTING_TRACK_INFO);
		podcast.trackInfoTask = null;
		podcast.trackInfoTitle = item.title;
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.date;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// Shoutcast text is always blanked on this path, whatever the fetched info holds.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.trackInfoShowing = true;
		podcast.pendingTrackItem = null;
		podcast.showDialog(Podcast38639.DIALOG_TRACK_INFO);
	}
}
