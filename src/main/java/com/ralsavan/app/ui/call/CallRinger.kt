/*
 * Tracks which call cue is active in a single mode field, so that playIncoming and playRingback
 * always call stop before starting their own cue. A repeated request for the cue already playing
 * is ignored. Calling the other method switches cleanly, because stop clears the ringtone, the
 * vibration and the tone generator. Every platform call sits inside runCatching, so a failure
 * leaves the field null or the flag false, and stop skips it later.
 */
package com.ralsavan.app.ui.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Phone-call audio cues:
 *  - playIncoming() — the device's default ringtone (looping) plus a
 *    repeating vibration for an incoming call.
 *  - playRingback() — a ringback tone on the voice-call stream while an
 *    outgoing call is waiting for an answer.
 *
 * [stop] kills the ringtone, the vibration and the tone generator so the cues
 * never overlap. All audio is best-effort and never throws.
 */
class CallRinger(context: Context) {

    /**
     * Uses the application context, so the ringer keeps no reference to the context passed in.
     */
    private val appContext = context.applicationContext
    /**
     * When this is null, the ringer mode check in playIncoming falls back to RINGER_MODE_NORMAL,
     * so the ringtone still plays.
     */
    private val audio = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    /**
     * Resolved once at construction and null when no vibrator service can be obtained;
     * startVibration then does nothing.
     */
    private val vibrator: Vibrator? = resolveVibrator()

    private var ringtone: Ringtone? = null
    private var tone: ToneGenerator? = null
    /**
     * Set only after vibrate succeeds, so stop calls cancel only when a vibration was actually
     * started.
     */
    private var vibrating = false
    enum class Mode { NONE, RINGBACK, INCOMING }
    /**
     * The active cue. Each play method returns early when it already holds that cue, and stop
     * resets it to NONE.
     */
    private var mode = Mode.NONE

    private fun resolveVibrator(): Vibrator? = runCatching {
        // VibratorManager exists from Android 12 (API 31). Earlier releases use the deprecated
        // VIBRATOR_SERVICE directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }.getOrNull()

    /** Loop the default ringtone + light vibration for an incoming call,
     * idempotent. */
    fun playIncoming() {
        if (mode == Mode.INCOMING) return
        // stop resets mode to NONE, so INCOMING must be assigned after it, not before.
        stop()
        mode = Mode.INCOMING
        // A silent or vibrate-only ringer mode skips the actual tone, but we
        // still start the vibrator.
        if ((audio?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL)
            == AudioManager.RINGER_MODE_NORMAL
        ) {
            startRingtone()
        }
        startVibration()
    }

    /** Play the default ringtone in a loop. */
    private fun startRingtone() {
        runCatching {
            // Tries the user's actual default ringtone, then the system default URI. If both are
            // null, it returns without playing anything.
            val uri: Uri =
                RingtoneManager.getActualDefaultRingtoneUri(
                    appContext,
                    RingtoneManager.TYPE_RINGTONE,
                )
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    ?: return@runCatching
            val r = RingtoneManager.getRingtone(appContext, uri) ?: return@runCatching
            // Wrapped separately so that a failure to set attributes still lets the ringtone play.
            runCatching {
                r.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            }
            // Ringtone.isLooping exists only from Android 9 (API 28). On older releases the
            // ringtone plays once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                runCatching { r.isLooping = true }
            }
            // Stored before play(), so stop can still halt and drop it if play throws.
            ringtone = r
            r.play()
        }
    }

    /** Repeating vibration pattern; only used for incoming calls. */
    private fun startVibration() {
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        runCatching {
            @Suppress("DEPRECATION")
            v.vibrate(
                VibrationEffect.createWaveform(
                    longArrayOf(0L, 700L, 900L),
                    0,
                ),
            )
            vibrating = true
        }
    }

    /** Start the repeating ringback tone on the voice-call stream. */
    fun playRingback() {
        if (mode == Mode.RINGBACK) return
        stop()
        mode = Mode.RINGBACK
        // If the ToneGenerator constructor throws, tone stays null, but mode remains RINGBACK, so
        // a second call is still ignored.
        runCatching {
            val g = ToneGenerator(AudioManager.STREAM_VOICE_CALL, RINGBACK_VOLUME)
            // Assigned before startTone, so stop releases the generator even if starting the tone
            // fails.
            tone = g
            g.startTone(ToneGenerator.TONE_SUP_RINGTONE)
        }
    }

    /** Halt both the ringtone/vibration and the ringback tone. Idempotent. */
    fun stop() {
        mode = Mode.NONE
        // Each call has its own runCatching, so release still runs when stopTone throws.
        tone?.let {
            runCatching { it.stopTone() }
            runCatching { it.release() }
        }
        tone = null
        ringtone?.let { runCatching { it.stop() } }
        ringtone = null
        if (vibrating) {
            runCatching { vibrator?.cancel() }
            vibrating = false
        }
    }

    private companion object {
        /** ToneGenerator volume (0..100). */
        const val RINGBACK_VOLUME = 80
    }
}
