/*
 * Shows the aspect-ratio choices from InitData.loadRatio() in a horizontal RecyclerView and passes
 * the chosen ratio value to the EditVideoView given to newInstance. setupView runs from
 * onViewCreated because it reads rc_ratio from the inflated layout. indexRatio holds the selected
 * position, starting at 0. Before the adapter is attached, changeStatusRatio(-1, 0) sets
 * arr[0].status, so the first bind already draws item 0 as selected. A click first moves the
 * adapter's status flags, then updates indexRatio, and only then notifies the host.
 */
package com.garnobex.camera.glitchvideo.screens.editvideo.tabratio

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.screens.editvideo.EditVideoView
import com.garnobex.camera.glitchvideo.utils.InitData
import com.garnobex.camera.glitchvideo.utils.SpaceItemDecoration
import kotlinx.android.synthetic.main.fragment_ratio_video.view.*

class RatioVideoFragment : Fragment() {

    // Set only by newInstance; null otherwise, and the safe call then drops ratio changes.
    private var view: EditVideoView? = null
    private lateinit var adapter: RatioAdapter
    private var indexRatio = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ratio_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
    }

    private fun setupView() {
        // getView() is called explicitly because the property "view" holds the EditVideoView
        getView()!!.rc_ratio.layoutManager =
            LinearLayoutManager(context!!, RecyclerView.HORIZONTAL, false)
        getView()!!.rc_ratio.addItemDecoration(
            SpaceItemDecoration(
                0,
                0,
                resources.getDimensionPixelSize(R.dimen._8sdp),
                resources.getDimensionPixelSize(R.dimen._8sdp)
            )
        )
        getView()!!.rc_ratio.setHasFixedSize(false)

        adapter = RatioAdapter(context!!, InitData.loadRatio(),
            object : RatioAdapter.ItemListener {
                override fun onClickItem(pos: Int) {
                    // Tapping the selected ratio again returns early, so the same ratio is not
                    // sent to the host twice.
                    if (indexRatio == pos) return
                    // The flags and indexRatio are updated before the host call, so the list
                    // already shows the new selection when onChange runs.
                    adapter.changeStatusRatio(indexRatio, pos)
                    indexRatio = pos
                    view?.onChange(adapter.getItem(pos).ratio)
                }
            }
        )

        // Marks position 0 as selected with no previous selection; the host is not told about this
        // initial ratio.
        adapter.changeStatusRatio(-1, indexRatio)
        getView()!!.rc_ratio.adapter = adapter
    }

    companion object {
        @JvmStatic
        fun newInstance(view: EditVideoView): RatioVideoFragment {
            val fragment =
                RatioVideoFragment()
            // The host is kept in the field, not in the arguments Bundle.
            fragment.view = view
            return fragment
        }
    }
}
