/*
 * Hosts one WebView that opens the marketplace start page and adds a native bar with back, share
 * and refresh buttons. Link taps go through a WebViewClient that sends phone, mail and matching
 * marketplace links to other apps by intent. Other links load in place with client identification
 * headers. Page start and finish callbacks toggle a progress overlay and the back button's state.
 * The WebView's history is saved into the instance state bundle and restored from it on
 * recreation.
 */
package com.velsalor

import android.annotation.TargetApi
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton

import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics

import io.fabric.sdk.android.Fabric

class MainActivity : AppCompatActivity() {

    private lateinit var mWebViewContainer: WebView
    private lateinit var mProgressIndicator: FrameLayout
    private lateinit var mNavigationButtonBack: ImageButton
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null

    private val velsalorUrl = "https://auto.marketplace.example/"
    private val activityTag = "MainActivity"
    private val telPrefix = "tel:"
    private val emailPrefix = "mailto:"
    private val isAutoSellingLink = Regex("^(https?:\\/\\/)auto.(fr\\.)?marketplace.example/selling")
    private val isMarketplaceLink = Regex("^(https?:\\/\\/)www.marketplace.example")

    /**
     * Header pairs attached to in-app navigations; the version value is looked up from the package
     * info on every navigation.
     */
    private val xClientKey = "X-Client"
    private val xClientValue = "mobile-app"
    private val appOSKey = "app-os"
    private val appOSValue = "android"
    private val appVersionKey = "app-version"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Analytics, crash reporting and the theme are set up before super.onCreate and
        // setContentView, so the inflated views use AppTheme.
        FirebaseAnalytics.getInstance(this)
        Fabric.with(this, Crashlytics())
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        //find UI widgets
        mWebViewContainer = findViewById(R.id.main_webview_container)
        mProgressIndicator = findViewById(R.id.main_webview_progress_indicator)
        mNavigationButtonBack = findViewById(R.id.navigation_bar_button_back)

        mWebViewContainer.settings.loadWithOverviewMode = true
        mWebViewContainer.settings.useWideViewPort = true
        mWebViewContainer.settings.javaScriptEnabled = true
        mWebViewContainer.settings.builtInZoomControls = true
        mWebViewContainer.settings.allowFileAccess = true

         // A restored bundle brings back the saved history and page instead of reloading the start
         // URL.
         if (savedInstanceState != null) {
             mWebViewContainer.restoreState(savedInstanceState);
        } else {
             mWebViewContainer.loadUrl(velsalorUrl)
         }

        mWebViewContainer.webViewClient = object : WebViewClient() {

            // Always returns true, so the WebView never loads the URL on its own: either another
            // app takes it or it is reloaded here with the extra headers. A null versionName
            // becomes the text "null" through toString.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!handleExternalUri(Uri.parse(url))) {
                    view.loadUrl(url, mutableMapOf(
                            Pair(xClientKey, xClientValue),
                            Pair(appOSKey, appOSValue),
                            Pair(appVersionKey, this@MainActivity.packageManager?.getPackageInfo(this@MainActivity.packageName, 0)?.versionName.toString())
                    ))
                }
                return true
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // On API N and later the same three headers are put into the request's header map.
                // Default handling then runs unless another app took the link.
                request?.requestHeaders?.put(xClientKey, xClientValue)
                request?.requestHeaders?.put(appOSKey, appOSValue)
                request?.requestHeaders?.put(appVersionKey, this@MainActivity.packageManager?.getPackageInfo(this@MainActivity.packageName, 0)?.versionName.toString())

                return if (this.handleExternalUri(request?.url)) {
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, request)
                }
            }

            // The overlay is shown here and hidden in onPageFinished, which also refreshes the
            // back button because history changes only after a navigation completes.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                updateLoadingState(true)
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                updateLoadingState(false)
                updateNavigationState()
                super.onPageFinished(view, url)
            }

            // Checks run in order and the last match wins, though the tel, mailto and http
            // prefixes exclude one another. A null uri becomes "null" and matches nothing.
            // Returning false whenever no intent applies or no app resolves it lets the caller
            // load the link in the WebView.
            private fun handleExternalUri(uri: Uri?): Boolean {
                var intent: Intent? = null
                if (uri.toString().startsWith(telPrefix)) {
                    intent = Intent(Intent.ACTION_DIAL)
                    intent.data = uri
                }
                if (uri.toString().startsWith(emailPrefix)) {
                    intent = Intent(Intent.ACTION_SENDTO)
                    intent.data = uri
                }
                if (isAutoSellingLink.containsMatchIn(uri.toString()) || isMarketplaceLink.containsMatchIn(uri.toString())) {
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                }
                if(intent == null) {
                    return false
                }
                if (intent.resolveActivity(packageManager) == null) {
                    Log.d(activityTag, "No Intent available to handle the call phone action")
                    return false
                }
                startActivity(intent)
                return true
            }
        }

        mNavigationButtonBack.setOnClickListener { navigateBack() }
        val shareButton = findViewById<ImageButton>(R.id.navigation_bar_button_share)
        shareButton.setOnClickListener { sharePageLink() }
        val refreshButton = findViewById<ImageButton>(R.id.navigation_bar_button_refresh)
        refreshButton.setOnClickListener { reloadPage() }
        // On a fresh start there is no history, so the back button begins disabled and dimmed.
        updateNavigationState()
    }

    /**
     * The history is written into the same bundle that onCreate later passes to restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mWebViewContainer.saveState(outState)
    }

    /**
     * Does nothing on the first page, matching the disabled button.
     */
    private fun navigateBack() {
        if (mWebViewContainer.canGoBack()) {
            mWebViewContainer.goBack()
        }
    }

    /**
     * The resolveActivity check keeps startActivity from running when no app accepts plain text.
     */
    private fun sharePageLink() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, mWebViewContainer.url)
        if (intent.resolveActivity(packageManager) == null) {
            Log.d(activityTag, "No Intent available to handle the share action")
            return
        }
        startActivity(Intent.createChooser(intent, "Share"))
    }

    private fun reloadPage() {
        mWebViewContainer.reload()
    }

    private fun updateNavigationState() {
        mNavigationButtonBack.isEnabled = mWebViewContainer.canGoBack()
        // A disabled button is drawn at half opacity.
        mNavigationButtonBack.alpha = if (mNavigationButtonBack.isEnabled) 1.0f else 0.5f
    }

    fun updateLoadingState(isLoading: Boolean) {
        // INVISIBLE hides the overlay but keeps its layout space.
        mProgressIndicator.visibility = if (isLoading) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The system back key walks WebView history first and leaves the activity only from the first
     * page.
     */
    override fun onBackPressed() {
        if (mWebViewContainer.canGoBack()) {
            mWebViewContainer.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
