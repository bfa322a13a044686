package org.parceler;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.sources.CloudSetup;
import com.alsarix.MediaBrowser.sources.OneDriveSource;

/**
 * Setup of the OneDrive: its button signs in and adds the root
 */
public class OneDriveSetup extends CloudSetup {
    public OneDriveSetup() {
        super(OneDriveSource.ROOT, R.string.microsoft_onedrive_name);
    }
}
