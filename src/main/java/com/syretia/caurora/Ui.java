/*
 * Builds Material 3 styled Android views in code for one Context, with sizes given in dp and
 * converted by the display density, and colors read from theme attributes. The composite builders
 * (listRow, iconAction, tile, badge) are made from the basic ones (row, column, text, body, card),
 * so a change to a basic builder reaches every composite that uses it. loadInto fetches images on
 * an executor the caller supplies, keeps them in a bitmap cache that all instances share, and
 * hands each result back to the view's thread with post. The formatting helpers render byte
 * counts, Unix times and decimals in the first locale of the configuration.
 */
package com.syretia.caurora;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/** Kompakte Material-3-Helfer fuer Android Views. */
final class Ui {

    /**
     * The cache is bounded by total bitmap bytes, not by entry count, because sizeOf returns
     * getByteCount. At four bytes per pixel a 1024x1024 bitmap takes 4 MiB, so six of them fill
     * the 24 MiB limit before the least recently used one is evicted.
     */
    private static final LruCache<String, Bitmap> BILDER = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    private final Context context;

    Ui(Context context) { this.context = context; }

    /**
     * Rounds to the nearest whole pixel. At density 2.75, dp(18) = round(49.5) = 50.
     */
    int dp(int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    /**
     * If the theme does not resolve the attribute, the call returns magenta instead of failing.
     */
    int color(int attribut) {
        return MaterialColors.getColor(context, attribut, Color.MAGENTA);
    }

    /**
     * Mutates the passed layout by setting its padding to 18dp. The card gets
     * LinearLayout.LayoutParams, so it is meant for a LinearLayout parent, and listRow relies on
     * that type when it casts.
     */
    MaterialCardView card(LinearLayout inhalt) {
        MaterialCardView card = new MaterialCardView(context);
        card.setCardBackgroundColor(color(com.google.android.material.R.attr.colorSurfaceContainerLow));
        card.setStrokeWidth(dp(1));
        card.setStrokeColor(color(com.google.android.material.R.attr.colorOutlineVariant));
        card.setRadius(dp(24));
        card.setCardElevation(0f);
        inhalt.setPadding(dp(18), dp(18), dp(18), dp(18));
        card.addView(inhalt, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // listRow casts these params back to LinearLayout.LayoutParams to shrink the bottom margin
        // from 14dp to 10dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(14);
        card.setLayoutParams(params);
        return card;
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * The appearance is applied first, and callers such as overline and body set their text color
     * afterwards, so their color wins over any color the appearance carries.
     */
    TextView text(String inhalt, int style) {
        TextView view = new TextView(context);
        TextViewCompat.setTextAppearance(view, style);
        view.setText(inhalt);
        return view;
    }

    TextView overline(String inhalt) {
        TextView view = text(inhalt, com.google.android.material.R.style.TextAppearance_Material3_LabelMedium);
        view.setTextColor(color(androidx.appcompat.R.attr.colorPrimary));
        view.setLetterSpacing(.08f);
        return view;
    }

    TextView title(String inhalt) {
        TextView view = text(inhalt, com.google.android.material.R.style.TextAppearance_Material3_TitleLarge);
        view.setPadding(0, dp(4), 0, dp(2));
        return view;
    }

    TextView headline(String inhalt) {
        return text(inhalt, com.google.android.material.R.style.TextAppearance_Material3_HeadlineMedium);
    }

    TextView body(String inhalt) {
        TextView view = text(inhalt, com.google.android.material.R.style.TextAppearance_Material3_BodyMedium);
        view.setTextColor(color(com.google.android.material.R.attr.colorOnSurfaceVariant));
        view.setPadding(0, dp(4), 0, 0);
        return view;
    }

    /**
     * The style is resolved from the theme's materialButtonStyle attribute.
     */
    MaterialButton filled(String text, View.OnClickListener klick) {
        return button(text, com.google.android.material.R.attr.materialButtonStyle, klick);
    }

    /**
     * A filled button that is re-tinted afterwards, giving it secondary-container background and
     * text colors.
     */
    MaterialButton tonal(String text, View.OnClickListener klick) {
        MaterialButton button = filled(text, klick);
        button.setBackgroundTintList(ColorStateList.valueOf(
            color(com.google.android.material.R.attr.colorSecondaryContainer)));
        button.setTextColor(color(com.google.android.material.R.attr.colorOnSecondaryContainer));
        return button;
    }

    MaterialButton outlined(String text, View.OnClickListener klick) {
        return button(text, com.google.android.material.R.attr.materialButtonOutlinedStyle, klick);
    }

    /**
     * The style argument is passed as defStyleAttr, so it must be a theme attribute, not a style
     * resource. A minimum height of 48dp keeps the touch target usable.
     */
    private MaterialButton button(String text, int style, View.OnClickListener klick) {
        MaterialButton button = new MaterialButton(context, null, style);
        button.setText(text);
        button.setOnClickListener(klick);
        button.setMinHeight(dp(48));
        return button;
    }

    /**
     * Each button gets width 0 and weight 1, so all buttons share the width equally. With three
     * buttons, each gets a third of what remains after the two 8dp gaps. Any layout params the
     * views already had are replaced. With no arguments, the result is an empty row that has only
     * top padding.
     */
    LinearLayout buttonRow(View... buttons) {
        LinearLayout row = row();
        for (int i = 0; i < buttons.length; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) params.leftMargin = dp(8);
            row.addView(buttons[i], params);
        }
        row.setPadding(0, dp(8), 0, 0);
        return row;
    }

    /**
     * Params for a child of a LinearLayout that spans the full width, with a top margin given in
     * dp.
     */
    LinearLayout.LayoutParams fullWidth(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topMargin);
        return params;
    }

    /**
     * Builds a 56dp filled icon button above a label of at most two lines. The label also serves
     * as the content description, so screen readers announce the icon-only button.
     */
    LinearLayout iconAction(int icon, String label, boolean primary, View.OnClickListener klick) {
        MaterialButton button = new MaterialButton(context, null,
            com.google.android.material.R.attr.materialIconButtonFilledStyle);
        button.setIconResource(icon);
        button.setIconSize(dp(24));
        button.setContentDescription(label);
        button.setOnClickListener(klick);
        // primary selects the primary/onPrimary color pair; otherwise
        // secondaryContainer/onSecondaryContainer is used.
        int background = primary ? androidx.appcompat.R.attr.colorPrimary
            : com.google.android.material.R.attr.colorSecondaryContainer;
        int contentColor = primary ? com.google.android.material.R.attr.colorOnPrimary
            : com.google.android.material.R.attr.colorOnSecondaryContainer;
        button.setBackgroundTintList(ColorStateList.valueOf(color(background)));
        button.setIconTint(ColorStateList.valueOf(color(contentColor)));

        LinearLayout action = column();
        action.setGravity(Gravity.CENTER_HORIZONTAL);
        action.addView(button, new LinearLayout.LayoutParams(dp(56), dp(56)));

        TextView text = text(label, com.google.android.material.R.style.TextAppearance_Material3_LabelMedium);
        text.setGravity(Gravity.CENTER);
        text.setMaxLines(2);
        text.setTextColor(color(com.google.android.material.R.attr.colorOnSurfaceVariant));
        text.setPadding(0, dp(6), 0, 0);
        action.addView(text);
        return action;
    }

    /**
     * The value view comes from the caller, so the caller can keep a reference to it. This call
     * overwrites its text appearance with HeadlineSmall.
     */
    LinearLayout tile(TextView value, String label) {
        LinearLayout tile = column();
        tile.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(16));
        background.setColor(color(com.google.android.material.R.attr.colorSurfaceContainerHigh));
        tile.setBackground(background);
        TextViewCompat.setTextAppearance(value,
            com.google.android.material.R.style.TextAppearance_Material3_HeadlineSmall);
        tile.addView(value);
        TextView labelView = text(label, com.google.android.material.R.style.TextAppearance_Material3_LabelMedium);
        labelView.setTextColor(color(com.google.android.material.R.attr.colorOnSurfaceVariant));
        tile.addView(labelView);
        return tile;
    }

