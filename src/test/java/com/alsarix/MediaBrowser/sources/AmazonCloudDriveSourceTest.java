package com.alsarix.MediaBrowser.sources;

import android.net.Uri;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.AmazonCloudDriveServer;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AmazonCloudDriveSourceTest extends CloudBrowsing {
    @Override
    protected CloudServer server(File folder) {
        return new AmazonCloudDriveServer(folder, 2);
    }

    @Override
    protected Uri root() {
        return AmazonCloudDriveSource.ROOT;
    }

    @Override
    protected String tokenUrl() {
        return "https://api.amazon.com/auth/o2/token";
    }

    @Override
    protected String authorizeUrl() {
        return "https://www.amazon.com/ap/oa";
    }
}
