package org.parceler;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.sources.CloudSetup;
import com.alsarix.MediaBrowser.sources.AmazonCloudDriveSource;

/**
 * Setup of the Amazon Cloud Drive: its button signs in and adds the root
 */
public class AmazonCloudDriveSetup extends CloudSetup {
    public AmazonCloudDriveSetup() {
        super(AmazonCloudDriveSource.ROOT, R.string.amazon_clouddrive_name);
    }
}
