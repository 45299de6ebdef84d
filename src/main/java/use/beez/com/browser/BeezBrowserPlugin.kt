/*
 * Opens BeezBrowserActivity from a Capacitor call and hands the call's result back to JavaScript.
 * open copies the call's options into intent extras and starts the activity for a result.
 * requestProduct then rejects the call if the activity was cancelled, or resolves it with the
 * returned url and action. The callback name passed to startActivityForResult must match the
 * @ActivityCallback method name.
 */
package use.beez.com.browser

import android.app.Activity
import android.content.Intent

import androidx.activity.result.ActivityResult

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

import org.json.JSONException

@CapacitorPlugin(name = "BeezBrowserPlugin")
class BeezBrowserPlugin : Plugin() {

    @PluginMethod
    @Throws(JSONException::class)
    fun open(call: PluginCall) {
        saveCall(call)
        val url = call.getString("url")
        // Each array is converted to String[] for the intent; toList can throw JSONException,
        // hence the @Throws.
        val hiddenIds: Array<String> = call.getArray("hidden_ids").toList<String>().toTypedArray()
        val hiddenClasses = call.getArray("hidden_classes").toList<String>().toTypedArray()
        val extraCookies = call.getArray("extra_cookies").toList<String>().toTypedArray()
        val extraCookiesDomain = call.getString("extra_cookies_domain")
        val productPageSelector = call.getString("product_page_selector")
        // A missing cart_count is sent as 0.
        val cartCount = call.getInt("cart_count",0)
        val ctaTitle = call.getString("cta_title",null)
        val intent = Intent(activity, BeezBrowserActivity::class.java)
        intent.putExtra("extra_url", url)
        intent.putExtra("extra_hidden_classes", hiddenClasses)
        intent.putExtra("extra_hidden_ids", hiddenIds)
        intent.putExtra("extra_product_page_selector", productPageSelector)
        intent.putExtra("extra_cookies_domain",extraCookiesDomain)
        intent.putExtra("extra_cookies",extraCookies)
        intent.putExtra("extra_cart_count",cartCount)
        // The CTA title extra is added only when cta_title was given, so the activity can tell
        // whether it is absent.
        if (ctaTitle != null){
            intent.putExtra("extra_cta_title",ctaTitle)
        }

        startActivityForResult(call, intent, "requestProduct")
    }

    @ActivityCallback
    fun requestProduct(call: PluginCall, result: ActivityResult) {
        // Every result code other than RESULT_CANCELED resolves the call.
        if (result.resultCode == Activity.RESULT_CANCELED) {
            call.reject("Quit without picking a product")
        } else {
            val data = result.data
            val ret = JSObject()
            // If the activity returned no Intent, url and action are put as null.
            ret.put("url", data?.getStringExtra("url"))
            ret.put("action", data?.getStringExtra("action"))
            call.resolve(ret)
        }
    }
}
