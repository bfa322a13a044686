package com.alsarix.MediaBrowser;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The WebDAV source against rclone's WebDAV server */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class WebDavSourceTest extends ShareSourceJobs {
    @Override
    protected ProcessBuilder server(File folder, String user, String password) {
        return new ProcessBuilder("rclone", "serve", "webdav", "--addr", "127.0.0.1:" + port,
                "--user", user, "--pass", password, folder.getPath());
    }

    @Override
    protected String user() {
        return "viewer";
    }

    @Override
    protected String row() {
        return "WebDAV";
    }

    @Override
    protected String address() {
        return "127.0.0.1:" + port + "/";
    }

    @Override
    protected String rootTitle() {
        return "127.0.0.1";
    }

    @Override
    protected String root() {
        return "webdav://viewer:secret@127.0.0.1:" + port + "/";
    }
}
