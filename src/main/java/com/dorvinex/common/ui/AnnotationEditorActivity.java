package com.dorvinex.common.ui;

import android.content.Context;

public class AnnotationEditorActivity {

    /** Index of a symbol in a string array whose entries read "symbol(meaning)", -1 if absent. */
    public static int findSymbolIndex(String symbol, Context context, int arrayId) {
        String[] entries = context.getResources().getStringArray(arrayId);
        for (int i = 0; i < entries.length; i++) {
            int end = entries[i].indexOf('(');
            if ((end < 0 ? entries[i] : entries[i].substring(0, end)).trim().equals(symbol)) {
                return i;
            }
        }
        return -1;
    }
}
