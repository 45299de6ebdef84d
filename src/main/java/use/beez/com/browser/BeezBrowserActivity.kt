/*
 * Shows a full-screen WebView for a URL passed in the launching intent, first seeding it with
 * cookies from the intent, and returns the page the user ends on to the caller as an activity
 * result. onCreate wires the buttons, turns on JavaScript and DOM storage, installs the clients
 * and a JavaScript bridge named "Android", writes the cookies and only then loads the URL. After
 * each page finishes, a script driven by a MutationObserver hides configured elements and reports
 * whether a product selector matches, which swaps the bee image and the button background.
 * currentUrl is kept current by the history callback and is what the order and cart buttons hand
 * back through setResult before finishing.
 */
package use.beez.com.browser

import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ContentLoadingProgressBar

import com.allenliu.badgeview.BadgeFactory

import org.json.JSONObject

import use.beez.com.R

class BeezBrowserActivity : Activity() {
    companion object {
        const val EXTRA_URL = "extra_url"
        const val EXTRA_COOKIES = "extra_cookies"
        const val EXTRA_COOKIES_DOMAIN = "extra_cookies_domain"
        const val EXTRA_HIDDEN_CLASSES = "extra_hidden_classes"
        const val EXTRA_HIDDEN_IDS = "extra_hidden_ids"
        const val EXTRA_PRODUCT_PAGE_SELECTOR = "extra_product_page_selector"
        const val EXTRA_CTA_TITLE = "extra_cta_title"
        const val EXTRA_CART_COUNT = "extra_cart_count"
    }

