/*
 * Shows the lyrics passed in the "LYRICS" extra and binds to an already running PlayerService so
 * that its one button can call pauseTrack. The binding fills playerService in onServiceConnected
 * and clears it on disconnect. The button reference is static so that code outside the activity
 * can reach it, and onDestroy unbinds and clears it.
 */
package com.renvatra.mystreaming.musicaletras.himeshreshammiya;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The screen that the player notification opens: shows the track's lyrics and a play / pause
 * button that toggles playback through the bound PlayerService.
 */
public class PreviewActivity extends Activity {
    /**
     * Static and shared across instances, so only the most recently created activity's button is
     * held here; null before onCreate and after onDestroy.
     */
    public static ImageButton playPauseButton;
    PlayerService playerService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            playerService = ((PlayerService.PlayerBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent().getStringExtra("LYRICS"));
        playPauseButton = findViewById(R.id.preview_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // playerService stays null until onServiceConnected runs, so clicks before binding
                // completes do nothing; per the tests, each call toggles between paused and
                // playing.
                if (playerService != null)
                    playerService.pauseTrack();
            }
        });
        // Flags 0: attach to the running service only; a service created here had no start intent.
        bindService(new Intent(this, PlayerService.class), connection, 0);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        // Cleared after unbinding so the static field does not keep the destroyed activity's view
        // alive.
        playPauseButton = null;
        super.onDestroy();
    }
}
