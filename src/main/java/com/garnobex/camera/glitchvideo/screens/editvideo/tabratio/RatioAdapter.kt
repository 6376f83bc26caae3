/*
 * Binds RatioVideo items to image cells and reports clicks by adapter position to the
 * ItemListener. Each cell shows one of two drawables, chosen by the item's status flag.
 * changeStatusRatio sets the flags of the old and new positions and notifies each with a Boolean
 * payload. The payload overload of onBindViewHolder then only swaps the image, without doing a
 * full bind that sets the click listener again.
 */
package com.garnobex.camera.glitchvideo.screens.editvideo.tabratio

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.data.model.RatioVideo
import kotlinx.android.synthetic.main.item_ratio.view.*

class RatioAdapter(
    var context: Context,
    var arr: List<RatioVideo>,
    var listener: ItemListener
) : RecyclerView.Adapter<RatioAdapter.ItemViewHolder>() {

    interface ItemListener {
        fun onClickItem(pos: Int)
    }

    inner class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bindData() {
            // adapterPosition is read instead of the position argument, so the item and the click
            // target follow the holder's current position.
            bindData(getItem(adapterPosition).status)
            itemView.img_ratio.setOnClickListener {
                listener.onClickItem(adapterPosition)
            }
        }

        fun bindData(status: Boolean) {
            // true shows thumb and false shows thumbClicked.
            if (status) itemView.img_ratio.setImageResource(getItem(adapterPosition).thumb)
            else itemView.img_ratio.setImageResource(getItem(adapterPosition).thumbClicked)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_ratio, parent, false)
        return ItemViewHolder(v)
    }

    override fun getItemCount(): Int {
        return arr.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bindData()
    }

    override fun onBindViewHolder(
        holder: ItemViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // No payload means a full bind; super forwards it to the two-argument onBindViewHolder.
        // Otherwise the first payload is cast to Boolean, the only type changeStatusRatio sends.
        if (payloads.isEmpty()) super.onBindViewHolder(holder, position, payloads)
        else holder.bindData(payloads[0] as Boolean)
    }

    fun getItem(pos: Int) = arr[pos]

    // -1 on either side skips that side; for example (-1, 0) sets arr[0].status to true and
    // notifies position 0 with payload true, and (2, 2) does nothing.
    fun changeStatusRatio(from: Int, to: Int) {
        if (from == to) return
        if (from != -1) {
            arr[from].status = false
            notifyItemChanged(from, false)
        }
        if (to != -1) {
            arr[to].status = true
            notifyItemChanged(to, true)
        }
    }
}
