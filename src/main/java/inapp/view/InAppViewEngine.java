/*
 * Builds the on-screen view tree for one in-app campaign from its model of nested containers and
 * widgets, and wires up its click, rating and back-key handling. createInAppView is the entry
 * point: createPrimaryContainer makes a RelativeLayout root, createInAppContainer wraps the first
 * child container, and createContainer recurses through the children. Each visible container
 * becomes a LinearLayout and each visible widget becomes a view through createWidget. The fields
 * containerId, excludedSize, containerView and inAppView are written during that build and read by
 * later steps, so the order of calls inside createPrimaryContainer matters. Any exception during
 * the build is caught in createInAppView, logged and turned into a null result; three exception
 * types also record an impression failure. Clicks and rating changes later run the widget's
 * actions through ActionExecutor against the activity that is current at that moment.
 */
package inapp.view;

import sdk.SdkInstance;
import core.Size;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import styles.BaseStyle;
import styles.ButtonStyle;
import styles.CloseButtonStyle;
import styles.ContainerStyle;
import styles.ImageStyle;
import styles.RatingStyle;
import styles.TextStyle;

import utils.GlideSupport;
import utils.MediaUtils;

import com.bumptech.glide.Glide;
import com.moengage.inapp.internal.widgets.ratingbar.MoECustomRatingBar;
import com.moengage.inapp.internal.widgets.ratingbar.MoERatingBar;

import media.MediaLoader;

import java.io.File;
import java.io.IOException;
import java.util.List;

import actions.Action;

import handlers.ActionExecutor;
import handlers.ActivityHolder;
import handlers.ImageLoader;

import exceptions.DownloadException;
import exceptions.VideoDownloadException;
import exceptions.ViewException;

import models.AnimationStyle;
import models.Campaign;
import models.ContainerWidget;
import models.Insets;
import models.Margins;
import models.RawInsets;
import models.TextContent;
import models.ViewConfig;
import models.Widget;
import models.WidgetElement;

import resources.Drawables;

import shared.GlobalResources;

import widgetactions.ClickAction;

import rating.RatingIcon;
import rating.RatingWidgetContent;

import enums.ContainerPosition;
import enums.DisplayType;
import enums.ElementType;
import enums.LayoutPosition;
import enums.WidgetType;

/**
 * Sizes come mostly from percentages of deviceSize or from dp values multiplied by density. The
 * mutable fields below carry state between the steps of one build, so a later step sees whatever
 * an earlier step wrote.
 */
public class InAppViewEngine extends AbstractViewEngine {
    private final SdkInstance sdk;
    private final Campaign campaign;
    /**
     * Reference size for every percentage conversion in this class: horizontal margins and
     * paddings are taken against its width, vertical ones against its height.
     */
    private final Size deviceSize;
    /**
     * Added to the primary container's top margin for POP_UP and FULL_SCREEN templates in
     * setPrimaryContainerDimensions; other templates do not use it.
     */
    private final int statusBarHeight;
    /**
     * Screen density taken from the context handed to the constructor. dp values are multiplied by
     * it to get pixels, such as the 42dp close button, the 24dp icon, border widths and rating
     * heights.
     */
    private final float density;
    /**
     * Model id of the container passed to createInAppContainer. createContainer compares each
     * container's id against it to tell that top container apart from nested ones.
     */
    private int containerId;
    /**
     * Accumulated border thickness to subtract from widths and heights. createPrimaryContainer
     * sets it to twice the primary container's stroke width, and nested containers add their own
     * stroke on top without writing it back. Example: a 2dp primary border at density 2 gives 8 by
     * 8 pixels.
     */
    private Size excludedSize;
    /**
     * Root view returned by createInAppView. The click and rating handlers pass it to
     * ActionExecutor, so every action receives the root even when a nested widget fired it.
     */
    private View inAppView;
    /**
     * The secondary RelativeLayout built by createInAppContainer. positionCloseButton aligns the
     * POP_UP close button to its id, so this field must be set before the close button is
     * positioned.
     */
    private View containerView;

    /**
     * Supplies a Bitmap or a gif File for a content reference and campaign id. In the image paths
     * a null or missing result becomes a DownloadException; the close button instead falls back to
     * a bundled drawable.
     */
    private final MediaLoader mediaLoader;

    // Widget Factories
    private final WidgetFactory widgetFactory;
    /**
     * Builds the custom rating bar; this class only attaches the change listener afterwards.
     */
    private final RatingBarFactory ratingBarFactory;

    /**
     * The superclass and the rating bar factory receive the application context, while the media
     * loader and widget factory receive the context as passed. Density is read from the passed
     * context rather than from viewConfig.
     */
    public InAppViewEngine(Context context, SdkInstance sdk, Campaign campaign, ViewConfig viewConfig) {
        super(context.getApplicationContext(), campaign, viewConfig);
        this.sdk = sdk;
        this.campaign = campaign;
        this.mediaLoader = new MediaLoader(context, sdk);
        this.deviceSize = viewConfig.deviceDimensions;
        this.statusBarHeight = viewConfig.statusBarHeight;
        this.density = context.getResources().getDisplayMetrics().density;
        this.widgetFactory = new WidgetFactory(context, sdk, viewConfig, campaign, mediaLoader, density);
        this.ratingBarFactory = new RatingBarFactory(context.getApplicationContext(), sdk, viewConfig, campaign, density);
    }

    /**
     * For POP_UP templates, places the close button relative to the secondary container; for other
     * templates, places it against the parent's left or right edge. In POP_UP, both the side
     * offset and the top margin are reduced by 21dp. Example at density 2: the horizontal offset
     * is the style margin in pixels minus 42, and topMargin drops by 42. A missing position throws
     * ViewException, which createInAppView turns into a null view.
     */
    private void positionCloseButton(View view, CloseButtonStyle style) throws ViewException {
        if (style.position == null) {
            throw new ViewException("Cannot create in-app position of close button is missing Campaign-id:" + campaign.getCampaignId());
        }
        // This cast holds only because createCloseButton always gives the view
        // RelativeLayout.LayoutParams; any other params type would throw ClassCastException here.
        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        switch (style.position) {
            case LEFT:
                if (campaign.getTemplateType().equals("POP_UP")) {
                    relativeParams.addRule(RelativeLayout.ALIGN_TOP, containerView.getId());
                    relativeParams.addRule(RelativeLayout.ALIGN_LEFT, containerView.getId());
                    // Adds to the leftMargin already on the params, which is zero for the fresh
                    // RelativeLayout.LayoutParams that createCloseButton creates.
                    relativeParams.leftMargin = (int) (relativeParams.leftMargin + (ViewUtils.percentToPixels(style.margin.left, deviceSize.width) - 21 * density));
                } else {
                    relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
                break;
            case RIGHT:
                if (campaign.getTemplateType().equals("POP_UP")) {
                    relativeParams.rightMargin = (int) (relativeParams.rightMargin + (ViewUtils.percentToPixels(style.margin.right, deviceSize.width) - 21 * density));
                    relativeParams.addRule(RelativeLayout.ALIGN_TOP, containerView.getId());
                    relativeParams.addRule(RelativeLayout.ALIGN_RIGHT, containerView.getId());
                } else {
                    relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                break;
            // Any other position adds no alignment rule, so the button keeps RelativeLayout's
            // default top-left placement; the POP_UP top shift below still applies.
            default:
                break;
        }
        // For POP_UP the upward shift applies whichever side was chosen, after the side-specific
        // margin has been set.
        if (campaign.getTemplateType().equals("POP_UP")) {
            relativeParams.topMargin -= (int) (21 * density);
        }
        view.setLayoutParams(relativeParams);
    }

    /**
     * Centers the view both vertically and horizontally inside its RelativeLayout parent. The
     * params must already be RelativeLayout.LayoutParams, as createInAppContainer sets them before
     * this call.
     */
    private void centerView(View view, ContainerPosition position) {
        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        view.setLayoutParams(relativeParams);
    }

    /**
     * Builds a button from the widget's text and ButtonStyle. Width and height start from the
     * style's percentage size, and the height is raised to the style's minimum height in dp.
     * NON_INTRUSIVE templates subtract the accumulated border width, and when the primary
     * container has a display size the width becomes MATCH_PARENT instead. Margins, gravity from
     * the parent's orientation, background colour and border follow.
     */
    private Button createButton(Widget widget, LayoutPosition layoutDirection, Size excludedSize) {
        sdk.logger.verbose(() -> createButtonWidgetLog(widget));
        Button button = new Button(getContext());
        setTextViewContent(button, widget.component);
        // The widget's style must be a ButtonStyle here. Any other style type throws
        // ClassCastException, which createInAppView catches and turns into a null view.
        ButtonStyle buttonStyle = (ButtonStyle) widget.component.style;

        sdk.logger.verbose(() -> createButtonStyleLog(buttonStyle));

        // Apply styling to button
        button.setTextSize(buttonStyle.font.size);
        if (buttonStyle.font.color != null) {
            button.setTextColor(ViewUtils.parseColor(buttonStyle.font.color));
        }

        // Apply Font family to the received Text content
        int resId = getContext().getResources().getIdentifier(buttonStyle.font.name, "font", getContext().getPackageName());
        if (resId > 0) {
            button.setTypeface(ResourcesCompat.getFont(getContext(), resId));
        }

        Size buttonDimension = ViewUtils.computeDimensions(deviceSize, widget.component.style);
        sdk.logger.verbose(() -> createButtonDimensionLog(buttonDimension));

        // Padding is percentage based: left and right against the device width, top and bottom
        // against its height, with zeros kept as zero.
        Insets padding = transformPadding(buttonStyle.padding);
        sdk.logger.verbose(() -> createButtonPaddingLog(padding));

        button.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        Size calculatedDimension = measureView(button);
        sdk.logger.verbose(() -> createButtonCalculatedLog(calculatedDimension));

        // minHeight is in dp and replaces the style's height only when it exceeds it. For example,
        // 40dp at density 2.5 is 100px against a style height of 84px, giving a height of 100.
        int pixelDimension = toPixels(buttonStyle.minHeight);
        sdk.logger.verbose(() -> createButtonMinHeightLog(pixelDimension));

        if (pixelDimension > buttonDimension.height) {
            buttonDimension.height = pixelDimension;
        }

        // Example: a computed width of 900px with an excludedSize width of 8 gives 892px.
        if (campaign.getTemplateType().equals("NON_INTRUSIVE")) {
            buttonDimension.width = buttonDimension.width - excludedSize.width;
        }
        sdk.logger.verbose(() -> createButtonFinalLog(buttonDimension));

        LinearLayout.LayoutParams linearParams;
        // Any non-null display size, not only FULLSCREEN, switches the width to MATCH_PARENT while
        // keeping the computed height.
        if (getPrimaryContainerStyle().displaySize != null) {
            linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                buttonDimension.height
            );
        } else {
            linearParams = new LinearLayout.LayoutParams(
                buttonDimension.width,
                buttonDimension.height
            );
        }

        // layoutDirection is the parent container's orientation, which ViewUtils maps to a gravity
        // on these params.
        ViewUtils.applyLayoutGravity(linearParams, layoutDirection);

        Insets margin = ViewUtils.transformMargin(sdk, deviceSize, buttonStyle.margin);
        linearParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);
        button.setLayoutParams(linearParams);

        // DIY Border and Background
        GradientDrawable descriptor = new GradientDrawable();
        if (buttonStyle.background != null && buttonStyle.background.color != null) {
            descriptor.setColor(ViewUtils.parseColor(buttonStyle.background.color));
        }

        if (buttonStyle.border != null) {
            ViewUtils.applyBorder(buttonStyle.border, descriptor, density);
        }
        ViewUtils.applyBackground(button, descriptor, campaign.getTemplateType());

        // Set text at center
        button.setGravity(Gravity.CENTER);
        return button;
    }

