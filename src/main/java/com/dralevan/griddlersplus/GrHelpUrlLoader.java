/*
 * Player listener that, once a YouTube player is ready, loads the video named by the "url" field
 * of one Firestore document; GrHelpView creates one for each listed video.
 */
package com.dralevan.griddlersplus;

import com.google.firebase.firestore.DocumentSnapshot;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

public class GrHelpUrlLoader extends AbstractYouTubePlayerListener {

    public final DocumentSnapshot entry;
    public final GrHelpView view;

    public GrHelpUrlLoader(GrHelpView view, DocumentSnapshot entry) {
        this.entry = entry;
        this.view = view;
    }

    @Override
    public void onReady(final YouTubePlayer youTubePlayer) {
        // The second argument starts playback at 0 seconds.
        youTubePlayer.loadVideo(entry.getString("url"), 0);
    }
}
