/*
 * End-to-end tests of the plugin's open call. WebLayer posts the call through MainActivity's
 * bridge and captures the intent it starts, then the tests build the browser from that intent.
 * Once a control finishes the browser, its result goes back to MainActivity and the JSON the page
 * would receive is read. The tests cover how options map to intent extras, cookie setup, the first
 * load, and which controls resolve or reject.
 */
package use.beez.com.browser

import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import use.beez.com.R

@RunWith(RobolectricTestRunner::class)
class BeezBrowserPluginTest {
    private val web = WebLayer()

    @Test
    fun openStartsTheBrowserWhichSetsCookiesAndLoadsTheUrl() {
        // Each option becomes an extra named with an "extra_" prefix, and the cookie strings pass
        // through unchanged, including the leading space and the entry without "=".
        val intent = web.open(OPTIONS)
        assertEquals(BeezBrowserActivity::class.java.name, intent.component?.className)
        assertEquals("https://shop.test/", intent.getStringExtra("extra_url"))
        assertArrayEquals(arrayOf("banner"), intent.getStringArrayExtra("extra_hidden_ids"))
        assertArrayEquals(arrayOf("ad"), intent.getStringArrayExtra("extra_hidden_classes"))
        assertArrayEquals(arrayOf("session=abc", " lang=en", "token=YQ==", "flag"), intent.getStringArrayExtra("extra_cookies"))
        assertEquals("shop.test", intent.getStringExtra("extra_cookies_domain"))
        assertEquals(".product", intent.getStringExtra("extra_product_page_selector"))
        assertEquals(3, intent.getIntExtra("extra_cart_count", 0))
        assertEquals("Buy", intent.getStringExtra("extra_cta_title"))

        // setup() runs the activity through creation, which sets the cookies for the domain and
        // loads the url option.
        val browser = Robolectric.buildActivity(BeezBrowserActivity::class.java, intent).setup().get()
        val cookies = CookieManager.getInstance().getCookie("https://shop.test/")
        // " lang=en" still shows up as lang=en once stored, so the leading space does no harm.
        assertTrue(cookies, cookies.contains("session=abc") && cookies.contains("lang=en"))
        assertTrue(cookies, cookies.contains("token=YQ==") && cookies.contains("flag"))
        assertEquals("https://shop.test/", shadowOf(browser.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    /** Opens the browser, lets the page report [url] unless it is null, presses [id] and returns the page's answer. */
    private fun press(id: Int, url: String? = "https://shop.test/p/1"): JSONObject {
        val browser = web.browse()
        val webView = browser.findViewById<WebView>(R.id.web_view)
        // doUpdateVisitedHistory is how the browser learns the page URL; skipping it leaves the
        // browser with no URL to report.
        if (url != null) shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, url, false)
        browser.findViewById<View>(id).performClick()
        // Every control pressed here closes the browser before an answer is read.
        assertTrue(browser.isFinishing)
        return web.answer(browser)
    }

    @Test
    fun addToBeezAndCartResolveWithThePageUrl() {
        // Both controls resolve with the reported page URL and differ only in the action name.
        for ((id, action) in listOf(R.id.button_add_to_beez to "open_order", R.id.cart_icon to "open_cart")) {
            val data = press(id).getJSONObject("data")
            assertEquals("https://shop.test/p/1", data.getString("url"))
            assertEquals(action, data.getString("action"))
        }
    }

    @Test
    fun closeOrPickingBeforeAnyUrlRejects() {
        // Closing, and adding before any URL is known, both reject with the same message and
        // success set to false.
        for (answer in listOf(press(R.id.close), press(R.id.button_add_to_beez, url = null))) {
            assertFalse(answer.getBoolean("success"))
            assertEquals("Quit without picking a product", answer.getJSONObject("error").getString("message"))
        }
    }
}