    /**
     * Makes the close button image from the downloaded bitmap for the widget content, or from the
     * bundled close drawable when none is available. The box is 42dp square with its height capped
     * at the container height. Example at density 3: a 126px box, a 72px icon and 18px padding; in
     * a 100px tall container the box becomes 126 by 100.
     */
    private View createCloseButton(Widget widget, Size containerDimension) {
        sdk.logger.verbose(() -> createCloseButtonLog(widget));
        Bitmap bitmap = mediaLoader.getBitmap(getContext(), widget.component.content, campaign.getCampaignId());
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getContext().getResources(), Drawables.closeButton);
        }

        ImageView imageView = new ImageView(getContext());
        // Image resolution: icon-size=24dp, padding=6dp
        Size buttonDimension = new Size((int) (42 * density), (int) (42 * density));
        // Only the height is capped; the width stays at 42dp even when the container is shorter.
        buttonDimension.height = Math.min(buttonDimension.height, containerDimension.height);

        Size iconDimension = new Size((int) (24 * density), (int) (24 * density));
        bitmap = ViewUtils.scaleBitmap(bitmap, iconDimension);
        imageView.setImageBitmap(bitmap);

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
            buttonDimension.width,
            buttonDimension.height
        );

        int padding = (int) (6 * density);
        imageView.setPadding(padding, padding, padding, padding);

        imageView.setLayoutParams(relativeParams);
        // The view is clickable even when there are no actions, because setClickActions attaches a
        // listener only for a non-null action list.
        imageView.setClickable(true);

        setClickActions(imageView, widget.actions);
        return imageView;
    }

    /**
     * Turns a container model into a LinearLayout and builds its children in list order. Hidden
     * children are skipped, child containers recurse into this method, widgets go through
     * createWidget, and a null child view throws ViewException. Afterwards setViewDimensions sizes
     * the layout. Every container except the one matching containerId then gets its own margins,
     * padding and background.
     */
    private View createContainer(ContainerWidget containerWidget, RelativeLayout relativeLayout)
        throws IOException, ViewException, DownloadException, VideoDownloadException {
        LinearLayout linearLayout = new LinearLayout(getContext());
        switch (containerWidget.orientation) {
            case VERTICAL:
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                break;
            case HORIZONTAL:
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                // Only horizontal rows get centered horizontal gravity; vertical columns keep the
                // default gravity.
                linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
        }

        View view = null;
        // Views are added in the model's child order, so that order is also the on-screen order
        // along the orientation.
        for (WidgetElement widgetElement : containerWidget.children) {
            switch (widgetElement.type) {
                case WIDGET:
                    Widget widget = (Widget) widgetElement.item;
                    if (widget.component.style.visible) {
                        // Each visible widget receives the accumulated border size plus this
                        // container's own stroke. Example: with excludedSize at 8 by 8 and a
                        // container stroke of 2px (1dp at density 2), the widget gets 12 by 12.
                        // This call does not change the excludedSize field.
                        view = createWidget(widget, containerWidget.orientation, relativeLayout, getStyleDimensionsToExclude(containerWidget, false));
                    } else {
                        sdk.logger.verbose(() -> createContainerWidgetSkippedLog(widget));
                        // continue skips both the null check and addView, so a hidden child is
                        // never added to the layout.
                        continue;
                    }
                    break;
                case CONTAINER:
                    ContainerWidget container = (ContainerWidget) widgetElement.item;
                    if (container.style.visible) {
                        view = createContainer(container, relativeLayout);
                    } else {
                        sdk.logger.verbose(() -> createContainerSkippedLog(container));
                        continue;
                    }
                    break;
            }

            if (view == null) {
                throw new ViewException("One of the container/widget creation wasn't successful cannot create view further");
            }
            linearLayout.addView(view);
        }

        sdk.logger.verbose(() -> createContainerLog(containerWidget));
        // Width comes from the style; height is the larger of the style height and the measured
        // height, or MATCH_PARENT for a FULLSCREEN display size.
        setViewDimensions(linearLayout, containerWidget.style);

        if (containerId != containerWidget.id) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
            // These margins are percentage based like the padding below, with zero kept as zero.
            applyMargins(params, containerWidget.style);
            linearLayout.setLayoutParams(params);
            Insets padding = transformPadding(containerWidget.style.padding);
            linearLayout.setPadding(padding.left, padding.top, padding.right, padding.bottom);

            styleLayout(linearLayout, (ContainerStyle) containerWidget.style);
        }
        // Widgets use an offset of 30000 in createWidget, so a container and a widget that both
        // have model id 4 get view ids 20004 and 30004.
        linearLayout.setId(containerWidget.id + 20000);
        return linearLayout;
    }

    /**
     * Builds a text view from the widget's text and TextStyle. The width follows the style's
     * percentage width, reduced by the accumulated border width for NON_INTRUSIVE templates, while
     * the height always wraps the content. Text is centered in every template except
     * NON_INTRUSIVE, where only FEEDBACK_TEXT is centered. Visibility and an optional line limit
     * come from the style.
     */
    private TextView createTextView(Widget widget, LayoutPosition layoutPosition, Size excludedSize) {
        sdk.logger.verbose(() -> createTextWidgetLog(widget));
        TextView textView = new TextView(getContext());
        setTextViewContent(textView, widget.component);

        // Apply styling to the received Text
        TextStyle textStyle = (TextStyle) widget.component.style;

        textView.setTextSize(textStyle.font.size);
        if (textStyle.font.color != null) {
            textView.setTextColor(ViewUtils.parseColor(textStyle.font.color));
        }

        // Apply Font family to the received Text content
        int resId = getContext().getResources().getIdentifier(textStyle.font.name, "font", getContext().getPackageName());
        if (resId > 0) {
            textView.setTypeface(ResourcesCompat.getFont(getContext(), resId));
        }

        // Set dimensions for LinearLayout.LayoutParams
        Size textDimension = ViewUtils.computeDimensions(deviceSize, widget.component.style);

        if (campaign.getTemplateType().equals("NON_INTRUSIVE")) {
            textDimension.width = textDimension.width - excludedSize.width;
        }

        sdk.logger.verbose(() -> createTextViewDimensionsLog(textDimension));
        // The dimension log above runs before this line, so it reports the computed height; the
        // view itself always wraps its content height.
        textDimension.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        Insets padding = transformPadding(textStyle.padding);
        sdk.logger.verbose(() -> createTextViewPaddingLog(padding));
        textView.setPadding(padding.left, padding.top, padding.right, padding.bottom);

        sdk.logger.verbose(() -> createTextViewFinalLog(textDimension));
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
            textDimension.width,
            textDimension.height
        );

        ViewUtils.applyLayoutGravity(linearParams, layoutPosition);
        Insets margin = ViewUtils.transformMargin(sdk, deviceSize, textStyle.margin);
        linearParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);

        textView.setLayoutParams(linearParams);

        GradientDrawable descriptor = new GradientDrawable();
        if (textStyle.background != null && textStyle.background.color != null) {
            descriptor.setColor(ViewUtils.parseColor(textStyle.background.color));
        }

        if (textStyle.border != null) {
            ViewUtils.applyBorder(textStyle.border, descriptor, density);
        }
        ViewUtils.applyBackground(textView, descriptor, campaign.getTemplateType());

        if (!campaign.getTemplateType().equals("NON_INTRUSIVE")
            || widget.type == WidgetType.FEEDBACK_TEXT) {
            textView.setGravity(Gravity.CENTER);
        }

        // Widgets whose style is not visible never reach this method, because createContainer
        // skips them. This separate visibility value then sets the View visibility of a text view
        // that was built.
        textView.setVisibility(textStyle.visibility.toViewVisibility());

        // -1 means no line limit
        if (textStyle.maxLines != -1) {
            // Example: with maxLines 2, text longer than two lines is cut at the end of the second
            // line with an ellipsis.
            textView.setMaxLines(textStyle.maxLines);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        return textView;
    }

    /**
     * Builds an interactive star rating bar; star count, half-step support and colour come from
     * RatingStyle. The width follows the style's percentage width, minus the accumulated border
     * width in NON_INTRUSIVE templates. The height is the style height in dp times density: for
     * example, 20 at density 2.5 gives 50px. Only a border is drawn behind it, never a background
     * colour.
     */
    private MoERatingBar createRatingBar(Widget widget, LayoutPosition layoutDirection, Size excludedSize) {
        sdk.logger.verbose(() -> createRatingBarWidgetLog(widget));
        MoERatingBar ratingBar = new MoERatingBar(getContext());

        ratingBar.setIsIndicator(false);
        RatingStyle ratingStyle = (RatingStyle) widget.component.style;

        ratingBar.setNumStars(ratingStyle.numberOfStars);
        // Half steps allow ratings such as 3.5; otherwise the bar snaps to whole stars.
        ratingBar.setStepSize(ratingStyle.isHalfStepAllowed ? 0.5f : 1);
        ratingBar.setColor(ViewUtils.parseColor(ratingStyle.color));

        Size ratingDimension = new Size(
            ViewUtils.computeDimensions(deviceSize, ratingStyle).width,
            (int) (density * ratingStyle.height)
        );

        if (campaign.getTemplateType().equals("NON_INTRUSIVE")) {
            ratingDimension.width = ratingDimension.width - excludedSize.width;
        }
        sdk.logger.verbose(() -> createRatingBarDimensionsLog(ratingDimension));

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
            ratingDimension.width,
            ratingDimension.height
        );
        ViewUtils.applyLayoutGravity(linearParams, layoutDirection);

        Insets margin = ViewUtils.transformMargin(sdk, deviceSize, ratingStyle.margin);
        linearParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);
        ratingBar.setLayoutParams(linearParams);

        GradientDrawable descriptor = new GradientDrawable();
        if (ratingStyle.border != null) {
            ViewUtils.applyBorder(ratingStyle.border, descriptor, density);
        }

        ViewUtils.applyBackground(ratingBar, descriptor, campaign.getTemplateType());
        return ratingBar;
    }

    /**
     * Construction is delegated to ratingBarFactory. This method adds a listener that sends every
     * rating change, together with the widget and its rating content, to onRatingChanged.
     */
    private MoECustomRatingBar createCustomRatingBar(Widget widget, LayoutPosition layoutDirection, Size excludedSize) {
        sdk.logger.verbose(() -> createCustomRatingBarLog(widget));
        MoECustomRatingBar ratingBar = ratingBarFactory.createCustomRatingBar(widget, layoutDirection, excludedSize);

        // The component must be rating content with icons; onRatingChanged maps the chosen rating
        // to one of them.
        final RatingWidgetContent ratingWidgetContent = (RatingWidgetContent) widget.component;
        ratingBar.setOnRatingBarChangeListener((myRatingBar, rating, fromUser) ->
            onRatingChanged(widget, ratingWidgetContent, myRatingBar, rating, fromUser)
        );

        sdk.logger.verbose(() -> createCustomRatingBarCreatedLog());
        return ratingBar;
    }

    /**
     * Builds an image or gif widget wrapped in a layout. The Glide check runs before any download
     * for both kinds, so a missing library fails even for a static image. The size comes from the
     * primary container for a gif in a sized container, and from the image style otherwise.
     * FULLSCREEN then replaces it with the factory's dimensions, and loadImage or loadGif
     * recomputes the height from the aspect ratio. The border goes on the wrapper, and the image
     * is padded by the border width on top of its style padding.
     */
    @SuppressLint("CheckResult")
    private View createImageView(Widget widget, LayoutPosition layoutPosition, RelativeLayout layout, Size excludedSize) throws DownloadException {
        sdk.logger.verbose(() -> createImageViewWidgetLog(widget));
        boolean isGif = MediaUtils.isGif(widget.component.content);
        if (!GlideSupport.isAvailable()) {
            sdk.logger.log(2, () -> createImageViewGifLog());
            // createInAppView maps this exception type to the IMP_GIF_LIB_MIS impression failure.
            throw new UnsupportedOperationException("Library support not found: Image and gif require Glide library.");
        }

        ImageView imageView = new ImageView(getContext());
        ImageStyle imageStyle = (ImageStyle) widget.component.style;
        ContainerStyle primaryContainerStyle = getPrimaryContainerStyle();
        // Any non-null display size counts here, so a gif inside a sized primary container takes
        // that container's size and a factory-built wrapper.
        boolean isFullscreenGif = isGif && primaryContainerStyle.displaySize != null;
        Size imageSize = isFullscreenGif
                ? ViewUtils.computeDimensions(deviceSize, primaryContainerStyle)
                : ViewUtils.computeDimensions(deviceSize, imageStyle);

        sdk.logger.verbose(() -> createImageViewCampaignLog(imageSize));
        // For FULLSCREEN, the factory's dimensions replace the computed size before the
        // aspect-ratio pass in loadImage or loadGif recomputes the height.
        if (primaryContainerStyle.displaySize == DisplayType.FULLSCREEN) {
            Size containerSize = widgetFactory.getFullscreenDimensions(primaryContainerStyle);
            sdk.logger.verbose(() -> createImageViewFullscreenLog(containerSize));
            imageSize.width = containerSize.width;
            imageSize.height = containerSize.height;
        }

        // Both loaders overwrite imageSize.height and set the image view's layout params, which
        // the non-fullscreen branch below copies into the wrapper's params.
        if (isGif) {
            loadGif(imageView, isFullscreenGif, widget, imageStyle, imageSize);
        } else {
            loadImage(imageView, widget, imageSize);
        }

        ViewGroup ivView;
        LinearLayout.LayoutParams linearParams;
        if (isFullscreenGif) {
            ivView = widgetFactory.createFullscreenImageContainer(layout, imageView, imageStyle, primaryContainerStyle.displaySize);
            linearParams = new LinearLayout.LayoutParams(imageSize.width, imageSize.height);
            linearParams.weight = 0.9f;
        } else {
            ivView = new LinearLayout(getContext());
            // The wrapper's size is copied from the params the loader just set on the image view.
            // A new ImageView has no params, so this read must come after the loader call.
            linearParams = new LinearLayout.LayoutParams(
                    imageView.getLayoutParams().width,
                    imageView.getLayoutParams().height);
            ivView.addView(imageView);
            sdk.logger.verbose(() -> createImageViewWidgetCompletedLog(widget));
        }

        Insets margin = ViewUtils.transformMargin(sdk, deviceSize, imageStyle.margin);
        linearParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);

        ViewUtils.applyLayoutGravity(linearParams, layoutPosition);
        ivView.setLayoutParams(linearParams);

        // Set border, if needed
        int strokeWidth = 0;
        if (imageStyle.border != null) {
            strokeWidth = toPixels(imageStyle.border.width);
        }

        if (imageStyle.border != null) {
            GradientDrawable borderDrawable = ViewUtils.createBorderDrawable(imageStyle.border, density);
            ViewUtils.applyBackground(ivView, borderDrawable, campaign.getTemplateType());
        }

        // Handle padding style
        Insets padding = transformPadding(imageStyle.padding);
        sdk.logger.verbose(() -> createImageViewPaddingLog(padding));
        imageView.setPadding(padding.left + strokeWidth,
                padding.top + strokeWidth,
                padding.right + strokeWidth,
                padding.bottom + strokeWidth);

        sdk.logger.verbose(() -> createImageViewCompletedLog(widget));
        return ivView;
    }

    /**
     * Dispatches on the widget type to the matching builder. The view then gets the model id plus
     * 30000 (for example, 7 becomes 30007), is made clickable and receives the widget's click
     * actions. A type without a case, or a builder that returns null, throws ViewException. The
     * custom rating bar gets both the click actions here and its own rating listener from
     * createCustomRatingBar.
     */
    private View createWidget(Widget widget, LayoutPosition layoutDirection, RelativeLayout layout, Size excludedSize)
        throws IOException, ViewException, DownloadException, VideoDownloadException {
        sdk.logger.verbose(() -> createWidgetLog(widget));
        View view = null;
        switch (widget.type) {
            // CLOSE_BUTTON has no case here. It is built only by createPrimaryContainer, and
            // reaching it here ends in ViewException.
            case TEXT:
            case FEEDBACK_TEXT:
                view = createTextView(widget, layoutDirection, excludedSize);
                break;

            case IMAGE:
                view = createImageView(widget, layoutDirection, layout, excludedSize);
                break;

            case BUTTON:
                view = createButton(widget, layoutDirection, excludedSize);
                break;

            case RATING:
                view = createRatingBar(widget, layoutDirection, excludedSize);
                break;

            case VIDEO:
                // Video views come entirely from widgetFactory, with the same layout direction,
                // layout argument and excluded size as the other builders.
                view = widgetFactory.createVideoView(widget, layoutDirection, layout, excludedSize);
                break;

            case CUSTOM_RATING:
                view = createCustomRatingBar(widget, layoutDirection, excludedSize);
                break;
        }

        if (view == null) {
            throw new ViewException("View type not recognised. Type " + widget.type);
        }

        view.setId(widget.id + 30000);
        // Every widget is made clickable even without actions, so it consumes the touches that
        // land on it.
        view.setClickable(true);
        setClickActions(view, widget.actions);
        return view;
    }


    /**
     * Builds the root RelativeLayout in a fixed order. excludedSize is set first because the
     * nested builders read it. The first CONTAINER child is built next and stored in
     * containerView, which the close button positioning needs; then the first WIDGET child must be
     * a close button. The root's height is the larger of the style height and the measured
     * content, the close button is added only if visible, and sizing, styling and outline clipping
     * follow.
     */
    private View createPrimaryContainer(ContainerWidget primaryContainer) throws IOException, ViewException, DownloadException, VideoDownloadException {
        sdk.logger.verbose(() -> createPrimaryContainerStartLog());
        RelativeLayout primaryLayout = new RelativeLayout(getContext());
        ContainerStyle style = (ContainerStyle) primaryContainer.style;

        // Passing true stores the primary container's doubled stroke in the field before
        // createInAppContainer and the nested widgets read it.
        excludedSize = getStyleDimensionsToExclude(primaryContainer, true);
        primaryLayout.setId(primaryContainer.id + 20000);

        // Only the first CONTAINER child is used; any further containers at this level are
        // ignored.
        WidgetElement secondaryContainer = findElementByType(primaryContainer.children, ElementType.CONTAINER);
        if (secondaryContainer == null) throw new IllegalStateException("Unexpected Widget type");
        View secondaryLayout = createInAppContainer((ContainerWidget) secondaryContainer.item, primaryLayout);
        if (secondaryLayout == null) {
            throw new ViewException("One of the container/widget creation wasn't successful cannot create view further");
        }

        this.containerView = secondaryLayout; // container is set here only...
        primaryLayout.addView(secondaryLayout);

        // Create close button
        WidgetElement widgetElement = findElementByType(primaryContainer.children, ElementType.WIDGET);
        // A missing close button, or a different first widget, throws IllegalStateException.
        // createInAppView catches it and returns null without tracking an impression failure,
        // since it is none of the three mapped types.
        if (widgetElement == null) throw new IllegalStateException("Unexpected Widget type");

        Widget widget = (Widget) widgetElement.item;
        if (widget.type != WidgetType.CLOSE_BUTTON) {
            throw new IllegalStateException("Unexpected Widget type. Expected widget type is close button.");
        }

        Size campaignDimension = ViewUtils.computeDimensions(deviceSize, style);
        sdk.logger.verbose(() -> createPrimaryContainerCampaignLog(campaignDimension));

        // Measured after the secondary layout is added and before the close button, so the close
        // button never affects this height.
        Size secondaryContainerDimension = measureView(primaryLayout);
        sdk.logger.verbose(() -> createPrimaryContainerComputedLog(secondaryContainerDimension));
        // Example: a style height of 600px and a measured content height of 720px give 720px; the
        // close button's height is then capped against this value.
        campaignDimension.height = Math.max(campaignDimension.height, secondaryContainerDimension.height);

        // A hidden close button is skipped, but the widget must still be present and of the
        // close-button type.
        if (widget.component.style.visible) {
            View ivCloseButton = createCloseButton(widget, campaignDimension);
            positionCloseButton(ivCloseButton, (CloseButtonStyle) widget.component.style);
            primaryLayout.addView(ivCloseButton);
        }
        setPrimaryContainerDimensions(primaryContainer, campaignDimension, primaryLayout);
        // isPopUp true keeps the background image's full height and subtracts excludedSize only
        // from its width.
        styleContainer(primaryLayout, style, campaignDimension, true, excludedSize);
        // Clipping to the outline keeps children within the shape of the background drawable, such
        // as rounded corners from the border radius.
        primaryLayout.setClipToOutline(true);
        sdk.logger.verbose(() -> createPrimaryContainerCompletedLog());
        return primaryLayout;
    }

    /**
     * Wraps the top container's LinearLayout in a RelativeLayout that carries that container's
     * margins and background. The wrapper is centered in the primary layout and given the fixed id
     * 12345. Its background is sized with the style's width but the measured height of the
     * content.
     */
    @SuppressLint("ResourceType")
    private View createInAppContainer(ContainerWidget container, RelativeLayout primaryLayout)
        throws IOException, ViewException, DownloadException, VideoDownloadException {
        RelativeLayout secondaryLayout = new RelativeLayout(getContext());
        // containerId has to be set before createContainer runs. That lets createContainer
        // recognise this top container and skip its margins, padding and styling, which are
        // applied to secondaryLayout below instead.
        containerId = container.id;
        // primaryLayout is passed down as the layout argument for the image and video builders,
        // not as a parent; the returned view is added to secondaryLayout below.
        View view = createContainer(container, primaryLayout);
        if (view == null) {
            throw new ViewException("One of the container/widget creation wasn't successful cannot create view further");
        }

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );

        applyMargins(relativeParams, container.style);
        secondaryLayout.setLayoutParams(relativeParams);
        Size containerDimension = ViewUtils.computeDimensions(deviceSize, container.style);
        // Example: a style width of 900px and content measured at 640px tall give a background
        // size of 900 by 640.
        Size secondaryContainerDimension = new Size(containerDimension.width, measureView(view).height);
        sdk.logger.verbose(() -> createPopUpDimensionsLog(secondaryContainerDimension));
        styleContainer(secondaryLayout, (ContainerStyle) container.style, secondaryContainerDimension, false, excludedSize);
        secondaryLayout.addView(view);
        centerView(secondaryLayout, campaign.getPosition());
        // positionCloseButton aligns to this id through containerView, so POP_UP alignment depends
        // on it.
        secondaryLayout.setId(12345);
        return secondaryLayout;
    }

    /**
     * Applies a container's background image, colour and border to a RelativeLayout. Nothing is
     * applied without a background, even when a border is set. With background content, an
     * ImageView filled by the gif or bitmap from the media loader is inserted behind all children,
     * and a missing file or bitmap throws DownloadException. A GradientDrawable with the colour
     * and border is then set as the layout background.
     */
    private void styleContainer(RelativeLayout layout, ContainerStyle style, Size dimension, Boolean isPopUp, Size excludedSize)
        throws DownloadException {
        sdk.logger.verbose(() -> styleContainerLog());
        if (style.background == null) {
            return;
        }

        int strokeWidth = 0;
        int radius = 0;

        if (style.background != null && style.border != null) {
            strokeWidth = (int) (density * style.border.width);
            // The stroke width is scaled by density, but the radius is used as given; the same
            // radius is also passed to ImageLoader for the background image.
            radius = (int) style.border.radius;
        }

        final int borderWidth = strokeWidth;
        final int borderRadius = radius;
        sdk.logger.verbose(() -> styleContainerBorderLog(borderWidth, borderRadius));
        ViewUtils.addBorderPadding(strokeWidth, layout);

        if (style.background.content != null) {
            sdk.logger.verbose(() -> styleContainerBackgroundLog());
            // Add an imageView and fill it with background image
            if (!GlideSupport.isAvailable()) {
                sdk.logger.log(2, () -> styleContainerGifLog());
                throw new UnsupportedOperationException(
                    "Library support not found: Image and gif require Glide library."
                );
            }

            ImageView backgroundImageView = new ImageView(getContext());
            RelativeLayout.LayoutParams relativeLayoutParams;
            if (getPrimaryContainerStyle().displaySize != null) {
                relativeLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                );
                widgetFactory.applyFullscreenBackground(style, backgroundImageView);
            } else {
                // Example: a 900 by 600 dimension with excludedSize 8 by 8 gives 892 by 600 for
                // the pop-up root and 892 by 592 otherwise.
                relativeLayoutParams = isPopUp ? new RelativeLayout.LayoutParams(
                    dimension.width - excludedSize.width,
                    dimension.height
                ) : new RelativeLayout.LayoutParams(
                    dimension.width - excludedSize.width,
                    dimension.height - excludedSize.height
                );
            }

            backgroundImageView.setLayoutParams(relativeLayoutParams);
            backgroundImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            if (MediaUtils.isGif(style.background.content)) {
                File gif = mediaLoader.getGifFile(style.background.content, campaign.getCampaignId());
                // A missing or nonexistent gif file aborts the whole view with DownloadException,
                // which createInAppView reports as IMP_IMG_FTH_FLR.
                if (gif == null || !gif.exists()) {
                    throw new DownloadException("Gif Download failure");
                }
                ImageLoader.loadImage(
                    getContext(),
                    sdk,
                    radius,
                    gif,
                    backgroundImageView,
                    true
                );
            } else {
                Bitmap bitmap = mediaLoader.getBitmap(getContext(), style.background.content, campaign.getCampaignId());
                if (bitmap == null) {
                    throw new DownloadException("Image Download failure");
                }
                ImageLoader.loadImage(
                    getContext(),
                    sdk,
                    radius,
                    bitmap,
                    backgroundImageView,
                    false
                );
            }

            // Index 0 puts the image first in drawing order, so every other child of the layout
            // draws over it.
            layout.addView(backgroundImageView, 0);
        }

        GradientDrawable drawable = new GradientDrawable();
        if (style.background.color != null) {
            drawable.setColor(ViewUtils.parseColor(style.background.color));
        }

        if (style.border != null) {
            ViewUtils.applyBorder(style.border, drawable, density);
        }

        ViewUtils.applyBackground(layout, drawable, campaign.getTemplateType());
    }

    /**
     * Public entry point that returns the built root view or null. It builds the primary
     * container, installs back-key handling for every template except NON_INTRUSIVE, and sets the
     * entrance animation when the style names one. Any Throwable, including a ClassCastException
     * from an unexpected style type, is logged and gives null. UnsupportedOperationException,
     * DownloadException and VideoDownloadException also record an impression failure for the
     * campaign.
     */
    @SuppressLint("WrongThread")
    public View createInAppView() {
        try {
            sdk.logger.verbose(() -> createInAppStartLog());
            sdk.logger.verbose(() -> createInAppDeviceLog());
            inAppView = createPrimaryContainer(campaign.getPrimaryContainer());

            if (inAppView == null) {
                return null;
            }

            handleBackPress(inAppView);

            sdk.logger.verbose(() -> createInAppCompleteLog());
            ContainerStyle containerStyle = (ContainerStyle) campaign.getPrimaryContainer().style;
            AnimationStyle animation = containerStyle.animation;
            // -1 marks no entrance animation; any other value is loaded as an animation resource
            // id. setFillAfter keeps the final frame's transformation after the animation ends.
            if (animation != null && animation.entranceAnimation != -1) {
                Animation slideUp = AnimationUtils.loadAnimation(getContext(), animation.entranceAnimation);
                slideUp.setFillAfter(true);
                inAppView.setAnimation(slideUp);
            }
            // A clickable root consumes taps that land on it outside any widget, rather than
            // passing them on.
            inAppView.setClickable(true);
        } catch (Throwable t) {
            sdk.logger.logThrowable(1, t, () -> createInAppPrefixLog());
            if (t instanceof UnsupportedOperationException) {
                trackImpressionFailure(campaign, "IMP_GIF_LIB_MIS", sdk);
            } else if (t instanceof DownloadException) {
                trackImpressionFailure(campaign, "IMP_IMG_FTH_FLR", sdk);
            } else if (t instanceof VideoDownloadException) {
                trackImpressionFailure(campaign, "IMP_VDO_FTH_FLR", sdk);
            }
            return null;
        }
        return inAppView;
    }

    /**
     * setAllCaps(false) overrides the all-caps default that many button styles apply, so the text
     * shows as authored; text views go through the same path.
     */
    private void setTextViewContent(TextView view, TextContent content) {
        view.setText(content.content);
        view.setAllCaps(false);
    }

    /**
     * A null list leaves the view without a listener; an empty list still gets a listener that
     * runs nothing.
     */
    private void setClickActions(View view, List<Action> list) {
        if (list == null) {
            sdk.logger.verbose(() -> addActionNoTypeLog());
            return;
        }

        sdk.logger.verbose(() -> addActionExecuteLog(list));
        view.setOnClickListener(v -> onWidgetClick(list, v));
    }

    /**
     * The activity is looked up at click time, not when the view was built, and the click is
     * ignored when there is none. Actions run in list order through one new ActionExecutor, each
     * receiving the root view and the campaign.
     */
    private void onWidgetClick(List<Action> list, View v) {
        Activity activity = ActivityHolder.INSTANCE.getActivity();
        if (activity == null) {
            sdk.logger.verbose(() -> addActionNoActivityLog());
            return;
        }

        ActionExecutor actionExecutor = new ActionExecutor(activity, sdk);
        for (Action action : list) {
            sdk.logger.verbose(() -> onClickLog(action));
            actionExecutor.execute(inAppView, action, campaign);
        }
    }

    /**
     * Converts a style's percentage margins to pixels: left and right against the device width,
     * top and bottom against its height. Zero is kept as zero without calling the converter, and
     * each result is truncated to an int.
     */
    private void applyMargins(RelativeLayout.LayoutParams relativeParams, BaseStyle baseStyle) {
        Margins margin = baseStyle.margin;
        double left = margin.left;
        relativeParams.leftMargin = (left == 0 ? 0 : (int) ViewUtils.percentToPixels(left, deviceSize.width));

        double right = margin.right;
        relativeParams.rightMargin = (right == 0 ? 0 : (int) ViewUtils.percentToPixels(right, deviceSize.width));

        double top = margin.top;
        relativeParams.topMargin = (top == 0 ? 0 : (int) ViewUtils.percentToPixels(top, deviceSize.height));

        double bottom = margin.bottom;
        relativeParams.bottomMargin = (bottom == 0 ? 0 : (int) ViewUtils.percentToPixels(bottom, deviceSize.height));
    }

    /**
     * Every build step that checks the display size reads it through here, so a campaign without a
     * primary container throws IllegalStateException.
     */
    private ContainerStyle getPrimaryContainerStyle() {
        if (campaign.getPrimaryContainer() == null) {
            throw new IllegalStateException("no primary container found");
        } else {
            return ((ContainerStyle) campaign.getPrimaryContainer().style);
        }
    }

    /**
     * UNSPECIFIED on both axes measures the view's natural size with no parent limit. Its value is
     * 0, so the constant also works as a complete measure spec.
     */
    private Size measureView(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return new Size(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Returns the border thickness to exclude for a container: twice its stroke width, counted
     * only when the container has both a background and a border. With isPopUp true, the result
     * also becomes the excludedSize field. With false, it is added to the current field value and
     * returned without changing the field. Example: a 1dp stroke at density 3 gives 6 by 6 for the
     * primary container.
     */
    private Size getStyleDimensionsToExclude(ContainerWidget containerWidget, Boolean isPopUp) {
        sdk.logger.verbose(() -> getStyleDimensionsToExcludeStartLog());
        ContainerStyle style = (ContainerStyle) containerWidget.style;

        int strokeWidth = 0;
        if (style.background != null && style.border != null) {
            strokeWidth = (int) (density * style.border.width);
        }

        transformPadding(containerWidget.style.padding);
        ViewUtils.transformMargin(sdk, deviceSize, containerWidget.style.margin);

        // Set the dimensions
        Size toExclude = new Size(strokeWidth * 2, strokeWidth * 2);
        sdk.logger.verbose(() -> getStyleDimensionsToExcludeLog(toExclude));

        if (isPopUp) {
            excludedSize = toExclude;
        } else {
            toExclude.width += excludedSize.width;
            toExclude.height += excludedSize.height;
        }
        sdk.logger.verbose(() -> getStyleDimensionsToExcludeCompletedLog());
        return toExclude;
    }

    /**
     * Returns the first element of the given type, or null when none matches; both callers treat
     * null as an error.
     */
    private WidgetElement findElementByType(List<WidgetElement> elements, ElementType elementType) {
        for (WidgetElement widgetElement : elements) {
            if (widgetElement.type == elementType) {
                return widgetElement;
            }
        }
        return null;
    }

    /**
     * NON_INTRUSIVE templates get no focus and no key listener. Other templates make the root
     * focusable in touch mode and request focus so it receives key events, and onKey handles back
     * presses.
     */
    private void handleBackPress(View view) {
        sdk.logger.verbose(() -> handleBackPressStartLog());
        if (campaign.getTemplateType().equals("NON_INTRUSIVE")) {
            return;
        }

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        view.setOnKeyListener((v, keyCode, event) -> onKey(v, keyCode, event));
    }

    /**
     * Consumes only the key-down of the back key. It sets the exit animation if one is named,
     * removes the view from its parent at once and asks ViewUtils to dismiss the campaign. Every
     * other key, and any exception (such as a view without a parent), returns false so the event
     * continues to the usual handling.
     */
    private boolean onKey(View v, int keyCode, KeyEvent event) {
        try {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                sdk.logger.verbose(() -> handleBackPressedLog());
                AnimationStyle animation = ((ContainerStyle) campaign.getPrimaryContainer().style).animation;
                if (animation != null && animation.exitAnimation != -1) {
                    Animation slideDown = AnimationUtils.loadAnimation(getContext(), animation.exitAnimation);
                    slideDown.setFillAfter(true);
                    v.setAnimation(slideDown);
                }
                ((ViewGroup) v.getParent()).removeView(v);
                ViewUtils.dismissInApp(sdk, campaign);
                return true;
            }
        } catch (Throwable t) {
            sdk.logger.logThrowable(1, t, () -> onKeyLog());
        }
        return false;
    }

    /**
     * Converts dp to pixels with the current display metrics and truncates the result; for
     * example, 40dp at density 2.75 gives 110.
     */
    private int toPixels(double value) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (float) value,
            getContext().getResources().getDisplayMetrics()
        );
    }

    /**
     * Sizes and pads the primary layout. POP_UP and FULL_SCREEN templates add the status bar
     * height to the top margin, and NON_INTRUSIVE hands sizing to the widget factory. Every other
     * template gets the campaign width, a MATCH_PARENT height and the margins. Percentage padding
     * is applied in all cases.
     */
    private void setPrimaryContainerDimensions(ContainerWidget primaryContainer, Size campaignDimension, RelativeLayout layout) throws ViewException {
        sdk.logger.verbose(() -> setPrimaryContainerDimensionsStartLog());
        ContainerStyle style = (ContainerStyle) primaryContainer.style;
        Insets margin = ViewUtils.transformMargin(sdk, deviceSize, primaryContainer.style.margin);

        if (campaign.getTemplateType().equals("POP_UP")
            || campaign.getTemplateType().equals("FULL_SCREEN")) {
            // POP_UP and FULL_SCREEN push the top margin down by the status bar height. The
            // arguments follow the left, right, top, bottom order also used in transformPadding.
            margin = new Insets(margin.left, margin.right, margin.top + statusBarHeight, margin.bottom);
        }

        if (campaign.getTemplateType().equals("NON_INTRUSIVE")) {
            widgetFactory.setNonIntrusiveDimensions(
                layout,
                style,
                campaignDimension
            );
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                campaignDimension.width,
                ViewGroup.LayoutParams.MATCH_PARENT
            );

            // Apply margins to above parameters
            layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);
            layout.setLayoutParams(layoutParams);
        }

        Insets padding = transformPadding(primaryContainer.style.padding);
        layout.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        sdk.logger.verbose(() -> setPrimaryContainerDimensionsCompletedLog());

    }

    /**
     * Converts percentage paddings to pixels, against the device width for left and right and its
     * height for top and bottom. Zero skips the converter, and values truncate toward zero. The
     * result is built in left, right, top, bottom order.
     */
    private Insets transformPadding(RawInsets raw) {
        int left = (int) (raw.left == 0 ? 0 : ViewUtils.percentToPixels(raw.left, deviceSize.width));
        int right = (int) (raw.right == 0 ? 0 : ViewUtils.percentToPixels(raw.right, deviceSize.width));
        int top = (int) (raw.top == 0 ? 0 : ViewUtils.percentToPixels(raw.top, deviceSize.height));
        int bottom = (int) (raw.bottom == 0 ? 0 : ViewUtils.percentToPixels(raw.bottom, deviceSize.height));

        Insets insets = new Insets(left, right, top, bottom);
        sdk.logger.verbose(() -> transformPaddingLog(insets));
        return insets;
    }

    /**
     * Styles a nested container. A colour alone becomes a plain background colour; a border
     * creates a border drawable carrying the same colour, which replaces that plain colour.
     * Without a background or a border nothing is set.
     */
    private void styleLayout(LinearLayout layout, ContainerStyle style) {
        if (style.background != null && style.background.color != null) {
            layout.setBackgroundColor(ViewUtils.parseColor(style.background.color));
        }

        if (style.border != null) {
            GradientDrawable drawable = ViewUtils.createBorderDrawable(style.border, density);
            if (style.background != null && style.background.color != null) {
                drawable.setColor(ViewUtils.parseColor(style.background.color));
            }
            ViewUtils.applyBackground(layout, drawable, campaign.getTemplateType());
        }
    }

    /**
     * Loads a static image and sizes the view to the image's aspect ratio at the given width; a
     * null bitmap throws DownloadException. Example: a 1000 by 500 bitmap at a width of 900 gives
     * 500 * 900 / 1000 = 450, with the product taken before the integer division. The image view
     * gets LinearLayout params of that size and a bitmap scaled to it.
     */
    private void loadImage(ImageView imageView, Widget widget, Size imageDimension) throws DownloadException {
        sdk.logger.verbose(() -> loadBitmapStartLog());
        Bitmap bitmap = mediaLoader.getBitmap(getContext(), widget.component.content, campaign.getCampaignId());

        if (bitmap == null) {
            throw new DownloadException("Image Download failure");
        }

        Size originalBitmapDimensions = new Size(bitmap.getWidth(), bitmap.getHeight());
        sdk.logger.verbose(() -> loadBitmapDimensionsLog(originalBitmapDimensions));

        imageDimension.height = originalBitmapDimensions.height * imageDimension.width / originalBitmapDimensions.width;
        sdk.logger.verbose(() -> loadBitmapFinalLog(imageDimension));

        imageView.setLayoutParams(new LinearLayout.LayoutParams(imageDimension.width, imageDimension.height));
        imageView.setImageBitmap(ViewUtils.scaleBitmap(bitmap, imageDimension));
        sdk.logger.verbose(() -> loadBitmapCompletedLog());
    }

    /**
     * Runs the rating-change action for a custom rating bar. It finds that action among the
     * widget's actions and takes the icon for the whole-number part of the rating (3.5 looks up
     * 3). It then writes the icon's value into the action data and executes the action on the root
     * view. A missing action, icon or activity stops early, and any exception is logged rather
     * than thrown.
     */
    private void onRatingChanged(Widget widget, RatingWidgetContent content, RatingBar ratingBar, float rating, boolean fromUser) {
        try {
            sdk.logger.verbose(() -> onRatingChangedLog(rating));
            ClickAction action = ViewUtils.findRatingChangeAction(widget.actions);
            if (action == null) {
                sdk.logger.verbose(() -> onRatingChangedNullLog());
                return;
            }

            RatingIcon icon = content.getRatingIcons().get((int) rating);
            if (icon == null) {
                sdk.logger.log(1, () -> onRatingChangedNoIconLog(rating));
                return;
            }

            ViewUtils.putRatingValue(action.getData(), icon.getValue());
            // The rating value is already written into the action data before this check, so it
            // stays there even when no activity is found and nothing runs.
            Activity activity = ActivityHolder.INSTANCE.getActivity();
            if (activity == null) {
                sdk.logger.verbose(() -> addActionActivityNullLog());
                return;
            }

            ActionExecutor actionExecutor = new ActionExecutor(activity, sdk);
            // Only this one action runs, unlike the click path, which runs every action in the
            // widget's list.
            actionExecutor.execute(inAppView, action, campaign);

        } catch (Throwable t) {
            sdk.logger.logThrowable(1, t, () -> createCustomRatingBarEmptyLog());
        }
    }

    /**
     * Prepares a gif view whose height follows the style's real aspect ratio at the given width;
     * for example, 600 wide with a real size of 400 by 300 gives 450. Inside a fullscreen wrapper,
     * the view is centered in FrameLayout params and stretched with FIT_XY; otherwise it takes
     * LinearLayout params and FIT_CENTER. A missing file throws DownloadException, while the Glide
     * load itself is posted to the main thread and runs later.
     */
    private void loadGif(ImageView imageView, boolean hasContainer, Widget widget, ImageStyle style, Size imageDimension) throws DownloadException {
        sdk.logger.verbose(() -> loadGifStartLog());
        File gif = mediaLoader.getGifFile(widget.component.content, campaign.getCampaignId());

        if (gif == null || !gif.exists()) {
            throw new DownloadException("Gif Download failure");
        }
        sdk.logger.verbose(() -> loadGifRealDimensionsLog(style));
        // Set height from aspect ratio
        imageDimension.height = (int) (imageDimension.width * style.realHeight / style.realWidth);

        sdk.logger.verbose(() -> loadGifFinalLog(imageDimension));
        if (hasContainer) {
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(imageDimension.width, imageDimension.height);
            frameLayoutParams.gravity = Gravity.CENTER;
            imageView.setLayoutParams(frameLayoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            imageView.setLayoutParams(new LinearLayout.LayoutParams(imageDimension.width, imageDimension.height));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // The post defers the Glide load to the main thread's queue, so this method returns before
        // the gif is loaded, and load errors appear only in loadGifInto's log.
        GlobalResources.Companion.mainThreadHandler().post(() -> loadGifInto(gif, imageView));
        sdk.logger.verbose(() -> loadGifCompletedLog());
    }

    /**
     * Loads the gif file into the view with Glide; any error is caught and logged under the
     * styleContainer message prefix.
     */
    private void loadGifInto(File image, ImageView iv) {
        try {
            Glide.with(getContext())
                .asGif()
                .load(image)
                .into(iv);
        } catch (Throwable t) {
            sdk.logger.logThrowable(1, t, () -> styleContainerStartLog());
        }
    }

    /**
     * Sizes a container's LinearLayout. The width comes from the style, and the height is the
     * larger of the style height and the measured content height (for example, 300 against 420
     * gives 420). A FULLSCREEN display size forces a MATCH_PARENT height instead.
     */
    private void setViewDimensions(View view, BaseStyle baseStyle) {
        Size campaignDimension = ViewUtils.computeDimensions(deviceSize, baseStyle);

        sdk.logger.verbose(() -> setViewDimensionsPopUpLog(campaignDimension));
        Size computedDimension = measureView(view);

        sdk.logger.verbose(() -> setViewDimensionsPopUpComputedLog(computedDimension));
        campaignDimension.height = Math.max(campaignDimension.height, computedDimension.height);

        if (getPrimaryContainerStyle().displaySize == DisplayType.FULLSCREEN) {
            campaignDimension.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        }

        // These RelativeLayout params are what createContainer later casts for margins, so this
        // call must come first.
        view.setLayoutParams(new RelativeLayout.LayoutParams(
            campaignDimension.width,
            campaignDimension.height));
    }

    /**
     * Message builders for the logger. Each one is called only inside a lambda handed to
     * sdk.logger, so its string is built only when the logger invokes that lambda.
     */
    private static String styleContainerStartLog() {
        return "InApp_8.1.1_ViewEngine styleContainer() : ";
    }

    private static String handleBackPressStartLog() {
        return "InApp_8.1.1_ViewEngine handleBackPress() : will set back press handling.";
    }

    private static String handleBackPressedLog() {
        return "InApp_8.1.1_ViewEngine handleBackPress() : on back button pressed";
    }

    private static String createInAppPrefixLog() {
        return "InApp_8.1.1_ViewEngine createInApp() : ";
    }

    private String createInAppCompleteLog() {
        return "InApp_8.1.1_ViewEngine createInApp() : InApp creation complete, returning created" +
            " view.";
    }

    /**
     * Reads deviceSize and statusBarHeight, so unlike most builders here it is an instance method.
     */
    private String createInAppDeviceLog() {
        return "InApp_8.1.1_ViewEngine createInApp() : Device" +
            " Dimensions: " + deviceSize + " Status Bar height: " + statusBarHeight;
    }

    private String createInAppStartLog() {
        return "InApp_8.1.1_ViewEngine createInApp() : Will try to create in-app view for campaign-id: " + campaign.getCampaignId();
    }

    private static String createPrimaryContainerComputedLog(Size secondaryContainerDimension) {
        return "InApp_8.1.1_ViewEngine createPrimaryContainer() : Computed Dimension: "
            + secondaryContainerDimension;
    }

    private static String createPrimaryContainerCampaignLog(Size campaignDimension) {
        return "InApp_8.1.1_ViewEngine createPrimaryContainer() : Campaign Dimension: " +
            campaignDimension;
    }

    private static String createPrimaryContainerCompletedLog() {
        return "InApp_8.1.1_ViewEngine createPrimaryContainer() : creation completed.";
    }

    private static String createPrimaryContainerStartLog() {
        return "InApp_8.1.1_ViewEngine createPrimaryContainer() : will create primary container";
    }

    /**
     * The widget is appended in its string form, as are the styles, sizes and insets appended by
     * the builders below.
     */
    private static String createWidgetLog(Widget widget) {
        return "InApp_8.1.1_ViewEngine createWidget() : Creating widget: " + widget;
    }

    private static String createContainerLog(ContainerWidget containerWidget) {
        return "InApp_8.1.1_ViewEngine createContainer() : " + containerWidget.style;
    }

    private static String createButtonWidgetLog(Widget widget) {
        return "InApp_8.1.1_ViewEngine createButton() : Will create button widget " + widget;
    }

    private static String createButtonStyleLog(ButtonStyle buttonStyle) {
        return "InApp_8.1.1_ViewEngine createButton() : Style: " + buttonStyle;
    }

    private static String createRatingBarWidgetLog(Widget widget) {
        return "InApp_8.1.1_ViewEngine createRatingBar() : Will create rating widget: " + widget;
    }

    private static String createRatingBarDimensionsLog(Size ratingDimension) {
        return "InApp_8.1.1_ViewEngine createRatingBar() : Campaign dimensions: " + ratingDimension;
    }

    private static String createTextViewPaddingLog(Insets padding) {
        return "InApp_8.1.1_ViewEngine createTextView() : Padding: " + padding;
    }

    private static String createTextViewDimensionsLog(Size textDimension) {
        return "InApp_8.1.1_ViewEngine createTextView() : Campaign Dimension: " + textDimension;
    }

    private static String createTextViewFinalLog(Size textDimension) {
        return "InApp_8.1.1_ViewEngine createTextView() : Final Dimensions: " + textDimension;
    }

    private static String createTextWidgetLog(Widget widget) {
        return "InApp_8.1.1_ViewEngine createTextView() : Will create text widget: " + widget;
    }

    private static String loadGifCompletedLog() {
        return "InApp_8.1.1_ViewEngine loadGif() : completed";
    }

    private static String loadGifFinalLog(Size imageDimension) {
        return "InApp_8.1.1_ViewEngine loadGif() : Final Dimensions: " + imageDimension;
    }

    /**
     * The real dimensions are cast to int only to build a Size for this message; loadGif's own
     * calculation does not go through this cast.
     */
    private static String loadGifRealDimensionsLog(ImageStyle style) {
        return "InApp_8.1.1_ViewEngine loadGif() : Real dimensions: " +
            new Size((int) style.realWidth, (int) style.realHeight);
    }

    private static String loadGifStartLog() {
        return "InApp_8.1.1_ViewEngine loadGif() : will load gif in ImageView.";
    }

    private static String loadBitmapCompletedLog() {
        return "InApp_8.1.1_ViewEngine loadBitmap() : completed";
    }

    private static String loadBitmapFinalLog(Size imageDimension) {
        return "InApp_8.1.1_ViewEngine loadBitmap() : Final dimensions: " + imageDimension;
    }

    private static String loadBitmapDimensionsLog(Size originalBitmapDimensions) {
        return "InApp_8.1.1_ViewEngine loadBitmap() : Image dimensions: " + originalBitmapDimensions;
    }

    private static String loadBitmapStartLog() {
        return "InApp_8.1.1_ViewEngine loadBitmap() : will load bitmap in ImageView.";
    }

    private static String createImageViewCompletedLog(Widget widget) {
        return "InApp_8.1.1_ViewEngine createImageView() : widget: " + widget + " creation completed";
    }

    private static String createImageViewPaddingLog(Insets padding) {
        return "InApp_8.1.1_ViewEngine createImageView() : Image Padding: " + padding;
    }

    private static String createImageViewFullscreenLog(Size containerSize) {
        return "InApp_8.1.1_ViewEngine createImageView(): fullscreen Dimensions: " + containerSize;
    }

    private static String createImageViewCampaignLog(Size imageDimension) {
        return "InApp_8.1.1_ViewEngine createImageView() : Campaign Dimension: " + imageDimension;
    }

    private static String createImageViewGifLog() {
        return "InApp_8.1.1_ViewEngine createImageView() : Image is of gif type, gif dependency not present";
    }

    private static String createImageViewWidgetLog(Widget widget) {
        return "InApp_8.1.1_ViewEngine createImageView() : Will create this widget: " + widget;
    }

    private static String onRatingChangedLog(float rating) {
        return "InApp_8.1.1_ViewEngine createCustomRatingBar() : " +
            "onRatingChanged() : rating: " + rating;
    }

    /**
     * Has no text after the prefix; logThrowable receives the caught Throwable alongside it.
     */
    private static String createCustomRatingBarEmptyLog() {
        return "InApp_8.1.1_ViewEngine createCustomRatingBar() : ";
    }

    private static String transformPaddingLog(Insets padding) {
        return "InApp_8.1.1_ViewEngine transformPadding() : Padding: " + padding;
    }

    private static String createButtonDimensionLog(Size buttonDimension) {
        return "InApp_8.1.1_ViewEngine createButton() : Campaign Dimension: " + buttonDimension;
    }

    private static String setPrimaryContainerDimensionsStartLog() {
        return "InApp_8.1.1_ViewEngine setPrimaryContainerDimensions() : will set dimensions";
    }

    private static String setPrimaryContainerDimensionsCompletedLog() {
        return "InApp_8.1.1_ViewEngine setPrimaryContainerDimensions() : completed";
    }

    private static String getStyleDimensionsToExcludeStartLog() {
        return "InApp_8.1.1_ViewEngine getStyleDimensionsToExclude() : will set dimensions";
    }

    private static String getStyleDimensionsToExcludeLog(Size toExclude) {
        return "InApp_8.1.1_ViewEngine getStyleDimensionsToExclude() : toExclude: " + toExclude;
    }

    private static String getStyleDimensionsToExcludeCompletedLog() {
        return "InApp_8.1.1_ViewEngine getStyleDimensionsToExclude() : completed";
    }

    private static String createContainerWidgetSkippedLog(Widget widget) {
        return "InApp_8.1.1_ViewEngine createContainer() : Display type of widget is false. Will not " +
            "create widget. " + widget;
    }

    private static String createContainerSkippedLog(ContainerWidget container) {
        return "InApp_8.1.1_ViewEngine createContainer() : Display type of container is false. Will" +
            " not create container. " + container;
    }

    private static String createButtonMinHeightLog(int pixelDimension) {
        return "InApp_8.1.1_ViewEngine createButton() : Minimum height for widget: " + pixelDimension;
    }

    private static String createButtonCalculatedLog(Size calculatedDimension) {
        return "InApp_8.1.1_ViewEngine createButton() : Calculated Dimensions: " + calculatedDimension;
    }

    private static String createButtonFinalLog(Size buttonDimension) {
        return "InApp_8.1.1_ViewEngine createButton() : Final Dimensions: " + buttonDimension;
    }

    private static String createButtonPaddingLog(Insets padding) {
        return "InApp_8.1.1_ViewEngine createButton() : Padding: " + padding;
    }

    private static String styleContainerGifLog() {
        return "InApp_8.1.1_ViewEngine styleContainer() : " +
            "Image is of gif type, gif dependency not present";
    }

    private static String styleContainerBackgroundLog() {
        return "InApp_8.1.1_ViewEngine styleContainer() : background has content.";
    }

    private static String styleContainerBorderLog(int strokeWidth, int radius) {
        return "InApp_8.1.1_ViewEngine styleContainer() : " +
            "borderWidth: " + strokeWidth + ", borderRadius: " + radius;
    }

    private static String styleContainerLog() {
        return "InApp_8.1.1_ViewEngine styleContainer() : " +
            "will style container";
    }

    private static String onRatingChangedNoIconLog(float rating) {
        return "InApp_8.1.1_ViewEngine createCustomRatingBar() : " +
            "Couldn't find rating icon for rating " + rating;
    }

    private static String onRatingChangedNullLog() {
        return "InApp_8.1.1_ViewEngine createCustomRatingBar() " +
            "onRatingChanged() : ratingChangeAction is null.";
    }

    /**
     * Same text as addActionNoActivityLog; this one comes from onRatingChanged, the other from
     * onWidgetClick.
     */
    private static String addActionActivityNullLog() {
        return "InApp_8.1.1_ViewEngine addAction() : Activity is null, Returning";
    }

    private static String createCustomRatingBarCreatedLog() {
        return "InApp_8.1.1_ViewEngine createCustomRatingBar() : " +
            "MoECustomRatingBar created successfully.";
    }

    private static String createCustomRatingBarLog(Widget widget) {
        return "InApp_8.1.1_ViewEngine createCustomRatingBar() : Will create rating" +
            " widget: " + widget;
    }

    /**
     * Prefix logged with any Throwable caught in onKey.
     */
    private static String onKeyLog() {
        return "InApp_8.1.1_ViewEngine onKey() : ";
    }

    private static String onClickLog(Action action) {
        return "InApp_8.1.1_ViewEngine onClick() : Will execute actionType: " + action;
    }

    /**
     * Reports the size used to style the secondary layout in createInAppContainer.
     */
    private static String createPopUpDimensionsLog(Size campaignDimension) {
        return "InApp_8.1.1_ViewEngine createPopUp() : Pop up view Dimensions: " + campaignDimension;
    }

    private static String setViewDimensionsPopUpComputedLog(Size computedDimension) {
        return "InApp_8.1.1_ViewEngine setViewDimensionsPopUp() : Computed dimension: " + computedDimension;
    }

    /**
     * Used by setViewDimensions for the style-based size, before the view is measured.
     */
    private static String setViewDimensionsPopUpLog(Size campaignDimension) {
        return "InApp_8.1.1_ViewEngine setViewDimensionsPopUp() : Campaign Dimension " + campaignDimension;
    }

    private static String addActionNoActivityLog() {
        return "InApp_8.1.1_ViewEngine addAction() : Activity is null, Returning";
    }

    private static String addActionExecuteLog(List<Action> list) {
        return "InApp_8.1.1_ViewEngine addAction() : Will try to execute actionType: " + list;
    }

    private static String addActionNoTypeLog() {
        return "InApp_8.1.1_ViewEngine addAction() : View does not have any actionType.";
    }

    /**
     * Logged right after the plain wrapper receives the image; createImageViewCompletedLog is
     * logged at the end of every image build.
     */
    private static String createImageViewWidgetCompletedLog(Widget widget) {
        return "InApp_8.1.1_ViewEngine createImageView() : widget: " + widget + " creation completed.";
    }

    /**
     * Logged at the start of createCloseButton with the whole widget.
     */
    private static String createCloseButtonLog(Widget widget) {
        return "InApp_8.1.1_ViewEngine createCloseButton() : Will create close button. " + widget;
    }
}
