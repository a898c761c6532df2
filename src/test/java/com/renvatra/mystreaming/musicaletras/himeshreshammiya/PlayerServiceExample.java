/*
 * Runs PlayerService under Robolectric from the command line and prints its state after each step.
 * It parses a pipe-separated playlist file into ItemListTrack objects and starts the service with
 * a start intent. It then replays a comma-separated list of words, each either a notification
 * button click or "end", which advances the main looper to the track's end. After every step,
 * report prints the selection, the shown name, the URL, the playing state, the position and any
 * new broadcasts carrying "SELECT". The broadcastsSeen counter carries across reports so that each
 * broadcast is printed only once.
 */
package com.renvatra.mystreaming.musicaletras.himeshreshammiya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the host's part for PlayerService under Robolectric, as an app screen and
 * Android would. Reads -Dplaylist (id|name|url|lyrics a line), starts the service with -Dselected
 * and -Dactivity, presses the notification buttons named in -Dpress and prints each step.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Index into the app's growing broadcast list; everything below it has already been printed.
     */
    private int broadcastsSeen;

    /**
     * Runs the test through JUnitCore outside a test runner, prints failure traces, and exits with
     * 1 if anything failed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PlayerServiceExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("playlist", "songs.txt")))) {
            // A limit of 4 keeps any '|' inside the lyrics field; lines with fewer than four
            // fields are silently skipped.
            String[] fields = line.split("\\|", 4);
            if (fields.length == 4)
                songs.add(new ItemListTrack(fields[0], fields[1], fields[2], fields[3]));
        }
        // The device: every source lasts 180000 ms and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));

        Intent intent = new Intent(app, PlayerService.class)
                .putExtra("SONGS", songs)
                .putExtra("SELECTED", Integer.parseInt(System.getProperty("selected", "0")))
                .putExtra("ACTIVITY", System.getProperty("activity", "online"));
        // Flags 0 and start id 1 are passed to onStartCommand, as for a first start.
        PlayerService service = Robolectric.buildService(PlayerService.class, intent)
                .create().startCommand(0, 1).get();
        // Runs work posted to the main looper during start, such as preparation, before the first
        // report.
        shadowOf(Looper.getMainLooper()).idle();
        report("start", service);

        // An empty -Dpress still splits into one empty word, which is reported as unknown and
        // skipped.
        for (String word : System.getProperty("press", "").split(",")) {
            if (word.equals("end")) {
                // Advances the clock by the remaining playback time, e.g. position 31000 of 180000
                // idles 149000 ms, so completion fires.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                        service.maxDurations() - service.currentPositions()));
            } else if (buttonId(word) != 0) {
                // The view is rebuilt from the latest notification each time, so a click always
                // reaches the service's current buttons.
                notificationView(service).findViewById(buttonId(word)).performClick();
            } else {
                System.out.println(word + ": unknown word, skipped");
                // Unknown words skip the idle and the report.
                continue;
            }
            shadowOf(Looper.getMainLooper()).idle();
            report(word, service);
        }
    }

    /**
     * Returns 0 for unknown words, which the caller treats as "not a button".
     */
    private static int buttonId(String word) {
        switch (word) {
            case "previous": return R.id.player_previous;
            case "play": return R.id.player_play;
            case "pause": return R.id.player_pause;
            case "next": return R.id.player_next;
            case "close": return R.id.player_close;
            default: return 0;
        }
    }

    /** The service's current notification, laid out as the system would show it. */
    private View notificationView(PlayerService service) {
        // Inflates the notification's RemoteViews into a throwaway FrameLayout so its views can be
        // searched and clicked.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    private void report(String word, PlayerService service) {
        StringBuilder sent = new StringBuilder();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only broadcasts sent since the last report that carry "SELECT" are listed.
        for (Intent broadcast : broadcasts.subList(broadcastsSeen, broadcasts.size())) {
            if (broadcast.hasExtra("SELECT"))
                sent.append(' ').append(broadcast.getAction())
                        .append(" SELECT=").append(broadcast.getIntExtra("SELECT", -1));
        }
        broadcastsSeen = broadcasts.size();
        // The selection, URL and player are read from PlayerService's static fields rather than
        // from the instance.
        System.out.println(word + ": selected=" + PlayerService.currentSelected
                + " name=" + ((TextView) notificationView(service).findViewById(R.id.player_song_name)).getText()
                + " url=" + PlayerService.track_url_start
                + " playing=" + PlayerService.mediaPlayer.isPlaying()
                + " position=" + service.currentPositions() + "ms"
                + " broadcasts:" + sent);
    }
}
