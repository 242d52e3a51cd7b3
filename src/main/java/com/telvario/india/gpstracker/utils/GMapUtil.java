/*
 * Geometry helpers for circles on a Google map, plus a renderer for device markers. toRadiusLatLng
 * and toRadiusMeters convert between a radius in meters and the point due east of the center on
 * the circle's edge. getHeadPortraitBitmap inflates a marker layout with a battery percentage, a
 * level icon and an image sized for the screen density, then renders it to a Bitmap through
 * IconGenerator.
 */
package com.telvario.india.gpstracker.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.ui.IconGenerator;
import com.telvario.india.gpstracker.R;

import java.util.Locale;

public class GMapUtil {
    /**
     * Mean Earth radius in meters, used to turn meters into an angle.
     */
    public static final double RADIUS_OF_EARTH_METERS = 6371009;

    public static LatLng toRadiusLatLng(LatLng center, double radius) {
        // Meters become an angle in radians (r / R), which is converted to degrees and then
        // divided by cos(latitude), because longitude degrees shrink toward the poles. Example:
        // 1000 m gives about 0.00899° at latitude 0 and about 0.01798° at latitude 60. Near ±90°
        // the divisor approaches zero.
        double radiusAngle = Math.toDegrees(radius / RADIUS_OF_EARTH_METERS) / Math.cos(Math.toRadians(center.latitude));
        return new LatLng(center.latitude, center.longitude + radiusAngle);
    }

    public static double toRadiusMeters(LatLng center, LatLng radius) {
        float[] result = new float[1];
        // Location.distanceBetween writes the distance in meters into result[0] as a float.
        Location.distanceBetween(center.latitude, center.longitude, radius.latitude, radius.longitude, result);

        return result[0];
    }

    private static View getResizeHeadPortrait(Context context, int power, Bitmap bitmap) {
        int width, height, marginTop;
        Resources resources = context.getResources();
        float density = resources.getDisplayMetrics().density;

        // hdpi
        if (density == 1.5) {
            width = resources.getDimensionPixelSize(R.dimen.marker_size_hdpi);
            height = width;

            marginTop = resources.getDimensionPixelSize(R.dimen.marker_head_portrait_margin_top_hdpi);
        } else if (density == 2) {
            // xhdpi
            width = resources.getDimensionPixelSize(R.dimen.marker_size_xhdpi);
            height = width;

            marginTop = resources.getDimensionPixelSize(R.dimen.marker_head_portrait_margin_top_xhdpi);
        } else {
            //xxhdpi
            width = resources.getDimensionPixelSize(R.dimen.marker_size_xxhdpi);
            height = width;

            marginTop = resources.getDimensionPixelSize(R.dimen.marker_head_portrait_margin_top_xxhdpi);
        }

        View view = View.inflate(context, R.layout.view_google_map_marker, null);

        int resId;

        // The comparisons are strict: 91–100 shows the full icon, 51–90 the medium icon, and 50 or
        // below the low icon.
        if (power > 90) {
            resId = R.mipmap.ic_power_full;
        } else if (power > 50) {
            resId = R.mipmap.ic_power_medium;
        } else {
            resId = R.mipmap.ic_power_low;
        }

        TextView textView = (TextView) view.findViewById(R.id.device_power_text);
        // "%d%%" prints the number followed by a literal percent sign, so 75 becomes "75%". The
        // level icon is placed below the text.
        textView.setText(String.format(Locale.getDefault(), "%d%%", power));
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, resId);

        ImageView imageView = (ImageView) view.findViewById(R.id.marker_head_portrait);
        // Without a bitmap, the image set in the layout stays in place.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

        // Copying plain ViewGroup.LayoutParams keeps only the size, which is then overwritten with
        // a square of the density size. The margin and centering rule are set again afterwards.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.setMargins(0, marginTop, 0, 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageView.setLayoutParams(layoutParams);

        return view;
    }

    public static Bitmap getHeadPortraitBitmap(Context context, int power, Bitmap bitmap) {
        IconGenerator iconGenerator = new IconGenerator(context);
        // Without a background, the bitmap contains only the inflated view.
        iconGenerator.setBackground(null);
        iconGenerator.setContentView(getResizeHeadPortrait(context, power, bitmap));

        return iconGenerator.makeIcon();
    }
}
