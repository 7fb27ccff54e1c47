/*
 * setFont sets a TextView's typeface to the one FontCache returns for the given name, using the
 * view's own context.
 */
package com.telbenix.tt.informer;

import android.widget.TextView;

public class Bindings {
    public static void setFont(final TextView textView, final String fontName){
        textView.setTypeface(FontCache.getInstance(textView.getContext()).get(fontName));
    }
}
