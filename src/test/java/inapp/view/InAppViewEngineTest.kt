/*
 * Builds campaign trees through InAppViewEngine and checks the resulting views. Percent sizes
 * become pixels of the device width or height, dp values are doubled, and views are found by id:
 * 20000 plus a container's id, 30000 plus a widget's. Media are local files in the app's files
 * folder; GIFs are loaded by Glide after attach, so those checks poll the main looper.
 */
package inapp.view

import actions.Action
import actions.DismissAction
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.moengage.inapp.internal.widgets.ratingbar.MoECustomRatingBar
import com.moengage.inapp.internal.widgets.ratingbar.MoERatingBar
import core.Size
import enums.ContainerPosition
import enums.DisplayType
import enums.ElementType
import enums.LayoutPosition
import enums.ViewVisibility
import enums.WidgetType
import enums.WidgetType.*
import handlers.ActivityHolder
import handlers.ClickActionListener
import models.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import rating.RatingIcon
import rating.RatingWidgetContent
import resources.Drawables
import sdk.SdkInstance
import styles.*
import widgetactions.ClickAction
import java.io.File

/**
 * Records each click action's campaign id and a copy of its data, so later changes to the action's
 * mutable map can't alter what was recorded.
 */
class ListenerActivity : Activity(), ClickActionListener {
    val clicks = mutableListOf<Pair<String, Map<String, Any>>>()
    override fun onClickAction(campaignId: String, data: Map<String, Any>) {
        clicks += campaignId to HashMap(data)
    }
}

