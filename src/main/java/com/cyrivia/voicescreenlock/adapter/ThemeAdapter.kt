/*
 * Lists theme previews in a RecyclerView, with one extra leading cell for a built-in banner. It
 * tracks which cell is selected, starting from Settings.indexTheme and updating on each tap. Every
 * tap rebinds all cells through notifyDataSetChanged, so only the selected cell shows the tick and
 * the selected frame. Theme entries are strings that are handed straight to Glide to load.
 */
package com.cyrivia.voicescreenlock.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.ads.TemplateView
import com.cyrivia.voicescreenlock.utils.Settings

class ThemeAdapter(
    var context: Context,
    var themes: ArrayList<String>,
    var onThemeListener: OnThemeListener,
    var idThemeSelected: Int
) : RecyclerView.Adapter<ThemeAdapter.MyViewHolder>() {
    /**
     * This holds an adapter position and is compared with position directly, so
     * Settings.indexTheme must use the same numbering, with 0 meaning the banner.
     */
    private var mPosSelected = Settings.indexTheme

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    interface OnThemeListener {
        fun onItemThemeClick(position: Int)
        fun showNativeAds(templateView: TemplateView)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.layout_item_theme, parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemView = holder.itemView
        // Position 0 shows the built-in banner, so theme entries are shifted by one
        val index = if (position > 0) position - 1 else 0
        // With three themes, the four positions map 0→0, 1→0, 2→1 and 3→2. Position 0 ignores its
        // string because it loads the banner. An index out of range falls back to an empty string
        // instead of throwing.
        val item = try {
            if (themes.size > index) themes[index] else ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        // Both views are forced visible so a recycled holder starts from a known state; the tick
        // is hidden again below for unselected cells.
        itemView.findViewById<CardView>(R.id.layoutMain).visibility = View.VISIBLE
        itemView.findViewById<ImageView>(R.id.ivTick).visibility = View.VISIBLE
        if (position == 0) {
            Glide.with(context).load(R.drawable.banner_0)
                .into(itemView.findViewById<ImageView>(R.id.imgBanner))
        } else {
            Glide.with(context).load(item).into(itemView.findViewById<ImageView>(R.id.imgBanner))
            Log.d("ThemeAdapter", "onBindViewHolder: $item")
        }

        // Odd positions, which are theme indices 0, 2, 4 and so on, show the ads marker; the
        // banner at 0 never does.
        if (position % 2 == 1) {
            itemView.findViewById<ImageView>(R.id.ivAdsTheme).visibility = View.VISIBLE
        } else {
            itemView.findViewById<ImageView>(R.id.ivAdsTheme).visibility = View.GONE
        }

        itemView.setOnClickListener {
            Log.d("ThemeAdapter", "onBindViewHolder: $position")
            mPosSelected = position
            // The adapter position is passed: 0 for the banner, and theme index + 1 otherwise.
            onThemeListener.onItemThemeClick(position)
            // The previous selection's position is not kept, so only a full refresh clears its
            // tick.
            notifyDataSetChanged()
        }

        // Both branches keep imgSelected visible and only swap its drawable, so unselected cells
        // still show a frame.
        if (mPosSelected == position) {
            itemView.findViewById<ImageView>(R.id.imgSelected)
                .setImageResource(R.drawable.bg_image_theme_selected)
            itemView.findViewById<ImageView>(R.id.imgSelected).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.ivTick).visibility = View.VISIBLE
        } else {
            itemView.findViewById<ImageView>(R.id.imgSelected)
                .setImageResource(R.drawable.bg_image_theme_unselected)
            itemView.findViewById<ImageView>(R.id.imgSelected).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.ivTick).visibility = View.GONE
        }
    }

    /**
     * The +1 is the banner cell, so an empty themes list still yields one item.
     */
    override fun getItemCount(): Int {
        return themes.size + 1
    }

}
