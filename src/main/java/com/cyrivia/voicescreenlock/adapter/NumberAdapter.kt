/*
 * Feeds a list of ItemNumber keys to a grid of number cells. Binding draws each key's title and,
 * when a theme is active, its background, font and text colour. Taps go back to the host through
 * OnItemNumberLockListener with the bound position. The host uses that position to decide what the
 * key does.
 */
package com.cyrivia.voicescreenlock.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.model.ItemNumber
import com.cyrivia.voicescreenlock.utils.Constants

/**
 * Each cell is one key of the PinLockActivity keypad and shows its title: a digit, Clear or Next.
 */
class NumberAdapter(
    var context: Context,
    var itemNumbers: ArrayList<ItemNumber>,
    var onItemNumberLockListener: OnItemNumberLockListener
) : RecyclerView.Adapter<NumberAdapter.MyViewHolder>() {
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The host implements this and resolves the position against its own key list.
     */
    interface OnItemNumberLockListener {
        fun onItemNumberClick(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(context).inflate(R.layout.layout_item_number_lock, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemView = holder.itemView
        val item = itemNumbers[position]
        // Without a theme, the cell keeps the look defined in layout_item_number_lock.
        if (Constants.themeCurrent != null) {
            Glide.with(context).load(Constants.themeCurrent!!.bgNumberPin(context))
                .into(itemView.findViewById<ImageView>(R.id.imgNumberPin))
            itemView.findViewById<TextView>(R.id.txtNumber).typeface = ResourcesCompat.getFont(
                context,
                Constants.fontIds[Constants.themeCurrent!!.fontName]!!
            )
            itemView.findViewById<TextView>(R.id.txtNumber).setTextColor(
                Color.parseColor(Constants.themeCurrent!!.colorNumberPin)
            )
        }
        // The title is set for every key, themed or not.
        itemView.findViewById<TextView>(R.id.txtNumber).text = item.title

        // Reports the adapter position; the listener looks the key up in its own list.
        itemView.setOnClickListener { onItemNumberLockListener.onItemNumberClick(position) }
    }

    override fun getItemCount(): Int {
        return itemNumbers.size
    }
}
