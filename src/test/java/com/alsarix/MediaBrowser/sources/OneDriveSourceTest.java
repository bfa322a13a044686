/*
 * Runs the shared CloudBrowsing checks against OneDriveSource, using OneDriveServer, the source's
 * root and the two login.live.com OAuth endpoints.
 */
package com.alsarix.MediaBrowser.sources;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.OneDriveServer;

@RunWith(RobolectricTestRunner.class)
public class OneDriveSourceTest extends CloudBrowsing {
    public OneDriveSourceTest() {
        super(OneDriveServer::new, OneDriveSource.ROOT, "https://login.live.com/oauth20_token.srf", "https://login.live.com/oauth20_authorize.srf");
    }
}
