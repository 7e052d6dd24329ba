package com.lorbevan.tv.host

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Under Robolectric the device lists no media decoders, so ExoPlayer cannot play anything. This
 * registers stand-in decoders (MediaCodec shadows) for the formats of the stub streams: H.264 video
 * is passed through unchanged, AAC audio is dropped. Call it in each test (Robolectric resets the
 * shadows between tests) and in the start host, before the player starts.
 */
object HostDecoders {
    private const val BUFFER_SIZE = 100_000

    @OptIn(UnstableApi::class)
    fun register() {
        ShadowMediaCodecList.reset()
        addDecoder("host.video.avc", MediaFormat.MIMETYPE_VIDEO_AVC, isVideo = true)
        addDecoder("host.audio.aac", MediaFormat.MIMETYPE_AUDIO_AAC, isVideo = false)
        // ExoPlayer keeps the decoders it looked up; drop them so the ones above are found.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    private fun addDecoder(name: String, mimeType: String, isVideo: Boolean) {
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mimeType) })
        if (isVideo) {
            capabilities
                .setProfileLevels(
                    arrayOf(CodecProfileLevel().apply {
                        profile = CodecProfileLevel.AVCProfileHigh
                        level = CodecProfileLevel.AVCLevel62
                    }),
                )
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
        }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build(),
        )
        ShadowMediaCodec.addDecoder(
            name,
            ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE) { input, output ->
                val bytes = ByteArray(input.remaining())
                input.get(bytes)
                if (isVideo) output.put(bytes)
            },
        )
    }
}
