/*
 * Builds the shared WebRTC factory once per process; ensureInit must run before factory or eglBase
 * is read, or lateinit throws.
 */
package com.ralsavan.app.calls

import android.content.Context
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Process-wide WebRTC state: one [PeerConnectionFactory] and one [EglBase].
 *
 * **Native init is lazy.** [WebRtc.ensureInit] sets everything up on its
 * first call and does nothing on later calls.
 */
object WebRtc {
    /**
     * Set only after both fields are assigned, so a failed init leaves it false and the next call
     * retries.
     */
    @Volatile private var initialized = false
    lateinit var factory: PeerConnectionFactory
        private set
    lateinit var eglBase: EglBase
        private set

    /**
     * Keeps two threads from both passing the flag check and building two factories.
     */
    @Synchronized
    fun ensureInit(context: Context) {
        if (initialized) return
        val appCtx = context.applicationContext
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appCtx).createInitializationOptions(),
        )
        eglBase = EglBase.create()
        // The true flags enable the Intel VP8 encoder and H.264 High Profile; both codec factories
        // share the EGL context.
        val encoderFactory = DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true)
        val decoderFactory = DefaultVideoDecoderFactory(eglBase.eglBaseContext)
        val builder = PeerConnectionFactory.builder()
            .setAudioDeviceModule(JavaAudioDeviceModule.builder(appCtx).createAudioDeviceModule())
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
        factory = builder.createPeerConnectionFactory()
        initialized = true
    }
}
