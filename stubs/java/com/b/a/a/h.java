package com.b.a.a;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Stand-in for the helper library's span builder (com.b.a.a.h): a(text) appends, a(span) sets a
 * span on the text appended last, a() gives the result.
 */
public class h {
    private final SpannableStringBuilder builder = new SpannableStringBuilder();
    private int start;

    public h a(CharSequence text) {
        start = builder.length();
        builder.append(text);
        return this;
    }

    public h a(Object span) {
        builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public SpannableStringBuilder a() {
        return builder;
    }
}
