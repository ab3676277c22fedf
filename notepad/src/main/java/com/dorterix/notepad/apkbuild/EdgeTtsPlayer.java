package com.dorterix.notepad.apkbuild;

import android.app.Activity;

/**
 * The builder's voice preview: the book viewer's Edge player, reporting the played clip's
 * length in milliseconds and errors as a code ("fetch" or "play") with a message.
 */
public class EdgeTtsPlayer {

    public interface Listener {
        void onDone(String duration);

        void onError(String code, String message);
    }

    private final com.dorterix.notepad.bookviewer.EdgeTtsPlayer player;

    public EdgeTtsPlayer(Activity activity, final Listener listener) {
        player = new com.dorterix.notepad.bookviewer.EdgeTtsPlayer(activity,
                new com.dorterix.notepad.bookviewer.EdgeTtsPlayer.Listener() {
                    @Override
                    public void onDone(String id) {
                        listener.onDone(String.valueOf(player.durationMs()));
                    }

                    @Override
                    public void onError(String id, String error) {
                        int colon = error.indexOf(':');
                        listener.onError(error.substring(0, colon), error.substring(colon + 1).trim());
                    }
                });
    }

    /** rate is the prosody rate ("+20%"); rateNum, the same as a factor, stands in when it is empty. */
    public void speak(String text, String voice, String rate, float rateNum) {
        if (rate == null || rate.isEmpty()) player.speak("preview", text, voice, rateNum);
        else player.speak("preview", text, voice, rate);
    }

    public void prefetch(String text, String voice, String rate, float rateNum) {
        if (rate == null || rate.isEmpty()) player.prefetch("preview", text, voice, rateNum);
        else player.prefetch("preview", text, voice, rate);
    }

    public void stop() {
        player.stop();
    }
}
