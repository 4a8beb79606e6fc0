/*
 * Lets the user pick one of several launcher icons and switches the app's launcher entry to it.
 * initData builds three parallel lists from resources (icon ids, alias class names and display
 * names), all indexed by the same position. It hands them to FakeIconAdapter with this activity as
 * the click listener. A tap only moves mPosCheck and redraws the list; nothing changes on the
 * device until the apply button runs applyIcon. applyIcon flips the enabled state of the aliases,
 * saves the position in Settings and shows a success dialog.
 */
package com.cyrivia.voicescreenlock.activity.fakeicon

import android.app.Dialog
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.adapter.FakeIconAdapter
import com.cyrivia.voicescreenlock.callback.OnItemIconListener
import com.cyrivia.voicescreenlock.utils.Settings
import com.cyrivia.voicescreenlock.utils.Utils

/**
 * Disguises the app: each icon of new_icon_array, with its name from app_name_array, belongs to an
 * activity-alias launcher entry named ALIAS_PREFIX + position. Applying enables the checked one and
 * disables the others.
 */
class FakeIconActivity : AppCompatActivity(), OnItemIconListener {

    /**
     * The checked row; FakeIconAdapter reads it on every bind.
     */
    var mPosCheck: Int = 0
    private lateinit var mAdapter: FakeIconAdapter
    private lateinit var mAliasNames: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setLanguageForApp(this)
        setContentView(R.layout.activity_fake_icon)
        initData()
        handleEvents()
    }

    private fun initData() {
        // Starts on the icon applied last time, so the saved position must stay within the range
        // of new_icon_array.
        mPosCheck = Settings.iconAppId
        val iconArray = resources.obtainTypedArray(R.array.new_icon_array)
        val iconApps = ArrayList<Int>()
        for (i in 0 until iconArray.length()) {
            iconApps.add(iconArray.getResourceId(i, 0))
        }
        // The typed array is pooled and must be recycled once its ids have been copied out.
        iconArray.recycle()
        // There is one alias per icon, in the same order: with three icons the names end in Icon0,
        // Icon1 and Icon2.
        mAliasNames = Array(iconApps.size) { ALIAS_PREFIX + it }
        val names = resources.getStringArray(R.array.app_name_array).toList()
        mAdapter = FakeIconAdapter(this, mAliasNames, iconApps, names, this)
        val rvFakeIcon = findViewById<RecyclerView>(R.id.rvFakeIcon)
        rvFakeIcon.layoutManager = LinearLayoutManager(this)
        rvFakeIcon.adapter = mAdapter
    }

    private fun handleEvents() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.tvApplyFakeIcon).setOnClickListener {
            applyIcon()
        }
    }

    override fun onItemIconClick(idApp: Int, appName: String, position: Int) {
        mPosCheck = position
        // Every row is rebound, so the old row loses its check and the new row gains it.
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Enables the checked launcher entry before disabling the others, so the app always keeps one.
     */
    private fun applyIcon() {
        packageManager.setComponentEnabledSetting(
            ComponentName(this, mAliasNames[mPosCheck]),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
        // Every other alias is disabled, so exactly one launcher entry is left after the loop.
        for (i in mAliasNames.indices) {
            if (i != mPosCheck) {
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, mAliasNames[i]),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
            }
        }
        // Saved only after the switch, so the next visit opens on the icon that was actually
        // applied.
        Settings.iconAppId = mPosCheck

        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_fake_icon_success)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The transparent window background lets the dialog layout's own shape show at full width.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.findViewById<TextView>(R.id.tvOkSuccess).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    companion object {
        /**
         * The activity-alias entries of the manifest are named ".alias.Icon0", ".alias.Icon1"...
         */
        const val ALIAS_PREFIX = "com.cyrivia.voicescreenlock.alias.Icon"
    }
}
