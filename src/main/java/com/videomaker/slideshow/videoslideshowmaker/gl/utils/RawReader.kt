package com.videomaker.slideshow.videoslideshowmaker.gl.utils

import android.content.Context

/**
 * Reads shader sources from raw resources and composes the glitch + filter fragment shader.
 */
object RawReader {
    // sTexture is the video frame on texture unit 0; uProgress is the play time in seconds.
    private val HEADER = """
        #extension GL_OES_EGL_image_external : require
        #ifdef GL_FRAGMENT_PRECISION_HIGH
        precision highp float;
        #else
        precision mediump float;
        #endif
        varying vec2 vTextureCoord;
        uniform samplerExternalOES sTexture;
        uniform float uProgress;
    """.trimIndent() + "\n"

    fun readTFfromRes(context: Context, res: Int): String =
        context.resources.openRawResource(res).bufferedReader().use { it.readText() }

    /**
     * Header, then the glitch snippet (defines vec4 glitch(vec2 uv)), then the filter snippet
     * (defines vec4 colorFilter(vec4 color)), then main(). isFlip mirrors the picture vertically.
     */
    fun readFragment(context: Context, resFilter: Int, resGlitch: Int, isFlip: Boolean): String {
        val flip = if (isFlip) "    uv.y = 1.0 - uv.y;\n" else ""
        return HEADER + readTFfromRes(context, resGlitch) + "\n" +
            readTFfromRes(context, resFilter) + "\n" +
            "void main() {\n    vec2 uv = vTextureCoord;\n" + flip +
            "    gl_FragColor = colorFilter(glitch(uv));\n}\n"
    }
}
