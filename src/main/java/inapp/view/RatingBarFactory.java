/*
 * Builds a RatingBar for one campaign from a rating widget's style. The star count and step come
 * first, then the size: width as a percent of the device width, height as dp times density, then
 * margins and centring across the container's direction. A border, when styled, is drawn on a
 * fresh GradientDrawable set as the background.
 */
package inapp.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

import com.moengage.inapp.internal.widgets.ratingbar.MoECustomRatingBar;

import core.Size;
import enums.LayoutPosition;
import models.Campaign;
import models.Insets;
import models.ViewConfig;
import models.Widget;
import sdk.SdkInstance;
import styles.RatingStyle;

public class RatingBarFactory {
    private final Context context;
    private final SdkInstance sdk;
    private final ViewConfig viewConfig;
    private final Campaign campaign;
    private final float density;

    public RatingBarFactory(Context context, SdkInstance sdk, ViewConfig viewConfig, Campaign campaign, float density) {
        this.context = context;
        this.sdk = sdk;
        this.viewConfig = viewConfig;
        this.campaign = campaign;
        this.density = density;
    }

    public MoECustomRatingBar createCustomRatingBar(Widget widget, LayoutPosition orientation, Size excludedSize) {
        MoECustomRatingBar ratingBar = new MoECustomRatingBar(context);
        ratingBar.setIsIndicator(false);
        // The cast throws ClassCastException unless the widget's style is a RatingStyle.
        RatingStyle style = (RatingStyle) widget.component.style;
        ratingBar.setNumStars(style.numberOfStars);
        // Half steps allow values such as 3.5; otherwise ratings snap to whole stars.
        ratingBar.setStepSize(style.isHalfStepAllowed ? 0.5f : 1);

        // Only the width comes from computeDimensions; the height is dp, so style.height 40 at
        // density 2.0 gives 80 px.
        Size dimension = new Size(
            ViewUtils.computeDimensions(viewConfig.deviceDimensions, style).width,
            (int) (density * style.height)
        );
        // Non-intrusive templates take excludedSize's width off the computed width, so 540 minus
        // 120 leaves 420 px.
        if (campaign.getTemplateType().equals("NON_INTRUSIVE")) {
            dimension.width = dimension.width - excludedSize.width;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimension.width, dimension.height);
        ViewUtils.applyLayoutGravity(params, orientation);
        Insets margin = ViewUtils.transformMargin(sdk, viewConfig.deviceDimensions, style.margin);
        params.setMargins(margin.left, margin.top, margin.right, margin.bottom);
        ratingBar.setLayoutParams(params);

        GradientDrawable descriptor = new GradientDrawable();
        if (style.border != null) {
            ViewUtils.applyBorder(style.border, descriptor, density);
        }
        ViewUtils.applyBackground(ratingBar, descriptor, campaign.getTemplateType());
        return ratingBar;
    }
}
