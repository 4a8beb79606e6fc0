/*
 * Supplies the pages of an intro slider. Each Intro in introSlides becomes one page that shows its
 * image resource as the background and its title parsed as HTML.
 */
package com.cyrivia.voicescreenlock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.model.Intro

class IntroSliderAdapter(
    val context: Context,
    private val introSlides: List<Intro>
) : RecyclerView.Adapter<IntroSliderAdapter.MyViewHolder>() {

    /**
     * The holder is a nested class, and rows inflate from parent.context, so the context property
     * is not used for binding.
     */
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.layout_item_intro, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val introSlide = introSlides[position]
        val itemView = holder.itemView
        itemView.findViewById<ImageView>(R.id.imgBackground).setImageResource(introSlide.image)
        // FROM_HTML_MODE_LEGACY turns markup into styled text; for example, a title containing
        // <b>Voice</b> shows that word in bold.
        itemView.findViewById<TextView>(R.id.tvTitle).text =
            HtmlCompat.fromHtml(introSlide.title, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * One page per introSlides entry; an empty list shows no pages.
     */
    override fun getItemCount() = introSlides.size
}
