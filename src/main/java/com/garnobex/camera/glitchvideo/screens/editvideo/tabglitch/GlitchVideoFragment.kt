/*
 * Shows the glitch effects from InitData.loadGlitchs() as a horizontal RecyclerView list and
 * passes the chosen GlitchVideo to the EditVideoView given to newInstance. setupView runs from
 * onViewCreated, so the inflated layout exists before rc_filters is read. The fragment keeps the
 * selected position in indexGlitch. The adapter gets that starting position before it is attached.
 * On each click on a new position, the host is told about the new item, then changeStatusGlitch
 * gets the old and new positions, and only then does indexGlitch move.
 */
package com.garnobex.camera.glitchvideo.screens.editvideo.tabglitch

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.data.model.GlitchVideo
import com.garnobex.camera.glitchvideo.screens.editvideo.EditVideoView
import com.garnobex.camera.glitchvideo.screens.editvideo.EffectBaseAdapter
import com.garnobex.camera.glitchvideo.utils.InitData
import com.garnobex.camera.glitchvideo.utils.SpaceItemDecoration
import kotlinx.android.synthetic.main.fragment_filter_video.view.*

class GlitchVideoFragment : Fragment() {
    // Set only by newInstance; if the fragment is built any other way it stays null, and the safe
    // call in onClickItem then reaches no host.
    private var view: EditVideoView? = null
    private lateinit var glitchAdapter: EffectBaseAdapter<GlitchVideo>
    // Position of the selected effect; it starts at 0, so the first glitch is selected when the
    // list opens.
    private var indexGlitch = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_filter_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
    }

    private fun setupView() {
        // getView() is called explicitly because the property "view" holds the EditVideoView
        getView()!!.rc_filters.layoutManager =
            LinearLayoutManager(context!!, RecyclerView.HORIZONTAL, false)
        getView()!!.rc_filters.addItemDecoration(
            SpaceItemDecoration(
                0,
                0,
                resources.getDimensionPixelSize(R.dimen._4sdp),
                resources.getDimensionPixelSize(R.dimen._4sdp)
            )
        )
        getView()!!.rc_filters.setHasFixedSize(false)

        glitchAdapter = EffectBaseAdapter(
            context!!, InitData.loadGlitchs(),
            object : EffectBaseAdapter.ItemListener {
                override fun onClickItem(pos: Int) {
                    // A tap on the already selected item returns early, so the host is not told
                    // again and no status changes.
                    if (indexGlitch == pos) return
                    Log.e("DEBUG", "$indexGlitch\t$pos")
                    // The host hears about the new effect before the adapter's selection is moved
                    // from indexGlitch to pos.
                    view?.onChange(glitchAdapter.getItem(pos))
                    glitchAdapter.changeStatusGlitch(indexGlitch, pos)
                    indexGlitch = pos
                }
            }
        )

        // -1 is passed as the previous position because nothing is selected yet. The host is not
        // called here, so the initial effect is only marked in the list.
        glitchAdapter.changeStatusGlitch(-1, indexGlitch)
        getView()!!.rc_filters.adapter = glitchAdapter
    }

    companion object {
        @JvmStatic
        fun newInstance(view: EditVideoView): GlitchVideoFragment {
            val fragment =
                GlitchVideoFragment()
            // The host goes straight into the field, not into the arguments Bundle.
            fragment.view = view
            return fragment
        }
    }
}
