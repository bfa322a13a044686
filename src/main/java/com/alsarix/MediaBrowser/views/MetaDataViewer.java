/*
 * Shows up to five EXIF values of a loaded image in five text views, using field names taken from
 * shared preferences. bindMetaData reads each named value from the image's ExifTags by reflection,
 * first as a public no-argument method and then as a declared field, and hides each view whose
 * value is null. A value may contain marker-prefixed tokens; buildSpannedText splits the text at
 * the marker and replaces known tokens with icon spans or bold text, with larger icons in the
 * first field. The icon spans are built once in a static table, so the application context must
 * exist when the class loads.
 */
package com.alsarix.MediaBrowser.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.ExifTags;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import org.parceler.ExifImage;
import org.parceler.LoadedImage;

public class MetaDataViewer extends FrameLayout
{

    /**
     * A zero-width lookahead splits just before each marker character and keeps the marker at the
     * start of the following piece, so each token begins its own piece.
     */
    private static final String symbolSplitRegex;

    static
    {
        symbolSplitRegex = String.format("(?=%c)", '\u20b4');
    }

    /**
     * Lookup table for marker tokens; buildSpannedText uses the first entry whose prefix matches.
     * The ISO entry is bold text shared by both sizes, using the flags overload of Html.fromHtml
     * on N and later and the old overload before that.
     */
    private static final TagSymbol[] tagSymbols = new TagSymbol[]
            {
                    new TagSymbol("\u20b4FLASH", MaterialDrawableBuilder.IconValue.FLASH),
                    new TagSymbol("\u20b4NOFLASH", MaterialDrawableBuilder.IconValue.FLASH_OFF),
                    new TagSymbol("\u20b4CAMERA", MaterialDrawableBuilder.IconValue.CAMERA),
                    new TagSymbol("\u20b4FOCAL", MaterialDrawableBuilder.IconValue.IMAGE_FILTER_TILT_SHIFT),
                    new TagSymbol("\u20b4LENS", MaterialDrawableBuilder.IconValue.CAMERA_IRIS),
                    new TagSymbol("\u20b4EV", MaterialDrawableBuilder.IconValue.CONTRAST_BOX),
                    new TagSymbol("\u20b4HD", MaterialDrawableBuilder.IconValue.BORDER_OUTSIDE),
                    new TagSymbol("\u20b44K", MaterialDrawableBuilder.IconValue.ULTRA_HIGH_DEFINITION),
                    new TagSymbol("\u20b4ISO",
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                                    Html.fromHtml("<b>ISO&nbsp;</b>", Html.FROM_HTML_MODE_LEGACY) :
                                    Html.fromHtml("<b>ISO&nbsp;</b>"))
            };

    private final String className = this.getClass().getSimpleName();

    private Drawable defaultBackground;
    private View rootView;
    private TextView[] valueViews;

    private ExifFieldNames fieldNames;

    public MetaDataViewer(Context context)
    {
        super(context);
        initViews(context);
    }

