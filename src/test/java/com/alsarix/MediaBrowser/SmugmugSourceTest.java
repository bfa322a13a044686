/*
 * Runs the service jobs of the parent class against a local SmugmugServer that the constructor's
 * factory starts for each account, handing back its base address and its stop method. The own test
 * gives the four files of one album rising modification times, sets the SmugMug sort to date,
 * checks that the album lists all four, and that the clip, once played, carries its file's time as
 * timestamp.
 */
package com.alsarix.MediaBrowser;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.alsarix.MediaBrowser.sources.CloudBrowsing;

import org.junit.Test;
import org.parceler.MediaSource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import standin.SmugmugServer;

/** SmugMug: the folders and albums of the user, an album's images titled by their file names */
public class SmugmugSourceTest extends OAuth1SourceJobs {
    public SmugmugSourceTest() {
        super("SmugMug", "", account -> {
            // Each account gets its own server; the entry pairs its base address with the action
            // that stops it.
            SmugmugServer server = new SmugmugServer(account, 0);
            return Map.entry(server.base(), server::stop);
        });
    }

    @Test
    public void imagesSortByTheirDatesAndAVideoPlaysThroughTheWebServer() throws Exception {
        File holiday = new File(temp.getRoot(), "Ann Example/Holiday"), clip = new File(holiday, "clip.mp4");
        new File(holiday, "sea.jpg").setLastModified(1500000000000L);
        new File(holiday, "alps.jpg").setLastModified(1600000000000L);
        new File(holiday, "beach.jpg").setLastModified(1700000000000L);
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // The clip gets the latest of the four times, so its timestamp differs from every image's.
        clip.setLastModified(1800000000000L);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("sort_smugmug", MediaSource.SORT_DATE).commit();
        addService();
        home.cell("Ann Example").performClick();
        home.waitForTitles("Holiday", "Home");
        home.cell("Holiday").performClick();
        home.waitForTitles("sea.jpg", "alps.jpg", "beach.jpg", "clip.mp4");
        // Waits until the clip's thumbnail is drawn before playing it.
        Background.waitFor(((ImageView) home.cell("clip.mp4").getChildAt(0))::getDrawable);

        // The played item's timestamp equals the modification time set on the clip file, so the
        // date comes through from the server unchanged.
        assertEquals(1800000000000L, CloudBrowsing.playsTheVideo(home.activity, home.cell("clip.mp4"), clip).getCurrentImage().timestamp);
    }
}
