/*
 * Binds a list of Country entries to rows, each with a flag, a name and a radio button. Selection
 * state lives in LanguageActivity, not here: the adapter reads its mPosCheck when binding and
 * sends taps back through OnItemLanguageListener. For the check to move, the host must update
 * mPosCheck and rebind the rows.
 */
package com.cyrivia.voicescreenlock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.language.LanguageActivity
import com.cyrivia.voicescreenlock.model.Country

/**
 * One row per language. The checked row is the host LanguageActivity's mPosCheck, read again on
 * every bind; a tap only reports the position.
 */
class LanguageAdapter(
    var context: Context,
    var languages: ArrayList<Country>,
    var onItemLanguageListener: OnItemLanguageListener
) : RecyclerView.Adapter<LanguageAdapter.MyViewHolder>() {
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Implemented by the host to receive the position of the tapped row.
     */
    interface OnItemLanguageListener {
        fun onItemLanguageClick(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(context).inflate(R.layout.layout_item_language, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemView = holder.itemView
        val country = languages[position]
        itemView.findViewById<ImageView>(R.id.imgIconFlag).setImageResource(country.flagResId)
        itemView.findViewById<TextView>(R.id.txtNameCountry).text = country.name
        // The radio button is set only when the context is a LanguageActivity; any other host gets
        // no checked state from this adapter.
        if (context is LanguageActivity) {
            itemView.findViewById<RadioButton>(R.id.rbCheck).isChecked =
                (context as LanguageActivity).mPosCheck == position
        }
        // The radio button handles its own touches, so it reports the same click as the row.
        itemView.findViewById<RadioButton>(R.id.rbCheck).setOnClickListener {
            onItemLanguageListener.onItemLanguageClick(position)
        }
        // The row and its radio button both send the position captured at bind time.
        itemView.setOnClickListener { onItemLanguageListener.onItemLanguageClick(position) }
    }

    override fun getItemCount(): Int {
        return languages.size
    }
}
