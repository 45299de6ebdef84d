/*
 * Robolectric tests of BeezBrowserActivity, which WebLayer builds from the intent that the
 * plugin's open call starts. They drive the WebView's installed client callbacks and its "Android"
 * JavaScript interface directly through Robolectric's WebView shadow. They then check the toolbar,
 * the progress bar, the call-to-action and badge, back navigation, the scripts injected into
 * finished pages and the product-page state. JUnit makes a new instance for each test, so each
 * test starts with a new browser opened with the default OPTIONS.
 */
package use.beez.com.browser

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import use.beez.com.R

@RunWith(RobolectricTestRunner::class)
class BeezBrowserActivityTest {
    private val web = WebLayer()
    private val browser = web.browse()
    private val webView = browser.findViewById<WebView>(R.id.web_view)
    /**
     * The shadow exposes the WebViewClient and WebChromeClient that the activity installed, so
     * tests can call them as the WebView would.
     */
    private val shadow = shadowOf(webView)

    /**
     * Runs the tasks that were posted to the main looper; view updates that the activity posts are
     * only visible after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * BadgeView.bind wraps cart_icon in a frame and adds the badge TextView beside it, so the
     * first TextView sibling is the badge, and null means no badge was bound.
     */
    private fun badgeText(browser: BeezBrowserActivity): String? =
        (browser.findViewById<View>(R.id.cart_icon).parent as ViewGroup).let { frame ->
            (0 until frame.childCount).map { frame.getChildAt(it) }.filterIsInstance<TextView>().firstOrNull()?.text?.toString()
        }

    @Test
    fun toolbarShowsTitleUrlAndProgress() {
        // The title comes from onReceivedTitle and the subtitle from the URL passed to
        // doUpdateVisitedHistory.
        shadow.webChromeClient.onReceivedTitle(webView, "Shoes")
        shadow.webViewClient.doUpdateVisitedHistory(webView, "https://shop.test/shoes", false)
        assertEquals("Shoes", browser.findViewById<TextView>(R.id.web_title).text.toString())
        assertEquals("https://shop.test/shoes", browser.findViewById<TextView>(R.id.subtitle).text.toString())

        val progress = browser.findViewById<View>(R.id.progress)
        // The bar is shown as soon as a page starts and hidden only after the finish callback's
        // posted work runs.
        shadow.webViewClient.onPageStarted(webView, "https://shop.test/shoes", null)
        assertEquals(View.VISIBLE, progress.visibility)
        shadow.webViewClient.onPageFinished(webView, "https://shop.test/shoes")
        idle()
        assertEquals(View.GONE, progress.visibility)
        // A new page start with no onPageFinished: the page's own pageLoaded call through the
        // JavaScript interface also hides the bar.
        shadow.webViewClient.onPageStarted(webView, "https://shop.test/bags", null)
        (shadow.getJavascriptInterface("Android") as LoadingWebInterface).pageLoaded()
        idle()
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun callToActionAndCartBadge() {
        assertEquals("Buy", browser.findViewById<Button>(R.id.button_add_to_beez).text.toString())
        // "Buy" and the badge count 3 come from cta_title and cart_count in OPTIONS.
        assertEquals("3", badgeText(browser))

        // Without cta_title and cart_count, the button falls back to "Add to Beez" and no badge is
        // bound.
        val plain = web.browse("""{"url": "https://shop.test/", "hidden_ids": [], "hidden_classes": [], "extra_cookies": []}""")
        assertEquals("Add to Beez", plain.findViewById<Button>(R.id.button_add_to_beez).text.toString())
        assertEquals(null, badgeText(plain))
    }

    @Test
    fun linksOpenInsideAndBackWalksTheHistoryThenCloses() {
        // Returning true means the activity loads the link itself in the same WebView instead of
        // handing it out.
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(webView, "https://shop.test/next"))
        assertEquals("https://shop.test/next", shadow.lastLoadedUrl)

        // With history to go back to, both the toolbar back icon and the system back step back one
        // entry and leave the activity open; once no step is left, the icon finishes it.
        shadow.pushEntryToHistory("https://shop.test/")
        shadow.pushEntryToHistory("https://shop.test/a")
        shadow.pushEntryToHistory("https://shop.test/b")
        browser.findViewById<ImageView>(R.id.back).performClick()
        browser.onBackPressed()
        assertFalse(browser.isFinishing)
        browser.findViewById<ImageView>(R.id.back).performClick()
        assertTrue(browser.isFinishing)

        val fresh = web.browse()
        // A browser with no history to go back to finishes on the first back press.
        fresh.onBackPressed()
        assertTrue(fresh.isFinishing)
    }

    @Test
    fun finishedPageIsCleanedAndReportsProductPages() {
        // The finished page gets one evaluated script that hides the configured classes and ids
        // and tests the product selector, plus a javascript: URL that turns off text selection.
        shadow.webViewClient.onPageFinished(webView, "https://shop.test/")
        val script = shadow.lastEvaluatedJavascript
        assertTrue(script, script.contains("hideClasses('ad')") && script.contains("hideId('banner')"))
        assertTrue(script, script.contains("document.querySelector(\".product\")"))
        assertTrue(shadow.lastLoadedUrl.startsWith("javascript:") && shadow.lastLoadedUrl.contains("user-select: none"))

        val page = shadow.getJavascriptInterface("Android") as LoadingWebInterface
        val image = browser.findViewById<ImageView>(R.id.image)
        val button = browser.findViewById<Button>(R.id.button_add_to_beez)
        for ((visible, icon, background) in listOf(
            Triple(true, R.drawable.ic_bee_open, R.drawable.beez_button_bg),
            Triple(false, R.drawable.ic_bee_closed, R.drawable.beez_button_disabled_bg),
        )) {
            // The call is made off the main thread and joined, so it has returned before the
            // check, yet the image is unchanged until the posted update runs.
            Thread { page.productPage(visible) }.apply { start(); join() }
            assertNotEquals(icon, shadowOf(image.drawable).createdFromResId) // views change on the main thread only
            idle()
            // true gives the open bee icon and enabled button background, and false the closed
            // icon and disabled background.
            assertEquals(icon, shadowOf(image.drawable).createdFromResId)
            assertEquals(background, shadowOf(button.background).createdFromResId)
        }
    }
}
