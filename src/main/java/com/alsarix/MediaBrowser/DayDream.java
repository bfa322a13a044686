package com.alsarix.MediaBrowser;

import android.service.dreams.DreamService;

/**
 * The screensaver. The viewer draws for it (MediaViewer checks for it).
 */
public class DayDream extends DreamService {
}
