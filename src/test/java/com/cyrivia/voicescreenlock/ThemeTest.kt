/*
 * Points theme downloads at a local HTTP server that answers every path with one small PNG, then
 * applies themes from the list reached through Home. The tests check the requests made, what
 * SharePrefDB and Constants hold, and how the PIN screen looks afterwards. Before each test, setUp
 * starts the server, stores the remote values and a chosen language, and grants what Home needs.
 * tearDown stops the server and clears the static theme state in Constants so the next test starts
 * without it. Setting failing makes background requests return 404, so a download can be made to
 * fail.
 */
package com.cyrivia.voicescreenlock

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.voicescreenlock.activity.backuppassword.BackupPasswordActivity
import com.cyrivia.voicescreenlock.activity.home.Home2Activity
import com.cyrivia.voicescreenlock.activity.pinlockonboarding.PinLockOnboardingActivity
import com.cyrivia.voicescreenlock.activity.theme.ThemeLockActivity
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.model.Theme
import com.cyrivia.voicescreenlock.utils.Constants
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import javax.imageio.ImageIO

/** Themes picked on ThemeLockActivity, downloaded from `linkDomain` and shown on the PIN screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ThemeTest {
    private lateinit var server: HttpServer
    /**
     * Written on the server's handler thread and read on the test thread, so the list is
     * synchronized.
     */
    private val requests = Collections.synchronizedList(ArrayList<String>())
    /**
     * Volatile because the test thread sets it while the handler thread reads it.
     */
    @Volatile private var failing = false

    @Before
    fun setUp() {
        // One 8 by 8 PNG, filled with a single colour, is served for every successful request.
        val png = ByteArrayOutputStream().also {
            val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB)
            for (x in 0 until 8) for (y in 0 until 8) image.setRGB(x, y, 0xFF3366CC.toInt())
            ImageIO.write(image, "png", it)
        }.toByteArray()
        // Port 0 lets the system pick a free port, which is read back below from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.path)
            // When failing, any path containing background gets 404 with a length of -1, meaning
            // no response body. All other paths still get the PNG.
            val body = if (failing && exchange.requestURI.path.contains("background")) null else png
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        val local = "http://127.0.0.1:${server.address.port}/"
        // The default themes, with their banners served by the local server too.
        val defaults = File("src/main/res/xml/remote_config_defaults.xml").readText()
        // Takes the themes entry non-greedily up to its closing value tag. The replacement keeps
        // the captured themeN/banner_ part and what follows it, and swaps the scheme, host and
        // path before it for the local base.
        val themes = Regex("<key>themes</key>\\s*<value>(.*?)</value>").find(defaults)!!.groupValues[1]
            .replace(Regex("https?://[^\"]+/(theme\\d+/banner_)"), "$local$1")
        // linkDomain sends theme image downloads to the local server.
        FirebaseRemoteConfig.setServerValues(mapOf("linkDomain" to local, "themes" to themes))
        // A language chosen on an earlier run, so the splash goes to Home.
        AppRun.app.getSharedPreferences(Constants.APP_DB, 0).edit().putBoolean(Constants.IS_SET_LANG, true)
            .putString(Constants.KEY_LANG, "en").putString(Constants.KEY_COUNTRY, "US").commit()
        ShadowSettings.setCanDrawOverlays(true)
        AppRun.grantNotificationAccess()
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0)
        FirebaseRemoteConfig.setServerValues(emptyMap())
        // Constants keeps the theme list, banners, current theme and domain path statically, so
        // they are reset here.
        Constants.themes.clear()
        Constants.banners.clear()
        Constants.themeCurrent = null
        Constants.mDomainPath = ""
    }

    /** The requests of theme images, banners left out. */
    private fun downloads() = synchronized(requests) { requests.filterNot { it.contains("/banner_") } }

    private fun home(): Home2Activity {
        AppRun.launch()
        // AppRun.next takes the screen that the splash starts, typed as Home.
        return AppRun.next()
    }

    /** Home's Theme entry, then a tap on the theme at [position] and Apply. */
    private fun applyTheme(home: Home2Activity, position: Int): ThemeLockActivity {
        home.findViewById<View>(R.id.lnSetTheme).performClick()
        val screen = AppRun.next<ThemeLockActivity>()
        val list = screen.findViewById<RecyclerView>(R.id.rvThemes)
        // Waits for the row's view holder, which exists only once the list has laid that position
        // out; the !! below relies on it.
        AppRun.waitFor { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        screen.findViewById<View>(R.id.btnApplyThemes).performClick()
        return screen
    }

    private fun pinScreen(home: Home2Activity): PinLockOnboardingActivity {
        home.findViewById<View>(R.id.lnBackupPassword).performClick()
        val backup = AppRun.next<BackupPasswordActivity>()
        backup.findViewById<View>(R.id.lnPinLock).performClick()
        return AppRun.next()
    }

    /**
     * Lists the saved images for theme id: names ending in _id.jpg in the VoiceScreenLock folder.
     * listFiles gives null if the folder is missing, which the !! turns into an exception.
     */
    private fun imageFiles(activity: Activity, id: Int) =
        File(activity.getExternalFilesDir(null), "VoiceScreenLock").listFiles()!!.filter { it.name.endsWith("_$id.jpg") }

    @Test
    fun evenThemeIsDownloadedAndShownOnPinScreen() {
        val home = home()
        val themes = applyTheme(home, 2)
        // Position 2 downloads at once with no dialog, and the screen closes when it is done.
        AppRun.waitFor { themes.isFinishing }
        // Ten image requests, all under /theme2/ with names ending in _2.png, while nine files
        // named _2.jpg are kept on disk.
        assertEquals(10, downloads().size)
        assertTrue(downloads().all { it.startsWith("/theme2/") && it.endsWith("_2.png") })
        // The list showed the themes' banners from the server that the themes value names.
        AppRun.waitFor { "/theme1/banner_1.png" in requests }
        assertEquals(9, imageFiles(themes, 2).size)
        assertEquals(2, SharePrefDB(home).theme!!.id)
        assertEquals(home.getString(R.string.txt_theme_set_successfully), ShadowToast.getTextOfLatestToast())

        val pin = pinScreen(home)
        val main = pin.findViewById<View>(R.id.layoutMain)
        // The downloaded background_2.jpg replaces the layout's plain colour.
        AppRun.waitFor { main.background is BitmapDrawable }
        // The theme's font and key colour also reach the PIN screen: risque for the prompt and
        // #212121 for the digits.
        assertEquals(ResourcesCompat.getFont(pin, R.font.risque),
            pin.findViewById<TextView>(R.id.txtStatePinLock).typeface)
        val keys = pin.findViewById<RecyclerView>(R.id.rvNumberLocks)
        AppRun.waitFor { keys.childCount > 0 }
        assertEquals(Color.parseColor("#212121"),
            keys.getChildAt(0).findViewById<TextView>(R.id.txtNumber).currentTextColor)
    }

    @Test
    fun bannerPositionGoesBackToDefaultLook() {
        // A theme applied on an earlier run: the splash reads it back as the current one.
        SharePrefDB(AppRun.app).setTheme(Theme(4, "#212121", "#FFFFFF", "#4CAF50", "#FFC107", "hexagon", "sf_pro"))
        SharePrefDB(AppRun.app).setIdTheme(4)
        val home = home()
        AppRun.waitFor { Constants.themeCurrent != null }
        // Position 0 is the banner row. Applying it clears the stored theme, sets the id to 0 and
        // downloads nothing.
        val themes = applyTheme(home, 0)
        assertTrue(themes.isFinishing)
        assertNull(SharePrefDB(home).theme)
        assertEquals(0, SharePrefDB(home).getIdTheme())
        assertTrue(downloads().isEmpty())

        val pin = pinScreen(home)
        // The PIN screen falls back to its default look: no bitmap background, not the
        // sfpro_regular font, and black digits.
        assertFalse(pin.findViewById<View>(R.id.layoutMain).background is BitmapDrawable)
        assertNotEquals(ResourcesCompat.getFont(pin, R.font.sfpro_regular),
            pin.findViewById<TextView>(R.id.txtStatePinLock).typeface)
        val keys = pin.findViewById<RecyclerView>(R.id.rvNumberLocks)
        AppRun.waitFor { keys.childCount > 0 }
        assertEquals(Color.BLACK, keys.getChildAt(0).findViewById<TextView>(R.id.txtNumber).currentTextColor)
    }

    @Test
    fun oddThemeAsksForAdOrPremiumAndAppliesWithNoAd() {
        val themes = applyTheme(home(), 1)
        // Odd position 1 opens a dialog offering an ad or premium before any download; lnWatchAds
        // lets the theme apply without an ad being shown.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(themes.getString(R.string.txt_get_it_now), dialog.findViewById<TextView>(R.id.btnOpenLock).text)
        assertTrue(downloads().isEmpty())
        dialog.findViewById<View>(R.id.lnWatchAds).performClick()
        AppRun.waitFor { themes.isFinishing }
        assertFalse(dialog.isShowing)
        // Only after that choice are the ten images of theme 1 requested, and the theme is stored
        // and made current.
        assertEquals(10, downloads().count { it.startsWith("/theme1/") })
        assertEquals(1, SharePrefDB(themes).theme!!.id)
        assertEquals(1, Constants.themeCurrent!!.id)
    }

    @Test
    fun failedDownloadLeavesThemeUnsaved() {
        // Background requests now fail with 404.
        failing = true
        val themes = applyTheme(home(), 2)
        // The latest dialog after Apply is the one shown while downloading, and the test waits for
        // it to close.
        val wait = ShadowDialog.getLatestDialog()
        AppRun.waitFor { !wait.isShowing }
        // All ten requests are still made. Yet nothing is saved, no toast appears and the theme
        // screen stays open.
        assertEquals(10, downloads().size)
        assertNull(SharePrefDB(themes).theme)
        assertEquals(0, SharePrefDB(themes).getIdTheme())
        assertNull(Constants.themeCurrent)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(themes.isFinishing)
    }
}
