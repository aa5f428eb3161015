/*
 * A WebView that reads a textZoom percentage from its layout attributes, keeps it in the public
 * field and applies it to its settings, then sets touch filtering from a boolean resource.
 */
package com.beltalia.emismobile.templates.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.beltalia.emismobile.templates.ResourceIds;

public class EmisWebView extends WebView {
    public int textZoom;

    public EmisWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                ResourceIds.StyleableIds.emisWebView,
                0,
                0
        );

        try {
            // Falls back to 100, the normal text size, when the attribute is not set in the layout.
            textZoom = typedArray.getInteger(ResourceIds.StyleableIds.emisWebViewTextZoom, 100);

            getSettings().setTextZoom(textZoom);
        } finally {
            // Runs in finally so the TypedArray is recycled even when reading the attribute or
            // applying the zoom throws.
            typedArray.recycle();
        }

        setFilterTouchesWhenObscured(
                context.getResources().getBoolean(ResourceIds.BoolIds.filterTouchesWhenObscured));
    }
}
