/*
 * Re-encodes a video in one loop on the calling thread. Each pass pulls a sample, decodes it,
 * redraws it and encodes it, then moves encoded output to the muxer. extractDecodeEditEncodeMux
 * runs this inside a try, and releaseAll always tears down in the finally whatever was created;
 * success is judged only afterwards, from flags that run and drainEncoder set. Set-up order
 * matters: the encoder's input surface must exist before EGL can target it, and the texture and
 * SurfaceTexture must exist before the decoder is configured with decoderSurface. The muxer starts
 * only once the encoder reports its output format. Frame callbacks arrive on another thread and
 * meet this loop through frameLock, frameCondition and frameAvailable.
 */
package com.garnobex.camera.glitchvideo.utils.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLExt.EGL_RECORDABLE_ANDROID
import android.opengl.EGLSurface
import android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES
import android.opengl.GLES20
import android.opengl.Matrix
import android.util.Log
import android.view.Surface
import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.screens.export.ExportVideoTask
import com.videomaker.slideshow.videoslideshowmaker.gl.utils.RawReader
import com.videomaker.slideshow.videoslideshowmaker.gl.utils.ShaderHelper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Re-encodes the first H.264 track of a video with the glitch and colour filter: MediaExtractor
 * feeds a decoder that renders into a SurfaceTexture, each frame is drawn with the preview's
 * shaders through EGL14 into the input surface of an H.264 encoder, and a MediaMuxer writes the
 * encoder output to outputPath as MP4. Uses only API 18/19 calls. Single use and blocking: run it
 * on a worker thread without a Looper, so the SurfaceTexture callbacks arrive on the main looper.
 */
