/*
 * Runs every CloudBrowsing test against the server that AmazonCloudDriveServer::new builds, with
 * AmazonCloudDriveSource.ROOT as the root and the service's token and authorize endpoints.
 */
package com.alsarix.MediaBrowser.sources;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AmazonCloudDriveServer;

@RunWith(RobolectricTestRunner.class)
public class AmazonCloudDriveSourceTest extends CloudBrowsing {
    public AmazonCloudDriveSourceTest() {
        super(AmazonCloudDriveServer::new, AmazonCloudDriveSource.ROOT, "https://api.amazon.com/auth/o2/token", "https://www.amazon.com/ap/oa");
    }
}
