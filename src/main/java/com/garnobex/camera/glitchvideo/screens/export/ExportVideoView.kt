/*
 * Contract the export screen implements: reading the export request and displaying its details.
 */
package com.garnobex.camera.glitchvideo.screens.export

import com.garnobex.camera.glitchvideo.data.model.VideoExport

interface ExportVideoView {

    fun showInfor(videoExport: VideoExport)

    fun getVideoIntent(): VideoExport

}
