/*
 * Shows a list of videos, one row each, with the video's thumbnail, name, duration and size, and
 * passes taps on a row or on its delete or share icon to a listener by position. Thumbnails can
 * arrive after the list. updateBitmap stores the bitmap on the Video and sends it as a payload, so
 * the payload overload only swaps the image instead of rebinding the whole row. removeItemVideo
 * removes from the list object given to setListVideos, so the caller's list shrinks as well.
 */
package com.garnobex.camera.glitchvideo.screens.video.tabcollections

import android.content.Context
import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.data.model.Video
import kotlinx.android.synthetic.main.item_video_collection.view.*

class CollectionsAdpater(private val context: Context,
                         internal val listener: OnClickItemVideo) :
        RecyclerView.Adapter<CollectionsAdpater.VideoViewHolder>() {

    // Empty until setListVideos, so getItemCount is 0 at first. It holds the caller's list by
    // reference, not a copy.
    private var videos: List<Video> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_video_collection, parent, false)
        return VideoViewHolder(view)
    }

    override fun getItemCount(): Int {
        return videos.size
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        holder.bindData()
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only the first payload is checked. A Bitmap payload repaints just the thumbnail. Any
        // other case goes to super, which ends in the full bindData.
        if (payloads.isNotEmpty() && payloads[0] is Bitmap) {
            holder.bindData(payloads[0] as Bitmap)
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    fun getItemVideo(pos: Int): Video {
        return videos[pos]
    }

    fun updateBitmap(pos: Int, bitmap: Bitmap) {
        // Kept on the model so a later full bind, such as after recycling, shows the thumbnail
        // without loading it again.
        videos[pos].thumb = bitmap
        notifyItemChanged(pos, bitmap)
    }

    fun setListVideos(videos: List<Video>) {
        this.videos = videos
        notifyDataSetChanged()
    }

    fun removeItemVideo(pos: Int) {
        (videos as ArrayList<Video>).removeAt(pos)
        notifyItemRemoved(pos)
    }

    inner class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bindData() {
            val itemVideo = getItemVideo(adapterPosition)
            // A recycled row drops the thumbnail of the video it showed before.
            itemVideo.thumb?.apply {
                bindData(this)
            } ?: itemView.img_thumb.setImageDrawable(null)

            itemView.tv_name.text = itemVideo.name
            // duration is in milliseconds, shown as hh:mm:ss
            val seconds = itemVideo.duration / 1000.0
            // Example: 3,725,000 ms gives 3725.0 s, hours 1, rest 125, which shows as "01:02:05".
            val rest = (seconds % 3600).toInt()
            itemView.tv_duration.text = String.format("%02d:%02d:%02d",
                    (seconds / 3600).toInt(), rest / 60, rest % 60)
            // Size is divided by 1,024,000, so 5,120,000 shows as "5.0 Mb". Replacing the comma
            // keeps a dot in locales that write decimals with a comma.
            itemView.tv_size.text = String.format("%.1f Mb", itemVideo.size / 1024000f)
                    .replace(",", ".")

            itemView.item_video.setOnClickListener {
                // Position is read at click time, so rows shifted by removals report their current
                // index. A row that has none while the list changes ignores the tap.
                if (adapterPosition != RecyclerView.NO_POSITION) listener.onClickItem(adapterPosition)
            }

            itemView.img_delete.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) listener.onRemove(adapterPosition)
            }

            itemView.img_share.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) listener.onShare(adapterPosition)
            }
        }

        fun bindData(thumb: Bitmap) {
            itemView.img_thumb.setImageBitmap(thumb)
        }
    }

    // Each method receives the row's adapter position at the moment of the tap.
    interface OnClickItemVideo {
        fun onClickItem(pos: Int)
        fun onRemove(pos: Int)
        fun onShare(pos: Int)
    }
}
