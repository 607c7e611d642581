package com.solledor.android;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import java.util.Locale;

/** Shows the bundled flag_<code> drawable for an ISO country code, and nothing without one. */
final class CountryFlagView extends ImageView {
    CountryFlagView(Context context, NorthstarUi ui, String countryCode) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
        // Rounded corners keep the flag in the same shape language as the cards around it.
        setBackground(ui.surface(Color.TRANSPARENT, 4, 0));
        setClipToOutline(true);
        setCountry(countryCode);
    }

    /** A null, malformed or unknown code clears the image. */
    void setCountry(String countryCode) {
        int flag = countryCode == null || !countryCode.matches("[A-Za-z]{2}") ? 0
                : getResources().getIdentifier("flag_" + countryCode.toLowerCase(Locale.ROOT),
                "drawable", getContext().getPackageName());
        if (flag == 0) setImageDrawable(null);
        else setImageResource(flag);
    }
}
