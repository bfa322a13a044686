package org.parceler;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.sources.CloudSetup;
import com.alsarix.MediaBrowser.sources.OneDriveSource;

/**
 * Setup of the OneDrive: its button signs in and adds the root
 */
public class wn extends CloudSetup {
    public wn() {
        super(OneDriveSource.ROOT, R.string.microsoft_onedrive_name);
    }
}