    public MetaDataViewer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    public MetaDataViewer(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Returns null for null input; otherwise rebuilds the text piece by piece, replacing each
     * recognised token and copying everything else unchanged.
     */
    private static SpannableStringBuilder buildSpannedText(String inputText, boolean largeSize)
    {
        if (inputText == null)
            return null;

        SpannableStringBuilder spanBuf = new SpannableStringBuilder();
        String[] splitText = inputText.split(symbolSplitRegex);

        for (String part : splitText)
        {
            // Empty pieces are skipped so that charAt(0) below always has a character.
            if (part.isEmpty())
                continue;

            char first = part.charAt(0);
            boolean append = true;

            // A marker piece that matches no table prefix keeps append set and is copied
            // unchanged.
            if (first == '\u20b4')
                for (TagSymbol symbol : tagSymbols)
                {
                    if (part.startsWith(symbol.symbolPrefix))
                    {
                        Object spanType = largeSize ? symbol.largeSpan : symbol.smallSpan;
                        // Spanned entries replace the whole prefix with their text; icon entries
                        // instead need a real character in the text for the ImageSpan to cover.
                        if ((spanType instanceof Spanned))
                        {
                            spanBuf.append((Spanned) spanType);
                            spanBuf.append(part.substring(symbol.symbolPrefix.length()));
                        }
                        else
                        {
                            // Keep the last prefix character as the placeholder covered by the icon span
                            String appendedText = part.substring(symbol.symbolPrefix.length() - 1);
                            int spanStart = spanBuf.length();
                            spanBuf.append(appendedText);
                            // The span covers exactly one character: for a piece made of the EV
                            // token followed by " +0.7", the text "V +0.7" is appended and the
                            // icon is drawn over its "V".
                            spanBuf.setSpan(spanType, spanStart, spanStart + 1, 0);
                        }

                        append = false;
                        break;
                    }
                }

            if (append)
                spanBuf.append(part);
        }

        return spanBuf;
    }

    /**
     * Runs while tagSymbols is initialised, so MediaBrowserApp.getAppContext() must already be usable when
     * this class first loads.
     */
    @SuppressWarnings("SameParameterValue")
    static ImageSpan createIconSpan(MaterialDrawableBuilder.IconValue iconName, int iconSize)
    {
        // Builds a white icon drawable of the given dp size and wraps it in an ImageSpan aligned
        // to the text's bottom.
        MaterialDrawableBuilder iconDrawable = MaterialDrawableBuilder.with(MediaBrowserApp.getAppContext());
        iconDrawable.setIcon(iconName);
        iconDrawable = iconDrawable.setColor(Color.WHITE).setSizeDp(iconSize);
        return new ImageSpan(iconDrawable.build(), ImageSpan.ALIGN_BOTTOM);
    }

    /**
     * Returns null for a null or empty id without using reflection. A failure in the method
     * lookup, the call or the String cast falls through to the declared-field lookup; a failure
     * there is logged and null is returned.
     */
    private static String readExifTag(ExifTags exifTags, String id)
    {
        String res = null;

        if (id == null || id.isEmpty())
            return null;

        try
        {
            Method m = exifTags.getClass().getMethod(id);
            if (m != null)
                res = (String) (m.invoke(exifTags));
        }
        catch (Exception e)
        {
            try
            {
                Field f = exifTags.getClass().getDeclaredField(id);
                if (f != null)
                    res = (String) (f.get(exifTags));
            }
            catch (Exception e2)
            {
                MediaBrowserApp.logException(e2);
            }
        }

        return res;
    }

    private void initViews(Context context)
    {
        inflate(context, R.layout.metadata_viewer, this);
        rootView = findViewById(R.id.root);
        defaultBackground = rootView.getBackground();

        // The five views are stored in layout order, so index i shows the value named in
        // ExifFieldNames.names[i].
        valueViews = new TextView[5];
        valueViews[0] = findViewById(R.id.idField1);
        valueViews[1] = findViewById(R.id.idField2);
        valueViews[2] = findViewById(R.id.idField3);
        valueViews[3] = findViewById(R.id.idField4);
        valueViews[4] = findViewById(R.id.idField5);

        for (TextView onView : valueViews)
            onView.setText(null);

        setVisibility(View.GONE);
    }

    public final void clearValues()
    {
        for (TextView onView : valueViews)
            onView.setText(null);

        valueViews = null;
    }

    /**
     * The viewer stays visible only if at least one field yields a value. Without field names or a
     * ExifImage it is hidden.
     */
    public final void bindMetaData(@SuppressWarnings("all") LoadedImage image)
    {
        boolean show = false;
        if (fieldNames != null && image instanceof ExifImage)
        {
            ExifTags exifTag = ((ExifImage) image).exifTags;
            if (exifTag != null)
            {
                // fieldIndex pairs each view with the name at the same index; only index 0 is
                // rendered with the large (40 dp) icons.
                int fieldIndex = 0;
                for (TextView onView : valueViews)
                {
                    String fieldID = fieldNames.names[fieldIndex];
                    String value = readExifTag(exifTag, fieldID);
                    if (value != null)
                    {
                        onView.setText(buildSpannedText(value, fieldIndex == 0));
                        onView.setVisibility(View.VISIBLE);
                        show = true;
                    }
                    else
                        onView.setVisibility(View.GONE);

                    ++fieldIndex;
                }
            }
        }

        setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public final void setBackgroundVisible(boolean enabled)
    {
        // Called by the overlay to switch between the background captured at inflation and none.
        rootView.setBackground(enabled ? defaultBackground : null);
    }

    public final void setExifTagFieldNames(ExifFieldNames fieldNames)
    {
        this.fieldNames = fieldNames;
    }

    /**
     * Loads five field names from preferences under the keys metatdata_field1 to metatdata_field5.
     * A missing key stores null, which makes readExifTag return null and hides that view; names
     * always has five slots.
     */
    public static final class ExifFieldNames
    {
        public final String[] names;

        public ExifFieldNames(SharedPreferences prefs)
        {
            ArrayList<String> list = new ArrayList<>(5);
            for (int i = 1; i <= 5; ++i)
            {
                String identifier = String.format(Locale.ENGLISH, "metatdata_field%d", i);
                list.add(prefs.getString(identifier, null));
            }

            names = list.toArray(new String[5]);
        }
    }

    /**
     * Pairs a token prefix with the spans for small and large text. The IconValue constructor
     * builds 16 dp and 40 dp ImageSpans; the Object constructor uses one span for both.
     */
    static final class TagSymbol
    {
        final String symbolPrefix;
        final Object smallSpan;
        final Object largeSpan;

        TagSymbol(String symbolPrefix, Object span)
        {
            this(symbolPrefix, span, span);
        }

        TagSymbol(String symbolPrefix, MaterialDrawableBuilder.IconValue iconName)
        {
            this(symbolPrefix, createIconSpan(iconName, 16), createIconSpan(iconName, 40));
        }

        private TagSymbol(String symbolPrefix, Object smallSpan, Object largeSpan)
        {
            this.symbolPrefix = symbolPrefix;
            this.smallSpan = smallSpan;
            this.largeSpan = largeSpan;
        }
    }
}
