/*
 * Shows a grid of images from a list of strings. Each string is handed to Glide and drawn
 * centre-cropped into the ImageView of an item_grid row. A tap on an image is passed, with its
 * adapter position, to the listener given to setOnclick.
 */
package com.brarerix.app.android.repair.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.brarerix.app.android.repair.R

class GridAdapter(context: Context, list: java.util.ArrayList<String>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    internal var context: Context
    internal var list: java.util.ArrayList<String>

    init {
        this.context = context
        this.list = java.util.ArrayList<String>()
        this.list = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var view = LayoutInflater.from(context).inflate(R.layout.item_grid, parent, false)
        return GridViewHodler(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast always holds because onCreateViewHolder only ever returns GridViewHodler.
        var hodler = holder as GridViewHodler
        // Each list entry is passed to Glide unchanged as the load model.
        Glide.with(context).load(list.get(position)).centerCrop().into(hodler.image)
        // setOnclick must be called before any image is tapped, because onclick is lateinit and
        // reading it while unset throws.
        hodler.image.setOnClickListener { view ->
            onclick.setOnclick(view, position)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
    internal lateinit var onclick: Onclick
    interface Onclick{
        fun setOnclick(view:View,position:Int)
    }
    fun setOnclick(onclick: Onclick){
        this.onclick=onclick
    }
    class GridViewHodler(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var image: ImageView

        init {
            image = itemView.findViewById(R.id.image)
        }
    }
}
