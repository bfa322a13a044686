package org.parceler;

import android.net.Uri;

/**
 * The Zenfolio source. This build holds only its root; the source itself is later work.
 */
public class xf {
    /** The root of the source's Uris */
    public static final Uri j = Uri.parse("zenfolio://");
}