    /**
     * Returns a full-width strip 3dp high, with a left-to-right gradient from primary through
     * tertiary to secondary.
     */
    View auroraLine() {
        View line = new View(context);
        line.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
            color(androidx.appcompat.R.attr.colorPrimary),
            color(com.google.android.material.R.attr.colorTertiary),
            color(com.google.android.material.R.attr.colorSecondary)
        }));
        line.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
        return line;
    }

    /**
     * Colored the same way as iconAction, but 48dp with a 22dp icon and no visible label. It
     * carries LinearLayout params with a 6dp left margin, which suits the trailing slot of
     * listRow.
     */
    MaterialButton smallIcon(int icon, String label, boolean primary, View.OnClickListener klick) {
        MaterialButton button = new MaterialButton(context, null,
            com.google.android.material.R.attr.materialIconButtonFilledStyle);
        button.setIconResource(icon);
        button.setIconSize(dp(22));
        button.setContentDescription(label);
        button.setOnClickListener(klick);
        int background = primary ? androidx.appcompat.R.attr.colorPrimary
            : com.google.android.material.R.attr.colorSecondaryContainer;
        int contentColor = primary ? com.google.android.material.R.attr.colorOnPrimary
            : com.google.android.material.R.attr.colorOnSecondaryContainer;
        button.setBackgroundTintList(ColorStateList.valueOf(color(background)));
        button.setIconTint(ColorStateList.valueOf(color(contentColor)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48));
        params.leftMargin = dp(6);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * A 56dp square badge. When month is null or empty, only the topic line is added, centered in
     * the badge.
     */
    LinearLayout badge(String topic, String month) {
        LinearLayout badge = column();
        badge.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(16));
        background.setColor(color(com.google.android.material.R.attr.colorPrimaryContainer));
        badge.setBackground(background);
        TextView day = text(topic, com.google.android.material.R.style.TextAppearance_Material3_TitleLarge);
        day.setTextColor(color(com.google.android.material.R.attr.colorOnPrimaryContainer));
        day.setGravity(Gravity.CENTER);
        badge.addView(day);
        if (month != null && !month.isEmpty()) {
            TextView monthView = text(month, com.google.android.material.R.style.TextAppearance_Material3_LabelSmall);
            monthView.setTextColor(color(com.google.android.material.R.attr.colorOnPrimaryContainer));
            monthView.setGravity(Gravity.CENTER);
            badge.addView(monthView);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(56), dp(56));
        params.rightMargin = dp(14);
        badge.setLayoutParams(params);
        return badge;
    }

    /**
     * The leading view keeps its own size. The label column has weight 1 and takes the remaining
     * width, and the trailing views follow at their own sizes. When lines is null, only the
     * heading is shown.
     */
    MaterialCardView listRow(View leading, String heading, String lines, View... trailing) {
        LinearLayout row = row();
        if (leading != null) row.addView(leading);
        LinearLayout labels = column();
        labels.addView(text(heading, com.google.android.material.R.style.TextAppearance_Material3_TitleMedium));
        if (lines != null) labels.addView(body(lines));
        row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        for (View view : trailing) row.addView(view);
        MaterialCardView card = card(row);
        // This call must follow card(), which pads its content to 18dp; done before, the 14dp here
        // would be overwritten.
        row.setPadding(dp(14), dp(14), dp(14), dp(14));
        ((LinearLayout.LayoutParams) card.getLayoutParams()).bottomMargin = dp(10);
        return card;
    }

    ImageView chevron() {
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_action_chevron);
        icon.setColorFilter(color(com.google.android.material.R.attr.colorOnSurfaceVariant));
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(24), dp(24)));
        return icon;
    }

    /**
     * The radius is converted to pixels once. The outline is computed from the view's current size
     * on each getOutline call, so the clipping follows later resizes.
     */
    void round(View view, int radiusDp) {
        float radius = dp(radiusDp);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * Clipping is enabled here, while round() supplies a rounded outline. CENTER_CROP fills the
     * fixed height, and the background color shows until an image arrives.
     */
    ImageView image(int heightDp) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackgroundColor(color(com.google.android.material.R.attr.colorSurfaceContainerHighest));
        view.setClipToOutline(true);
        view.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(heightDp)));
        return view;
    }

    /**
     * Call on the view's thread, because a cache hit sets the bitmap synchronously. A null or
     * empty URL returns without changing the tag or the image.
     */
    void loadInto(ExecutorService downloads, String url, ImageView target) {
        if (url == null || url.isEmpty()) return;
        // The tag records the URL this view last asked for, cached or not. A late result for a
        // different URL is dropped, so an older download cannot replace a newer image.
        target.setTag(url);
        Bitmap cached = BILDER.get(url);
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }
        // Runs off the calling thread: download, read the size, pick a sample factor, decode, then
        // cache. Any exception leaves the bitmap null, so the view keeps what it shows.
        downloads.execute(() -> {
            Bitmap bitmap = null;
            try {
                byte[] data = download(url);
                // A bounds-only decode reads the width and height without allocating pixels.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Halves the size while the longer side would still be at least 1280 after
                // halving. For 4000 px: 4000/2 = 2000 gives a factor of 2, then 4000/4 = 1000
                // stops, so the decode is 2000 px. For 2559 px: 2559/2 = 1279 leaves the factor at
                // 1.
                while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= 1280) {
                    options.inSampleSize *= 2;
                }
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // Only successful decodes are cached, so a failed URL is tried again on its next
                // call.
                if (bitmap != null) BILDER.put(url, bitmap);
            } catch (Exception ignored) {}
            Bitmap result = bitmap;
            target.post(() -> {
                if (url.equals(target.getTag()) && result != null) target.setImageBitmap(result);
            });
        });
    }

    /**
     * Reads the whole response body into memory, with a 6 s connect timeout and a 12 s read
     * timeout. An error status makes getInputStream throw, and the connection is disconnected in
     * every case.
     */
    private static byte[] download(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(6_000);
        connection.setReadTimeout(12_000);
        try {
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16_384];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The first locale of the current configuration, used by all the formatters below.
     */
    Locale locale() {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Divides by 1024 until the value is below 1024 or the unit is GB. 1,536,000 becomes 1500 and
     * then 1.46, giving "1.5 MB", with the locale's decimal separator. 5 TiB stays in GB as
     * "5120.0 GB", and any value at or below zero gives "0 B".
     */
    String bytes(long value) {
        if (value <= 0) return "0 B";
        String[] units = {"B", "KB", "MB", "GB"};
        double number = value;
        int index = 0;
        while (number >= 1024 && index < units.length - 1) {
            number /= 1024;
            index++;
        }
        return String.format(locale(), "%.1f %s", number, units[index]);
    }

    /**
     * Seconds are converted to milliseconds. The pattern is fixed day-first in every locale, and
     * the time zone is the default one. A value at or below zero shows the unknown string.
     */
    String time(long unixSeconds) {
        if (unixSeconds <= 0) return context.getString(R.string.unknown);
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", locale())
            .format(new Date(unixSeconds * 1_000L));
    }

    /**
     * NaN renders as a dash; all other values get one decimal place.
     */
    String decimal(double value) {
        if (Double.isNaN(value)) return "–";
        return String.format(locale(), "%.1f", value);
    }

    /**
     * Needs no Ui instance and returns an unrounded float, unlike dp(): 10dp at density 2.75 gives
     * 27.5 here but 28 from dp().
     */
    static float px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dp, context.getResources().getDisplayMetrics());
    }
}
