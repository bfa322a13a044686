/*
 * Builds the text fields shown for an image from its file name, a timestamp, its original size and
 * the EXIF directories of the metadata-extractor Metadata. A field stays null when its source
 * value is absent. With buildIcons, each value that has an icon starts with a token of MARK, a
 * name and a space.
 */
package com.alsarix.MediaBrowser.core;

import android.graphics.Point;

import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.text.DateFormat;
import java.util.Date;

/**
 * The metadata of an image, as text. MetaDataViewer reads the fields by their names (the values
 * of the preferences metatdata_field1..5). With icons, a value starts with a token (U+20B4 and a
 * name) that MetaDataViewer shows as an icon.
 */
public class ExifTags {
    /**
     * Prefix that token puts before an icon name; without icons, token returns an empty prefix.
     */
    private static final String MARK = "\u20b4";

    public String title;
    public String date;
    public String camera;
    public String lens;
    public String focalLength;
    public String exposure;
    public String exposureBias;
    public String iso;
    public String flash;
    public String resolution;
    /** EXIF orientation, 1 is upright */
    public int orientation = 1;

    /**
     * The date shown is the EXIF original date when present, else the timestamp when it is above
     * 0. With neither, date stays null.
     */
    public ExifTags(String fileName, String description, long timestamp, Point origSize, Metadata metadata, boolean buildIcons) {
        this.title = fileName;
        Date taken = timestamp > 0 ? new Date(timestamp) : null;

        if (metadata != null) {
            ExifIFD0Directory ifd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            ExifSubIFDDirectory sub = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            if (ifd0 != null) {
                Integer value = ifd0.getInteger(ExifIFD0Directory.TAG_ORIENTATION);
                if (value != null)
                    orientation = value;
                String make = ifd0.getString(ExifIFD0Directory.TAG_MAKE);
                String model = ifd0.getString(ExifIFD0Directory.TAG_MODEL);
                // Camera is set only when a model exists. The make goes before it only when the
                // model does not already start with it: make "Canon" and model "Canon EOS R" give
                // just "Canon EOS R".
                if (model != null)
                    camera = token("CAMERA", buildIcons) + (make != null && !model.startsWith(make) ? make.trim() + " " : "") + model.trim();
            }
            if (sub != null) {
                if (sub.getDateOriginal() != null)
                    taken = sub.getDateOriginal();
                lens = tagged(sub, ExifSubIFDDirectory.TAG_LENS_MODEL, "LENS", buildIcons);
                focalLength = tagged(sub, ExifSubIFDDirectory.TAG_FOCAL_LENGTH, "FOCAL", buildIcons);
                exposureBias = tagged(sub, ExifSubIFDDirectory.TAG_EXPOSURE_BIAS, "EV", buildIcons);
                iso = tagged(sub, ExifSubIFDDirectory.TAG_ISO_EQUIVALENT, "ISO", buildIcons);
                String time = sub.getDescription(ExifSubIFDDirectory.TAG_EXPOSURE_TIME);
                String aperture = sub.getDescription(ExifSubIFDDirectory.TAG_FNUMBER);
                // Exposure joins the time and aperture descriptions with one space, or holds
                // whichever one exists.
                if (time != null || aperture != null)
                    exposure = (time != null ? time : "") + (time != null && aperture != null ? " " : "") + (aperture != null ? aperture : "");
                Integer flashValue = sub.getInteger(ExifSubIFDDirectory.TAG_FLASH);
                // Bit 0 of the EXIF flash value is set when the flash fired, which picks the FLASH
                // or NOFLASH token.
                if (flashValue != null)
                    flash = token((flashValue & 1) != 0 ? "FLASH" : "NOFLASH", buildIcons) + sub.getDescription(ExifSubIFDDirectory.TAG_FLASH);
            }
        }

        if (taken != null)
            date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(taken);
        // Both sides must be above 0. A longer side of 3840 or more picks 4K, else HD, and below
        // 1280 no token is added. So 1024 x 768 gives "1024 x 768", while 4000 x 3000 with icons
        // gives the 4K token and then "4000 x 3000".
        if (origSize != null && origSize.x > 0 && origSize.y > 0)
            resolution = token(Math.max(origSize.x, origSize.y) >= 3840 ? "4K" : "HD", buildIcons && Math.max(origSize.x, origSize.y) >= 1280)
                    + origSize.x + " x " + origSize.y;
    }

    private static String token(String name, boolean buildIcons) {
        return buildIcons ? MARK + name + " " : "";
    }

    /**
     * Returns null rather than a lone token when the tag has no description, so the field stays
     * unset.
     */
    private static String tagged(Directory directory, int tag, String token, boolean buildIcons) {
        String value = directory.getDescription(tag);
        return value == null ? null : token(token, buildIcons) + value;
    }
}
