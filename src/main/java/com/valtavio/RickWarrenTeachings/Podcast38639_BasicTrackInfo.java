/*
 * Runnable that closes the progress dialog and opens the track-info dialog using only the item's
 * own title and description, with artist, album, year and shoutcast blanked. It clears
 * trackInfoTask and pendingTrackItem first, so the screen no longer sees a fetch in flight.
 */
package com.valtavio.RickWarrenTeachings;

final class Podcast38639_BasicTrackInfo implements Runnable {
	final Podcast38639 podcast;
	final AudioItem item;

	Podcast38639_BasicTrackInfo(Podcast38639 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast38639.DIALOG_GETTING_TRACK_INFO);
		podcast.trackInfoTask = null;
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The dialog text starts scrolled to the top.
		podcast.trackInfoScrollY = 0;
		podcast.trackInfoShowing = true;
		podcast.showDialog(Podcast38639.DIALOG_TRACK_INFO);
	}
}
