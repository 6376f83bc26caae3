/*
 * Runs the saved-videos tab. It builds the list, receives videos and results from the presenter
 * through TabCollectionsView, and turns row taps into playing, sharing or deleting a file.
 * Deleting takes two steps: the delete tap records the row in indexVideo and shows a confirm
 * dialog. Confirming asks the presenter to remove the file by path, and removeVideoSuccess then
 * drops the row at that same index. presenter and view are set only in newInstance.
 */
package com.garnobex.camera.glitchvideo.screens.video.tabcollections

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.data.model.Video
import com.garnobex.camera.glitchvideo.dialogs.RemoveDialog
import com.garnobex.camera.glitchvideo.screens.video.VideoContract
import com.garnobex.camera.glitchvideo.screens.video.VideoPresenter
import com.garnobex.camera.glitchvideo.utils.SpaceItemDecoration
import kotlinx.android.synthetic.main.fragment_videos.*
import java.io.File

class CollectionsFragment : Fragment(), TabCollectionsView{
    private lateinit var adapter: CollectionsAdpater
    /**
     * Same object the adapter holds, so row removals shrink it too, and checkingVideoInited sees
     * that.
     */
    private var videos: MutableList<Video>? = null
    private var view: VideoContract.View? = null
    private var presenter: VideoPresenter? = null
    private lateinit var dialog: RemoveDialog
    /**
     * -1 until a delete or share icon is tapped. The dialog's confirm and removeVideoSuccess both
     * read it.
     */
    private var indexVideo = -1

    companion object {
        fun newInstance(view: VideoContract.View, presenter: VideoPresenter): CollectionsFragment {
            val fragment = CollectionsFragment()
            fragment.presenter = presenter
            fragment.view = view
            return fragment
        }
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
        // The listener reads indexVideo when the user confirms, not when the dialog is built, so
        // it follows the latest delete tap.
        dialog = RemoveDialog(activity!!, object : RemoveDialog.OnClickDialog {
            override fun onRemove() {
                presenter?.removeFile(adapter.getItemVideo(indexVideo).path)
            }
        })

        initRecyclerView()
    }

    private fun initRecyclerView() {
        rc_videos.layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)
        // One 10sdp dimension converted to pixels, used for two of the decoration's four sides.
        val space = resources.getDimensionPixelSize(R.dimen._10sdp)
        rc_videos.addItemDecoration(SpaceItemDecoration(0, 0, space, space))
        adapter = CollectionsAdpater(context!!, object : CollectionsAdpater.OnClickItemVideo {
            override fun onClickItem(pos: Int) {
                view?.startActivity(adapter.getItemVideo(pos).path)
            }

            override fun onRemove(pos: Int) {
                indexVideo = pos
                showRemoveDialog()
            }

            override fun onShare(pos: Int) {
                shareVideo(adapter.getItemVideo(pos).path)
                // Sharing also records the row, after the chooser has been started.
                indexVideo = pos
            }
        })
        // Null on first creation. On a recreated view it puts back the list received earlier.
        videos?.apply {
            adapter.setListVideos(this)
        }

        rc_videos.adapter = adapter
    }

    override fun showListVideos(videos: MutableList<Video>) {
        this.videos = videos
        adapter.setListVideos(videos)

        // Hidden even when the given list is empty. Only showListVideosError and the last removal
        // show it.
        tv_empty.visibility = View.GONE
    }

    override fun showListVideosError() {
        tv_empty.visibility = View.VISIBLE
    }

    override fun showRemoveDialog() {
        dialog.show()
    }

    override fun removeVideoSuccess() {
        // Uses the index recorded by the most recent delete or share tap.
        adapter.removeItemVideo(indexVideo)
        if (adapter.itemCount == 0) {
            tv_empty.visibility = View.VISIBLE
        }
    }

    /**
     * True only if a list was received and it still has at least one video. No list yet, or a list
     * emptied by removals, gives false.
     */
    fun checkingVideoInited():  Boolean {
        videos?.apply {
            if(this.size > 0){
                return true
            }
        }

        return false
    }

    fun shareVideo(path: String) {
        // The authority must match a FileProvider declared in the manifest. getUriForFile throws
        // IllegalArgumentException for a file outside that provider's configured paths.
        val videoURI = FileProvider.getUriForFile(activity!!, "com.garnobex.camera.glitchvideo.provider", File(path))
        val videoShare = Intent(Intent.ACTION_SEND)
        videoShare.putExtra(Intent.EXTRA_STREAM, videoURI)
        videoShare.type = "video/*"
        // Lets the app chosen in the chooser open the content URI without its own storage
        // permission.
        videoShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        videoShare.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivity(Intent.createChooser(videoShare, "Share video File"))
    }
}
