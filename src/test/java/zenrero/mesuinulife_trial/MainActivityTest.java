package zenrero.mesuinulife_trial;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTrackOneAndItsLength() {
        // ShadowMediaPlayer stands in for the device's player: every track lasts 5 s.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView title = activity.findViewById(R.id.trackTitletextView);
        assertEquals("Morning Tone", title.getText().toString());
        SeekBar seekBar = activity.findViewById(R.id.seekBar1);
        assertEquals(5, seekBar.getMax());
    }
}
