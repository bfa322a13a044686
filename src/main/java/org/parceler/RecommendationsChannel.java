package org.parceler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.tv.TvContract;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;

import java.io.OutputStream;

/**
 * The recommendations channel of the TV home screen
 */
public final class RecommendationsChannel {
    /** The columns read of a channel */
    public static final String[] COLUMNS = {"_id", "display_name", "browsable"};

    /** Gives the channel the app's logo */
    public static void setLogo(Context context, long channelId) {
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.leanback_recommendation_logo);
        try (OutputStream out = context.getContentResolver().openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            MediaBrowserApp.logException(e);
        }
    }
}
