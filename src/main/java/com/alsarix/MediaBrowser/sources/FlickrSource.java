package com.alsarix.MediaBrowser.sources;

import android.net.Uri;

import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.protocols.api.FlickrAPI;

import org.parceler.LoadRequest;
import org.parceler.MediaItem;
import org.parceler.MediaFolder;
import org.parceler.BackgroundTask;

import java.io.IOException;
import java.util.List;

/**
 * The photos on Flickr, signed in with OAuth 1: the root (flickr:///, named after the user) lists
 * the user's photosets (flickr:///set/ID); a search (flickr:///groups?text=WORDS) lists the group
 * pools that match (flickr:///group/ID). Their photos (flickr:///photo/ID?url=URL parts) come page
 * by page; a thumbnail is the photo's URL parts with a size suffix, the full size the largest of
 * its sizes.
 */
public class FlickrSource extends OAuth1Source<FlickrAPI> {
    public static final Uri ROOT = Uri.parse("flickr:///");
    /** Photos asked for a page */
    private static final int PAGE_SIZE = 100;

    public FlickrSource() {
        super("sort_flickr", R.string.flickr_name, R.string.flickr_api_key, R.string.flickr_api_secret, "https://www.flickr.com/services/oauth/request_token",
                "https://www.flickr.com/services/oauth/authorize?perms=read", "https://www.flickr.com/services/oauth/access_token");
    }

    @Override
    protected FlickrAPI connect(String token, String tokenSecret) throws IOException {
        return new FlickrAPI(consumerKey(), consumerSecret(), token, tokenSecret);
    }

    @Override
    protected MediaFolder list(BackgroundTask task, FlickrAPI api, Uri uri, LoadRequest request) throws IOException {
        List<String> path = uri.getPathSegments();
        MediaFolder folder;
        if (path.isEmpty()) {
            FlickrAPI.FLPhotosetResult sets = api.getPhotosets(api.user.nsid);
            folder = new MediaFolder(this, uri, api.user.fullname == null || api.user.fullname.isEmpty() ? api.user.username : api.user.fullname, 0);
            for (FlickrAPI.FLPhotoset set : sets.photosets)
                folder.addChild(new MediaFolder(this, ROOT.buildUpon().appendPath("set").appendPath(set.id).build(), set.title._content, 0));
        } else if (path.get(0).equals("groups")) {
            String text = uri.getQueryParameter("text");
            folder = new MediaFolder(this, uri, text, 0);
            for (FlickrAPI.FLGroup group : api.searchGroups(1, PAGE_SIZE, Uri.encode(text)).group)
                folder.addChild(new MediaFolder(this, ROOT.buildUpon().appendPath("group").appendPath(group.nsid).build(), group.name, 0));
        } else {
            boolean set = path.get(0).equals("set");
            String id = path.get(1);
            folder = new MediaFolder(this, uri, set ? null : api.getGroupName(id), 0);
            FlickrAPI.FLPhotoResult page = null;
            do {
                int next = page == null ? 1 : page.page + 1;
                page = set ? api.getPhotosetPhotos(api.user.nsid, next, PAGE_SIZE, id) : api.getGroupPhotos(next, PAGE_SIZE, id);
                if (set)
                    folder.title = page.title;
                for (FlickrAPI.FLPhoto photo : page.photos) {
                    int format = "video".equals(photo.media) ? FORMAT_VIDEO.type : FORMAT_IMAGE.type;
                    if ((format & request.types) != 0)
                        folder.addChild(new MediaItem(this, ROOT.buildUpon().appendPath("photo").appendPath(photo.id)
                                .appendQueryParameter("url", photo.getPartialUrlPath()).build(), photo.title, format, photo.getDateTaken()));
                }
            } while (page.page < page.pages && !task.isCancelled());
        }
        return folder;
    }

    /** A picture up to 1024 pixels is the photo's own size of that name; larger, the largest of its sizes */
    @Override
    protected String url(FlickrAPI api, MediaItem item, int maxSize) throws IOException {
        String parts = item.uri.getQueryParameter("url");
        if (parts == null)
            return null;
        if (maxSize <= 1024)
            return parts + (maxSize <= 150 ? "_q" : maxSize <= 320 ? "_n" : maxSize <= 640 ? "_z" : "_b") + ".jpg";
        String largest = null;
        for (FlickrAPI.FLPhotoSize size : api.getPhotoSizes(item.uri.getLastPathSegment()))
            if (item.isVideo() == "video".equals(size.media))
                largest = size.source;
        return largest;
    }
}
