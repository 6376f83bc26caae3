/*
 * RecyclerView adapter that lists effect items, where T is expected to be FilterVideo or
 * GlitchVideo. Each row loads the item's thumb from the app assets with Glide, and shows the
 * tv_click marker when the item's status is true. A row click is passed to ItemListener as a
 * position, and the caller decides what is selected. The caller then calls changeStatusFilter or
 * changeStatusGlitch, which flip status in arr and post a Boolean payload. The payload overload of
 * onBindViewHolder uses that Boolean to toggle only the marker, without reloading the thumbnail.
 */
package com.garnobex.camera.glitchvideo.screens.editvideo

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.data.model.FilterVideo
import com.garnobex.camera.glitchvideo.data.model.GlitchVideo

class EffectBaseAdapter<T>(
    var context: Context,
    var arr: List<T>,
    var listener: ItemListener
) :
    RecyclerView.Adapter<EffectBaseAdapter<T>.ItemViewHolder>() {


    inner class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bindData() {

            // The item is read from arr, the same list that the changeStatus methods mutate.
            val item = getItem(adapterPosition)
            var thumb = ""
            var status = false
            // An item of any other type keeps the empty thumb and a false status.
            when (item) {
                is FilterVideo -> {
                    thumb = item.thumb
                    status = item.status

                }
                is GlitchVideo -> {
                    thumb = item.thumb
                    status = item.status

                }
            }



            val builder: RequestBuilder<Drawable> =
                Glide.with(context).load("file:///android_asset/$thumb")

            builder.into(itemView.findViewById<ImageView>(R.id.img_thumb))


            bindData(status)

            // adapterPosition is read when the click happens, not when the row is bound.
            itemView.findViewById<ConstraintLayout>(R.id.item_filter).setOnClickListener {
                listener.onClickItem(adapterPosition)
            }
        }

        /**
         * Used both on a full bind and on a payload-only rebind.
         */
        fun bindData(status: Boolean) {
            if (status) {
                itemView.findViewById<TextView>(R.id.tv_click).visibility = View.VISIBLE
            } else itemView.findViewById<TextView>(R.id.tv_click).visibility = View.GONE
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int = arr.size

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bindData()
    }

    override fun onBindViewHolder(
        holder: ItemViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {


        // An empty payload list means a full rebind, which the base class sends to the
        // two-argument onBindViewHolder. Otherwise the first payload is the Boolean posted by a
        // changeStatus method.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)

        } else {
            holder.bindData(payloads[0] as Boolean)
        }

    }

    fun getItem(pos: Int): T {
        return arr[pos]
    }

    /**
     * Moves the mark from index from to index to. A value of -1 on either side means there is no
     * old or no new selection, so (-1, 0) marks only item 0. Equal indices change nothing. A
     * ClassCastException is thrown if arr does not hold GlitchVideo.
     */
    fun changeStatusGlitch(from: Int, to: Int) {
        if (from == to) {
            return
        } else {
            if (from != -1) {
                (arr[from] as GlitchVideo).status = false
                notifyItemChanged(from, false)
            }
            if (to != -1) {
                (arr[to] as GlitchVideo).status = true
                notifyItemChanged(to, true)
            }
        }

    }
    /**
     * Same steps as changeStatusGlitch, but the items are cast to FilterVideo.
     */
    fun changeStatusFilter(from: Int, to: Int) {
        if (from == to) {
            return
        } else {
            if (from != -1) {
                (arr[from] as FilterVideo).status = false
                notifyItemChanged(from, false)
            }
            if (to != -1) {
                (arr[to] as FilterVideo).status = true
                notifyItemChanged(to, true)
            }
        }

    }

    /**
     * Receives the clicked row's adapter position.
     */
    interface ItemListener {
        fun onClickItem(pos: Int)
    }
}
