package use.beez.com.browser

import android.webkit.JavascriptInterface

// Bridge called from page JavaScript to report page load and product-page visibility.
internal class LoadingWebInterface(
    val loading: () -> Unit,
    val product: (show: Boolean) -> Unit,
) {
    /**
     * Called from page JavaScript, so it may run on a thread other than the main thread.
     */
    @JavascriptInterface
    fun pageLoaded() {
        loading()
    }

    /**
     * Forwards whether the page script detected the product-page selector.
     */
    @JavascriptInterface
    fun productPage(visible: Boolean){
        product(visible)
    }
}
