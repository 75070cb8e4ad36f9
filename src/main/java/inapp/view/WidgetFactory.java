/*
 * Builds the views of an in-app campaign against one device's dimensions: the full-screen
 * container size, a frame around a full-screen image, a video widget and the layout of a
 * non-intrusive container. Sizes come from style percents through ViewUtils, and margins are set
 * after sizing through transformMargin. A video is fetched through MediaLoader before any view
 * exists, so a missing file ends creation with an exception.
 */
package inapp.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;

import core.Size;
import enums.DisplayType;
import enums.LayoutPosition;
import exceptions.VideoDownloadException;
import media.MediaLoader;
import models.Campaign;
import models.Insets;
import models.ViewConfig;
import models.Widget;
import sdk.SdkInstance;
import styles.ContainerStyle;
import styles.ImageStyle;

public class WidgetFactory {
    private final Context context;
    private final SdkInstance sdk;
    private final ViewConfig viewConfig;
    private final Campaign campaign;
    private final MediaLoader mediaLoader;

    public WidgetFactory(Context context, SdkInstance sdk, ViewConfig viewConfig, Campaign campaign,
                         MediaLoader mediaLoader, float density) {
        this.context = context;
        this.sdk = sdk;
        this.viewConfig = viewConfig;
        this.campaign = campaign;
        this.mediaLoader = mediaLoader;
    }

    /** The style's width and the device height below the status bar. */
    public Size getFullscreenDimensions(ContainerStyle style) {
        // A 1080 by 1920 device with a 72 px status bar and style width 100 gives 1080 by 1848;
        // the style's height percent is overwritten.
        Size size = ViewUtils.computeDimensions(viewConfig.deviceDimensions, style);
        size.height = viewConfig.deviceDimensions.height - viewConfig.statusBarHeight;
        return size;
    }

    public ViewGroup createFullscreenImageContainer(RelativeLayout layout, ImageView imageView, ImageStyle imageStyle,
                                                    DisplayType displayType) {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.addView(imageView);
        return frameLayout;
    }

    public View createVideoView(Widget widget, LayoutPosition orientation, RelativeLayout layout, Size excludedSize)
        throws VideoDownloadException {
        // When the file is not cached yet this downloads synchronously; on the main thread Android
        // refuses the network call, fetch returns null and VideoDownloadException follows.
        File video = mediaLoader.getVideoFile(widget.component.content, campaign.getCampaignId());
        if (video == null) {
            throw new VideoDownloadException();
        }
        VideoView videoView = new VideoView(context);
        videoView.setVideoPath(video.getPath());

        Size dimension = ViewUtils.computeDimensions(viewConfig.deviceDimensions, widget.component.style);
        // Non-intrusive templates take excludedSize's width off the computed width, so 900 minus
        // 200 leaves 700 px.
        if (campaign.getTemplateType().equals("NON_INTRUSIVE")) {
            dimension.width = dimension.width - excludedSize.width;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimension.width, dimension.height);
        ViewUtils.applyLayoutGravity(params, orientation);
        Insets margin = ViewUtils.transformMargin(sdk, viewConfig.deviceDimensions, widget.component.style.margin);
        params.setMargins(margin.left, margin.top, margin.right, margin.bottom);
        videoView.setLayoutParams(params);
        // Calling start before the surface is ready only records the request; VideoView begins
        // playing once prepared.
        videoView.start();
        return videoView;
    }

    /** A non-intrusive campaign takes the given dimension and the style's margins. */
    public void setNonIntrusiveDimensions(RelativeLayout layout, ContainerStyle style, Size dimension) {
        // Unlike the widget methods, the dimension is used exactly as passed, with no percent
        // conversion.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dimension.width, dimension.height);
        Insets margin = ViewUtils.transformMargin(sdk, viewConfig.deviceDimensions, style.margin);
        params.setMargins(margin.left, margin.top, margin.right, margin.bottom);
        layout.setLayoutParams(params);
    }

    /** The campaign's colour shows around the full-screen background image. */
    public void applyFullscreenBackground(ContainerStyle style, ImageView imageView) {
        // Without a background colour the image view keeps its current background.
        if (style.background.color != null) {
            imageView.setBackgroundColor(ViewUtils.parseColor(style.background.color));
        }
    }
}
