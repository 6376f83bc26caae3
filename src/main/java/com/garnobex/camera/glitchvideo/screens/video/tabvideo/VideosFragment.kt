/*
 * Hosts the video list screen. It lays out a vertical, spaced RecyclerView backed by VideoAdpater
 * and turns a row tap into startActivity on the VideoContract.View given to newInstance, passing
 * the tapped video's path. Lists and thumbnails arrive through the TabVideoView callbacks and are
 * forwarded to the adapter. The last list received is also kept in a field, and setupView hands it
 * to each adapter it creates.
 */
package com.garnobex.camera.glitchvideo.screens.video.tabvideo

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.data.model.Video
import com.garnobex.camera.glitchvideo.screens.video.VideoContract
import com.garnobex.camera.glitchvideo.utils.SpaceItemDecoration

class VideosFragment : Fragment(), TabVideoView {

    companion object {

        /**
         * Sets the contract view that receives row taps. A fragment built without this has a null
         * view and ignores taps.
         */
        fun newInstance(view: VideoContract.View): VideosFragment =
            VideosFragment().apply {
                this.view = view
            }
    }

    private var videos: List<Video>? = null
    private lateinit var adapter: VideoAdpater
    private var view: VideoContract.View? = null
    override fun showListVideos(videos: List<Video>) {
        this.videos = videos
        adapter.setListVideos(videos)
    }

    /**
     * A null thumbnail is dropped. Otherwise first is the row position and second the bitmap
     * passed to the adapter.
     */
    override fun updateThumb(pair: Pair<Int, Bitmap?>) {
        if (pair.second == null) {
            return
        }
        adapter.updateBitmap(pair.first, pair.second!!)
    }

    override fun showListVideosError() {

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_videos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
    }

    private fun setupView() {
        getView()!!.findViewById<RecyclerView>(R.id.rc_videos).apply {
            layoutManager = LinearLayoutManager(this@VideosFragment.context!!, LinearLayoutManager.VERTICAL, false)

        }
        getView()!!.findViewById<RecyclerView>(R.id.rc_videos)
            .addItemDecoration(
                SpaceItemDecoration(
                    0,
                    0,
                    resources.getDimensionPixelSize(R.dimen._10sdp),
                    resources.getDimensionPixelSize(R.dimen._10sdp)
                )
            )
        // The listener looks up the video at tap time, so the path matches the adapter's current
        // list.
        adapter = VideoAdpater(context!!, object : VideoAdpater.OnClickItemVideo {
            override fun onClickItem(pos: Int) {
                view?.let {
                    it.startActivity(adapter.getItemVideo(pos).path)
                }
            }
        })
        // Reapplies the stored list when the view is created again, because each call builds a
        // new, empty adapter.
        videos?.let {
            adapter.setListVideos(it)
        }
        // The adapter gets its list before it is attached, so the first layout already has the
        // rows.
        getView()!!.findViewById<RecyclerView>(R.id.rc_videos).adapter = adapter
    }


}
