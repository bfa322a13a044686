package com.alsarix.MediaBrowser;

import static com.alsarix.MediaBrowser.ThumbnailViewerActivityTest.texts;
import static com.alsarix.MediaBrowser.ThumbnailViewerActivityTest.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.alsarix.MediaBrowser.views.ImagePlayerView;
import com.alsarix.MediaBrowser.views.MediaViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.parceler.MediaFolder;
import org.parceler.wq;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.ZenfolioServer;

/** The Zenfolio source against its stand-in, from the home screen as a user meets it */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ZenfolioSourceTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ZenfolioServer server;
    private final ThumbnailViewerActivityTest home = new ThumbnailViewerActivityTest();

    private void image(File dir, String name) throws Exception {
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Jane Doe's galleries: the group Trips with the photo sets Beach and Hills, the protected group Private */
    @Before
    public void serve() throws Exception {
        File root = temp.newFolder("Jane Doe");
        image(new File(root, "Trips/Beach"), "sea.jpg");
        image(new File(root, "Trips/Beach"), "sand.jpg");
        image(new File(root, "Trips/Hills"), "hill.jpg");
        image(new File(root, "Private/Secret"), "secret.jpg");
        Files.writeString(new File(root, "Private/.password").toPath(), "open sesame");
        server = new ZenfolioServer(root, "jane", "right", 0);
        System.setProperty("mediabrowser.api.base", server.base());
    }

    @After
    public void stop() {
        System.clearProperty("mediabrowser.api.base");
        server.server.stop(0);
    }

    /** Starts the home screen with a bookmark of the account's root, signed in by the dialog that it asks for */
    private void signIn() throws Exception {
        Uri uri = Uri.parse("zenfolio://jane/");
        wq.getInstance().bookmarks.addChild(new MediaFolder(wq.sourceFor(uri), uri, "Jane Doe", 0));
        home.launch();
        home.waitForTitles("Jane Doe");
        home.cell("Jane Doe").performClick();
        answer("jane", "right");
        home.waitForTitles("Private", "Trips");
    }

    /** Fills the fields of the dialog that shows and confirms it; @return its texts */
    private List<String> answer(String... values) {
        AlertDialog dialog = Background.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        View form = dialog.getWindow().getDecorView();
        List<String> texts = texts(form);
        List<EditText> fields = new ArrayList<>();
        editTexts(form, fields);
        for (int i = 0; i < values.length; i++)
            fields.get(i).setText(values[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return texts;
    }

    private void open(String title, String... titles) {
        home.cell(title).performClick();
        home.waitForTitles(titles);
    }

    @Test
    public void theRightPasswordAddsTheUsersRootAndAWrongOneNothing() {
        home.launch();
        home.activity.actionBar.getAddBtn().performClick();
        ShadowActivity.IntentForResult add = shadowOf(home.activity).getNextStartedActivityForResult();
        AddMediaSourceActivity sources = Robolectric.buildActivity(AddMediaSourceActivity.class, add.intent).setup().get();
        viewWithText(sources.findViewById(R.id.navList), "Zenfolio").performClick();
        ThumbnailViewerActivityTest.idle();
        EditText login = sources.findViewById(R.id.idPath);
        ViewGroup form = (ViewGroup) login.getParent();
        EditText password = (EditText) form.getChildAt(form.indexOfChild(login) + 1);
        login.setText("jane");
        password.setText("wrong");
        sources.findViewById(R.id.idAddBtn).performClick();
        String refused = app.getString(R.string.error_invalid_username);
        Background.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertFalse(sources.isFinishing());

        password.setText("right");
        sources.findViewById(R.id.idAddBtn).performClick();
        Background.waitFor(() -> sources.isFinishing() ? true : null);
        shadowOf(home.activity).receiveResult(add.intent, shadowOf(sources).getResultCode(), shadowOf(sources).getResultIntent());
        home.waitForTitles("Jane Doe");
        assertEquals("zenfolio://jane/", wq.getInstance().bookmarks.children.get(0).uri.toString());
    }

    @Test
    public void groupsAndPhotoSetsOpenAndAPhotoOpensAtFullSize() throws Exception {
        signIn();
        open("Trips", "Beach", "Hills");
        open("Beach", "sand.jpg", "sea.jpg");
        ImageView thumbnail = (ImageView) home.cell("sea.jpg").getChildAt(0);
        Background.waitFor(thumbnail::getDrawable);

        home.cell("sea.jpg").performClick();
        Intent viewer = shadowOf(home.activity).getNextStartedActivityForResult().intent;
        MediaViewer view = Robolectric.buildActivity(MediaViewerActivity.class, viewer).setup().get().findViewById(R.id.imageViewer);
        ImagePlayerView player = Background.waitFor(() -> view.getPlayer(ImagePlayerView.class));
        Field shown = ImagePlayerView.class.getDeclaredField("bitmap");
        shown.setAccessible(true);
        Bitmap full = (Bitmap) Background.waitFor(() -> {
            try {
                return shown.get(player);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(List.of("sea.jpg", 400, 300), List.of(view.getCurrentImage().title, full.getWidth(), full.getHeight()));
    }

    @Test
    public void theProtectedGroupAsksForItsPasswordAndOpensWithIt() throws Exception {
        signIn();
        home.cell("Private").performClick();
        assertEquals(app.getString(R.string.zenfolio_group_password, "Private"), answer("open sesame").get(0));
        home.waitForTitles("Secret");
    }

    @Test
    public void aGroupThatTheServerRefusesShowsTheServersMessage() throws Exception {
        signIn();
        new File(temp.getRoot(), "Jane Doe/Trips").renameTo(new File(temp.getRoot(), "gone"));
        home.cell("Trips").performClick();
        Background.waitFor(() -> texts(home.activity.getWindow().getDecorView()).contains("\"No such object\"") ? true : null);
    }

    @Test
    public void propertiesShowTheLoginName() throws Exception {
        assertEquals("Source: Zenfolio\nAddress: zenfolio://jane/\nLogin name: jane", new BookmarkActionsTest().properties(Uri.parse("zenfolio://jane/")));
    }

    private static void editTexts(View view, List<EditText> found) {
        if (view instanceof EditText)
            found.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                editTexts(((ViewGroup) view).getChildAt(i), found);
    }
}
