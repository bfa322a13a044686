package com.alsarix.MediaBrowser.sources;

import android.net.Uri;


import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.CloudServer;
import standin.OneDriveServer;

@RunWith(RobolectricTestRunner.class)
public class OneDriveSourceTest extends CloudBrowsing {
    @Override
    protected CloudServer server(File folder) {
        return new OneDriveServer(folder, 2);
    }

    @Override
    protected Uri root() {
        return Uri.parse("onedrive:///");
    }

    @Override
    protected String tokenUrl() {
        return "https://login.live.com/oauth20_token.srf";
    }

    @Override
    protected String authorizeUrl() {
        return "https://login.live.com/oauth20_authorize.srf";
    }
}
