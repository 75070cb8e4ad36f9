/*
 * The steps share only the context and the encrypted instance. Each step prints what it reads so
 * the output can be checked by eye, and the in-app step ends by printing the laid-out view tree.
 */
package example

import actions.DismissAction
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.cards.LocalCardRepository
import campaign.VisibilityStatus
import core.CoreInstanceProvider
import core.Size
import core.storage.KeyValueStore
import enums.ContainerPosition
import enums.ElementType
import enums.LayoutPosition
import enums.ViewVisibility
import enums.WidgetType
import handlers.ActivityHolder
import inapp.view.InAppViewEngine
import model.CampaignState
import model.CardEntity
import models.Campaign
import models.ContainerWidget
import models.Margins
import models.RawInsets
import models.TextContent
import models.ViewConfig
import models.Widget
import models.WidgetElement
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.SdkInstance
import styles.Background
import styles.ButtonStyle
import styles.CloseButtonStyle
import styles.ContainerStyle
import styles.Font
import styles.TextStyle

/**
 * The host app's part, under Robolectric: cards, a key-value entry and a pop-up in-app message.
 * Run with `mvn -B test -Dtest=UsageExample`.
 */
@RunWith(RobolectricTestRunner::class)
class UsageExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // Because storage is encrypted, the printed payloads show the cards were decoded on read.
        val sdk = SdkInstance("example-app", isStorageEncrypted = true)

        val cards = LocalCardRepository(context, sdk)
        // With an empty second list, both cards are new inserts.
        cards.addOrUpdateCards(listOf(card("welcome", 1), card("sale", 2)), emptyList())
        cards.getCards().forEach { println("card ${it.cardId}: ${it.campaignPayload}") }

        // The store writes to this instance's own database, taken from its data accessor.
        val store = KeyValueStore(context, CoreInstanceProvider.getDataAccessor(context, sdk).getDatabase(), sdk)
        store.put("last_screen", "home")
        println("stored value: ${store.get("last_screen")?.value}")

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Holding the activity lets click actions on the pop-up reach it.
        ActivityHolder.activity = activity
        // All-zero margins and padding keep the sizes below purely percent-based.
        val noMargins = Margins(0.0, 0.0, 0.0, 0.0)
        val noPadding = RawInsets(0.0, 0.0, 0.0, 0.0)
        // The text is 80% of the screen width, with no line limit (-1).
        val text = Widget(1, WidgetType.TEXT, TextContent("Hello!", TextStyle(80.0, 0.0, noMargins, noPadding, true,
            Font(16, "#000000", "none"), null, null, ViewVisibility.VISIBLE, -1)), null)
        val button = Widget(2, WidgetType.BUTTON, TextContent("OK", ButtonStyle(40.0, 8.0, noMargins, noPadding, true,
            Font(14, "#FFFFFF", "none"), Background("#1E88E5", null), null, 40.0)), listOf(DismissAction()))
        // No file exists at this close-image path, so the bundled placeholder drawable is shown
        // instead; a campaign with no close button would build no view at all.
        val close = Widget(3, WidgetType.CLOSE_BUTTON, TextContent("file:///no-close-image.png",
            CloseButtonStyle(0.0, 0.0, noMargins, noPadding, true, ContainerPosition.RIGHT)), listOf(DismissAction()))
        val style = ContainerStyle(80.0, 0.0, noMargins, noPadding, true, Background("#FFFFFF", null), null, null, null)
        // Inner container 11 stacks the text above the button; primary container 10 holds it
        // together with the close button.
        val content = ContainerWidget(11, style, LayoutPosition.VERTICAL,
            listOf(WidgetElement(ElementType.WIDGET, text), WidgetElement(ElementType.WIDGET, button)))
        val primary = ContainerWidget(10, style, LayoutPosition.VERTICAL,
            listOf(WidgetElement(ElementType.CONTAINER, content), WidgetElement(ElementType.WIDGET, close)))
        val campaign = Campaign("welcome-popup", "POP_UP", primary, ContainerPosition.LEFT)

        val screen = activity.resources.displayMetrics
        // Uses the real display size in pixels and no status bar, so the top offset gets nothing
        // extra.
        val viewConfig = ViewConfig(Size(screen.widthPixels, screen.heightPixels), 0)
        // createInAppView gives null when media can't be fetched or the close button is absent;
        // neither applies here.
        val inAppView = InAppViewEngine(activity, sdk, campaign, viewConfig).createInAppView()!!
        activity.addContentView(inAppView, inAppView.layoutParams)
        // Runs the main-looper work posted during attach, so the views have their sizes before
        // printing.
        shadowOf(Looper.getMainLooper()).idle()
        printTree(inAppView, "")
    }

    /**
     * Makes a visible, undeleted card whose payload carries a title; updated sets the order, so
     * sale (2) prints before welcome (1).
     */
    private fun card(cardId: String, updated: Long) = CardEntity(
        id = -1, cardId = cardId, category = "news", campaignState = CampaignState(0, false),
        visibilityStatus = VisibilityStatus.SHOW, lastUpdatedTime = updated,
        campaignPayload = JSONObject().put("title", "Card $cardId"), isPinned = false, deletionTime = 0,
        isNewCard = true, isDeleted = false, priority = 0,
    )

    /**
     * Prints each view's class, the text of TextViews and the pixel size, indenting each child
     * level by two spaces.
     */
    private fun printTree(view: View, indent: String) {
        val label = (view as? TextView)?.let { " \"${it.text}\"" } ?: ""
        println("$indent${view.javaClass.simpleName}$label ${view.width}x${view.height}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTree(view.getChildAt(it), "$indent  ") }
    }
}
