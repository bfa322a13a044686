package org.parceler;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.sources.CloudSetup;
import com.alsarix.MediaBrowser.sources.GoogleDriveSource;

/**
 * Setup of the Google Drive: its button signs in and adds the root
 */
public class GoogleDriveSetup extends CloudSetup {
    public GoogleDriveSetup() {
        super(GoogleDriveSource.ROOT, R.string.google_drive_name);
    }
}
