/*
 * Static helpers shared by the view factories: turning style percents into pixels, and applying
 * gravity, margins, borders, padding and backgrounds to views, plus small rating and dismissal
 * helpers. Pixel results are truncated toward zero by int casts. No helper keeps state; the
 * logging ones write through the given instance's logger.
 */
package inapp.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Map;

import actions.Action;
import core.Size;
import enums.LayoutPosition;
import models.Campaign;
import models.Insets;
import models.Margins;
import sdk.SdkInstance;
import styles.BaseStyle;
import styles.Border;
import widgetactions.ClickAction;

public final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * For example, 50 percent of 1080 gives 540.0, and 33.3 percent gives 359.64, which callers
     * cast to 359.
     */
    public static double percentToPixels(double percent, int total) {
        return percent * total / 100;
    }

    /** The style's width and height are percents of the device's. */
    public static Size computeDimensions(Size deviceSize, BaseStyle style) {
        return new Size((int) percentToPixels(style.width, deviceSize.width),
            (int) percentToPixels(style.height, deviceSize.height));
    }

    /**
     * Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
     * IllegalArgumentException on text it cannot read.
     */
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /** Centres a child across its container: horizontally in a VERTICAL one, vertically in a HORIZONTAL one. */
    public static void applyLayoutGravity(LinearLayout.LayoutParams params, LayoutPosition position) {
        params.gravity = position == LayoutPosition.VERTICAL ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL;
    }

    /** Left and right against the device width, top and bottom against its height. */
    public static Insets transformMargin(SdkInstance sdk, Size deviceSize, Margins margin) {
        // For example, 5 percent margins on a 1080 by 1920 device give 54 px left and right and 96
        // px top and bottom.
        Insets insets = new Insets(
            (int) percentToPixels(margin.left, deviceSize.width),
            (int) percentToPixels(margin.right, deviceSize.width),
            (int) percentToPixels(margin.top, deviceSize.height),
            (int) percentToPixels(margin.bottom, deviceSize.height));
        sdk.logger.verbose(() -> "InApp_8.1.1_ViewUtils transformMargin() : Margin: " + insets);
        return insets;
    }

    public static void applyBorder(Border border, GradientDrawable drawable, float density) {
        // Radius and width are dp scaled by density: radius 4 and width 2 at density 3.0 give a 12
        // px corner and a 6 px stroke, the stroke truncated to int.
        drawable.setCornerRadius((float) (border.radius * density));
        drawable.setStroke((int) (border.width * density), parseColor(border.color));
    }

    public static GradientDrawable createBorderDrawable(Border border, float density) {
        GradientDrawable drawable = new GradientDrawable();
        applyBorder(border, drawable, density);
        return drawable;
    }

    public static void applyBackground(View view, Drawable drawable, String templateType) {
        view.setBackground(drawable);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, Size size) {
        // Passing true filters while scaling; the bitmap is stretched to exactly the given size,
        // ignoring its aspect ratio.
        return Bitmap.createScaledBitmap(bitmap, size.width, size.height, true);
    }

    /**
     * Adds the stroke to each existing padding so content clears a border that wide; calling it
     * twice adds the stroke twice.
     */
    public static void addBorderPadding(int stroke, RelativeLayout layout) {
        layout.setPadding(layout.getPaddingLeft() + stroke, layout.getPaddingTop() + stroke,
            layout.getPaddingRight() + stroke, layout.getPaddingBottom() + stroke);
    }

    /** The first ClickAction of the list, or null. */
    public static ClickAction findRatingChangeAction(List<Action> actions) {
        // A null list is treated the same as one without a ClickAction.
        if (actions == null) {
            return null;
        }
        for (Action action : actions) {
            if (action instanceof ClickAction) {
                return (ClickAction) action;
            }
        }
        return null;
    }

    public static void putRatingValue(Map<String, Object> data, double value) {
        // Stores the value as a boxed Double under "rating", replacing any earlier entry.
        data.put("rating", value);
    }

    /** Reports the dismissal; the caller has already removed the view. */
    public static void dismissInApp(SdkInstance sdk, Campaign campaign) {
        // Logger maps level 3 to info.
        sdk.logger.log(3, () -> "InApp_8.1.1_ViewUtils dismissInApp() : dismissed campaign-id: "
            + campaign.getCampaignId());
    }
}
