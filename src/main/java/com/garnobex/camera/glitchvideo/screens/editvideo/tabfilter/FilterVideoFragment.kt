/*
 * Fragment that shows the filter list as a horizontal RecyclerView and reports the chosen filter
 * to an EditVideoView. newInstance stores that callback. When the view is created, the adapter is
 * built from InitData.loadFilters() and the item at indexFilter (initially 0) is marked. A click
 * on a different row sends that FilterVideo to the callback, moves the mark from the old position
 * to the new one, and then records the new index.
 */
package com.garnobex.camera.glitchvideo.screens.editvideo.tabfilter

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.data.model.FilterVideo
import com.garnobex.camera.glitchvideo.screens.editvideo.EditVideoView
import com.garnobex.camera.glitchvideo.screens.editvideo.EffectBaseAdapter
import com.garnobex.camera.glitchvideo.utils.InitData
import com.garnobex.camera.glitchvideo.utils.SpaceItemDecoration

class FilterVideoFragment : Fragment() {

    /**
     * Position of the currently marked filter, starting at the first item.
     */
    private var indexFilter = 0
    /**
     * Set only by newInstance. While it is null, selections are not reported.
     */
    private var view: EditVideoView? = null
    private lateinit var filterAdapter: EffectBaseAdapter<FilterVideo>

    companion object {
        @JvmStatic
        fun newInstance(view: EditVideoView) = FilterVideoFragment().apply {
            this.view = view
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_filter_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
    }

    private fun setupView() {
        // getView() is used because the view field holds the EditVideoView callback, not the
        // layout.
        val rcFilters = getView()!!.findViewById<RecyclerView>(R.id.rc_filters)

        rcFilters.layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.HORIZONTAL, false)

        val spaceHorizontal = resources.getDimensionPixelSize(R.dimen._4sdp)
        val spaceVertical = resources.getDimensionPixelSize(R.dimen._4sdp)
        rcFilters.addItemDecoration(SpaceItemDecoration(0, 0, spaceHorizontal, spaceVertical))
        rcFilters.setHasFixedSize(false)
        filterAdapter = EffectBaseAdapter(context!!,
            InitData.loadFilters(),
            object : EffectBaseAdapter.ItemListener {
                override fun onClickItem(pos: Int) {
                    // A click on the already marked row does nothing, so the callback fires only
                    // when the selection changes.
                    if (indexFilter == pos) {
                        return
                    }
                    Log.e("DEBUG", "$indexFilter\t$pos")
                    view?.onChange(filterAdapter.getItem(pos))
                    // Must run before indexFilter is updated, because indexFilter is the from
                    // position whose mark is cleared.
                    filterAdapter.changeStatusFilter(indexFilter, pos)
                    indexFilter = pos
                }
            })
        // A from value of -1 means there is no earlier selection, so only the initial item is
        // marked, before the adapter is attached.
        filterAdapter.changeStatusFilter(-1, indexFilter)

        rcFilters.adapter = filterAdapter
    }

}
