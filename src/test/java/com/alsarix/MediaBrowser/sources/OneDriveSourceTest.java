package com.alsarix.MediaBrowser.sources;

import android.net.Uri;

import com.alsarix.MediaBrowser.stubs.CloudServer;
import com.alsarix.MediaBrowser.stubs.OneDriveServer;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OneDriveSourceTest extends CloudBrowsing {
    @Override
    protected CloudServer server(File folder) {
        return new OneDriveServer(folder, 2);
    }

    @Override
    protected Uri root() {
        return Uri.parse("onedrive://Ann/");
    }

    @Override
    protected String tokenUrl() {
        return "https://login.live.com/oauth20_token.srf";
    }
}
