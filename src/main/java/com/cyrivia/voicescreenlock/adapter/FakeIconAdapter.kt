/*
 * Lists selectable icon choices in a RecyclerView, one row per mIconApps entry, each with a label
 * and a radio button. Tapping the row or its radio button sends the icon resource, the matching
 * mAppNames entry and the position to onItemIconListener. On each bind, the checked state is read
 * from the host FakeIconActivity's mPosCheck.
 */
package com.cyrivia.voicescreenlock.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.fakeicon.FakeIconActivity
import com.cyrivia.voicescreenlock.callback.OnItemIconListener

/**
 * All three lists share one position index, and the count comes from mIconApps, so mNames and
 * mAppNames need at least that many entries.
 */
class FakeIconAdapter(
    var context: Context,
    var mAppNames: Array<String>,
    var mIconApps: ArrayList<Int>,
    var mNames: List<String>,
    var onItemIconListener: OnItemIconListener,
) : RecyclerView.Adapter<FakeIconAdapter.MyViewHolder>() {
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(context).inflate(R.layout.layout_item_fake_icon, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemView = holder.itemView
        val idApps = mIconApps[position]
        // The loading drawable shows both while the icon loads and if loading fails.
        Glide.with(itemView.context).load(idApps).placeholder(R.drawable.loading)
            .error(R.drawable.loading).into(itemView.findViewById(R.id.ivIconApps))
        itemView.findViewById<TextView>(R.id.tvAppNames).apply {
            text = mNames[position]
            isSelected = true
        }
        // The radio state is set only under a FakeIconActivity; with mPosCheck 2, row 2 is checked
        // and reused rows elsewhere are reset to unchecked.
        if (context is FakeIconActivity) {
            itemView.findViewById<RadioButton>(R.id.rbIconFake).isChecked = (context as FakeIconActivity).mPosCheck == position
        }
        itemView.findViewById<RadioButton>(R.id.rbIconFake).setOnClickListener {
            onItemIconListener.onItemIconClick(idApps, mAppNames[position], position)
                Log.d("FakeIconAdapter", "onBindViewHolder: position  $position  mPosCheck " + (context as FakeIconActivity).mPosCheck)
        }
        // Row and radio button fire the same callback, so either one selects the item.
        itemView.setOnClickListener {
                onItemIconListener.onItemIconClick(idApps, mAppNames[position], position)
                Log.d("FakeIconAdapter", "onBindViewHolder: position  $position  mPosCheck " + (context as FakeIconActivity).mPosCheck)
        }
    }

    override fun getItemCount(): Int {
        return mIconApps.size
    }
}
