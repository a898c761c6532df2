/*
 * Plays a list of tracks in a foreground service and drives it from a custom notification.
 * onStartCommand takes the song list, the selected index and a source tag, builds the notification
 * in noti, and starts a MediaPlayer that is prepared asynchronously. When a track completes,
 * onCompletion moves to the next track, or to a random one for the "main" tag, and builds a new
 * player. Notification buttons send broadcasts limited to this package and carrying a per-instance
 * token; playerReceiver checks the token, then calls pauseTrack or changeTrack. Player, list,
 * index and duration live in static fields so other screens can read them, and bound clients reach
 * the instance through PlayerBinder.
 */
package com.renvatra.mystreaming.musicaletras.himeshreshammiya;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener{
    /**
     * Shared through a static field; every track change releases this instance and assigns a new
     * one, so any reference kept from earlier points at a released player.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Replaced as a whole by each onStartCommand from the "SONGS" extra; currentSelected indexes
     * into it.
     */
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    final IBinder mBinder = new PlayerBinder();
    /**
     * Index of the current track in songArray; next, previous and completion wrap it between 0 and
     * size-1.
     */
    public static int currentSelected;
    /**
     * Duration in milliseconds of the last prepared track, written in the prepared callbacks; it
     * stays 0 until the first track is prepared, so maxDurations returns 0 before then.
     */
    public static int durt = 0;
    public static String track_url_start;
    /**
     * Source tag from the starting intent: "offline" plays the URL unchanged, "main" makes track
     * changes and completions pick a random index, and any other value encodes spaces as %20 and
     * keeps list order.
     */
    public static String currentActivity;
    public static String trackID;
    RemoteViews contentView;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Notification button actions; onCreate registers playerReceiver for exactly these five.
     */
    public static final String NOTIFY_PREVIOUS =
            "com.renvatra.mystreaming.musicaletras.himeshreshammiya.PlayerServicemusicplayer.previous";
    public static final String NOTIFY_CLOSE =
            "com.renvatra.mystreaming.musicaletras.himeshreshammiya.PlayerServicemusicplayer.close";
    public static final String NOTIFY_PAUSE =
            "com.renvatra.mystreaming.musicaletras.himeshreshammiya.PlayerServicemusicplayer.pause";
    public static final String NOTIFY_NEXT =
            "com.renvatra.mystreaming.musicaletras.himeshreshammiya.PlayerServicemusicplayer.next";
    public static final String NOTIFY_PLAY =
            "com.renvatra.mystreaming.musicaletras.himeshreshammiya.PlayerServicemusicplayer.play";

    /**
     * Broadcasts to the UI; each carries the new index under "SELECT".
     */
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public static final String ACTION_PLAY_COMPLETED =
            "com.renvatra.mystreaming.musicaletras.himeshreshammiya.PlayerService.ACTION_PLAY_COMPLETED";

    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String INTENT_BASE_NAME = "com.renvatra.mystreaming.musicaletras.himeshreshammiya.PlayerService";

    private static final String EXTRA_NOTIFY_TOKEN = INTENT_BASE_NAME + ".NOTIFY_TOKEN";
    /**
     * Built from two random longs in hex, so at most 32 hex digits, and new for each service
     * instance; the receiver drops any broadcast that does not carry this exact value.
     */
    private final String notifyToken = Long.toHexString(new SecureRandom().nextLong())
            + Long.toHexString(new SecureRandom().nextLong());


    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer)
            mediaPlayer.start();
    }


    /**
     * Expects the extras "SONGS" (a serializable ArrayList), "SELECTED" (default 0) and
     * "ACTIVITY"; if the list or the tag is missing, this throws. START_NOT_STICKY means the
     * system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //get value
        songArray = (ArrayList<ItemListTrack>)
                intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");

        // Removes the previous foreground notification before noti builds a fresh one for the new
        // list.
        stopForeground(true);

        // Example: "My Song.mp3" becomes "My%20Song.mp3"; for the "offline" tag the next statement
        // overwrites it with the raw URL.
        track_url_start = songArray.get(currentSelected).getTrackUrl().
                replaceAll(" ", "%20");


        if (currentActivity.equals("offline"))
            track_url_start = songArray.get(currentSelected).getTrackUrl();


        // Announces the new index to listeners before playback is set up.
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);
        noti(songArray, currentSelected);

        // Stops and frees any player left from an earlier start, so two players never sound at
        // once.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setOnCompletionListener(this);

        // A freshly constructed player is not playing, so this branch always runs.
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // prepareAsync returns at once; playback starts only in the prepared listener, and
                // durt is valid only after that.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }

                });
            } catch (Exception e) {
            }
        }


        return Service.START_NOT_STICKY;
    }

    /**
     * Toggles playback through mPausePlay, resuming from the current position, then sets the icon
     * of PreviewActivity's static button: "pausse" when the track is now playing, "playys" when it
     * is now paused. Does nothing when no player exists.
     */
    public void pauseTrack() {
        Drawable pl;
        Resources res = getResources();
        if (mediaPlayer != null) {

            if (mPausePlay(currentPositions())) {
                // The getDrawable overload that takes a theme exists from API 21; older versions
                // use the one-argument form.
                if (android.os.Build.VERSION.SDK_INT >=
                        android.os.Build.VERSION_CODES.LOLLIPOP) {
                    pl = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());

                } else {
                    pl = res.getDrawable(R.mipmap.pausse);
                }

                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(pl);
                }


            } else {
                if (android.os.Build.VERSION.SDK_INT >=
                        android.os.Build.VERSION_CODES.LOLLIPOP) {
                    pl = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    pl = res.getDrawable(R.mipmap.playys);
                }
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(pl);
                }


            }
        }

    }

    /*
    Change track to the given position (a random one when started from "main")
     */
    public void changeTrack(int position) {
        // Under "main" the given position is replaced by a random index in [0, size), so the
        // caller's choice, including the wrapped next/previous index, does not decide the track;
        // nextInt throws on an empty list.
        currentSelected = position;

        if (currentActivity.equals("main")) {
            Random r = new Random();
            int randomIndex = r.nextInt(songArray.size());
            currentSelected = randomIndex;

        }

        if (currentActivity.equals("offline"))
            track_url_start = songArray.get(currentSelected).getTrackUrl();

        else
            track_url_start = songArray.get(currentSelected).getTrackUrl().
                    replaceAll(" ", "%20");

        //update broadcast here , sending the track position and lyrics

        Intent intent = new Intent();
        // Unlike the completion broadcast, this one also carries the lyrics, so the preview screen
        // can update its text.
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);


        // The old player is stopped and released before it is replaced, so its resources are
        // freed.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

        }

        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }

                });
            } catch (Exception e) {
            }
        }

        // Only updates the notification title when noti has already created the builder; calling
        // startForeground with the same id 5 replaces the notification on screen.
        if (notificationBuilder != null) {
            notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,
                    songArray.get(currentSelected).
                            getTrackName());
            startForeground(5, notificationBuilder.build());
        }
    }

    /**
     * Returns true when it resumed playback, after seeking to position, and false when it paused;
     * pauseTrack passes the current position, so resuming continues where playback stopped.
     */
    public boolean mPausePlay(int position) {
        boolean go;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();

            go = false;
        } else {
            mediaPlayer.seekTo(position);

            mediaPlayer.start();
            return true;
        }

        return go;
    }

    /**
     * Also starts playback, so seeking while paused resumes the track.
     */
    public void seekPosition(int position) {
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }

    public int maxDurations() {
        return durt;
    }

    /**
     * Needs an existing player; with mediaPlayer null the call throws.
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Clients that bind get PlayerBinder and call getService to reach this instance.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Wraps at the end: with 5 songs and index 4, the next index is 0; under "main" the random
        // pick below overrides this.
        if (currentSelected == songArray.size() - 1)
            currentSelected = 0;
        else
            currentSelected++;

        if (currentActivity.equals("main")) {
            // get random number from 0 to the last index of the current array
            Random r = new Random();
            int randomIndex = r.nextInt(songArray.size());
            currentSelected = randomIndex;
        }

        if (currentActivity.equals("offline"))
            track_url_start = songArray.get(currentSelected).getTrackUrl();

        else
            track_url_start = songArray.get(currentSelected).getTrackUrl().
                    replaceAll(" ", "%20");

        // Carries SELECT and TRACKID but no lyrics.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);


        // mp is the finished player; it is stopped and released before the next one is created.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

        }

        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }

                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops only a playing player, then always releases it and clears the field.
     */
    private void release() {
        if (mediaPlayer != null) {

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;

        }
    }


    /**
     * Frees the player and unregisters the receiver that onCreate registered.
     */
    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

        }

        if (playerReceiver != null)
            unregisterReceiver(playerReceiver);


        super.onDestroy();
    }

    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //handles the notification button intents
            if (intent.getAction() == null
                    || !notifyToken.equals(intent.getStringExtra(EXTRA_NOTIFY_TOKEN))) {
                // Ignores broadcasts that have no action or lack the matching token, so the same
                // action string sent from elsewhere has no effect.
                return;
            }
            // Shows the pause button and hides the play button; pauseTrack toggles according to
            // the player's actual state, not according to which button was pressed.
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.GONE);

                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,
                        songArray.get(currentSelected).
                                getTrackName());
                startForeground(5, notificationBuilder.build());

            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,
                        songArray.get(currentSelected).
                                getTrackName());
                startForeground(5, notificationBuilder.build());

            } else if (intent.getAction().equals(NOTIFY_NEXT)) {

                // Next wraps from the last index to 0; changeTrack may still swap in a random
                // index under "main".
                if (currentSelected == songArray.size() - 1)
                    currentSelected = 0;
                else
                    currentSelected = currentSelected + 1;
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,
                        songArray.get(currentSelected).
                                getTrackName());
                startForeground(5, notificationBuilder.build());
            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole process at once, so onDestroy and its cleanup do not run.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // Previous wraps from 0 to the last index.
                if (currentSelected == 0)
                    currentSelected = songArray.size() - 1;
                else
                    currentSelected = currentSelected - 1;
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,
                        songArray.get(currentSelected).
                                getTrackName());
                startForeground(5, notificationBuilder.build());
            }
        }
    };

    /**
     * Returned from onBind; it gives bound clients a direct reference to the running service.
     */
    public class PlayerBinder extends Binder {

        PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        /**
         * receive the notification button intents
         */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);

        // Must run before noti attaches the button intents, otherwise clicks would arrive with no
        // receiver registered.
        registerReceiver(playerReceiver, intentFilter);
    }

    public void noti(final ArrayList<ItemListTrack> searchArray, final int position) {

        // Tapping the notification opens PreviewActivity at this position; request code 0 with
        // FLAG_UPDATE_CURRENT replaces the extras of any earlier intent, so it always opens the
        // latest track.
        Intent intent = new Intent(PlayerService.this, PreviewActivity.class);
        intent.putExtra("SELECT", position);
        intent.putExtra("LYRICS", searchArray.
                get(position).getTrackLyrics());
        intent.putExtra("NOTI", "notification");
        PendingIntent pendingIntent = PendingIntent.
                getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A new RemoteViews is built on each call; setListeners attaches the button intents to it
        // below.
        contentView = new RemoteViews(getApplicationContext().
                getPackageName(), R.layout.player_small_notification);


        notificationBuilder = new NotificationCompat.Builder(PlayerService.this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(searchArray.get(position).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setCustomContentView(contentView);


        notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,
                searchArray.get(position).
                        getTrackName());
        setListeners(contentView);

        // Every startForeground call in this class uses id 5, so each update replaces this one
        // notification rather than adding another.
        startForeground(5, notificationBuilder.build());
    }

    private Intent notifyIntent(String action) {
        // Setting the package limits delivery to this app, and the token extra lets playerReceiver
        // accept the broadcast.
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_NOTIFY_TOKEN, notifyToken);
        return intent;
    }

    /**
     * set listeners for the notification buttons
     */
    public void setListeners(RemoteViews rView) {
        try {

            // All five use request code 0, but their different actions keep them distinct
            // PendingIntents; FLAG_UPDATE_CURRENT refreshes the token extra of each.
            PendingIntent pendingPrevious = PendingIntent.getBroadcast(getApplicationContext(),
                    0, notifyIntent(NOTIFY_PREVIOUS), PendingIntent.FLAG_UPDATE_CURRENT);
            rView.setOnClickPendingIntent(R.id.player_previous, pendingPrevious);

            PendingIntent pendingClose = PendingIntent.getBroadcast(getApplicationContext(),
                    0, notifyIntent(NOTIFY_CLOSE), PendingIntent.FLAG_UPDATE_CURRENT);
            rView.setOnClickPendingIntent(R.id.player_close, pendingClose);

            PendingIntent pendingPause = PendingIntent.getBroadcast(getApplicationContext(),
                    0, notifyIntent(NOTIFY_PAUSE), PendingIntent.FLAG_UPDATE_CURRENT);
            rView.setOnClickPendingIntent(R.id.player_pause, pendingPause);

            PendingIntent pendingNext = PendingIntent.getBroadcast(getApplicationContext(),
                    0, notifyIntent(NOTIFY_NEXT), PendingIntent.FLAG_UPDATE_CURRENT);
            rView.setOnClickPendingIntent(R.id.player_next, pendingNext);


            PendingIntent pendingPlay = PendingIntent.getBroadcast(getApplicationContext(),
                    0, notifyIntent(NOTIFY_PLAY), PendingIntent.FLAG_UPDATE_CURRENT);
            rView.setOnClickPendingIntent(R.id.player_play, pendingPlay);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
