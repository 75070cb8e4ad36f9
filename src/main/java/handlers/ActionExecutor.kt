/*
 * Runs one action against a shown in-app view: a dismissal detaches the view and reports it, while
 * a click passes the action's data to the activity when it implements ClickActionListener.
 */
package handlers

import actions.Action
import actions.DismissAction
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import inapp.view.ViewUtils
import models.Campaign
import sdk.SdkInstance
import widgetactions.ClickAction

class ActionExecutor(private val activity: Activity, private val sdk: SdkInstance) {

    fun execute(view: View, action: Action, campaign: Campaign) {
        // Any other Action subtype matches no branch and does nothing.
        when (action) {
            is DismissAction -> {
                (view.parent as ViewGroup).removeView(view)
                ViewUtils.dismissInApp(sdk, campaign)
            }
            is ClickAction -> (activity as? ClickActionListener)?.onClickAction(campaign.campaignId, action.data)
        }
    }
}