class DecodeEncodeVideoMuxer(
    private val context: Context,
    private val resFilter: Int,
    private val resGlitch: Int,
    private val outputPath: String,
    private val rotation: Int,
    private val isFlip: Boolean,
    private val listener: ExportVideoTask.DecodeEncodeListener
) {
    private var extractor: MediaExtractor? = null
    private var decoder: MediaCodec? = null
    private var encoder: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var encoderInputSurface: Surface? = null
    private var decoderSurface: Surface? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var eglDisplay: EGLDisplay? = null
    private var eglContext: EGLContext? = null
    private var eglSurface: EGLSurface? = null
    private var textureId = 0
    private var program = 0

    /**
     * Track index from addTrack; it stays -1 until the encoder reports its output format.
     */
    private var muxerTrack = -1
    private var muxerStarted = false
    /**
     * Set only after muxer.stop returns in run. Success requires it, and releaseAll checks it
     * together with muxerStarted to decide whether a stop is still owed.
     */
    private var muxerStopped = false
    /**
     * Set when the encoder emits its end-of-stream buffer; it ends both the drain loop and the
     * main loop in run.
     */
    private var encoderDone = false
    private var encodedFrames = 0
    private val encoderInfo = MediaCodec.BufferInfo()

    private val frameLock = ReentrantLock()
    private val frameCondition = frameLock.newCondition()
    /**
     * Guarded by frameLock: the SurfaceTexture listener sets it, and awaitNewFrame clears it once
     * it has seen it.
     */
    private var frameAvailable = false

    private val mvpMatrix = FloatArray(16)
    /**
     * A direct buffer in native byte order, as glVertexAttribPointer needs for client-side arrays;
     * bindAttribute moves its position for each attribute.
     */
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(QUAD.size * FLOAT_SIZE_BYTES)
        .order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(QUAD).position(0) }

    /** Returns true only when the MP4 was completely written with at least one frame. */
    fun extractDecodeEditEncodeMux(
        path: String,
        vidoeWidth: Int,
        videoHeight: Int,
        videoRatioWidth: Float,
        videoRatioHeight: Float
    ): Boolean {
        try {
            run(path, vidoeWidth, videoHeight, videoRatioWidth, videoRatioHeight)
        } catch (t: Throwable) {
            Log.e(TAG, "Export failed", t)
        } finally {
            releaseAll()
        }
        // All three must hold: a stopped muxer, at least one written frame and a file on disk. An
        // exception in run leaves muxerStopped false.
        val success = muxerStopped && encodedFrames > 0 && File(outputPath).exists()
        // Only a file this run created is deleted.
        if (!success && muxer != null) File(outputPath).delete()
        return success
    }

    @Suppress("DEPRECATION")
    private fun run(path: String, width: Int, height: Int, ratioWidth: Float, ratioHeight: Float) {
        // Each object is stored in its field before it is used, so releaseAll can free it if a
        // later step throws.
        val extractor = MediaExtractor().also { this.extractor = it }
        extractor.setDataSource(path)
        // Only the first video/avc track is selected; other tracks, such as audio, are never
        // selected, so the output holds video only.
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME) == MIME_TYPE
        } ?: throw RuntimeException("No $MIME_TYPE track in $path")
        extractor.selectTrack(track)
        val inputFormat = extractor.getTrackFormat(track)

        // getInteger throws when the key is absent.
        val frameRate = runCatching { inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE) }
            .getOrNull()?.takeIf { it > 0 } ?: DEFAULT_FRAME_RATE

        // The bit rate is width * height * 5 bits per second, e.g. 1280x720 gives 4,608,000. The
        // key-frame interval of 1 means one key frame per second.
        val outputFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height).apply {
            val surfaceFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            setInteger(MediaFormat.KEY_COLOR_FORMAT, surfaceFormat)
            setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5)
            setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }
        val encoder = MediaCodec.createEncoderByType(MIME_TYPE).also { this.encoder = it }
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // createInputSurface has to come after configure and before start.
        val inputSurface = encoder.createInputSurface().also { encoderInputSurface = it }
        setUpEgl(inputSurface)
        // setUpGl runs with the EGL context current, because setUpEgl ends with makeCurrent. It
        // creates decoderSurface, which the decoder needs at configure.
        setUpGl(width, height, ratioWidth, ratioHeight)
        encoder.start()

        val decoder = MediaCodec.createDecoderByType(MIME_TYPE).also { this.decoder = it }
        // Decoded frames go to decoderSurface instead of output buffers, so it is
        // releaseOutputBuffer with render true that pushes a frame into the SurfaceTexture.
        decoder.configure(inputFormat, decoderSurface, null, 0)
        decoder.start()
        val decoderInputBuffers = decoder.inputBuffers

        // Created after both codecs, so a failure before this point leaves muxer null and the
        // cleanup in extractDecodeEditEncodeMux deletes nothing.
        muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

        val info = MediaCodec.BufferInfo()
        var inputDone = false
        var decoderDone = false
        var idleTries = 0
        // Each pass makes at most one decoder input step and one decoder output step, then drains
        // the encoder. The loop ends only when the encoder emits end of stream or idleTries runs
        // out.
        while (!encoderDone) {
            var progress = false
            if (!inputDone) {
                val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) {
                    val size = extractor.readSampleData(decoderInputBuffers[index], 0)
                    // readSampleData returns a negative size once the samples run out; an empty
                    // buffer flagged end of stream is queued in its place.
                    if (size < 0) {
                        val eos = MediaCodec.BUFFER_FLAG_END_OF_STREAM
                        decoder.queueInputBuffer(index, 0, 0, 0L, eos)
                        inputDone = true
                    } else {
                        // sampleTime must be read before advance moves on to the next sample.
                        decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                    progress = true
                }
            }
            if (!decoderDone) {
                val index = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                if (index >= 0) {
                    // Buffers of size 0, such as a bare end-of-stream buffer, are released without
                    // rendering, so no frame is awaited for them.
                    val render = info.size != 0
                    decoder.releaseOutputBuffer(index, render)
                    if (render) {
                        // Waits for the listener to report this frame before drawing, so
                        // updateTexImage latches this frame and not an older one.
                        awaitNewFrame()
                        drawFrame(info.presentationTimeUs)
                    }
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        decoderDone = true
                        // The encoder learns of end of stream through its input surface. Once it
                        // has flushed, drainEncoder sees its end-of-stream buffer and sets
                        // encoderDone.
                        encoder.signalEndOfInputStream()
                    }
                    progress = true
                } else if (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Buffers or format changed: nothing to do when rendering to a surface.
                    progress = true
                }
            }
            // Once the decoder is done only the encoder is left, so wait on it.
            if (drainEncoder(if (decoderDone) TIMEOUT_US else 0L)) progress = true

            // An idle pass blocks at least TIMEOUT_US in a real codec's dequeue, so this gives
            // up after about MAX_IDLE_TRIES * 10 ms without progress.
            idleTries = if (progress) 0 else idleTries + 1
            if (idleTries > MAX_IDLE_TRIES) throw RuntimeException("Codecs stalled, giving up")
        }
        // Reached only after the encoder's end of stream. muxerStopped is set after stop, so a
        // stop that throws counts as a failure.
        muxer!!.stop()
        muxerStopped = true
    }

    /** Moves the encoder's ready output to the muxer; returns true if anything came out. */
    @Suppress("DEPRECATION")
    private fun drainEncoder(timeoutUs: Long): Boolean {
        val encoder = this.encoder!!
        val muxer = this.muxer!!
        val info = encoderInfo
        var outputBuffers = encoder.outputBuffers
        var progress = false
        while (!encoderDone) {
            // Only the first dequeue in a call may wait; once something has come out, later
            // dequeues just poll, so the call returns as soon as nothing is ready.
            val index = encoder.dequeueOutputBuffer(info, if (progress) 0L else timeoutUs)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> return progress
                index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ->
                    outputBuffers = encoder.outputBuffers
                // This status comes before the first data buffer. A muxer cannot add tracks once
                // started, so a second format change cannot be taken in.
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    if (muxerStarted) throw RuntimeException("Encoder format changed twice")
                    muxerTrack = muxer.addTrack(encoder.outputFormat)
                    muxer.start()
                    muxerStarted = true
                }
                index < 0 -> {
                    Log.w(TAG, "Unexpected encoder status $index")
                    return progress
                }
                else -> {
                    // SPS/PPS already reached the muxer through the output format.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                    if (info.size != 0) {
                        if (!muxerStarted) throw RuntimeException("Frame before output format")
                        val data = outputBuffers[index]
                        // Limits the buffer to exactly this sample before writeSampleData reads
                        // it.
                        data.position(info.offset)
                        data.limit(info.offset + info.size)
                        muxer.writeSampleData(muxerTrack, data, info)
                        // The listener gets the running count after each sample is written, e.g.
                        // 1, 2, 3 and so on.
                        encodedFrames++
                        listener.onEncodeFrame(encodedFrames)
                    }
                    // Every output buffer, whether config or data, goes back to the encoder;
                    // otherwise the encoder runs out of buffers.
                    encoder.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        encoderDone = true
                    }
                }
            }
            progress = true
        }
        return progress
    }

    /**
     * Waits up to FRAME_TIMEOUT_MS in total, not per wake-up. awaitNanos returns the time left, so
     * unrelated wake-ups only spend the same 2.5 s budget. The flag is cleared under the lock,
     * ready for the next frame.
     */
    private fun awaitNewFrame() {
        frameLock.withLock {
            var remainingNs = TimeUnit.MILLISECONDS.toNanos(FRAME_TIMEOUT_MS)
            while (!frameAvailable) {
                if (remainingNs <= 0L) throw RuntimeException("Timed out waiting for a frame")
                remainingNs = frameCondition.awaitNanos(remainingNs)
            }
            frameAvailable = false
        }
    }

    /**
     * Latches the latest decoded frame, draws the quad with the composed shader, stamps the time
     * and swaps, which hands the frame to the encoder.
     */
    private fun drawFrame(presentationTimeUs: Long) {
        makeCurrent()
        // updateTexImage must run with the GL context that owns textureId current, so makeCurrent
        // comes first.
        surfaceTexture!!.updateTexImage()

        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
        bindAttribute("aPosition", 3, 0)
        bindAttribute("aTextureCoord", 2, 3)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId)
        val uMvp = GLES20.glGetUniformLocation(program, "uMVPMatrix")
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvpMatrix, 0)
        val uProgress = GLES20.glGetUniformLocation(program, "uProgress")
        // The frame time in seconds, e.g. 1,500,000 us gives 1.5, so the shader animates by video
        // time.
        GLES20.glUniform1f(uProgress, presentationTimeUs / 1_000_000f)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        // EGL takes nanoseconds, e.g. 40,000 us becomes 40,000,000 ns, and the encoder gives this
        // frame that time.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, presentationTimeUs * 1000L)
        if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
            throw RuntimeException("eglSwapBuffers failed: 0x" + EGL14.eglGetError().toString(16))
        }
    }

    /** Points an attribute at the quad, starting offset floats into each 5-float vertex. */
    private fun bindAttribute(name: String, size: Int, offset: Int) {
        val handle = GLES20.glGetAttribLocation(program, name)
        // An attribute the shader does not use has location -1 and is skipped.
        if (handle < 0) return
        // glVertexAttribPointer starts reading at the buffer's current position. Offset 3 skips X,
        // Y and Z to reach U and V, and STRIDE_BYTES of 20 steps over one whole vertex.
        quad.position(offset)
        GLES20.glVertexAttribPointer(handle, size, GLES20.GL_FLOAT, false, STRIDE_BYTES, quad)
        GLES20.glEnableVertexAttribArray(handle)
    }

    /** Missing EGL objects (null or EGL_NO_*, as under Robolectric) fail the export at once. */
    private fun setUpEgl(window: Surface) {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == null || display == EGL14.EGL_NO_DISPLAY) throw RuntimeException("No display")
        val version = IntArray(2)
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) throw RuntimeException("No EGL")
        eglDisplay = display
        // Asks for 8 bits per channel, ES 2 rendering and EGL_RECORDABLE_ANDROID, so a video
        // encoder can consume the surface.
        val configAttribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Only one config is requested; the result is checked through count and the array slot,
        // not through the return value.
        EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, count, 0)
        val config = configs[0]
        if (count[0] <= 0 || config == null) throw RuntimeException("No recordable EGL config")

        val contextAttribs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        val noContext = EGL14.EGL_NO_CONTEXT
        val context = EGL14.eglCreateContext(display, config, noContext, contextAttribs, 0)
        if (context == null || context == noContext) throw RuntimeException("No EGL context")
        eglContext = context
        val none = intArrayOf(EGL14.EGL_NONE)
        // The window surface wraps the encoder's input surface, so each swap becomes one encoder
        // input frame.
        val surface = EGL14.eglCreateWindowSurface(display, config, window, none, 0)
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) throw RuntimeException("No surface")
        eglSurface = surface
        makeCurrent()
    }

    private fun makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw RuntimeException("eglMakeCurrent failed")
        }
    }

    private fun setUpGl(width: Int, height: Int, ratioWidth: Float, ratioHeight: Float) {
        program = ShaderHelper.creatProgram(
            RawReader.readTFfromRes(context, R.raw.vertext_shader),
            RawReader.readFragment(context, resFilter, resGlitch, isFlip)
        )
        // 0 is the failure result of ShaderHelper.creatProgram, which has already logged the
        // reason.
        if (program == 0) throw RuntimeException("Could not build the shader program")

        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        if (textureId == 0) throw RuntimeException("glGenTextures failed")
        // Decoder output arrives as an external OES texture, which matches the samplerExternalOES
        // that RawReader declares.
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId)
        val linear = GLES20.GL_LINEAR.toFloat()
        GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, linear)
        GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, linear)

        val texture = SurfaceTexture(textureId).also { surfaceTexture = it }
        // The listener only sets the flag and signals under frameLock; the drawing happens on the
        // export thread in awaitNewFrame and drawFrame.
        texture.setOnFrameAvailableListener {
            frameLock.withLock {
                frameAvailable = true
                frameCondition.signalAll()
            }
        }
        decoderSurface = Surface(texture)

        // The viewport covers the whole encoder frame of width by height pixels.
        GLES20.glViewport(0, 0, width, height)
        // MVP = rotation about Z times the ratio scale of the unit quad. The texture is flipped
        // instead of the view as in the preview, so the turn goes the other way to match it.
        Matrix.setIdentityM(mvpMatrix, 0)
        // scaleM is multiplied in last, so it acts on the vertices first. E.g. with rotation 90
        // and a ratio of 1 by 0.5, the quad is halved in height and then turned by -90 degrees.
        Matrix.rotateM(mvpMatrix, 0, -rotation.toFloat(), 0f, 0f, 1f)
        Matrix.scaleM(mvpMatrix, 0, ratioWidth, ratioHeight, 1f)
    }

    /**
     * Frees in dependency order and keeps going past any failure. The codecs go first, so nothing
     * still renders into the surfaces, then the GL objects while the context can still be made
     * current, then EGL, and finally the input surface, the extractor and the muxer. Any object
     * may be null if set-up stopped early.
     */
    private fun releaseAll() {
        safely { decoder?.stop() }
        safely { decoder?.release() }
        safely { encoder?.stop() }
        safely { encoder?.release() }
        safely { decoderSurface?.release() }
        safely { surfaceTexture?.release() }
        eglDisplay?.let { display ->
            // GL ignores deleting name 0; makeCurrent throws if the surface was never made.
            safely {
                makeCurrent()
                GLES20.glDeleteProgram(program)
                GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
            }
            val none = EGL14.EGL_NO_SURFACE
            safely { EGL14.eglMakeCurrent(display, none, none, EGL14.EGL_NO_CONTEXT) }
            eglSurface?.let { safely { EGL14.eglDestroySurface(display, it) } }
            eglContext?.let { safely { EGL14.eglDestroyContext(display, it) } }
            safely { EGL14.eglReleaseThread() }
            safely { EGL14.eglTerminate(display) }
        }
        safely { encoderInputSurface?.release() }
        safely { extractor?.release() }
        // A muxer that started but was not stopped by run is stopped here; its file is still
        // deleted because muxerStopped stays false.
        if (muxerStarted && !muxerStopped) safely { muxer?.stop() }
        safely { muxer?.release() }
    }

    /**
     * Logs and swallows any Throwable, so one failed release step does not skip the rest.
     */
    private inline fun safely(block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            Log.w(TAG, "Release step failed", t)
        }
    }

    companion object {
        private const val TAG = "DecodeEncodeVideoMuxer"
        private const val MIME_TYPE = "video/avc"
        private const val DEFAULT_FRAME_RATE = 30
        private const val TIMEOUT_US = 10_000L
        /**
         * The longest wait for one decoded frame to reach the SurfaceTexture.
         */
        private const val FRAME_TIMEOUT_MS = 2_500L
        /**
         * With 10 ms waits, this allows roughly 10 s without progress.
         */
        private const val MAX_IDLE_TRIES = 1_000
        private const val FLOAT_SIZE_BYTES = 4
        private const val STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES

        // Unit quad as a triangle strip of X, Y, Z, U, V, in the preview's vertex order.
        private val QUAD = floatArrayOf(
            -1f, -1f, 0f, 0f, 0f,
            1f, -1f, 0f, 1f, 0f,
            -1f, 1f, 0f, 0f, 1f,
            1f, 1f, 0f, 1f, 1f
        )
    }
}
