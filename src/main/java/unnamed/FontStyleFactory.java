/*
 * Builds a TextAppearanceSpec from FontStyle XML attributes and loads asset fonts through a cache
 * kept for the whole process. buildFromAttributes copies text, style, font, colour and size into a
 * builder and sends any font path through loadTypeface. It returns whatever the builder holds,
 * even when reading the attributes failed. loadTypeface locks the shared map, so each asset path
 * produces one Typeface that is then reused.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import com.dralevan.griddlersplus.R;

import java.util.HashMap;

public abstract class FontStyleFactory {
    public static final String TAG = "po4";
    /**
     * Maps an asset path to its Typeface. loadTypeface holds this map's monitor while it reads or
     * writes the map.
     */
    public static final HashMap typefaceCache = new HashMap();

    public static TextAppearanceSpec buildFromAttributes(Context context, AttributeSet attrs, boolean bypassPrefix) {
        TextAppearanceSpec.Builder builder = new TextAppearanceSpec.Builder(context);
        try {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FontStyle);
            try {
                if (ta.hasValue(R.styleable.FontStyle_text)) {
                    builder.setText(ta.getString(R.styleable.FontStyle_text));
                }

                if (ta.hasValue(R.styleable.FontStyle_textStyle)) {
                    builder.setTextStyle(ta.getInteger(R.styleable.FontStyle_textStyle, 0));
                }

                // When bypassPrefix is true the fontPath attribute is skipped entirely, so no
                // typeface is loaded.
                if (!bypassPrefix && ta.hasValue(R.styleable.FontStyle_fontPath)) {
                    String font_path = ta.getString(R.styleable.FontStyle_fontPath);
                    builder.setTypeface(loadTypeface(context.getAssets(), font_path));
                }

                if (ta.hasValue(R.styleable.FontStyle_textColor)) {
                    builder.setTextColor(ta.getColorStateList(R.styleable.FontStyle_textColor));
                }

                // The size is always set; a missing textSize gives 0 pixels through the
                // getDimensionPixelSize default.
                builder.setTextSize(0, ta.getDimensionPixelSize(R.styleable.FontStyle_textSize, 0));
                builder.setBypassPrefix(bypassPrefix);
            } catch (Throwable error) {
                if (ta != null) {
                    try {
                        ResourceCloser.close(ta);
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                }

                throw error;
            }

            ResourceCloser.close(ta);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        return builder.build();
    }

    public static Typeface loadTypeface(AssetManager assets, String file) {
        HashMap cache = typefaceCache;
        synchronized (cache) {
            Typeface typeface;
            if (cache.containsKey(file)) {
                typeface = (Typeface) cache.get(file);
            } else {
                // The asset is created while the lock is held, so concurrent callers wait. If
                // creation throws, nothing is cached and a later call tries again.
                Typeface created = Typeface.createFromAsset(assets, file);
                cache.put(file, created);
                typeface = created;
            }

            return typeface;
        }
    }
}
