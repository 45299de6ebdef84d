package use.beez.com.browser

import android.content.Intent
import android.os.Looper

import com.getcapacitor.MessageHandler

import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import use.beez.com.MainActivity

/**
 * The leading space and the value-less "flag" check that cookies are passed on unchanged.
 */
const val OPTIONS = """{"url": "https://shop.test/", "hidden_ids": ["banner"], "hidden_classes": ["ad"],
    "extra_cookies": ["session=abc", " lang=en", "token=YQ==", "flag"], "extra_cookies_domain": "shop.test",
    "product_page_selector": ".product", "cart_count": 3, "cta_title": "Buy"}"""

/** The app as it starts (MainActivity and its Capacitor bridge), driven the way its web layer drives it. */
class WebLayer {
    /**
     * setup runs MainActivity's onCreate, so the bridge exists with the plugin registered.
     */
    private val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridgeView = shadowOf(main.getBridge().webView)

    /** Sends the page's `open` call through the bridge; returns the intent that the plugin starts the browser with. */
    fun open(options: String): Intent {
        (bridgeView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            """{"callbackId": "1", "pluginId": "BeezBrowserPlugin", "methodName": "open", "options": $options}"""
        )
        // Polls up to 1000 times at 10 ms, about 10 s, before failing.
        repeat(1000) { // the plugin runs on Capacitor's own thread
            shadowOf(main).nextStartedActivityForResult?.let { return it.intent }
            Thread.sleep(10)
        }
        throw AssertionError("the browser was not started")
    }

    fun browse(options: String = OPTIONS): BeezBrowserActivity =
        Robolectric.buildActivity(BeezBrowserActivity::class.java, open(options)).setup().get()

    /** Hands the finished browser's result back to MainActivity; returns what Capacitor sends to the page. */
    fun answer(browser: BeezBrowserActivity): JSONObject {
        // The browser's own intent stands for the request it was started with.
        shadowOf(main).receiveResult(browser.intent, shadowOf(browser).resultCode, shadowOf(browser).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        // Capacitor answers by evaluating window.Capacitor.fromNative(...); stripping that wrapper
        // leaves the JSON.
        return JSONObject(bridgeView.lastEvaluatedJavascript.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
    }
}
