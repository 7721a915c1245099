package com.valtavio.RickWarrenTeachings;

final class Podcast38639$16 implements TrackInfoCallback {
	final Podcast38639 podcast;
	final AudioItem item;

	Podcast38639$16(Podcast38639 paramPodcast38639, AudioItem paramAudioItem) {
		this.podcast = paramPodcast38639;
		this.item = paramAudioItem;
	}

	/**
	 * When no track info is available, artist, album and year are blanked so values from an
	 * earlier track do not show. All fields are set before showDialog(2).
	 */
	@Override
	public final void onDownloadFinished(AudioItem paramTrackInfo) {
		podcast.removeDialog(3);
		Podcast38639.access$4700(podcast);
		podcast.trackInfoTitle = item.title;
		if (paramTrackInfo != null) {
			podcast.trackInfoArtist = paramTrackInfo.artist;
			podcast.trackInfoAlbum = paramTrackInfo.album;
			podcast.trackInfoYear = paramTrackInfo.date;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast38639.access$4500(podcast);
		podcast.trackInfoShowing = true;
		Podcast38639.access$4900(podcast);
		podcast.showDialog(2);
	}
}
