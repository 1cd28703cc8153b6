/*
 * Robolectric tests that drive MainActivity through its buttons, seek bar, key events and
 * lifecycle, with ShadowMediaPlayer giving each bundled asset a fixed length. Each MediaPlayer the
 * app creates is recorded in order, and the helpers always act on the newest one. The main looper
 * is paused, so every step idles it by hand. That runs the clicks' posted work, the progress
 * updates and the track completions at chosen simulated times.
 */
package zenrero.mesuinulife_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Filled by the create listener in creation order, so after a track change the last entry is
     * the new player and earlier ones remain for checks.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Media info and the listener are set before setup(), so the player the activity creates on
     * start already finds its duration and is recorded.
     */
    @Before
    public void startApp() throws IOException {
        // ShadowMediaPlayer stands in for the device's player. Each asset is told apart by its
        // offset in the package: track n lasts n + 4.5 s (5.5 s, 6.5 s, 7.5 s).
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        for (int n = 1; n <= 3; n++) {
            AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(n + ".mp3");
            // The key is the same "offset N" string the transform yields for that asset's
            // descriptor, so a player opened on that file matches this entry.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("offset " + afd.getStartOffset()),
                    new ShadowMediaPlayer.MediaInfo(n * 1000 + 4500, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private MediaPlayer player() {
        // Fails with an index error if the activity has not created a player yet.
        return players.get(players.size() - 1);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling for zero runs only the tasks already due, so work posted by the click is done
        // before the caller asserts.
        idleFor(0);
    }

    /**
     * Advances the paused looper's clock, running delayed tasks such as seek bar updates and
     * end-of-track handling that fall inside the span.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.trackTitletextView)).getText().toString();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekBar1);
    }

    private int playButtonImage() {
        ImageButton button = activity.findViewById(R.id.imgbtn_play);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private void assertTrack(String title, int seconds) {
        assertEquals(title, title());
        // The seek bar counts whole seconds, so a 5500 ms track expects a max of 5.
        assertEquals(seconds, seekBar().getMax());
    }

    @Test
    public void startShowsTrackOneAndItsLength() {
        assertTrack("Morning Tone", 5);
        assertEquals(R.drawable.btn_play, playButtonImage());
        assertFalse(player().isPlaying());
    }

    @Test
    public void playPausesAndResumesWhereItStopped() {
        click(R.id.imgbtn_play);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.btn_stop, playButtonImage());

        idleFor(2000);
        click(R.id.imgbtn_play);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.btn_play, playButtonImage());
        idleFor(1000);
        // Paused at 2000 ms, the extra second of idling must not move the position.
        assertEquals(2000, player().getCurrentPosition());

        click(R.id.imgbtn_play);
        idleFor(1000);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.btn_stop, playButtonImage());
        // Resumed from 2000 ms, one more second gives 3000, so the resume did not rewind.
        assertEquals(3000, player().getCurrentPosition());
    }

    @Test
    public void nextLoadsTheNextTrackKeepsPlayingAndWrapsToTrackOne() {
        click(R.id.imgbtn_play);
        MediaPlayer first = player();
        click(R.id.imgbtn_next);
        assertTrack("Noon Tone", 6);
        // The old player ends up released, not just stopped.
        assertEquals(State.END, shadowOf(first).getState());
        assertTrue(player().isPlaying());

        click(R.id.imgbtn_next);
        assertTrack("Evening Tone", 7);
        click(R.id.imgbtn_next);
        assertTrack("Morning Tone", 5);
    }

    @Test
    public void previousRewindsThenGoesBackButNotBeforeTrackOne() {
        click(R.id.imgbtn_play);
        click(R.id.imgbtn_next);
        idleFor(2000);
        // Two seconds into track two, the first press rewinds to 0 instead of stepping back a
        // track.
        click(R.id.imgbtn_prev);
        assertTrack("Noon Tone", 6);
        assertEquals(0, player().getCurrentPosition());

        click(R.id.imgbtn_prev);
        assertTrack("Morning Tone", 5);
        int created = players.size();
        click(R.id.imgbtn_prev);
        assertTrack("Morning Tone", 5);
        // On track one the press creates no new player, so the count is unchanged.
        assertEquals(created, players.size());
    }

    @Test
    public void seekBarFollowsPlaybackAndMovesThePlayer() {
        click(R.id.imgbtn_play);
        idleFor(3000);
        assertEquals(3, seekBar().getProgress());

        // The listener callbacks are called directly around setProgress to stand in for a user
        // drag. Progress 1 maps to 1000 ms.
        activity.onStartTrackingTouch(seekBar());
        seekBar().setProgress(1);
        activity.onStopTrackingTouch(seekBar());
        idleFor(0);
        assertEquals(1000, player().getCurrentPosition());
    }

    @Test
    public void endOfTrackPlaysTheNextUntilTheLast() {
        click(R.id.imgbtn_play);
        // 5600 ms passes track one's 5500 ms end, so completion should load and play track two.
        idleFor(5600);
        assertTrack("Noon Tone", 6);
        assertTrue(player().isPlaying());

        // 14000 ms covers track two (6500) and track three (7500). After the last track, playback
        // stops without wrapping, and no fourth player is created.
        idleFor(6500 + 7500);
        assertTrack("Evening Tone", 7);
        assertFalse(player().isPlaying());
        assertEquals(3, players.size());
    }

    @Test
    public void infoButtonOpensInfoActivity() {
        click(R.id.imgbtn_info);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
        TextView text = (TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(info.getString(R.string.info_text), text.getText().toString());
    }

    private boolean pressBack() {
        // Calls onKeyDown directly and returns its result, the activity's report of whether it
        // handled the key.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private AlertDialog pressBackWhilePlaying() {
        // Both down and up are dispatched, because the quit prompt is checked after the full key
        // press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("選択してください", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void backKeyWhilePlayingAsksToQuitOrKeepPlaying() {
        click(R.id.imgbtn_play);
        // The negative button keeps the activity open and playing. The positive button below
        // finishes it.
        pressBackWhilePlaying().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertFalse(activity.isFinishing());
        assertTrue(player().isPlaying());

        pressBackWhilePlaying().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyWhenNotPlayingFinishes() {
        assertTrue(pressBack());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingReleasesThePlayer() {
        click(R.id.imgbtn_play);
        // Pausing and stopping come first, then time runs past track one's length so any
        // completion fires before destroy releases the player.
        controller.pause().stop();
        idleFor(5600);
        controller.destroy();
        idleFor(1000);
        assertEquals(State.END, shadowOf(player()).getState());
    }

    @Test
    public void trackListFormatsNumbersAndTimes() {
        TrackList trackList = new TrackList(activity);
        assertEquals("01", trackList.getCurrentNumString(true));
        assertEquals("1", trackList.getCurrentNumString(false));
        // 185 s is 3 × 60 + 5, so it formats as minutes and seconds, each zero-padded to two
        // digits.
        assertEquals("03:05", trackList.transPlayTime(185));

        click(R.id.imgbtn_play);
        idleFor(2000);
        // Track one lasts 5500 ms, which shows as 00:05. After 2000 ms of playback, the position
        // reads 00:02.
        assertEquals("00:05", trackList.getTrackTime(player()));
        assertEquals("00:02", trackList.getPlayingTime(player()));
    }
}
