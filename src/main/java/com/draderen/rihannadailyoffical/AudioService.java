/*
 * Plays one location at a time with a single MediaPlayer that is created on the first PLAY request
 * and reused for later ones. Each request resets the player, sets the new source and prepares it
 * asynchronously, and playback starts from the prepared callback. The service is started, not
 * bound, and it releases the player in onDestroy.
 */
package com.draderen.rihannadailyoffical;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's player service. AudioPlaylistManager hands it each playlist it loads or expands; the
 * PLAY action plays the PATH extra, a local file or a remote location, with a MediaPlayer.
 */
public class AudioService extends Service {
    /**
     * The playlist the player serves; static, like AudioPlaylistManager's current playlist.
     */
    private static Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * Null until the first PLAY request and again after onDestroy.
     */
    MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.example.audioapp.AudioService.action.PLAY".equals(intent.getAction())) {
            play(intent.getStringExtra("com.example.audioapp.extra.PATH"));
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Replaces what is playing. Playback starts once the player is prepared; a location that
     * cannot be opened leaves the player idle.
     */
    private void play(String location) {
        if (player == null) {
            player = new MediaPlayer();
            // Playback starts from the prepared callback, so play returns before the source is
            // buffered.
            player.setOnPreparedListener(MediaPlayer::start);
        }
        // reset returns the player to the idle state, which setDataSource needs on a player that
        // was used before.
        player.reset();
        try {
            player.setDataSource(location);
            // Asynchronous preparation keeps the main thread from blocking while a remote source
            // is opened.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started with intents.
        return null;
    }
}
