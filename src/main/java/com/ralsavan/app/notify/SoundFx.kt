package com.ralsavan.app.notify

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.ralsavan.app.R

/** The two short message sounds. Best-effort: a device without audio simply stays silent. */
object SoundFx {
    @Volatile
    private var pool: SoundPool? = null
    @Volatile
    private var sentId = 0
    @Volatile
    private var receivedId = 0

    /** Loads both sounds once, from the application context. */
    @Synchronized
    fun init(context: Context) {
        if (pool != null) return
        runCatching {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val p = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attrs).build()
            sentId = p.load(context.applicationContext, R.raw.msg_sent, 1)
            receivedId = p.load(context.applicationContext, R.raw.msg_received, 1)
            pool = p
        }
    }

    fun playSent() = play(sentId)

    fun playReceived() = play(receivedId)

    private fun play(id: Int) {
        val p = pool ?: return
        // load() returns 0 on failure; play() on an id still loading is ignored by SoundPool.
        if (id == 0) return
        runCatching { p.play(id, VOLUME, VOLUME, 1, 0, 1f) }
    }

    private const val VOLUME = 0.6f
}
