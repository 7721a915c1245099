package com.valtavio.RickWarrenTeachings;

final class Podcast38639$17 implements Runnable {
	final Podcast38639 podcast;
	final AudioItem item;

	Podcast38639$17(Podcast38639 paramPodcast38639, AudioItem paramAudioItem) {
		this.podcast = paramPodcast38639;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast38639.access$4700(podcast);
		Podcast38639.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast38639.access$4500(podcast);
		podcast.trackInfoShowing = true;
		podcast.showDialog(2);
	}
}
