/*
 * Shows a fixed help guide of three steps. initData pairs each guide string with its drawable in
 * display order. It hands the list to GuideAdapter on the rvGuides RecyclerView. The back button
 * only calls onBackPressed.
 */
package com.cyrivia.voicescreenlock.activity.socialdownloader

import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.adapter.GuideAdapter
import com.cyrivia.voicescreenlock.model.Guide

class GuideActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        initData()
        handleEvents()
    }


    private fun initData() {
        val list = arrayListOf<Guide>()
        list.add(Guide(getString(R.string.txt_guide_1), R.drawable.guide1))
        list.add(Guide(getString(R.string.txt_guide_2), R.drawable.guide2))
        list.add(Guide(getString(R.string.txt_guide_3), R.drawable.guide3))
        // The order of the add calls sets the order in which the adapter shows the guide steps.
        val adapter = GuideAdapter(this, list)

        findViewById<RecyclerView>(R.id.rvGuides).adapter = adapter
    }

    private fun handleEvents() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            onBackPressed()
        }
    }
}
