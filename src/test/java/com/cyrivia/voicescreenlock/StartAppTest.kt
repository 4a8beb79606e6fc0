/*
 * Launches the app with nothing stored and checks that the first run goes from the splash to the
 * language list, which must hold 16 entries.
 */
package com.cyrivia.voicescreenlock

import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.voicescreenlock.activity.language.LanguageActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the app from its launcher intent and prints the screen it reaches with that screen's visible texts:
 * `mvn -B test -Dtest=StartAppTest`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class StartAppTest {
    @Test
    fun firstRunReachesLanguageList() {
        val splash = AppRun.launch()
        println("Started: ${splash.javaClass.simpleName}")
        val screen = AppRun.next<LanguageActivity>()
        // childCount counts laid-out rows and stays 0 until the list has laid out, so it is waited
        // on; itemCount comes from the adapter.
        AppRun.waitFor { screen.findViewById<RecyclerView>(R.id.rvLanguage).childCount > 0 }
        println("Reached: ${screen.javaClass.simpleName}")
        AppRun.texts(screen.window.decorView).forEach { println("  $it") }
        assertEquals(16, screen.findViewById<RecyclerView>(R.id.rvLanguage).adapter!!.itemCount)
    }
}