    /**
     * Bridge callbacks are posted through this main-looper handler so that view updates run on the
     * UI thread, whichever thread the callback arrives on.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var webView: WebView
    private val cookieManager: CookieManager by lazy { CookieManager.getInstance() }

    /**
     * Stays null until the first history update, and openUrl finishes without setting a result
     * while it is null.
     */
    private var currentUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_browser)

        webView = findViewById(R.id.web_view)

        findViewById<ImageView>(R.id.close).setOnClickListener {
            finish()
        }

        // Does the same as onBackPressed: it steps back through WebView history and closes the
        // screen only when there is nothing to go back to.
        findViewById<ImageView>(R.id.back).setOnClickListener {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                finish()
            }
        }

        // Settings, clients and the bridge are set up before the first loadUrl so that the first
        // page already has JavaScript and the callbacks.
        updateWebSettings()
        configureClient()

        val cookieDomain = intent.getStringExtra(EXTRA_COOKIES_DOMAIN) ?: ""
        val cookieArray = intent.getStringArrayExtra(EXTRA_COOKIES) ?: arrayOf()
        val extraCookies = HashMap<String, String>()
        // Each entry is split at the first "=" only, so "sid=a=b" gives name "sid" and value
        // "a=b", while "flag" gives value "". A repeated name keeps the last value.
        cookieArray.forEach {
            val pair = it.trim().split("=", limit = 2)
            extraCookies[pair[0]] = pair.getOrElse(1) { "" }
        }
        setCookies(cookieDomain, extraCookies)

        loadUrl(intent.getStringExtra(EXTRA_URL))

        findViewById<Button>(R.id.button_add_to_beez).setOnClickListener {
            openOrder(currentUrl)
        }

        findViewById<ImageView>(R.id.cart_icon).setOnClickListener {
            openCart(currentUrl)
        }

        // When the extra is absent, the button keeps the text from the layout.
        val ctaTitle = intent.getStringExtra(EXTRA_CTA_TITLE)
        if (ctaTitle != null) {
            findViewById<Button>(R.id.button_add_to_beez).text = ctaTitle
        }

        // The default of 0 means no badge is bound unless the caller passes a positive count.
        val cartCount = intent.getIntExtra(EXTRA_CART_COUNT, 0)

        if (cartCount > 0) {
            // Show badge count of the cart icon
            BadgeFactory.create(this)
                .setTextColor(Color.WHITE)
                .setWidthAndHeight(17, 17)
                .setBadgeBackground(Color.RED)
                .setTextSize(10)
                .setBadgeGravity(Gravity.END or Gravity.TOP)
                .setBadgeCount(cartCount)
                .setShape(3)
                .setSpace(2, 2)
                .bind(findViewById(R.id.cart_icon))
        }
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun loadUrl(url: String?) {
        Log.d("WebView", "Loading url: $url")
        webView.loadUrl(url.toString())
    }

    private fun showLoading(visible: Boolean) {
        findViewById<ContentLoadingProgressBar>(R.id.progress).visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun updateTitle(title: String?) {
        findViewById<TextView>(R.id.web_title).text = title ?: ""
    }

    private fun updateWebSettings() {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
    }

    private fun configureClient() {
        // The name "Android" must match the object that the injected script calls as
        // Android.pageLoaded and Android.productPage.
        webView.addJavascriptInterface(
            LoadingWebInterface(
                {
                    handler.post {
                        showLoading(false)
                    }
                },
                { isProductPage ->
                    handler.post {
                        // The image is looked up inside button_panel, and both it and the button
                        // background switch together on the product-page flag.
                        findViewById<ConstraintLayout>(R.id.button_panel)
                            .findViewById<ImageView>(R.id.image)
                            .setImageResource(if (isProductPage) R.drawable.ic_bee_open else R.drawable.ic_bee_closed)
                        if (isProductPage)
                            findViewById<Button>(R.id.button_add_to_beez).setBackgroundResource(R.drawable.beez_button_bg)
                        else
                            findViewById<Button>(R.id.button_add_to_beez).setBackgroundResource(R.drawable.beez_button_disabled_bg)
                    }
                }
            ),
            "Android"
        )

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showLoading(true)
            }

            // This also fires for in-page history changes, so currentUrl and the subtitle follow
            // the address that is shown and not only full page loads.
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                currentUrl = url
                findViewById<TextView>(R.id.subtitle).text = url
                super.doUpdateVisitedHistory(view, url, isReload)
            }

            // The hide lists are read again from the intent on every finished page, so each page
            // gets the same rules.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                handler.post {
                    showLoading(false)
                }

                // A missing array is interpolated as the bare JavaScript expression null, which
                // does nothing when evaluated.
                val hiddenClasses = intent.getStringArrayExtra(EXTRA_HIDDEN_CLASSES)
                val hiddenIds = intent.getStringArrayExtra(EXTRA_HIDDEN_IDS)

                removeWebElements(hiddenIds, hiddenClasses)
                disableTextSelection()
            }

            // The request-based overload, used on API 24 and later, delegates to the string
            // overload so both paths share one rule.
            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                return shouldOverrideUrlLoading(view, request.url.toString())
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // http and https links are loaded in this WebView by hand, which is why the method
                // returns true. Other schemes go to an external app through ACTION_VIEW and fall
                // back to the WebView when no app handles them.
                if (URLUtil.isNetworkUrl(url)) loadUrl(url)
                else try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: ActivityNotFoundException) { loadUrl(url) }
                return true
            }
        }
        // The page title from the document is shown in the toolbar; a null title clears it to "".
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                updateTitle(title)
            }
        }
    }

    private fun openOrder(productUrl: String?) {
        openUrl(productUrl, "open_order")
    }

    private fun openCart(cartUrl: String?) {
        openUrl(cartUrl, "open_cart")
    }

    /**
     * Both buttons share this result shape: extras "action" ("open_order" or "open_cart") and
     * "url", with RESULT_OK. A null URL finishes without setting any result.
     */
    private fun openUrl(url: String?, action: String) {
        if (url == null) {
            finish()
            return
        }
        val intent = Intent()
        intent.putExtra("action", action)
        intent.putExtra("url", url)
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun removeWebElements(idNames: Array<String>?, classNames: Array<String>?) {
        val cartClassNames = arrayOf<String>()

        // JSONObject.quote turns the selector into a valid JavaScript string literal, so
        // div[data-x="1"] becomes "div[data-x=\"1\"]". The class and id names are placed inside
        // single quotes as given.
        val script = """
        // Hides all elements that match the given class name
        const hideClasses = className => {
        
            const elements = document.getElementsByClassName(className);
            for (let e of elements) {
                if (e.style) {
                    e.style.display = 'none';
                    e.style.transform = 'scale(0)';
                }
            }
        };
        ${classNames?.joinToString("; ") { className -> "hideClasses('$className')" }}

        // Hides all elements that match the given id name
        const hideId = idName => {
            const e = document.getElementById(idName);
            if (e && e.style) {
                e.style.display = 'none';
                e.style.transform = 'scale(0)';
            }
        };
        ${idNames?.joinToString("; ") { idName -> "hideId('$idName')" }}
        
        const checkElementsOnPage = className => {
            const elements = document.getElementsByClassName(className);
            for (let e of elements) {
                if (e.style) {
                    try {
                        Android.pageLoaded();
                    } catch(e) {
                    }
                }
            }
        };
        
        ${cartClassNames.joinToString("; ") { className -> "checkElementsOnPage('$className')" }}
        
        var hasProductElement = document.querySelector(${JSONObject.quote(intent.getStringExtra(EXTRA_PRODUCT_PAGE_SELECTOR).toString())});
        if (hasProductElement) {
          Android.productPage(true);
        } else {
          Android.productPage(false);
        }
        """

        // Running the script from an observer re-applies the hiding and the product check each
        // time the page changes its DOM.
        evaluateOnMutation(script)
    }

    private fun evaluateOnMutation(script: String) {
        // The observer is stored on window so that a later call for the same document disconnects
        // the previous one instead of stacking them. The script runs only from the observer
        // callback, so it first runs after the first DOM change that follows installation.
        val snippet =
            """
        (() => {
            // Remove previous observer
            if (window.__beez_app_observer) {
                window.__beez_app_observer.disconnect();
                window.__beez_app_observer = undefined;
            }
            const mutationObserver = new MutationObserver(mutations => {
                $script
            });
            // Start listening for changes in the root HTML element of the page.
            mutationObserver.observe(document.documentElement, {
                attributes: true,
                characterData: true,
                childList: true,
                subtree: true,
                attributeOldValue: true,
                characterDataOldValue: true
            });
            window.__beez_app_observer = mutationObserver;
            return mutationObserver;
        })();
        """

        // The callback only logs whatever value the evaluation returns.
        webView.evaluateJavascript(snippet) { s -> Log.d("[WebView JSResult]", s.toString()) }
    }

    /**
     * A style element is injected through a javascript: URL to turn off text selection and the
     * touch callout on body, with a vendor-prefixed rule for each engine.
     */
    private fun disableTextSelection() {
        // disable text selection
        webView.loadUrl("javascript:(function() {\n" +
                "                var node = document.createElement('style');\n" +
                "                node.type = 'text/css';\n" +
                "                node.innerHTML = 'body {\n" +
                "                     -webkit-touch-callout: none;\n" +
                "                     -webkit-user-select: none;\n" +
                "                     -khtml-user-select: none;\n" +
                "                     -moz-user-select: none;\n" +
                "                     -ms-user-select: none;\n" +
                "                     user-select: none;\n" +
                "                }';\n" +
                "                document.head.appendChild(node);\n" +
                "            })()")
    }

    /**
     * Cookies, including third-party ones for this WebView, are allowed before any are written,
     * and flush persists them once the loop is done.
     */
    private fun setCookies(domain: String?, extraCookies: HashMap<String, String>?) {
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        extraCookies?.forEach { (cookieName, cookieValue) ->
            setCookieFromString(
                cookieManager = cookieManager,
                domain = domain,
                cookieName = cookieName,
                cookieValue = cookieValue
            )
        }

        cookieManager.flush()
    }

    private fun setCookieFromString(
        cookieManager: CookieManager,
        domain: String?,
        cookieName: String?,
        cookieValue: String?
    ) {
        val urlString = "https://$domain"
        val cookieString = "$cookieName=$cookieValue; domain=.$domain; path=/; secure"
        cookieManager.setCookie(urlString, cookieString)
    }
}
