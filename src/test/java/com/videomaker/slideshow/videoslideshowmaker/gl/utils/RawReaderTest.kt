/*
 * Runs the external glslangValidator on the vertex shader and on every fragment shader that
 * RawReader composes. A non-zero exit fails the test with the validator's output and the rejected
 * source. Each of the 11 filters is combined with each of the 8 glitches with the flag false,
 * giving 88 programs, and one more composition checks the flag set to true.
 */
package com.videomaker.slideshow.videoslideshowmaker.gl.utils

import android.content.Context
import com.garnobex.camera.glitchvideo.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Compiles every composed shader with glslangValidator (Debian package glslang-tools).
 */
@RunWith(RobolectricTestRunner::class)
class RawReaderTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    private val filters = intArrayOf(
        R.raw.fragment_filter, R.raw.fragment_filter1, R.raw.fragment_filter2,
        R.raw.fragment_filter3, R.raw.fragment_filter4, R.raw.fragment_filter5,
        R.raw.fragment_filter6, R.raw.fragment_filter7, R.raw.fragment_filter8,
        R.raw.fragment_filter9, R.raw.fragment_filter10
    )
    private val glitches = intArrayOf(
        R.raw.fragment_glitch, R.raw.fragment_glitch1, R.raw.fragment_glitch2,
        R.raw.fragment_glitch3, R.raw.fragment_glitch4, R.raw.fragment_glitch5,
        R.raw.fragment_glitch6, R.raw.fragment_glitch7
    )

    /** stage is "vert" or "frag", used both as file extension and as the -S argument. */
    private fun validate(source: String, stage: String) {
        // The extension is part of the temp file's name, matching the stage given to the
        // validator.
        val file = File.createTempFile("shader", ".$stage")
        try {
            file.writeText(source)
            val process = ProcessBuilder("glslangValidator", "-S", stage, file.path)
                .redirectErrorStream(true).start()
            // The output is read to its end before waitFor, so the validator cannot block on a
            // full output pipe.
            val output = process.inputStream.bufferedReader().readText()
            assertEquals("$output\n$source", 0, process.waitFor())
        } finally {
            // The temp file is deleted even when the assertion fails.
            file.delete()
        }
    }

    @Test
    fun vertexShaderCompiles() {
        validate(RawReader.readTFfromRes(context, R.raw.vertext_shader), "vert")
    }

    @Test
    fun everyFilterAndGlitchCompiles() {
        for (f in filters) {
            for (g in glitches) validate(RawReader.readFragment(context, f, g, false), "frag")
        }
        // Only the last filter and glitch pair is composed with the flag true.
        validate(RawReader.readFragment(context, R.raw.fragment_filter10, R.raw.fragment_glitch7, true), "frag")
    }
}
