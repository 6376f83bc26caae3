/*
 * Shows videos in a RecyclerView, one inflated row each with thumbnail, name, duration and size,
 * and reports row taps to a listener by position. setListVideos replaces the whole list and
 * redraws every row. updateBitmap stores a thumbnail on its video and sends a partial rebind that
 * carries the bitmap as payload, so only that row's image view is set. A full bind reuses any
 * stored thumbnail, so rows that scroll back into view keep their images.
 */
package com.garnobex.camera.glitchvideo.screens.video.tabvideo

import android.content.Context
import android.graphics.Bitmap
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.data.model.Video
import com.garnobex.camera.glitchvideo.widgets.TextViewItalic
import com.garnobex.camera.glitchvideo.widgets.TextViewMedium
import com.makeramen.roundedimageview.RoundedImageView

class VideoAdpater constructor(private val context: Context, private val listener: OnClickItemVideo) : RecyclerView.Adapter<VideoAdpater.VideoViewHolder>() {
    interface OnClickItemVideo {
        fun onClickItem(pos: Int)
    }

    /**
     * Starts empty, so the adapter shows no rows until setListVideos is called.
     */
    private var videos: List<Video> = ArrayList()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        return VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false))
    }

    override fun getItemCount() = videos.size

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        holder.bindData()
    }

    /**
     * A Bitmap first payload, as sent by updateBitmap, sets only the thumbnail. Any other payload
     * goes to the base class, which falls back to the two-argument full bind.
     */
    override fun onBindViewHolder(holder: VideoViewHolder, position: Int, payloads: MutableList<Any>) {
        if (!payloads.isEmpty() && payloads[0] is Bitmap) {
            holder.bindData(payloads[0] as Bitmap)
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    inner class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindData() {
            val item = getItemVideo(adapterPosition)
            // A recycled row drops the thumbnail of the video it showed before.
            item.thumb?.let {
                bindData(it)
            } ?: itemView.findViewById<RoundedImageView>(R.id.img_thumb).setImageDrawable(null)
            itemView.findViewById<TextViewMedium>(R.id.tv_name).apply {
                text = item.name
            }

            itemView.findViewById<TextViewMedium>(R.id.tv_duration).apply {
                // Duration is read as milliseconds: 3,725,500 gives 3725.5 s, so 1 hour, and 125 s
                // of the remainder give 2 minutes and 5 seconds, shown as 01:02:05.
                val totalSecs = item.duration / 1000.0
                val hours: Int = (totalSecs / 3600).toInt()
                val minutes: Int = (totalSecs % 3600).toInt() / 60
                val seconds: Int = (totalSecs % 3600).toInt() % 60
                text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
            }

            itemView.findViewById<TextViewItalic>(R.id.tv_size).apply {
                // The size is divided by 1,024,000, so 2,048,000 shows as 2.0 Mb. The replace
                // turns a locale's decimal comma into a point.
                text = String.format("%.1f Mb", (item.size / 1024000f)).replace(",", ".")
            }

            itemView.findViewById<ConstraintLayout>(R.id.item_video).apply {
                // Each bind sets a new listener, replacing the one left from the row's previous
                // video.
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The position is read at click time, so it reflects moves since binding; a row
                        // that has none while the list changes ignores the tap.
                        if (adapterPosition != RecyclerView.NO_POSITION) listener.onClickItem(adapterPosition)
                    }

                })
            }
        }

        /**
         * Sets only the thumbnail. Both the full bind and the payload path use it.
         */
        fun bindData(bitmap: Bitmap) {
            itemView.findViewById<RoundedImageView>(R.id.img_thumb).apply {
                setImageBitmap(bitmap)
            }
        }
    }

    fun getItemVideo(pos: Int) = videos[pos]

    /**
     * The bitmap is stored on the video first, so a later full rebind of this row still shows it.
     * pos must index the current list, or getItemVideo throws.
     */
    fun updateBitmap(pos: Int, bitmap: Bitmap) {
        getItemVideo(pos).thumb = bitmap
        notifyItemChanged(pos, bitmap)
    }

    /**
     * Replaces the list without diffing, so every visible row rebinds.
     */
    fun setListVideos(videos: List<Video>) {
        this.videos = videos
        notifyDataSetChanged()
    }
}
