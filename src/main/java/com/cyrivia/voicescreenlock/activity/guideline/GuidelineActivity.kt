/*
 * Shows a six-step setup guide as numbered text lines, plus a guide video loaded from a fixed URL,
 * an animated decorative image and a link to the shop. The video player's lifecycle is tied to the
 * activity: back, pause, resume and destroy are each forwarded to Jzvd, so playback and fullscreen
 * follow the screen.
 */
package com.cyrivia.voicescreenlock.activity.guideline

import android.content.Intent
import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd

import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.premium.ShopActivity
import com.cyrivia.voicescreenlock.utils.Constants

class GuidelineActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guideline)
        initData()
        handleEvents()
    }

    /**
     * Each line is built as "<step word> 3 : <text>" with the step number fixed in code.
     * Reordering the steps therefore means changing both the number and the string resource.
     */
    private fun initData() {
        findViewById<TextView>(R.id.txtContentGuideline1).text =
            getString(R.string.txt_step) + " 1 : " + getString(R.string.txt_select_language)
        findViewById<TextView>(R.id.txtContentGuideline2).text =
            getString(R.string.txt_step) + " 2 : " + getString(R.string.txt_permission_request)
        findViewById<TextView>(R.id.txtContentGuideline3).text =
            getString(R.string.txt_step) + " 3 : " + getString(R.string.txt_set_recovery_passcode)
        findViewById<TextView>(R.id.txtContentGuideline4).text =
            getString(R.string.txt_step) + " 4 : " + getString(R.string.txt_important_setup_default)
        findViewById<TextView>(R.id.txtContentGuideline5).text =
            getString(R.string.txt_step) + " 5 : " + getString(R.string.txt_swipe_to_enable_lock)
        findViewById<TextView>(R.id.txtContentGuideline6).text =
            getString(R.string.txt_step) + " 6 : " + getString(R.string.txt_establish_lock_type)
        // The player gets an empty title, and the guideline picture is set as its poster on the
        // same view.
        findViewById<JzvdStd>(R.id.videoView).setUp(Constants.URL_VIDEO_GUIDE, "")
        findViewById<JzvdStd>(R.id.videoView).posterImageView.setImageResource(R.drawable.bg_guideline)
        val ani = AnimationUtils.loadAnimation(this, R.anim.move)
        findViewById<ImageView>(R.id.imgCircle).startAnimation(ani)
    }

    private fun handleEvents() {
        findViewById<ImageView>(R.id.btnPremium).setOnClickListener {
            val intent = Intent(this, ShopActivity::class.java)
            startActivity(intent)
        }
        // The back arrow goes through onBackPressed, so it also leaves fullscreen video first
        // instead of closing the screen.
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            onBackPressed()
        }
    }

    // Back first leaves the video's fullscreen, if it is in it.
    override fun onBackPressed() {
        if (Jzvd.backPress()) return
        super.onBackPressed()
    }

    // The video pauses while the screen is away, goes on when it is back and is released with it.
    override fun onPause() {
        super.onPause()
        Jzvd.goOnPlayOnPause()
    }

    override fun onResume() {
        super.onResume()
        Jzvd.goOnPlayOnResume()
    }

    /**
     * Videos are released before the superclass teardown runs.
     */
    override fun onDestroy() {
        Jzvd.releaseAllVideos()
        super.onDestroy()
    }
}
