/*
 * Tests MainActivity under Robolectric by building a real activity and checking what its shadow
 * WebView and shadow activity recorded. The fields run in order, each built from the one above, so
 * every test starts with the activity already set up and the start page already loaded. Tests
 * drive the WebView client's callbacks, the navigation buttons or the back press, then assert on
 * loaded URLs, headers, started intents or call counts. Whether a link or share leaves the app
 * depends on what the shadow package manager can resolve, which installAppFor changes.
 */
package com.velsalor

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageButton
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start and resume, so the start URL is loaded before any test body runs;
     * JUnit makes a new instance per test, so no state carries between tests.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.main_webview_container)
    private val web = shadowOf(webView)
    /**
     * Taken once from the first activity; the recreation test reads the new WebView directly
     * instead.
     */
    private val client = web.webViewClient
    private val back = activity.findViewById<ImageButton>(R.id.navigation_bar_button_back)
    private val start = "https://auto.marketplace.example/"

    // A request as the WebView hands it to the API 24+ callback: only its URL is read.
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
        if (method.name == "getUrl") Uri.parse(url) else null
    } as WebResourceRequest

    // The WebView asks the pre-N callback or the API 24+ one, by its version.
    private fun bothCallbacks(url: String) =
            listOf({ client.shouldOverrideUrlLoading(webView, url) }, { client.shouldOverrideUrlLoading(webView, request(url)) })

    /**
     * The registration lasts for the rest of the test, so later checks in the same test see the
     * intent as resolvable.
     */
    private fun installAppFor(intent: Intent) = shadowOf(activity.packageManager).addResolveInfoForIntent(intent,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "other.app.Main" } })

    /**
     * Two entries, start then cars, give exactly one step of back history.
     */
    private fun visitTwoPages() = listOf(start, start + "cars").forEach(web::pushEntryToHistory)

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun startLoadsTheSiteWithJavaScriptAndBackDisabled() {
        assertEquals(start, web.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertFalse(back.isEnabled)
        assertEquals(0.5f, back.alpha)
    }

    @Test
    fun linkNoOtherAppTakesLoadsInTheWebViewWithClientHeaders() {
        val headers = mapOf("X-Client" to "mobile-app", "app-os" to "android", "app-version" to "1.0")
        // Reloading the start page before each callback means the second pass cannot succeed on
        // the first pass's load.
        for (callback in bothCallbacks(start + "cars")) {
            webView.loadUrl(start)
            assertTrue(callback())
            assertEquals(start + "cars", web.lastLoadedUrl)
            assertEquals(headers, web.lastAdditionalHttpHeaders)
        }
    }

    @Test
    fun linksForOtherAppsGoToThemWhenOneIsInstalled() {
        for ((url, action) in listOf("tel:123" to Intent.ACTION_DIAL, "mailto:a@b.example" to Intent.ACTION_SENDTO,
                start + "selling/1" to Intent.ACTION_VIEW, "https://www.marketplace.example/x" to Intent.ACTION_VIEW)) {
            // Not installed comes first because an installed app cannot be removed within the
            // test. Without an app the URL loads in the WebView and nothing starts; with one, the
            // WebView stays on the start page and an intent with the given action and data starts.
            for (installed in listOf(false, true)) {
                if (installed) installAppFor(Intent(action, Uri.parse(url)))
                for (callback in bothCallbacks(url)) {
                    webView.loadUrl(start)
                    assertTrue(callback())
                    // nextStartedActivity removes the intent it returns, so each pass sees only
                    // its own launch.
                    val started = shadowOf(activity).nextStartedActivity
                    assertEquals(if (installed) start else url, web.lastLoadedUrl)
                    assertEquals(if (installed) action else null, started?.action)
                    assertEquals(if (installed) Uri.parse(url) else null, started?.data)
                }
            }
        }
    }

    @Test
    fun indicatorShowsWhileAPageLoads() {
        val indicator = activity.findViewById<View>(R.id.main_webview_progress_indicator)
        client.onPageStarted(webView, start, null)
        assertEquals(View.VISIBLE, indicator.visibility)
        client.onPageFinished(webView, start)
        assertEquals(View.INVISIBLE, indicator.visibility)
    }

    @Test
    fun backButtonIsEnabledOnceThereIsHistoryAndGoesBack() {
        visitTwoPages()
        // The back button's state is refreshed on page finish, going from disabled at alpha 0.5 to
        // enabled at 1.0.
        client.onPageFinished(webView, start + "cars")
        assertTrue(back.isEnabled)
        assertEquals(1.0f, back.alpha)
        back.performClick()
        assertEquals(1, web.goBackInvocations)
    }

    @Test
    fun shareOffersTheCurrentUrlOnlyWhenAnAppTakesIt() {
        // Nothing handles text/plain yet, so the first click starts nothing; after installing, the
        // chooser wraps a send intent carrying the current URL.
        click(R.id.navigation_bar_button_share)
        assertNull(shadowOf(activity).nextStartedActivity)
        installAppFor(Intent(Intent.ACTION_SEND).setType("text/plain"))
        click(R.id.navigation_bar_button_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(start, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun refreshReloads() {
        click(R.id.navigation_bar_button_refresh)
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun systemBackGoesBackInTheWebViewElseFinishes() {
        visitTwoPages()
        // The shadow's goBack moves the history back, so the second press has nothing left and
        // finishes the activity.
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationRestoresHistoryAndSettingsWithoutLoadingTheStartAgain() {
        visitTwoPages()
        // The restored WebView shows the cars page rather than the start URL, so its history came
        // from saved state rather than a fresh load.
        val restored = controller.recreate().get().findViewById<WebView>(R.id.main_webview_container)
        assertEquals(start + "cars", shadowOf(restored).lastLoadedUrl)
        assertTrue(restored.canGoBack())
        assertTrue(restored.settings.javaScriptEnabled)
    }
}
