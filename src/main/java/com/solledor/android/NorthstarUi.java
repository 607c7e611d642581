/*
 * Builds the screen's views in code and holds the shared look they draw from: a palette picked
 * once from the dark flag, three weights of one variable font, and dp conversion from the
 * context's display density. Factory methods return ready-styled text, panels, buttons, navigation
 * items, canvas-drawn icons and a rate chart, and each reads the palette and font fields set in
 * the constructor. The power button is split in two: powerButton builds it once, and
 * updatePowerButton restyles it whenever its selected or enabled state changes. Chart is an inner
 * class, so it draws with the enclosing instance's palette and dp conversion.
 */
package com.solledor.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class NorthstarUi {
    /**
     * Layout size constants shared by every factory method that builds LinearLayout parameters.
     */
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

    final Context context;
    /**
     * Chooses every palette value in the constructor; changing the mode means building a new
     * instance.
     */
    final boolean dark;

    // Palette tokens; each value is picked from a light/dark pair.
    final int canvas, card, soft, border, ink, muted;
    final int accent, accentInk, accentTint, ripple;
    final int primary, primaryInk;
    /** Aliases of the accent colors. */
    final int blue, blueTint;
    final int green, greenTint, amber, amberTint, red, redTint;
    final int teal;

    /** Series colors for the rate chart. */
    final int chartUpload, chartDownload, chartTotal;

    /**
     * Built once in the constructor; text factories pick body or semibold, and heading switches to
     * display.
     */
    private final Typeface body, semibold, display;

    /**
     * Palette fields are final and filled here, so every later factory call sees one fixed theme.
     */
    NorthstarUi(Context context, boolean dark) {
        this.context = context;
        this.dark = dark;

        canvas = color(dark, 0xf2f4f8, 0x101923);
        card = color(dark, 0xffffff, 0x192531);
        soft = color(dark, 0xf5f7fa, 0x202e3c);
        border = color(dark, 0xe7ebf1, 0x2c3b4d);
        ink = color(dark, 0x172334, 0xedf2fa);
        muted = color(dark, 0x6c798b, 0xa1afc1);
        accent = color(dark, 0x386bc1, 0xa0bffd);
        // Stays the same in both modes; only the dark-mode selected power icon uses it.
        accentInk = 0xff152337;
        accentTint = color(dark, 0xedf3ff, 0x263c56);
        // Written as full ARGB rather than through color(), so the translucent alpha survives
        // instead of being forced opaque.
        ripple = dark ? 0x24a0bffd : 0x20386bc1;
        primary = color(dark, 0x1a2535, 0xdbe7ff);
        primaryInk = dark ? 0xff152337 : 0xffffffff;

        blue = accent;
        blueTint = accentTint;
        green = color(dark, 0x21836b, 0x83ceb7);
        greenTint = color(dark, 0xedf8f3, 0x203c38);
        amber = color(dark, 0x9b691f, 0xe0be7f);
        amberTint = color(dark, 0xfbf5e8, 0x3d3428);
        red = color(dark, 0xb54c52, 0xf1a1a5);
        redTint = color(dark, 0xfff2f2, 0x422d35);
        teal = color(dark, 0x1e9495, 0x72c8c3);

        // Download reuses teal; upload and total get their own colors.
        chartUpload = color(dark, 0x3f72cc, 0x9cbcff);
        chartDownload = teal;
        chartTotal = color(dark, 0xb7853d, 0xdfb66c);

        // Numbers are standard font weights passed to both the variation axis and the typeface
        // weight.
        body = font(400);
        semibold = font(650);
        display = font(700);
    }

    /** Picks the light or dark RGB value and makes it opaque. */
    private static int color(boolean dark, int light, int darkValue) {
        // ORing in the top byte turns a 24-bit RGB value into an opaque ARGB color; any alpha in
        // the input is overwritten.
        return (dark ? darkValue : light) | 0xff000000;
    }

    /**
     * Linear mix per channel: amount 0 returns from, 1 returns to, and alpha is dropped because
     * Color.rgb is opaque. Example: red channels 0 and 255 at 0.25 give round(63.75) = 64. Amount
     * is not clamped.
     */
    static int blend(int from, int to, float amount) {
        float inverse = 1.0f - amount;
        return Color.rgb(
                Math.round(Color.red(from) * inverse + Color.red(to) * amount),
                Math.round(Color.green(from) * inverse + Color.green(to) * amount),
                Math.round(Color.blue(from) * inverse + Color.blue(to) * amount));
    }

    /**
     * Loads the bundled variable font with the weight axis set; if build yields null, the default
     * family at the same weight is used instead.
     */
    private Typeface font(int weight) {
        Typeface variable = new Typeface.Builder(context.getAssets(), "fonts/Manrope-Variable.ttf")
                .setFontVariationSettings("'wght' " + weight)
                .setWeight(weight)
                .build();
        return variable == null ? Typeface.create(Typeface.DEFAULT, weight, false) : variable;
    }

    /**
     * Multiplies by screen density and rounds to whole pixels; 18dp at density 2.625 is 47.25, so
     * 47.
     */
    int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Vertical LinearLayout with no other styling.
     */
    LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Horizontal LinearLayout whose children are centered vertically.
     */
    LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Rounded filled shape used as the background of most views; a stroke color of 0 means no
     * border, which notice relies on.
     */
    GradientDrawable surface(int color, int radiusDp, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        if (strokeColor != 0) {
            shape.setStroke(dp(1), strokeColor);
        }
        return shape;
    }

    /**
     * Base for every text factory: size is in sp, and strong picks semibold over body. Callers may
     * override the typeface afterward.
     */
    TextView text(CharSequence value, float sp, int color, boolean strong) {
        TextView output = new TextView(context);
        output.setText(value);
        output.setTextSize(sp);
        output.setTextColor(color);
        output.setTypeface(strong ? semibold : body);
        // Adds a fixed 2dp of extra line spacing while keeping the line-height multiplier at 1.
        output.setLineSpacing(dp(2), 1f);
        return output;
    }

    /**
     * Small accent-colored caption; the monospace face replaces the body face that text() set.
     */
    TextView eyebrow(String value) {
        TextView output = text(value, 10.5f, accent, false);
        output.setTypeface(Typeface.MONOSPACE);
        output.setLetterSpacing(0.10f);
        output.setIncludeFontPadding(false);
        return output;
    }

    /**
     * Display weight with tight tracking, marked as a heading so screen readers can jump between
     * headings.
     */
    TextView heading(String value, int sp) {
        TextView output = text(value, sp, ink, true);
        output.setTypeface(display);
        output.setLetterSpacing(-0.03f);
        output.setAccessibilityHeading(true);
        return output;
    }

    TextView label(String value) {
        return text(value, 14, muted, false);
    }

    /**
     * Card container: vertical, padded, and drawn with the card color and a 1dp border.
     */
    LinearLayout panel() {
        LinearLayout layout = column();
        layout.setPadding(dp(18), dp(17), dp(18), dp(17));
        layout.setBackground(surface(card, 14, border));
        return layout;
    }

    /**
     * Padded message box; error switches both text and background from the blue pair to the red
     * pair. No border is drawn because the stroke is 0.
     */
    TextView notice(String value, boolean error) {
        TextView output = text(value, 14, error ? red : blue, false);
        output.setPadding(dp(14), dp(12), dp(14), dp(12));
        output.setBackground(surface(error ? redTint : blueTint, 17, 0));
        return output;
    }

    /**
     * Builds a flat button whose look depends only on accented and enabled state; the click
     * listener runs action with no arguments.
     */
    Button button(String label, boolean accented, Runnable action) {
        Button output = new Button(context);
        output.setText(label);
        output.setTextSize(14);
        output.setAllCaps(false);
        // Removing the state-list animator and elevation drops the platform button's raised press
        // shadow so the flat shape stays flat.
        output.setStateListAnimator(null);
        output.setElevation(0f);
        // Clears any theme background tint so the custom drawable below keeps its own colors.
        output.setBackgroundTintList(null);
        // State lists match the first entry that fits, so the disabled entry has to come before
        // the empty catch-all; reversing them would show the enabled color on a disabled button.
        output.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{muted, accented ? primaryInk : ink}));
        output.setTypeface(semibold);
        output.setLetterSpacing(0.005f);
        // Both the TextView and View minimum setters are called, so either one can enforce the
        // 48dp height; width minimums are zeroed so short labels don't get padded out.
        output.setMinHeight(dp(48));
        output.setMinimumHeight(dp(48));
        output.setMinWidth(0);
        output.setMinimumWidth(0);
        output.setPadding(dp(13), dp(9), dp(13), dp(9));

        // Same ordering rule as the text colors: the disabled face comes first, and the catch-all
        // picks the primary fill for accented buttons or the bordered soft fill otherwise.
        StateListDrawable face = new StateListDrawable();
        face.addState(new int[]{-android.R.attr.state_enabled},
                surface(soft, 17, border));
        face.addState(new int[0], surface(accented ? primary : soft, 17, accented ? 0 : border));
        // Accented buttons in light mode get a ripple color of their own set against the dark
        // primary fill; every other button uses the shared ripple.
        ColorStateList rippleTint = ColorStateList.valueOf(accented && !dark ? 0x28ffffff : ripple);
        output.setBackground(new RippleDrawable(rippleTint, face, null));
        output.setOnClickListener(view -> action.run());
        return output;
    }

    /**
     * Round toggle button: a subclass draws a grid clipped to a circle and a ring behind the icon,
     * while updatePowerButton supplies the gradient background and icon tint.
     */
    ImageButton powerButton(Runnable action) {
        ImageButton output = new ImageButton(context) {
            private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path face = new Path();

            @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                super.onSizeChanged(width, height, oldWidth, oldHeight);
                // Rebuilt on every size change so the circle always matches the current bounds; it
                // is inset 5dp from the smaller half-side.
                face.rewind();
                face.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f - dp(5),
                        Path.Direction.CW);
            }

            @Override protected void onDraw(Canvas canvas) {
                // Nothing extra is drawn while disabled or before the first layout, when the path
                // is still empty; only the background and icon appear then.
                if (isEnabled() && !face.isEmpty()) {
                    canvas.save();
                    canvas.clipPath(face);
                    facePaint.setStyle(Paint.Style.STROKE);
                    facePaint.setStrokeWidth(dp(1));
                    // Selected mixes accent 25% toward the screen canvas color; otherwise soft is
                    // mixed toward accent by 11% in dark mode or 15% in light mode.
                    facePaint.setColor(blend(isSelected() ? accent : soft,
                            isSelected() ? NorthstarUi.this.canvas : accent,
                            isSelected() ? 0.25f : (dark ? 0.11f : 0.15f)));
                    facePaint.setAlpha(isSelected() ? 91 : 100);
                    int pitch = dp(21);
                    // Starting at half the width modulo the pitch puts one grid line through the
                    // center. Example: width 200px, pitch 42px gives start 16 and lines at 16, 58,
                    // 100, 142 and 184.
                    int start = (getWidth() / 2) % pitch;
                    for (int x = start; x < getWidth(); x += pitch) {
                        canvas.drawLine(x, 0, x, getHeight(), facePaint);
                    }
                    start = (getHeight() / 2) % pitch;
                    for (int y = start; y < getHeight(); y += pitch) {
                        canvas.drawLine(0, y, getWidth(), y, facePaint);
                    }
                    canvas.restore();
                    // Runs after restore, so the ring is drawn unclipped with the same stroke
                    // paint, now in accent or border color.
                    facePaint.setColor(isSelected() ? accent : border);
                    canvas.drawPath(face, facePaint);
                }
                // The superclass draws the icon last, so it sits on top of the grid and ring.
                super.onDraw(canvas);
            }
        };
        output.setStateListAnimator(null);
        int padding = dp(33);
        output.setPadding(padding, padding, padding, padding);
        output.setScaleType(ImageView.ScaleType.FIT_CENTER);
        output.setImageResource(R.drawable.northstar_power);
        output.setOnClickListener(view -> action.run());
        // The tag is still null at this point, so this call always applies the initial unselected,
        // enabled style.
        updatePowerButton(output, false, true);
        return output;
    }

    /** Applies the selected/enabled look; does nothing when that state is already shown. */
    void updatePowerButton(ImageButton button, boolean selected, boolean enabled) {
        // The tag marks that a style has been applied. Without it, a fresh button already matching
        // the requested state would be skipped and left unstyled.
        if (button.isSelected() == selected && button.isEnabled() == enabled && button.getTag() != null) {
            return;
        }
        button.setTag(Boolean.TRUE);
        button.setSelected(selected);
        button.setEnabled(enabled);

        // Enabled and selected uses the accent face, enabled in light mode the tint,
        // everything else the neutral face.
        int face = enabled && selected ? accent : (enabled && !dark ? accentTint : soft);
        // Diagonal three-stop gradient: the first stop leans toward green when selected (35%) or
        // accent (19%), the middle is the plain face, and the last fades toward the canvas color.
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{
                        blend(face, selected ? green : accent, selected ? 0.35f : 0.19f),
                        face,
                        blend(face, canvas, selected ? 0.33f : 0.10f),
                });
        background.setShape(GradientDrawable.OVAL);
        // Enabled buttons get a 2dp ring mixed 58% from face to accent; disabled buttons use the
        // plain border color.
        background.setStroke(dp(2), enabled
                ? blend(face, accent, 0.58f) : border);
        button.setBackgroundTintList(null);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(ripple), background, null));

        // Icon tint follows the same state split as the face: ink on the accent face when
        // selected, ink when only enabled, muted when disabled.
        button.setImageTintList(ColorStateList.valueOf(
                enabled && selected ? (dark ? accentInk : primaryInk) : (enabled ? ink : muted)));
    }

    /**
     * Round icon button built from a FrameLayout; the glyph is centered at 19dp, and the label
     * serves only as the content description.
     */
    View iconButton(int glyph, String label, boolean enabled, Runnable action) {
        FrameLayout output = new FrameLayout(context);
        output.setEnabled(enabled);
        output.setBackground(new RippleDrawable(ColorStateList.valueOf(ripple),
                surface(soft, 99, border), null));
        output.setContentDescription(label);
        output.setFocusable(true);
        output.setOnClickListener(view -> action.run());
        output.addView(glyph(glyph, enabled ? ink : muted), new FrameLayout.LayoutParams(
                dp(19), dp(19), Gravity.CENTER));
        // Reports the Button class name so accessibility services announce the frame as a button
        // rather than a plain layout.
        output.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        return output;
    }

    /**
     * Bottom-navigation cell stacking an indicator bar, a glyph and a one-line caption; selected
     * switches indicator, icon and caption to accent.
     */
    View navigationItem(int glyph, String label, boolean selected, Runnable action) {
        LinearLayout output = column();
        output.setGravity(Gravity.CENTER);
        output.setPadding(dp(2), dp(5), dp(2), dp(5));
        output.setMinimumHeight(dp(49));
        // The white rounded rectangle is the ripple mask, which keeps the press ripple inside the
        // 12dp rounded bounds; the content layer itself is transparent.
        output.setBackground(new RippleDrawable(ColorStateList.valueOf(ripple),
                surface(Color.TRANSPARENT, 12, 0), surface(Color.WHITE, 12, 0)));
        output.setContentDescription(label);
        output.setSelected(selected);
        output.setFocusable(true);
        output.setOnClickListener(view -> action.run());
        // Same button announcement as iconButton; the content description carries the label to
        // screen readers.
        output.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });

        // 15x2dp bar at the top of the cell, drawn in accent only when selected and transparent
        // otherwise so the layout stays the same height.
        View indicator = new View(context);
        indicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        indicator.setBackground(surface(selected ? accent : Color.TRANSPARENT, 4, 0));
        output.addView(indicator, new LinearLayout.LayoutParams(dp(15), dp(2)));
        int tint = selected ? accent : muted;
        View icon = glyph(glyph, tint);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(20), dp(20));
        iconParams.topMargin = dp(4);
        output.addView(icon, iconParams);
        // Caption is limited to one line with an end ellipsis, so long labels can't grow the cell.
        TextView caption = text(label, 10.5f, tint, true);
        caption.setGravity(Gravity.CENTER);
        caption.setIncludeFontPadding(false);
        caption.setMaxLines(1);
        caption.setEllipsize(TextUtils.TruncateAt.END);
        // Hidden from accessibility because the parent's content description already speaks the
        // label.
        caption.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(MATCH, WRAP);
        captionParams.topMargin = dp(3);
        output.addView(caption, captionParams);
        return output;
    }

    /**
     * Draws icon shape number type as strokes in a 24x24 design grid scaled to the view's size;
     * the color is captured when the view is created.
     */
    View glyph(int type, int color) {
        View output = new View(context) {
            final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Path path = new Path();

            @Override protected void onDraw(Canvas canvas) {
                canvas.save();
                // Scaling maps design units onto the view, so the 1.8 stroke below scales too: in
                // a 19dp view it is 1.8 × 19 / 24 ≈ 1.4dp.
                canvas.scale(getWidth() / 24f, getHeight() / 24f);
                pen.setColor(color);
                pen.setStyle(Paint.Style.STROKE);
                pen.setStrokeWidth(1.8f);
                pen.setStrokeJoin(Paint.Join.ROUND);
                pen.setStrokeCap(Paint.Cap.ROUND);
                // Reset on every draw; otherwise each redraw would add another copy of the shape
                // to the path.
                path.reset();
                // Some cases draw circles, arcs or rectangles straight onto the canvas with the
                // same pen and put only their lines into the path.
                switch (type) {
                    case 0 -> {
                        path.moveTo(12, 3);
                        path.lineTo(19, 6);
                        path.lineTo(19, 12);
                        path.quadTo(19, 17, 12, 21);
                        path.quadTo(5, 17, 5, 12);
                        path.lineTo(5, 6);
                        path.close();
                        path.moveTo(9, 12);
                        path.lineTo(11, 14);
                        path.lineTo(15, 10);
                    }
                    case 1 -> {
                        canvas.drawRoundRect(4, 5, 20, 19, 3, 3, pen);
                        path.moveTo(4, 9);
                        path.lineTo(20, 9);
                        path.moveTo(7, 15);
                        path.lineTo(11, 15);
                    }
                    case 2 -> {
                        path.moveTo(4, 5);
                        path.lineTo(4, 19);
                        path.lineTo(21, 19);
                        path.moveTo(7, 15);
                        path.lineTo(11, 11);
                        path.lineTo(14, 13);
                        path.lineTo(20, 7);
                    }
                    case 3 -> {
                        canvas.drawCircle(12, 8, 3.3f, pen);
                        path.moveTo(5, 20);
                        path.quadTo(5, 14, 12, 14);
                        path.quadTo(19, 14, 19, 20);
                    }
                    case 4 -> {
                        path.moveTo(15, 6);
                        path.lineTo(9, 12);
                        path.lineTo(15, 18);
                    }
                    case 5 -> {
                        canvas.drawArc(5, 5, 19, 19, -35, -290, false, pen);
                        path.moveTo(19, 5);
                        path.lineTo(19, 10);
                        path.lineTo(14, 10);
                    }
                    case 6 -> {
                        path.moveTo(9, 6);
                        path.lineTo(15, 12);
                        path.lineTo(9, 18);
                    }
                    case 7 -> {
                        canvas.drawCircle(12, 12, 8, pen);
                        canvas.drawOval(8, 4, 16, 20, pen);
                        path.moveTo(4, 12);
                        path.lineTo(20, 12);
                    }
                    case 8 -> {
                        path.moveTo(6, 12);
                        path.lineTo(10, 16);
                        path.lineTo(18, 8);
                    }
                    case 9 -> {
                        path.moveTo(5, 8);
                        path.lineTo(19, 8);
                        path.moveTo(5, 12);
                        path.lineTo(19, 12);
                        path.moveTo(5, 16);
                        path.lineTo(15, 16);
                    }
                    case 10 -> {
                        canvas.drawCircle(12, 12, 8, pen);
                        canvas.drawPoint(12, 8, pen);
                        path.moveTo(12, 11);
                        path.lineTo(12, 16);
                    }
                    case 11 -> {
                        path.moveTo(6, 9);
                        path.lineTo(12, 15);
                        path.lineTo(18, 9);
                    }
                    default -> {
                        // Unknown glyph ids draw nothing.
                    }
                }
                // Strokes whatever the case added; for unknown ids the path is empty and this
                // draws nothing.
                canvas.drawPath(path, pen);
                canvas.restore();
            }
        };
        // Decorative only; the surrounding control provides the spoken label.
        output.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return output;
    }

    /**
     * Appends child at full width and wrapped height with a top gap given in dp.
     */
    void item(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    /**
     * Key/value row: the key takes 1 share and the value 1.35 shares of the width, and the value
     * is right-aligned with a 12dp gap between them.
     */
    void line(LinearLayout parent, String key, String value) {
        LinearLayout row = row();
        // Top gravity overrides the row's vertical centering, so a value that wraps still lines up
        // with the first line of its key.
        row.setGravity(Gravity.TOP);
        TextView name = label(key);
        TextView number = text(value, 14, ink, true);
        number.setGravity(Gravity.END);
        row.addView(name, new LinearLayout.LayoutParams(0, WRAP, 1f));
        LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(0, WRAP, 1.35f);
        numberParams.leftMargin = dp(12);
        row.addView(number, numberParams);
        item(parent, row, 10);
    }

    /**
     * App icon beside a heading-styled wordmark whose last character is recolored.
     */
    View brand() {
        LinearLayout row = row();
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.northstar_app_icon);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(icon, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView wordmark = heading("northstar.", 21);
        SpannableString title = new SpannableString(wordmark.getText());
        // Spans only the final character; it relies on the wordmark text being non-empty.
        title.setSpan(new ForegroundColorSpan(accent), title.length() - 1, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordmark.setText(title);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(WRAP, WRAP);
        titleParams.leftMargin = dp(9);
        row.addView(wordmark, titleParams);
        return row;
    }

    /**
     * Chart view at full width and a fixed 150dp height; duplex picks the download and upload
     * series instead of the total.
     */
    View chart(List<ClientModels.RatePoint> points, boolean duplex, String description) {
        Chart output = new Chart(context, points, duplex);
        output.setContentDescription(description);
        // Marked important so the description is read even though the view has no text.
        output.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        output.setLayoutParams(new LinearLayout.LayoutParams(MATCH, dp(150)));
        return output;
    }

    /**
     * Draws a dashed four-line grid, then each series as a smoothed line with a gradient fill
     * under it. Gaps in the data break a series into separate segments.
     */
    private final class Chart extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path line = new Path(), area = new Path();
        /**
         * 4dp dash and 4dp gap, both in pixels because the dp helper of the enclosing instance is
         * used.
         */
        private final DashPathEffect gridDash = new DashPathEffect(
                new float[]{dp(4), dp(4)}, 0f);
        private final List<ClientModels.RatePoint> points;
        private final boolean duplex;

        Chart(Context context, List<ClientModels.RatePoint> points, boolean duplex) {
            super(context);
            this.points = points;
            this.duplex = duplex;
        }

        /**
         * Series 0 reads total, 1 download and 2 upload; any point not sampled yields null.
         */
        private Double rate(ClientModels.RatePoint point, int series) {
            Double value = !point.sampled ? null
                    : series == 0 ? point.totalMbps : series == 1 ? point.downloadMbps : point.uploadMbps;
            // Unsampled, non-finite or negative values count as gaps in the series.
            return value == null || !Double.isFinite(value) || value < 0 ? null : value;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // 9dp inset on each side leaves room for the round stroke caps and dots at the edges.
            float left = dp(9), top = dp(9);
            float right = getWidth() - dp(9), bottom = getHeight() - dp(9);
            float width = right - left, height = bottom - top;
            // Skips drawing when the view is too small to leave any plot area inside the insets.
            if (width <= 0f || height <= 0f) return;

            paint.setColor(border);
            paint.setStrokeWidth(dp(1));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setPathEffect(gridDash);
            // Four lines spaced by thirds: top, one third down, two thirds down and bottom.
            for (int grid = 0; grid <= 3; grid++) {
                float y = top + grid * height / 3f;
                canvas.drawLine(left, y, left + width, y, paint);
            }
            paint.setPathEffect(null);
            // Series drawn in this order, so upload paints over download in duplex mode.
            int[] series = duplex ? new int[]{1, 2} : new int[]{0};
            // Scale to the highest value plus 10% headroom; all-zero data uses a unit scale.
            double max = 0;
            for (ClientModels.RatePoint point : points) {
                for (int index : series) {
                    Double value = rate(point, index);
                    if (value != null) max = Math.max(max, value);
                }
            }
            // Example: a highest value of 40 Mbps gives a scale of 44, so the peak sits about 9%
            // below the top; with no positive data the scale of 1 keeps the division finite.
            if (max == 0.0) max = 1.0;
            else max *= 1.10;
            for (int index : series) drawSeries(canvas, index, left, top, width, height, max);
        }

        /**
         * Walks the points in order, building line and area paths for each run of valid values and
         * drawing a run whenever a gap or the end of the list closes it.
         */
        private void drawSeries(Canvas canvas, int series, float left, float top, float width, float height, double max) {
            int color = series == 0 ? chartTotal : series == 1 ? chartDownload : chartUpload;
            // Vertical fill from the series color at low opacity at the plot top to fully
            // transparent at the bottom.
            LinearGradient gradient = new LinearGradient(0, top, 0, top + height,
                    (color & 0x00ffffff) | 0x33000000, color & 0x00ffffff,
                    Shader.TileMode.CLAMP);
            paint.setColor(color);
            line.rewind();
            area.rewind();
            int visible = 0;
            float firstX = 0f, lastX = 0f, lastY = 0f;
            for (int index = 0; index < points.size(); index++) {
                Double value = rate(points.get(index), series);
                // A gap flushes the current run, and resetting visible makes the next valid point
                // start a new run with moveTo.
                if (value == null) {
                    drawSegment(canvas, gradient, visible, firstX, lastX, lastY, top + height);
                    visible = 0;
                    continue;
                }
                // Points are spaced evenly by index, not by time. Example: 5 points across 300px
                // land 75px apart; a single point is centered.
                float x = points.size() == 1 ? getWidth() / 2f
                        : left + index * width / (points.size() - 1);
                // Maps value 0 to the plot bottom and max to the top. Example: 20 on a scale of 44
                // with height 120 sits 120 × (1 − 20/44) ≈ 65px below top.
                float y = top + (1f - (float) (value / max)) * height;
                if (visible == 0) {
                    firstX = x;
                    line.moveTo(x, y);
                    area.moveTo(x, y);
                } else {
                    // Both control points sit at the horizontal midpoint, at the old and new
                    // heights, so the curve leaves and enters each point flat and never rises
                    // above the higher of the two points; this keeps it inside the headroom.
                    float control = (lastX + x) / 2f;
                    line.cubicTo(control, lastY, control, y, x, y);
                    area.cubicTo(control, lastY, control, y, x, y);
                }
                lastX = x;
                lastY = y;
                visible++;
            }
            // Flushes the last run, which the loop only closes when it meets a gap.
            drawSegment(canvas, gradient, visible, firstX, lastX, lastY, top + height);
        }

        /**
         * Draws one finished run and clears both paths; visible is the number of points in the
         * run.
         */
        private void drawSegment(Canvas canvas, LinearGradient gradient, int visible, float firstX,
                float lastX, float lastY, float bottom) {
            if (visible == 0) return;
            paint.setStyle(Paint.Style.FILL);
            // A lone point has no line to stroke, so a 2.5dp dot marks it instead.
            if (visible == 1) {
                canvas.drawCircle(lastX, lastY, dp(2.5f), paint);
            } else {
                // Drops the area path to the bottom under the last point, back to under the first,
                // and closes it so the fill covers the space beneath the curve.
                area.lineTo(lastX, bottom);
                area.lineTo(firstX, bottom);
                area.close();
                paint.setShader(gradient);
                canvas.drawPath(area, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2.3f));
                paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawPath(line, paint);
            }
            // Clears both paths so the next run does not connect to this one.
            line.rewind();
            area.rewind();
        }
    }
}
