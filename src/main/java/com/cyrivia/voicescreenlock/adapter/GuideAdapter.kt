/*
 * Binds a list of Guide items into RecyclerView rows. Each row shows the guide's title as text and
 * loads its idImage into the image view with Glide.
 */
package com.cyrivia.voicescreenlock.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.model.Guide

class GuideAdapter(
    var context: Context,
    var guides: ArrayList<Guide>,
) : RecyclerView.Adapter<GuideAdapter.MyViewHolder>() {

    /**
     * The holder keeps no view references, so each bind looks its views up again.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_item_guide, parent,false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemView = holder.itemView
        val guide = guides[position]
        itemView.findViewById<TextView>(R.id.txtGuide).text = guide.title
        // Glide is tied to the adapter's context, so the load follows that context's lifecycle
        // rather than the row view's.
        Glide.with(context).load(guide.idImage).into(itemView.findViewById(R.id.imgGuide))
    }

    /**
     * The count follows guides.size, so the list must not shrink while rows may still bind.
     */
    override fun getItemCount(): Int {
        return guides.size
    }
}