/** Device 1000x2000 px at density 2. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class InAppViewEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sdk = SdkInstance("test")
    private val m0 = Margins(0.0, 0.0, 0.0, 0.0)
    private val p0 = RawInsets(0.0, 0.0, 0.0, 0.0)

    @After
    fun tearDown() {
        ActivityHolder.activity = null
        Glide.tearDown()
    }

    /**
     * Gives the file: URI of a name in the app's files folder; no file needs to exist there, which
     * lets tests name media that can't be fetched.
     */
    private fun url(name: String) = File(app.filesDir, name).toURI().toString()
    private fun write(name: String, bytes: ByteArray) = url(name).also { File(app.filesDir, name).writeBytes(bytes) }
    /**
     * Writes an all-red PNG of 20 by 10, the same real size that img() declares.
     */
    private fun png(name: String) = write(name, java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray())
    /**
     * Writes the hex constant as bytes, taking two hex digits per byte.
     */
    private fun gif(name: String) = write(name, GIF.chunked(2).map { it.toInt(16).toByte() }.toByteArray())

    private fun el(id: Int, type: WidgetType, style: BaseStyle, content: String = "x", actions: List<Action>? = null) =
        WidgetElement(ElementType.WIDGET, Widget(id, type, TextContent(content, style), actions))
    /**
     * Builds a container element whose children keep the given order; it stacks them vertically
     * unless o says otherwise.
     */
    private fun box(id: Int, style: BaseStyle, vararg kids: WidgetElement, o: LayoutPosition = LayoutPosition.VERTICAL) =
        WidgetElement(ElementType.CONTAINER, ContainerWidget(id, style, o, kids.toList()))
    /**
     * Builds a container style with height 0, where w is a percent of the device width.
     */
    private fun cs(w: Double, bg: Background? = null, border: Border? = null, anim: AnimationStyle? = null,
                   ds: DisplayType? = null, margin: Margins = m0, pad: RawInsets = p0, visible: Boolean = true) =
        ContainerStyle(w, 0.0, margin, pad, visible, bg, border, anim, ds)
    private fun text(visible: Boolean = true, margin: Margins = m0, bg: Background? = null, border: Border? = null) =
        TextStyle(50.0, 5.0, margin, p0, visible, Font(12, "#112233", "none"), bg, border, ViewVisibility.VISIBLE, 2)
    private fun img() = ImageStyle(30.0, 0.0, m0, p0, true, null, 20.0, 10.0)
    /**
     * The rating style is 60% wide and 20 dp (40 px) high, with four whole stars.
     */
    private fun rating() = RatingStyle(60.0, 20.0, m0, p0, true, 4, false, "#FFAA00", null)
    private fun custom(icons: Map<Int, RatingIcon> = emptyMap(), actions: List<Action>? = null) =
        WidgetElement(ElementType.WIDGET, Widget(14, CUSTOM_RATING, RatingWidgetContent("", rating(), icons), actions))
    /**
     * The Go button has id 11, a blue background, zero height and a minimum height of 100 dp.
     */
    private fun button(actions: List<Action>? = null) = el(11, BUTTON,
        ButtonStyle(40.0, 0.0, m0, p0, true, Font(12, null, "none"), Background("#0000FF", null), null, 100.0), "Go", actions)
    /**
     * The close button has id 99 and dismisses the campaign; by default its image URL names a file
     * that doesn't exist.
     */
    private fun close(pos: ContainerPosition?, content: String = url("none.png")) =
        el(99, CLOSE_BUTTON, CloseButtonStyle(0.0, 0.0, m0, p0, true, pos), content, listOf(DismissAction()))
    /**
     * Primary container 1 holds inner box 2 with the children, followed by the close button unless
     * close is null.
     */
    private fun campaign(type: String, vararg kids: WidgetElement, close: WidgetElement? = close(ContainerPosition.LEFT),
                         primary: ContainerStyle = cs(80.0), inner: ContainerStyle = cs(80.0)) =
        Campaign("cid", type, ContainerWidget(1, primary, LayoutPosition.VERTICAL,
            listOfNotNull(box(2, inner, *kids), close)), ContainerPosition.LEFT)
    /**
     * Builds against a 1000 by 2000 device with the given status-bar height; a failed build gives
     * null.
     */
    private fun build(c: Campaign, statusBar: Int = 0) =
        InAppViewEngine(app, sdk, c, ViewConfig(Size(1000, 2000), statusBar)).createInAppView() as RelativeLayout?

    private fun activity(): ListenerActivity =
        Robolectric.buildActivity(ListenerActivity::class.java).setup().get().also { ActivityHolder.activity = it }
    /**
     * Attaches the view to a fresh listener activity, which becomes the held one, then runs
     * pending main-thread work.
     */
    private fun show(view: View) = activity().also { it.setContentView(view); idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun logged(text: String) = ShadowLog.getLogs().any { text in it.msg }
    /**
     * Polls up to 300 times, 10 ms apart, idling the main looper each round until the image holds
     * a drawable of type T, because Glide delivers it asynchronously.
     */
    private inline fun <reified T> await(view: ImageView): T {
        repeat(300) {
            idle()
            (view.drawable as? T)?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no ${T::class.java.simpleName} in $view")
    }
    private inline fun <reified T : View> View.find(id: Int): T = findViewById<T>(id)!!
    private fun params(v: View) = v.layoutParams as ViewGroup.MarginLayoutParams
    private fun gradient(v: View) = shadowOf(v.background as GradientDrawable)

    @Test
    fun popUpBuildsStyledTreeWithCloseButtonOnContainerCorner() {
        val nested = box(3, cs(50.0, Background("#00FF00", null), margin = Margins(2.0, 0.0, 1.0, 0.0),
            pad = RawInsets(1.0, 0.0, 0.0, 0.0)), el(15, TEXT, text()), o = LayoutPosition.HORIZONTAL)
        val root = build(campaign("POP_UP",
            el(10, TEXT, text(margin = Margins(1.0, 0.0, 1.0, 0.0), bg = Background("#FF0000", null),
                border = Border(2.0, 3.0, "#0000FF"))),
            button(), el(12, IMAGE, img(), png("i.png")), el(13, RATING, rating()),
            custom(), nested,
            primary = cs(80.0, Background("#FFFFFF", null), Border(1.0, 4.0, "#000000"), margin = Margins(5.0, 0.0, 2.0, 0.0), pad = RawInsets(1.0, 0.0, 0.0, 0.0))),
            statusBar = 30)!!

        // The root is 80% of 1000 = 800 wide and matches the parent's height; its left margin is
        // 5% of 1000 = 50, and its top margin is 2% of 2000 = 40 plus the 30 px status bar, giving
        // 70.
        assertEquals(listOf(800, ViewGroup.LayoutParams.MATCH_PARENT, 50, 70),
            params(root).run { listOf(width, height, leftMargin, topMargin) })
        // Left padding is 1% of 1000 = 10, plus the 1 dp border drawn as a 2 px stroke, giving 12.
        assertEquals(12, root.paddingLeft)
        assertEquals(listOf(2, Color.BLACK, Color.WHITE), gradient(root).run { listOf(strokeWidth, strokeColor, lastSetColor) })
        assertEquals(800, root.find<View>(20002).layoutParams.width)

        val text = root.find<TextView>(30010)
        // The text is 50% of 1000 = 500 wide; its 1% margins give 10 px on the left (of the width)
        // and 20 px on top (of the height).
        assertEquals(listOf(500, 10, 20), params(text).run { listOf(width, leftMargin, topMargin) })
        assertEquals(Gravity.CENTER_HORIZONTAL, (text.layoutParams as LinearLayout.LayoutParams).gravity)
        assertEquals(Color.parseColor("#112233"), text.currentTextColor)
        // The 2 dp border gives a 4 px blue stroke, and the 3 dp radius gives 6 px corners.
        assertEquals(listOf(4, Color.BLUE, Color.RED), gradient(text).run { listOf(strokeWidth, strokeColor, lastSetColor) })
        assertEquals(6f, (text.background as GradientDrawable).cornerRadius)
        assertEquals(2, text.maxLines)
        // With a style height of 0, the 100 dp minimum sets the height to 200 px; with minHeight
        // 10 it is 20.
        assertEquals(listOf(400, 200), params(root.find<Button>(30011)).run { listOf(width, height) })
        val lowButton = ButtonStyle(40.0, 0.0, m0, p0, true, Font(12, null, "none"), null, null, 10.0)
        assertEquals(20, params(build(campaign("POP_UP", el(11, BUTTON, lowButton, "Go")))!!.find<Button>(30011)).height)

        val image = root.find<LinearLayout>(30012).getChildAt(0) as ImageView
        // The image is 30% of 1000 = 300 wide, and its height follows the 20 by 10 real size: 300
        // × 10 / 20 = 150.
        assertEquals(listOf(300, 150), params(image).run { listOf(width, height) })
        assertEquals(Color.RED, (image.drawable as BitmapDrawable).bitmap.getPixel(5, 5))

        val stars = root.find<MoERatingBar>(30013)
        // Both rating bars are 60% = 600 wide and 20 dp = 40 px high, with four stars.
        assertEquals(listOf(600, 40, 4), params(stars).run { listOf(width, height, stars.numStars) })
        assertEquals(Color.parseColor("#FFAA00"), stars.progressTintList!!.defaultColor)
        val custom = root.find<MoECustomRatingBar>(30014)
        assertEquals(listOf(600, 40, 4), params(custom).run { listOf(width, height, custom.numStars) })

        val row = root.find<LinearLayout>(20003)
        assertEquals(LinearLayout.HORIZONTAL, row.orientation)
        // The row's margins, 2% of 1000 and 1% of 2000, both come to 20; its padding, 1% of 1000,
        // is 10.
        assertEquals(listOf(20, 20, 10), listOf(params(row).leftMargin, params(row).topMargin, row.paddingLeft))
        assertEquals(Color.GREEN, (row.background as ColorDrawable).color)
        // Children of a horizontal row are centered vertically, while those of a vertical
        // container are centered horizontally.
        assertEquals(Gravity.CENTER_VERTICAL, (row.find<View>(30015).layoutParams as LinearLayout.LayoutParams).gravity)

        // The expected placeholder is the bundled close drawable, scaled to 48 by 48.
        val placeholder = ViewUtils.scaleBitmap(BitmapFactory.decodeResource(app.resources, Drawables.closeButton), Size(48, 48))
        // LEFT uses an image that doesn't exist, so the placeholder shows; RIGHT uses a red PNG.
        for ((pos, image) in listOf(ContainerPosition.LEFT to null, ContainerPosition.RIGHT to png("c.png"))) {
            val view = build(campaign("POP_UP", el(10, TEXT, text()), close = close(pos, image ?: url("none.png"))))!!
            val button = view.getChildAt(1) as ImageView
            val rules = (button.layoutParams as RelativeLayout.LayoutParams).rules
            val side = if (pos == ContainerPosition.LEFT) RelativeLayout.ALIGN_LEFT else RelativeLayout.ALIGN_RIGHT
            // The close button is aligned to the top and matching side of view 12345, then pulled
            // outward by negative margins onto its corner.
            assertEquals(listOf(12345, 12345), listOf(rules[RelativeLayout.ALIGN_TOP], rules[side]))
            assertEquals(-42, params(button).topMargin)
            assertEquals(-42, if (pos == ContainerPosition.LEFT) params(button).leftMargin else params(button).rightMargin)
            val bitmap = (button.drawable as BitmapDrawable).bitmap
            assertEquals(48, bitmap.width)
            assertEquals(image == null, bitmap.sameAs(placeholder))
            assertEquals(image != null, bitmap.getPixel(24, 24) == Color.RED)
        }
    }

    @Test
    fun fullScreenAndNonIntrusiveLayoutsAndMedia() {
        val video = write("v.mp4", ByteArray(64) { it.toByte() })
        // In full screen, the primary container has a white color and a PNG background image, and
        // the inner box has a GIF background and a border.
        val full = build(campaign("FULL_SCREEN",
            el(12, IMAGE, img(), gif("g.gif")), el(13, VIDEO, ImageStyle(30.0, 10.0, m0, p0, true, null, 0.0, 0.0), video),
            primary = cs(100.0, Background("#FFFFFF", png("bg.png")), ds = DisplayType.FULLSCREEN),
            inner = cs(100.0, Background(null, gif("bg.gif")), Border(1.0, 4.0, "#000000"))), statusBar = 50)!!
        // With no margin, the top margin is just the 50 px status bar.
        assertEquals(50, params(full).topMargin)
        val gifBox = full.find<FrameLayout>(30012)
        val gifView = gifBox.getChildAt(0) as ImageView
        // The GIF view keeps the style's 2:1 ratio, at 1000 by 500.
        assertEquals(listOf(1000, 500), params(gifView).run { listOf(width, height) })
        val videoView = full.find<VideoView>(30013)
        // The video path holds the same bytes as the source file.
        assertArrayEquals(File(app.filesDir, "v.mp4").readBytes(), File(shadowOf(videoView).videoPath).readBytes())
        // The video is 30% of 1000 = 300 wide and 10% of 2000 = 200 high.
        assertEquals(listOf(300, 200), params(videoView).run { listOf(width, height) })
        show(full)
        await<GifDrawable>(gifView)
        await<GifDrawable>(full.find<ViewGroup>(12345).getChildAt(0) as ImageView)
        // Child 0 is the background image: the color is the view's background, and the PNG is its
        // drawable.
        val background = full.getChildAt(0) as ImageView
        assertEquals(Color.WHITE, (background.background as ColorDrawable).color)
        assertEquals(Color.RED, await<BitmapDrawable>(background).bitmap.getPixel(10, 5))

        // The banner is 60% = 600 wide with a top margin of 10% of 2000 = 200, and its height is
        // fixed and positive instead of matching the parent.
        val banner = build(campaign("NON_INTRUSIVE", el(10, TEXT, text()), close = close(ContainerPosition.RIGHT),
            primary = cs(60.0, margin = Margins(0.0, 0.0, 10.0, 0.0))))!!
        assertEquals(listOf(600, 200), params(banner).run { listOf(width, topMargin) })
        assertTrue(banner.layoutParams.height > 0)
        // Here the close button sits on the parent's right edge rather than on a container corner.
        assertTrue((banner.getChildAt(1).layoutParams as RelativeLayout.LayoutParams).rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0)
        show(banner)
        // A non-intrusive banner does not consume the back key, and it stays attached.
        assertFalse(banner.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertNotNull(banner.parent)
    }

    @Test
    fun clicksRunActionsWithHeldActivity() {
        // The button's click action hands {k: v} to the held activity.
        val root = build(campaign("POP_UP", button(listOf(ClickAction(mutableMapOf("k" to "v"))))))!!
        // Clicks go to whichever activity is held when they happen; only the second click, made
        // after show, is recorded.
        ActivityHolder.activity = Robolectric.buildActivity(Activity::class.java).get()
        root.find<View>(30011).performClick()
        val activity = show(root)
        root.find<View>(30011).performClick()
        assertEquals(listOf("cid" to mapOf("k" to "v")), activity.clicks)
        // Child 1 is the close button; its dismiss action detaches the root and logs the campaign
        // id.
        root.getChildAt(1).performClick()
        assertNull(root.parent)
        assertTrue(logged("dismissed campaign-id: cid"))
    }

    @Test
    fun backKeyStartsExitAnimationAndRemovesView() {
        // The container's fade_out animation is applied only on dismissal.
        val root = build(campaign("POP_UP", el(10, TEXT, text()),
            primary = cs(80.0, anim = AnimationStyle(-1, android.R.anim.fade_out))))!!
        show(root)
        assertNull(root.animation)
        // A pop-up consumes the back key, which detaches the root and leaves the animation set on
        // it.
        assertTrue(root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertNull(root.parent)
        assertNotNull(root.animation)
        assertTrue(logged("dismissed campaign-id: cid"))
    }

    @Test
    fun customRatingPutsIconValueIntoActionAndRunsIt() {
        val action = ClickAction(mutableMapOf("k" to "v"))
        // Only a three-star rating has an icon, and it is worth 3.5.
        val root = build(campaign("POP_UP", custom(mapOf(3 to RatingIcon(3.5)), listOf(action))))!!
        val activity = show(root)
        val bar = root.find<RatingBar>(30014)
        // Setting three stars runs the action with rating 3.5 added to its data; four stars has no
        // icon, so nothing more is recorded.
        bar.rating = 3f
        assertEquals(listOf("cid" to mapOf("k" to "v", "rating" to 3.5)), activity.clicks)
        bar.rating = 4f
        assertEquals(1, activity.clicks.size)
    }

    @Test
    fun unfetchableMediaGivesNullAndReportsFailure() {
        for ((widget, reason) in listOf(el(12, IMAGE, img(), url("no.png")) to "IMP_IMG_FTH_FLR",
            el(12, IMAGE, img(), url("no.gif")) to "IMP_IMG_FTH_FLR", el(13, VIDEO, img(), url("no.mp4")) to "IMP_VDO_FTH_FLR")) {
            // Clears the logs so each round checks only its own failure reason.
            ShadowLog.clear()
            // An image, GIF or video that can't be fetched makes the whole build give null.
            assertNull(build(campaign("POP_UP", widget)))
            assertTrue(reason, logged("reason: $reason campaign-id: cid"))
        }
    }

    @Test
    fun mediaIsFetchedOnceIntoTheCampaignCache() {
        val image = png("once.png")
        assertNotNull(build(campaign("POP_UP", el(12, IMAGE, img(), image))))
        // The second build still succeeds after the source file is deleted, so the media came from
        // the cache.
        File(app.filesDir, "once.png").delete()
        assertNotNull(build(campaign("POP_UP", el(12, IMAGE, img(), image))))
    }

    @Test
    fun hiddenElementsAreSkippedAndCloseButtonIsRequired() {
        // Hidden text 10 and hidden box 3 get no views, so the inner box keeps only text 15.
        val root = build(campaign("POP_UP", el(10, TEXT, text(visible = false)), box(3, cs(50.0, visible = false)),
            el(15, TEXT, text())))!!
        assertNull(root.findViewById(30010))
        assertNull(root.findViewById(20003))
        assertEquals(1, root.find<LinearLayout>(20002).childCount)
        assertNull(build(campaign("POP_UP", el(10, TEXT, text()), close = null)))
    }

    private companion object {
        /**
         * Hex text that gif() turns into file bytes.
         */
        const val GIF = "47494638396101000100800000ff000000000021f90401000000002c00000000010001000002024401003b"
    }
}
