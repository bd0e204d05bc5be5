package com.Talvirex.duetrhomairamaoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /** Handed over by the playlist managers on their worker threads, for the service to pick up. */
    private static volatile Playlist loadedPlaylist;
    private static volatile Playlist expandedPlaylist;

    /** A playlist manager has loaded this playlist from its file. */
    static void playlistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** A playlist manager has expanded this playlist (the list as it was before expanding). */
    static void playlistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static Playlist getExpandedPlaylist() {
        return expandedPlaylist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
