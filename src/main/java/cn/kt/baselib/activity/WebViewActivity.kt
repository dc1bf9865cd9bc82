/*
 * Shows a single web page under the screen's title, with JavaScript and DOM storage on. Back steps
 * through the page history before leaving, and the WebView is destroyed with the activity.
 */
package cn.kt.baselib.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

/** Shows the page of extra "url" with extra "title" in the title bar. */
class WebViewActivity : TitleActivity() {
    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        // Zero height with weight 1 lets the WebView take whatever height is left in its parent.
        setContentView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        title = intent.getStringExtra("title") ?: ""
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links open inside this screen instead of an outside browser.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // A page title is used only when no title was passed in.
                if (intent.getStringExtra("title").isNullOrEmpty()) setTitle(title)
            }
        }
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    override fun onBackPressed() {
        // Back first steps through the page's history; only when none is left does the screen
        // close.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // After destroy the WebView must not be used again, so this comes last in its lifetime.
        webView.destroy()
        super.onDestroy()
    }
}
