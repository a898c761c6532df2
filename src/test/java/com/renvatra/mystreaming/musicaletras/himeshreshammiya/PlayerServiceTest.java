/*
 * Checks PlayerService under Robolectric by starting it with a five-track list and then driving it
 * the way a user would. It clicks views inflated from the last foreground notification, advances
 * the main looper clock, sends broadcasts, and binds clients. Every source lasts LENGTH ms, and
 * the helper start reuses one ServiceController so that a second start reaches the same service
 * instance. assertPlays checks that the selected index, the player's data source, the playing
 * state and the last broadcast's "SELECT" all agree. The preview tests register the service's
 * binder so that PreviewActivity's bindService connects.
 */
package com.renvatra.mystreaming.musicaletras.himeshreshammiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * Duration the media info provider gives every source: 180000 ms, three minutes.
     */
    private static final int LENGTH = 180000;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlayerService> controller;
    private PlayerService service;

    @Before
    public void device() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // mediaPlayer is static, so it is cleared to keep one test's player from being seen by the
        // next.
        PlayerService.mediaPlayer = null;
    }

    private void start(int selected, String activity) {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        // The URLs contain a space so that tests can tell whether it was encoded: "online" gets
        // %20, "offline" keeps the raw space.
        for (int i = 0; i < 5; i++)
            songs.add(new ItemListTrack("id" + i, "Song " + i, "http://host/song " + i + ".mp3", "lyrics " + i));
        Intent intent = new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
        // A later start goes through withIntent on the same controller, delivering a second
        // onStartCommand to the existing service instead of creating a new one.
        controller = controller == null
                ? Robolectric.buildService(PlayerService.class, intent).create() : controller.withIntent(intent);
        service = controller.startCommand(0, 1).get();
        // Zero-length idle runs already-posted main-looper tasks without moving the clock.
        idle(Duration.ZERO);
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private View notificationView() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private void press(int button) {
        notificationView().findViewById(button).performClick();
        idle(Duration.ZERO);
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the newest broadcast, so the most recent one with this action wins.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        throw new AssertionError("no broadcast " + action);
    }

    /** The track that plays, as currentSelected, the player's source and the broadcast's "SELECT" see it. */
    private void assertPlays(int track, String action) {
        assertEquals(track, PlayerService.currentSelected);
        assertEquals(DataSource.toDataSource("http://host/song%20" + track + ".mp3"),
                shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(track, lastBroadcast(action).getIntExtra("SELECT", -1));
    }

    private String shownName() {
        return ((TextView) notificationView().findViewById(R.id.player_song_name)).getText().toString();
    }

    private PreviewActivity openPreviewFromNotification() throws Exception {
        // Without this the flags-0 bindService in PreviewActivity would have no binder to connect
        // to.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        // Sending the contentIntent records the started activity, which is then built with that
        // same intent and its extras.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, opened).setup().get();
        idle(Duration.ZERO);
        return activity;
    }

    private static int icon() {
        // Identifies the button's current image by the resource it was loaded from.
        return shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startPlaysTheSelectedTrackUnderItsNotification() {
        start(2, "online");
        assertPlays(2, PlayerService.ACTION_PLAY_START);
        assertEquals("http://host/song%202.mp3", PlayerService.track_url_start);
        // The service posts its foreground notification under id 5.
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Song 2", shownName());
        assertEquals(LENGTH, service.maxDurations());

        start(1, "offline");
        assertEquals(DataSource.toDataSource("http://host/song 1.mp3"),
                shadowOf(PlayerService.mediaPlayer).getDataSource());
    }

    @Test
    public void notificationNextAndPreviousWrapAround() {
        start(4, "online");
        press(R.id.player_next);
        assertPlays(0, PlayerService.ACTION_PLAY_CHANGE);
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals("id0", change.getStringExtra("TRACKID"));
        assertEquals("lyrics 0", change.getStringExtra("LYRICS"));
        assertEquals("Song 0", shownName());

        press(R.id.player_previous);
        assertPlays(4, PlayerService.ACTION_PLAY_CHANGE);
        assertEquals("Song 4", shownName());
    }

    @Test
    public void notificationPauseThenPlayResumesWhereItPaused() throws Exception {
        start(2, "online");
        openPreviewFromNotification();
        // Plays 31000 ms before pausing, so the paused position must be at least that.
        idle(Duration.ofMillis(31000));
        press(R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        int paused = service.currentPositions();
        assertTrue(paused >= 31000);
        View bar = notificationView();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.player_play).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.player_pause).getVisibility());
        assertEquals(R.mipmap.playys, icon());

        // Five paused seconds must not move the position; play resumes at exactly the paused
        // value.
        idle(Duration.ofMillis(5000));
        press(R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(paused, service.currentPositions());
        bar = notificationView();
        assertEquals(View.GONE, bar.findViewById(R.id.player_play).getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.player_pause).getVisibility());
        assertEquals(R.mipmap.pausse, icon());
    }

    @Test
    public void buttonBroadcastWithoutTheTokenIsIgnored() {
        start(1, "online");
        // A pause broadcast that lacks the service's token must not stop playback.
        app.sendBroadcast(new Intent(PlayerService.NOTIFY_PAUSE).setPackage(app.getPackageName()));
        idle(Duration.ZERO);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void aCompletedTrackIsFollowedByTheNextWrappingAfterTheLast() {
        start(3, "online");
        // One LENGTH of idle finishes track 3 and starts 4; a second one finishes 4 and wraps to
        // 0.
        idle(Duration.ofMillis(LENGTH));
        assertPlays(4, PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals("id4", lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED).getStringExtra("TRACKID"));
        idle(Duration.ofMillis(LENGTH));
        assertPlays(0, PlayerService.ACTION_PLAY_COMPLETED);
    }

    @Test
    public void mainPicksTracksInsideTheListAndReportsTheOneThatPlays() {
        // The "main" mode's choice of track is not pinned down; each step only checks that
        // currentSelected, the source and the broadcast agree.
        start(1, "main");
        for (int i = 0; i < 10; i++) {
            press(R.id.player_next);
            assertPlays(PlayerService.currentSelected, PlayerService.ACTION_PLAY_CHANGE);
        }
        idle(Duration.ofMillis(LENGTH));
        assertPlays(PlayerService.currentSelected, PlayerService.ACTION_PLAY_COMPLETED);
    }

    @Test
    public void aSecondStartReplacesTheFirstPlayerAndKeepsOneReceiver() {
        start(0, "online");
        ShadowMediaPlayer first = shadowOf(PlayerService.mediaPlayer);
        start(3, "online");
        // The first start's player must be released (END) once the second start replaces it.
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        press(R.id.player_next);
        assertPlays(4, PlayerService.ACTION_PLAY_CHANGE);
        // A single pause must stop playback; a duplicate receiver reacting twice would toggle it
        // back on.
        press(R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void theNotificationOpensPreviewWhoseButtonTogglesPlayback() throws Exception {
        start(1, "online");
        PreviewActivity preview = openPreviewFromNotification();
        assertEquals("lyrics 1", ((TextView) preview.findViewById(R.id.preview_lyrics)).getText().toString());
        PreviewActivity.playPauseButton.performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        PreviewActivity.playPauseButton.performClick();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void aBoundClientSeeksAndChangesTrack() {
        start(0, "online");
        // Calls the service's methods directly through its binder, as a bound client would.
        PlayerService bound = ((PlayerService.PlayerBinder) service.onBind(null)).getService();
        bound.seekPosition(60000);
        idle(Duration.ofMillis(1000));
        // Seeking to 60000 and then playing for 1000 ms gives 61000.
        assertEquals(61000, bound.currentPositions());
        bound.changeTrack(2);
        idle(Duration.ZERO);
        assertPlays(2, PlayerService.ACTION_PLAY_CHANGE);
        assertEquals("Song 2", shownName());
    }

    @Test
    public void destroyReleasesThePlayerAndUnregistersTheReceiver() {
        start(0, "online");
        ShadowMediaPlayer player = shadowOf(PlayerService.mediaPlayer);
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        // No receiver may remain for the notification actions after destroy.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(PlayerService.NOTIFY_NEXT)).isEmpty());
    }
}
