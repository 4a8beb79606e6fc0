/*
 * Renders the keys of a PIN keypad in a RecyclerView, one cell per ItemNumberPassword. Each bind
 * applies the current theme's background, font and text colour when a theme is set. It then hides
 * all three sub-views and shows only the one that matches the item's type. A tap passes just the
 * cell's adapter position to the listener, which decides what the key does.
 */
package com.cyrivia.voicescreenlock.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.model.ItemNumberPassword
import com.cyrivia.voicescreenlock.utils.Constants

/**
 * itemNumbers is read directly on every bind, so after changing the list the caller must call one
 * of the notify methods.
 */
class NumberPasswordAdapter(
    var context: Context,
    var itemNumbers: ArrayList<ItemNumberPassword>,
    var onItemNumberLockListener: OnItemNumberLockListeners,
    var isLockService: Boolean = false,
    var typeBg: Int = 0
) : RecyclerView.Adapter<NumberPasswordAdapter.MyViewHolder>() {
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Only the position is passed, so the receiver must index itemNumbers to learn which key was
     * tapped.
     */
    interface OnItemNumberLockListeners {
        fun onItemNumberClicks(position: Int)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.layout_item_number_lock_password, parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemView = holder.itemView
        val item = itemNumbers[position]
        // When no theme is set this styling is skipped, and a recycled view keeps whatever styling
        // it was given in an earlier bind.
        if (Constants.themeCurrent != null) {
            Glide.with(context).load(Constants.themeCurrent!!.bgNumberPin(context))
                .into(itemView.findViewById<ImageView>(R.id.imgNumberPin))
            itemView.findViewById<TextView>(R.id.txtNumber).typeface = ResourcesCompat.getFont(
                context,
                Constants.fontIds[Constants.themeCurrent!!.fontName]!!
            )
            itemView.findViewById<TextView>(R.id.txtNumber).setTextColor(
                Color.parseColor(
                    Constants.themeCurrent!!.colorNumberPin
                )
            )
        }
        // Holders are recycled, so all three views are reset first. Without this, a cell that last
        // showed a digit would keep showing it when rebound as a clear key.
        itemView.findViewById<FrameLayout>(R.id.layoutNumber).visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.btnLeft).visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.btnRight).visibility = View.GONE
        // A type that matches none of these branches leaves the cell blank but still clickable.
        when (item.type) {
            Constants.TYPE_NUMBER -> {
                itemView.findViewById<FrameLayout>(R.id.layoutNumber).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.txtNumber).text = item.number.toString()
            }

            Constants.TYPE_CLEAR -> {
                itemView.findViewById<ImageView>(R.id.btnLeft).visibility = View.VISIBLE
            }

            // The next key shows no icon, which is the same state the reset above already left.
            Constants.TYPE_NEXT -> {
                itemView.findViewById<ImageView>(R.id.btnRight).visibility = View.GONE
            }

            Constants.TYPE_OKE -> {
                itemView.findViewById<ImageView>(R.id.btnRight).visibility = View.VISIBLE
            }
        }

        // The position is captured when the cell is bound and is not read again when the tap
        // happens.
        itemView.setOnClickListener { onItemNumberLockListener.onItemNumberClicks(position) }

    }

    override fun getItemCount(): Int {
        return itemNumbers.size
    }

}
