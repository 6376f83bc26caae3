/*
 * Plays a MediaPlayer's video through an OpenGL ES surface so that filter and glitch fragment
 * shaders shape each frame. The player decodes into a SurfaceTexture bound to an external OES
 * texture. onFrameAvailable only sets a flag, and onDrawFrame on the GL thread then latches the
 * newest frame, rebuilds the shader program when the filter or glitch resource changed, and draws
 * a textured quad. onSurfaceChanged sizes the quad from scaleForX and scaleForY and replaces
 * VideoGL, so a program is built again on the next frame. The player position in seconds reaches
 * the shader as uProgress.
 */
package com.garnobex.camera.glitchvideo.gl

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.Log
import android.view.Surface
import com.garnobex.camera.glitchvideo.R
import com.garnobex.camera.glitchvideo.utils.helpers.format
import com.videomaker.slideshow.videoslideshowmaker.gl.utils.RawReader
import com.videomaker.slideshow.videoslideshowmaker.gl.utils.ShaderHelper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

@SuppressLint("ViewConstructor")
class VideoSurfaceView(
    context: Context,
    isSupportEs3: Boolean,
    private var mp: MediaPlayer,
    var scaleForX: Float,
    var scaleForY: Float,
    var ratioVideo: Float,
    resFilter: Int,
    resGlitch: Int,
    private var orientation: Int,
    var isNormal: Boolean = false,
) :
    GLSurfaceView(context) {

    var renderer: VideoRender

    init {
        // ES 3 is requested only when the caller says the device supports it; the drawing calls
        // use the GLES20 API either way.
        if (isSupportEs3) {
            setEGLContextClientVersion(3)
        } else setEGLContextClientVersion(2)

        // Asks for 8-bit RGBA with a 16-bit depth buffer and no stencil; the holder format below
        // matches it.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        holder.setFormat(PixelFormat.RGBA_8888)
        setZOrderOnTop(false)

        renderer = VideoRender(context)
        renderer.resGlitch = resGlitch
        renderer.resFilter = resFilter
        // setRenderer starts the GL thread, so both shader resources are set first and the first
        // frame builds from them.
        setRenderer(renderer)
    }

    override fun onResume() {
        // Hands the player to the renderer on the GL thread; onSurfaceCreated reads it with !!, so
        // it relies on this event having run first.
        queueEvent { renderer.setMediaPlayer(mp) }
        super.onResume()
    }

    /**
     * onDrawFrame rebuilds the program when resFilter or resGlitch has changed, so the change shows
     * on the next frame.
     */
    fun onChangeFilter(resFilter: Int) {
        renderer.resFilter = resFilter
        queueEvent { requestRender() }
    }

    fun onChangeGlitch(resGlitch: Int) {
        renderer.resGlitch = resGlitch
        queueEvent { requestRender() }
    }

    /**
     * Null until the first onSurfaceChanged creates videoGL; after that, the quad's four corners
     * as 20 floats of X, Y, Z, U, V.
     */
    fun getVerticesData(): FloatArray? {
        return renderer.videoGL?.verticesData
    }

    /**
     * Runs on the GL thread, except onFrameAvailable, which SurfaceTexture may call from another
     * thread; updateSurface is only touched under this object's lock.
     */
    inner class VideoRender(private val context: Context) : Renderer,
        SurfaceTexture.OnFrameAvailableListener {
        private var textureId: Int = 0

        /**
         * With MAXCOORDY fixed at 1, onSurfaceChanged sets this to the view's aspect and uses it
         * to narrow or widen scaleForX.
         */
        private var MAXCOORDX = 1.0f
        private var MAXCOORDY = 1.0f
        private var mp: MediaPlayer? = null
        private var surface: SurfaceTexture? = null
        private var updateSurface = false
        /**
         * Set once scaleForX has been multiplied by MAXCOORDX, so later surface changes do not
         * multiply it again.
         */
        var isFirstChanged = false
        private var isRotated = false
        // The filter and glitch that videoGL's program was built from, so it is rebuilt only when
        // they change; null until it is built.
        private var programRes: Pair<Int, Int>? = null

        var resFilter = R.raw.fragment_filter
        var resGlitch = R.raw.fragment_glitch

        // VideoGL
        var videoGL: VideoGL? = null

        // Matrix
        private val projectionMatrix = FloatArray(16)
        private val viewMatrix = FloatArray(16)
        private val fovY = -90.0f
        private var eyeZ = -1.0f

        fun setMediaPlayer(mp: MediaPlayer?) {
            this.mp = mp
        }

        override fun onDrawFrame(glUnused: GL10) {
            // Camera at z = eyeZ looking at the origin with +Y up; with eyeZ at -1, the quad at z
            // 0 is one unit away.
            Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, eyeZ, 0f, 0f, 0f, 0f, 1.0f, 0.0f)

            // Update the surface
            synchronized(this) {
                // updateTexImage must run on the GL thread that owns the texture, so the frame
                // callback only raises the flag and the latch happens here, at most once per drawn
                // frame.
                if (updateSurface) {
                    surface!!.updateTexImage()
                    updateSurface = false
                }
            }
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

            val modelMatrix = FloatArray(16)
            Matrix.setIdentityM(modelMatrix, 0)
            // fix portrait video
            Matrix.rotateM(modelMatrix, 0, orientation.toFloat(), 0f, 0f, 1f)

            // MVP is projection times view times model, so vertices are rotated about Z by
            // orientation first, then viewed, then projected.
            val mMVPMatrix = FloatArray(16)
            // Calculates the projection and view transformation
            Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
            Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix, 0)

            // Read before the build, so a pick made during it is built on the next frame.
            val res = Pair(resFilter, resGlitch)
            // After onSurfaceChanged clears programRes, the pair always differs, so each new
            // VideoGL gets a program on its first frame.
            if (programRes != res) videoGL?.creatProgram(
                RawReader.readTFfromRes(
                    context,
                    R.raw.vertext_shader
                ), RawReader.readFragment(
                    context, resFilter, resGlitch, false
                )
            )
            programRes = res

            // The attribute locations come from the current program, so both are bound again on
            // every frame.
            videoGL?.useProgram()
            videoGL?.bindDataAttribute()

            // Player position in seconds, e.g. 2500 ms gives 2.5; 0 if the player throws; null
            // while no player is set, in which case no uniforms are set but the quad is still
            // drawn.
            val progressTime = try {
                mp?.currentPosition?.div(1000f)
            } catch (e: java.lang.Exception) {
                0f
            }

            progressTime?.let {
                videoGL?.setUniform(
                    mMVPMatrix, textureId, it
                )
            }
            videoGL?.onDraw()
        }

        override fun onSurfaceChanged(glUnused: GL10, width: Int, height: Int) {
            // With MAXCOORDY at 1, MAXCOORDX equals the view's aspect, e.g. a 1080×1920 view gives
            // 0.5625.
            val ratio: Float = width.toFloat() / height.toFloat()
            MAXCOORDX = MAXCOORDY * ratio
            // Landscape video: scaleForX is multiplied by the view aspect only once, e.g. 1.0 in a
            // 1080×1920 view becomes 0.5625; scaleForY is reset to 1 only when the two ratios are
            // exactly equal.
            if (ratioVideo > 1 && !isFirstChanged) {
                scaleForX *= MAXCOORDX
                isFirstChanged = true
                if (ratioVideo == ratio) {
                    scaleForY = 1.0f
                }
            }
            // Portrait video in a portrait view, unless isNormal: the same one-time scaling
            // applies when the ratios differ after format(2). Because isFirstChanged is checked,
            // this never runs after the branch above has.
            if (!isNormal && ratio < 1.0 && ratioVideo < 1 && !isFirstChanged && ratioVideo.format(
                    2
                ) != ratio.format(2)
            ) {
                scaleForX *= MAXCOORDX
                isFirstChanged = true
            }
            // The model matrix rotates the quad by orientation, so for 90 and 270 the X extent
            // ends up vertical. Swapped once, so a later surface change keeps it.
            if ((orientation == 90 || orientation == 270) && !isRotated) {
                val scaleForXTemp = scaleForX
                scaleForX = scaleForY
                scaleForY = scaleForXTemp
                isRotated = true
            }
            // re-creat buffer
            videoGL = VideoGL()
            // Cleared so the next onDrawFrame builds a program for the new VideoGL, whose program
            // starts at 0.
            programRes = null
            // Reads scaleForX and scaleForY as they stand after the adjustments above.
            videoGL?.initVerticesData()
            Log.e("DEBUG", "change $scaleForX\t$scaleForY\t$MAXCOORDX")
            // This projection matrix is applied to object coordinates
            // in the onDrawFrame() method
            Matrix.perspectiveM(projectionMatrix, 0, fovY, ratio, 1.0f, 100.0f)


        }

        /**
         * Creates the external OES texture the player decodes into; it runs for each new EGL
         * context, so the texture and SurfaceTexture are made again when a context is recreated.
         */
        override fun onSurfaceCreated(glUnused: GL10, config: EGLConfig) {
            val t = IntArray(1)
            GLES20.glGenTextures(1, t, 0)
            textureId = t[0]
            GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId)
            GLES20.glTexParameterf(
                GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST.toFloat()
            )
            GLES20.glTexParameterf(
                GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR.toFloat()
            )
            surface = SurfaceTexture(textureId)
            surface!!.setOnFrameAvailableListener(this)
            val playerSurface = Surface(surface)
            mp!!.setSurface(playerSurface)
            mp!!.setScreenOnWhilePlaying(true)
            playerSurface.release()

            // Starts with no pending frame, so the first latch waits for the player's next frame.
            synchronized(this) { updateSurface = false }
        }

        /**
         * Only raises the flag that onDrawFrame checks and clears under the same lock.
         */
        @Synchronized
        override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
            updateSurface = true
        }
    }

    /**
     * Owns the quad's vertex buffer and the shader program with its attribute and uniform
     * locations; onSurfaceChanged makes a fresh one, and it is used on the GL thread.
     */
    inner class VideoGL {
        lateinit var verticesData: FloatArray
        private lateinit var triangleVertices: FloatBuffer
        private var program: Int = 0
        private var aPositionHandle = 0
        private var aTextCoordHandle = 0
        private var uMVPMatrixHandle = 0
        private var uProgress = 0


        private val A_POSITION = "aPosition"
        private val A_TEXTCOORD = "aTextureCoord"
        private val U_MVPMATRIX = "uMVPMatrix"
        private val U_PROGRESS = "uProgress"


        fun initVerticesData() {
            // Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right. The
            // quad spans ±scaleForX by ±scaleForY and maps the whole texture from (0,0) to (1,1).
            verticesData =
                floatArrayOf( // X, Y, Z , U, V
                    -scaleForX, -scaleForY, 0.0f, 0.0f, 0.0f, scaleForX, -scaleForY, 0.0f, 1.0f,
                    0.0f, -scaleForX, scaleForY, 0.0f, 0.0f, 1.0f, scaleForX, scaleForY, 0.0f, 1.0f, 1.0f
                )
            // A direct buffer in native byte order, because glVertexAttribPointer reads memory
            // outside the Java heap; 20 floats × 4 bytes = 80 bytes.
            triangleVertices = ByteBuffer.allocateDirect(
                verticesData.size * FLOAT_SIZE_BYTES
            ).order(ByteOrder.nativeOrder()).asFloatBuffer()
            triangleVertices.put(verticesData).position(0)
        }

        fun creatProgram(vertex: String, fragment: String) {
            // Frees the program this one replaces; 0 is ignored.
            GLES20.glDeleteProgram(program)
            // If the build yields 0, the method stops and the handles keep their previous values.
            program = ShaderHelper.creatProgram(vertex, fragment)
            if (program == 0) return

            aPositionHandle = GLES20.glGetAttribLocation(this.program, A_POSITION)
            aTextCoordHandle = GLES20.glGetAttribLocation(this.program, A_TEXTCOORD)
            uMVPMatrixHandle = GLES20.glGetUniformLocation(this.program, U_MVPMATRIX)
            uProgress = GLES20.glGetUniformLocation(this.program, U_PROGRESS)

        }

        fun useProgram() {
            GLES20.glUseProgram(program)

        }

        fun bindDataAttribute() {
            // Both attributes read the same interleaved buffer, each stepping 20 bytes per vertex.
            // The buffer position counts floats, so the UV data starts at float 3, which is byte
            // 12.
            triangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET)
            GLES20.glVertexAttribPointer(
                aPositionHandle,
                3,
                GLES20.GL_FLOAT,
                false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES,
                triangleVertices
            )
            GLES20.glEnableVertexAttribArray(aPositionHandle)

            triangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET)
            GLES20.glVertexAttribPointer(
                aTextCoordHandle,
                2,
                GLES20.GL_FLOAT,
                false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES,
                triangleVertices
            )
            GLES20.glEnableVertexAttribArray(aTextCoordHandle)
        }

        fun setUniform(
            matrix: FloatArray,
            textureId: Int,
            progressTime: Float
        ) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId)
            // Copy the model / view / projection matrix over.
            GLES20.glUniformMatrix4fv(uMVPMatrixHandle, 1, false, matrix, 0)

            // Feeds the player time in seconds to the shader's uProgress uniform.
            GLES20.glUniform1f(uProgress, progressTime)
        }

        fun onDraw() {
            // Four vertices as a strip make two triangles covering the quad; glFinish then blocks
            // until the GPU has finished.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glFinish()
        }
    }

    companion object {
        /**
         * Offsets are in floats, since they set FloatBuffer positions; the stride is in bytes: 5
         * floats × 4 = 20.
         */
        private const val FLOAT_SIZE_BYTES = 4
        private const val TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES
        private const val TRIANGLE_VERTICES_DATA_POS_OFFSET = 0
        private const val TRIANGLE_VERTICES_DATA_UV_OFFSET = 3
    }
}
