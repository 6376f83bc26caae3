/*
 * Hosts a two-tab screen that swaps a videos list and a collections list in one container and
 * passes presenter results on to the matching tab fragment. onCreate builds the presenter, loads
 * two typefaces, then setupView shows the videos fragment, asks for videos and wires the tab
 * clicks. The presenter answers through the VideoContract.View methods: collection results reach
 * their fragment only while it is visible, video results whenever the videos fragment exists.
 * Opening a video hands its path to the edit screen.
 */
package com.garnobex.camera.glitchvideo.screens.video

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import com.garnobex.camera.glitchvideo.Ads
import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.data.model.Video
import com.garnobex.camera.glitchvideo.dialogs.ProgressDialog
import com.garnobex.camera.glitchvideo.screens.BaseActivity
import com.garnobex.camera.glitchvideo.screens.editvideo.EditVideoActivity
import com.garnobex.camera.glitchvideo.screens.video.tabcollections.CollectionsFragment
import com.garnobex.camera.glitchvideo.screens.video.tabvideo.VideosFragment
import com.garnobex.camera.glitchvideo.utils.Constraint
import com.znitenda.A
import kotlinx.android.synthetic.main.activity_videos.*

class VideosActivity : BaseActivity(), VideoContract.View {
    // Assigned in setupView; calling showProgressBar before onCreate reaches that point would
    // throw UninitializedPropertyAccessException.
    private lateinit var dialog: ProgressDialog
    private var videoFragment: VideosFragment? = null
    // Created on the first collections tap and reused after that, so the same instance and
    // presenter serve every later visit.
    private var collectionFragment: CollectionsFragment? = null

    private lateinit var typefaceMedium: Typeface
    private lateinit var typefaceBlod: Typeface
    private lateinit var presenter: VideoPresenter

    // Shared by both tabs: the chosen tab gets bg_tab, the bold typeface and white text, the other
    // a transparent background, the medium typeface and dark white text.
    private val onClick = object : View.OnClickListener {
        override fun onClick(v: View?) {
            val id = v?.id
            if (id != null && id == tv_videos.id) {
                // The videos tab is shown first, so this branch only gets past here after the
                // collections tab has been opened, which is when collectionFragment is set.
                if (videoFragment != null && videoFragment!!.isVisible) return
                tv_videos.setBackgroundResource(R.drawable.bg_tab)
                tv_videos.typeface = typefaceBlod
                tv_videos.setTextColor(resources.getColor(R.color.color_white))

                tv_collections.setBackgroundColor(Color.TRANSPARENT)
                tv_collections.typeface = typefaceMedium
                tv_collections.setTextColor(resources.getColor(R.color.color_white_dark))
                supportFragmentManager.beginTransaction().remove(collectionFragment!!).commit()
                // Popping undoes the replace that was added to the back stack when collections
                // opened, which puts videoFragment back into the container.
                supportFragmentManager.popBackStack()

            } else if (id != null && id == tv_collections.id) {
                A.f(this@VideosActivity)
                if (collectionFragment != null && collectionFragment!!.isVisible) return
                tv_collections.setBackgroundResource(R.drawable.bg_tab)
                tv_collections.typeface = typefaceBlod
                tv_collections.setTextColor(resources.getColor(R.color.color_white))

                tv_videos.setBackgroundColor(Color.TRANSPARENT)
                tv_videos.typeface = typefaceMedium
                tv_videos.setTextColor(resources.getColor(R.color.color_white_dark))
                if (collectionFragment == null) {
                    collectionFragment =
                        CollectionsFragment.newInstance(this@VideosActivity, presenter)
                }
                // Adding to the back stack means the system back button also returns from
                // collections to the videos tab.
                supportFragmentManager.beginTransaction().replace(fragment.id, collectionFragment!!)
                    .addToBackStack(null)
                    .commit()
                // Collections are requested only until the fragment reports it is inited;
                // returning to this tab does not reload them. Requested after the commit, so the
                // result can't reach the tab before it shows.
                if (!collectionFragment!!.checkingVideoInited()) {
                    presenter.getCollections()
                }
            }

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_videos)
        presenter = VideoPresenter(this)
        presenter.setView(this)
        // Both typefaces are read from assets once here and reused by every tab switch;
        // createFromAsset throws if a file is absent.
        typefaceMedium = Typeface.createFromAsset(assets, "fonts/Montserrat-Regular.ttf")
        typefaceBlod = Typeface.createFromAsset(assets, "fonts/Montserrat-SemiBold.ttf")

        setupView()

        A.f(this)

    }

    override fun showProgressBar() {
        dialog.show()
    }

    override fun hiddenProgressBar() {
        dialog.dismiss()
    }

    override fun showListVideos(videos: MutableList<Video>) {
        // No visibility check here, unlike the collection callbacks, so thumbs and lists still
        // reach the videos fragment while it is hidden.
        videoFragment?.showListVideos(videos)
    }

    override fun showListCollections(videos: MutableList<Video>) {
        // Results that arrive while the collections tab is hidden are dropped rather than kept.
        if (collectionFragment != null && collectionFragment!!.isVisible) {
            collectionFragment!!.showListVideos(videos)
        }
    }

    override fun updateThumb(thumb: Pair<Int, Bitmap?>) {
        videoFragment?.updateThumb(thumb)
    }

    override fun showListVideosError() {
        if (collectionFragment != null && collectionFragment!!.isVisible) {
            collectionFragment!!.showListVideosError()
        }
    }

    override fun removeVideoSuccess() {
        if (collectionFragment != null && collectionFragment!!.isVisible) {
            collectionFragment!!.removeVideoSuccess()
        }
    }

    // Wraps the path in an intent under Constraint.EXTRA_VIDEO for EditVideoActivity and plays
    // amin_right for both the enter and exit animation.
    override fun startActivity(pathVideo: String) {
        val intent = Intent(this@VideosActivity, EditVideoActivity::class.java)
        intent.putExtra(Constraint.EXTRA_VIDEO, pathVideo)
        startActivity(intent)
        overridePendingTransition(R.anim.amin_right, R.anim.amin_right)
    }

    private fun ads() {
        // The listener shows the rlads container when an ad loads or opens and hides it on error.
        Ads.b(this, rlads, object : Ads.OnAdsListener {
            override fun onAdLoaded() {
                rlads.visibility = View.VISIBLE
            }

            override fun onAdOpened() {
                rlads.visibility = View.VISIBLE
            }

            override fun onError() {
                rlads.visibility = View.GONE
            }
        })
    }

    private fun setupView() {
        ads()

        dialog = ProgressDialog(this)

        videoFragment = VideosFragment.newInstance(this)

        // This first replace is not put on the back stack, so back from the videos tab leaves the
        // activity.
        supportFragmentManager.beginTransaction().replace(fragment.id, videoFragment!!).commit()
        // Requested after the commit is queued; results go through showListVideos to
        // videoFragment, which is already assigned.
        presenter.getVideos()
        setActionClick()
    }

    private fun setActionClick() {
        // Clicks are wired last, once the presenter, dialog and videos fragment exist.
        tv_videos.setOnClickListener(onClick)
        tv_collections.setOnClickListener(onClick)
    }


}
