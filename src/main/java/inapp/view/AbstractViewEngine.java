package inapp.view;

import android.content.Context;
import android.view.View;

import models.Campaign;
import models.ViewConfig;
import sdk.SdkInstance;

public abstract class AbstractViewEngine {
    private final Context context;

    public AbstractViewEngine(Context context, Campaign campaign, ViewConfig viewConfig) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract View createInAppView();

    /** Logs why the campaign could not be shown; delivering it to a server is outside this code. */
    protected void trackImpressionFailure(Campaign campaign, String reason, SdkInstance sdk) {
        sdk.logger.log(2, () -> "InApp_8.1.1_ViewEngine trackImpressionFailure() : reason: " + reason
            + " campaign-id: " + campaign.getCampaignId());
    }
}
