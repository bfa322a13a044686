/*
 * Checks BitmapLoaderAsyncTask under Robolectric with native graphics, on real files made in a
 * temporary folder. Each test writes a file and finds its MediaItem by listing the parent folder
 * through the source that wq.sourceFor returns. It then starts a load and blocks in
 * Background.waitFor until the callback has stored the image and the error. The JPEG test checks
 * scaling, EXIF rotation and tags, and that a display load leaves the cached bitmap unrecycled.
 * The video test checks a thumbnail taken from a registered frame.
 */
package com.alsarix.MediaBrowser.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;

import com.alsarix.MediaBrowser.Background;
import com.alsarix.MediaBrowser.MediaBrowserApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.parceler.ExifImage;
import org.parceler.LoadRequest;
import org.parceler.LoadedImage;
import org.parceler.MediaItem;
import org.parceler.MediaFolder;
import org.parceler.MediaSource;
import org.parceler.wq;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoaderAsyncTaskTest {
    /**
     * Each test gets a fresh directory, so a listing made by itemOf holds only the files that test
     * created.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A bitmap, red on its left half and blue on its right half */
    private static Bitmap redBlue(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        // The blue fill already covers everything, and the clip limits the red fill to the left
        // half; for width 400, red covers x 0 to 199 and blue covers x 200 to 399.
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.RED);
        return bitmap;
    }

    /**
     * Finds the item by an exact title match with the file name, so the file must sit directly in
     * the folder that is listed; an unlisted file fails the test with AssertionError.
     */
    private MediaItem itemOf(File file) throws Exception {
        Uri uri = Uri.fromFile(file.getParentFile());
        MediaSource source = wq.sourceFor(uri);
        MediaFolder folder = source.listChildren(null, uri, LoadRequest.DEFAULT, false);
        for (MediaItem item : folder.children)
            if (item.title.equals(file.getName()))
                return item;
        throw new AssertionError(file + " not listed");
    }

    private Object[] load(MediaItem item, Point size, int flags) {
        AtomicReference<Object[]> done = new AtomicReference<>();
        new BitmapLoaderAsyncTask(item, size, flags, null, new BitmapLoaderAsyncTask.Callback() {
            @Override
            public void onLoadComplete(BitmapLoaderAsyncTask task, LoadedImage image, Exception e) {
                // The image is retained inside the callback so the test holds a reference of its
                // own; the display load in the JPEG test gives it back with release().
                if (image != null)
                    image.retain();
                done.set(new Object[]{image, e});
            }
        });
        // done stays null until the callback has run, so a non-null array marks completion; its
        // first slot is the image and its second is the error.
        return Background.waitFor(done::get);
    }

    @Test
    public void aJpegLoadsAtTheAskedSizeTurnedByItsExif() throws Exception {
        File jpeg = temp.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            redBlue(400, 200).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // EXIF orientation 6 is a quarter turn clockwise, which the pixel checks below rely on.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.setAttribute(ExifInterface.TAG_MAKE, "Canon");
        exif.setAttribute(ExifInterface.TAG_MODEL, "EOS 5D");
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
        exif.saveAttributes();

        // The 400x200 picture turned upright is 200x400; fitting it into 100x100 scales it by a
        // quarter, giving the 50x100 asserted below.
        Object[] result = load(itemOf(jpeg), new Point(100, 100), 17);
        assertNull(result[1]);
        ExifImage image = (ExifImage) result[0];
        Bitmap bitmap = image.getBitmap();
        assertEquals(50, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        // turned a quarter clockwise: the red left half is on top now
        assertTrue(Color.red(bitmap.getPixel(25, 20)) > 200 && Color.blue(bitmap.getPixel(25, 20)) < 60);
        // At y 80 of a 100-high result the pixel lies in the lower half, which came from the blue
        // right half.
        assertTrue(Color.blue(bitmap.getPixel(25, 80)) > 200 && Color.red(bitmap.getPixel(25, 80)) < 60);
        // Checked with endsWith so that any prefix before the make and model passes; the message
        // shows the actual value on failure.
        assertTrue(image.exifTags.camera, image.exifTags.camera.endsWith("Canon EOS 5D"));
        assertTrue(image.exifTags.iso.endsWith("200"));
        // Resolution reports the full turned size, 200 x 400, not the 50x100 that was loaded.
        assertEquals("200 x 400", image.exifTags.resolution);

        // loaded for the display, the image stays whole in the cache once the listener lets go
        File shown = new File(temp.getRoot(), "shown.jpg");
        // After the rename, itemOf lists the folder again, so this load works on a MediaItem of
        // its own and not the one loaded above.
        jpeg.renameTo(shown);
        MediaItem item = itemOf(shown);
        ((LoadedImage) load(item, new Point(100, 100), 49)[0]).release();
        // The callback's reference was just released, yet the cached bitmap must still be usable.
        assertFalse(MediaBrowserApp.imageCache.get(item, true).getBitmap().isRecycled());
    }

    @Test
    public void aVideoThumbnailComesFromItsFrame() throws Exception {
        File video = temp.newFile("clip.mp4");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        // The file itself is empty, so the thumbnail can only come from the frame registered for
        // its path.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, frame);

        Object[] result = load(itemOf(video), new Point(96, 96), 18);
        assertNull(result[1]);
        Bitmap thumbnail = ((LoadedImage) result[0]).getBitmap();
        // Fitting 320x240 into 96 would give 96x72, but the thumbnail is expected to fill the
        // whole square; an all-green frame keeps the centre pixel exact whatever the crop or
        // scale.
        assertEquals(96, thumbnail.getWidth());
        assertEquals(96, thumbnail.getHeight());
        assertEquals(Color.GREEN, thumbnail.getPixel(48, 48));
    }
}
