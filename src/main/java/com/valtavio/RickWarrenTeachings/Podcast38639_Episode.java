/*
 * The same episode screen as Podcast38637_Episode, aimed at the Podcast38639 list by overriding
 * only which playlist manager it reads and which list it names as parent.
 */
package com.valtavio.RickWarrenTeachings;

/**
 * One episode of the Podcast38639 list, shown as Podcast38637_Episode shows its own.
 */
public class Podcast38639_Episode extends Podcast38637_Episode {

    @Override
    protected Playlist getHandedPlaylist() {
        return Podcast38639_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected String getListClassName() {
        return "com.valtavio.RickWarrenTeachings.Podcast38639";
    }
}
