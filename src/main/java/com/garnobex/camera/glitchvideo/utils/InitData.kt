/*
 * Builds the fixed option lists for filters, glitches and aspect ratios, and each call returns a
 * new mutable list in display order. Each filter and glitch entry holds an image path built from a
 * folder prefix, an empty string, a raw resource and an integer. Each ratio entry holds two
 * drawables, a float and an index.
 */
package com.garnobex.camera.glitchvideo.utils

import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.data.model.FilterVideo
import com.garnobex.camera.glitchvideo.data.model.GlitchVideo
import com.garnobex.camera.glitchvideo.data.model.RatioVideo

object InitData {
    /**
     * Folder prefixes joined with a file name to form each entry's image path, for example
     * "filters/1.png".
     */
    const val FILTER = "filters"
    const val GLITCH = "glitchs"
    const val RATIO = "ratios"

    fun loadFilters(): List<FilterVideo> {
        val filters = mutableListOf<FilterVideo>()
        // The integer matches the raw resource's numeric suffix, not the list position: the second
        // entry carries 4, so the integer cannot serve as an index into this list.
        filters.add(FilterVideo("$FILTER/no eff_.png", "", R.raw.fragment_filter, 0))
        filters.add(FilterVideo("$FILTER/1.png", "", R.raw.fragment_filter4, 4))
        filters.add(FilterVideo("$FILTER/2.png", "", R.raw.fragment_filter8, 8))
        filters.add(FilterVideo("$FILTER/3.png", "", R.raw.fragment_filter9, 9))
        filters.add(FilterVideo("$FILTER/4.png", "", R.raw.fragment_filter7, 7))
        filters.add(FilterVideo("$FILTER/5.png", "", R.raw.fragment_filter1, 1))
        filters.add(FilterVideo("$FILTER/6.png", "", R.raw.fragment_filter10, 10))
        filters.add(FilterVideo("$FILTER/7.png", "", R.raw.fragment_filter6, 6))
        filters.add(FilterVideo("$FILTER/8.png", "", R.raw.fragment_filter5, 5))
        filters.add(FilterVideo("$FILTER/9.png", "", R.raw.fragment_filter3, 3))
        filters.add(FilterVideo("$FILTER/10.png", "", R.raw.fragment_filter2, 2))
        return filters
    }

    fun loadGlitchs(): List<GlitchVideo> {
        val glitchs = mutableListOf<GlitchVideo>()
        // Here the integer equals both the resource suffix and the list position, 0 through 7.
        glitchs.add(GlitchVideo("$GLITCH/no eff_.png", "", R.raw.fragment_glitch, 0))
        glitchs.add(GlitchVideo("$GLITCH/1.png", "", R.raw.fragment_glitch1, 1))
        glitchs.add(GlitchVideo("$GLITCH/2.png", "", R.raw.fragment_glitch2, 2))
        glitchs.add(GlitchVideo("$GLITCH/3.png", "", R.raw.fragment_glitch3, 3))
        glitchs.add(GlitchVideo("$GLITCH/4.png", "", R.raw.fragment_glitch4, 4))
        glitchs.add(GlitchVideo("$GLITCH/5.png", "", R.raw.fragment_glitch5, 5))
        glitchs.add(GlitchVideo("$GLITCH/6.png", "", R.raw.fragment_glitch6, 6))
        glitchs.add(GlitchVideo("$GLITCH/7.png", "", R.raw.fragment_glitch7, 7))
        return glitchs
    }

    fun loadRatio(): List<RatioVideo> {
        val ratios = mutableListOf<RatioVideo>()
        // The floats 1.0, 1.3333334, 1.7777778 and 0.5625 equal 1, 4/3, 16/9 and 9/16. The last
        // integer is the list position.
        ratios.add(RatioVideo(R.drawable.ic_ratio1, R.drawable.ic_ratio1_noclick, 0.0f, 0))
        ratios.add(RatioVideo(R.drawable.ic_ratio2, R.drawable.ic_ratio2_noclick, 1.0f, 1))
        ratios.add(RatioVideo(R.drawable.ic_ratio3, R.drawable.ic_ratio3_noclick, 1.3333334f, 2))
        ratios.add(RatioVideo(R.drawable.ic_ratio4, R.drawable.ic_ratio4_noclick, 1.7777778f, 3))
        ratios.add(RatioVideo(R.drawable.ic_ratio5, R.drawable.ic_ratio5_noclick, 0.5625f, 4))
        return ratios
    }
}
