/*
 * Capacitor's main activity; it registers BeezBrowserPlugin before super.onCreate builds the
 * bridge, so pages can call it.
 */
package use.beez.com

import android.os.Bundle

import com.getcapacitor.BridgeActivity

import use.beez.com.browser.BeezBrowserPlugin

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(BeezBrowserPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
