/*
 * Exercises sending and receiving media through MainActivity's thread screen, with bob a Peer that
 * reads alice's media through nextMedia and sends his own through sendMedia. MicShadow replaces
 * Robolectric's MediaRecorder so that a recording leaves known bytes in its output file. Pickers
 * are answered by taking the activity's next started-for-result intent and returning a file Uri;
 * assertions open sealed blobs with the key and nonce from the received message and check on-disk
 * files for sealing and deletion. The account exists before launch, so each test begins at the PIN
 * screen, and bob is created lazily and closed only if some test used him.
 */
package com.ralsavan.app.media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import com.ralsavan.app.AppRule
import com.ralsavan.app.MainActivity
import com.ralsavan.app.Peer
import com.ralsavan.app.crypto.MediaCrypto
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.createAccount
import com.ralsavan.app.eventually
import com.ralsavan.app.idleMain
import com.ralsavan.app.onAllNodesWithTextCount
import com.ralsavan.app.session.SessionHolder
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File
import java.io.RandomAccessFile
import java.util.Base64

/** Robolectric's MediaRecorder, with the microphone's bytes written to the output file as a recorder does. */
@Implements(MediaRecorder::class)
class MicShadow : ShadowMediaRecorder() {
    /**
     * The bytes are written after the shadow's own start, into outputPath, so whatever the app
     * reads back from that file is exactly VOICE.
     */
    @Implementation
    override fun start() {
        super.start()
        File(outputPath).writeBytes(VOICE)
    }

    companion object {
        /**
         * 5,000 bytes where byte i is the low 8 bits of i * 7; byte 40, for example, is 280 mod
         * 256 = 24. Tests compare decrypted voice notes against this pattern.
         */
        val VOICE = ByteArray(5000) { (it * 7).toByte() }
    }
}

/** Media and view-once media through the thread screen, with "bob" a second client of the app's own classes. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicShadow::class])
class MediaTest {
    private val app = AppRule()
    /** Alice's account, made before the activity starts, so the splash opens at PIN unlock. */
    private val account = object : ExternalResource() {
        // Runs before the compose rule launches the activity, as the rule chain below orders it.
        override fun before() = createAccount("alice", "password-a")
    }
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(account).around(compose)

    /**
     * Kept as a Lazy so closeBob can ask isInitialized and avoid creating bob only to close him.
     */
    private val bobLazy = lazy { Peer(app.base, "bob") }
    private val bob by bobLazy
    private val ctx get() = compose.activity.applicationContext

    @After fun closeBob() { if (bobLazy.isInitialized()) bob.close() }

    /**
     * Runs the main looper for 100 ms between checks, giving up after 15 s.
     */
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(15_000) { idleMain(100); cond() }
    private fun waitText(text: String) = waitFor { compose.onAllNodesWithTextCount(text) > 0 }
    /**
     * Counts the nodes carrying that content description, and gives 0 when there are none.
     */
    private fun described(text: String) = compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().size

    private fun unlock() {
        waitText("Enter your PIN")
        // Taps the digit key once for each character of 1111.
        for (d in "1111") compose.onNodeWithText(d.toString()).performClick()
        waitText("Chats")
    }

    /** Answers the picker the attach menu just launched with [uri], as the system picker would. */
    private fun pick(menuItem: String, uri: Uri) {
        compose.onNodeWithContentDescription("Attach").performClick()
        compose.onNodeWithText(menuItem).performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        // Takes the intent the menu item just launched; receiveResult delivers RESULT_OK with the
        // Uri back to that same launch.
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The thread's list scrolled to the message [m] matches; the node itself. */
    private fun scrollTo(m: SemanticsMatcher): SemanticsNodeInteraction {
        // The chat list stays composed until the navigation into the thread has finished.
        compose.waitUntil(10_000) { idleMain(50); compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().size == 1 }
        // Only once a single scrollable list remains is the scroll aimed at the thread's list.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(m)
        return compose.onNode(m)
    }

    /**
     * Writes the bytes into the cache directory and returns the file, ready to be handed out as a
     * file Uri.
     */
    private fun file(name: String, bytes: ByteArray) = File(ctx.cacheDir, name).apply { writeBytes(bytes) }

    @Test fun sendsPickedPhotoFileAndVoiceNote() {
        bob // registered before alice looks him up
        unlock()
        compose.onNodeWithContentDescription("New chat").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("bob")
        compose.onNodeWithText("Start chat").performClick()
        waitText("Messages are end-to-end encrypted")

        pick("Gallery", Uri.fromFile(file("IMG_1.png", PNG)))
        // nextMedia returns the message bob received and the sealed blob he downloaded.
        val (photo, photoBlob) = bob.nextMedia()
        assertEquals("image" to "image/png", photo.mediaKind to photo.mime)
        // A gallery pick sends no file name.
        assertNull(photo.name)
        // The blob is not the plain PNG; only the message's key and nonce recover it.
        assertFalse(photoBlob.contentEquals(PNG))
        assertArrayEquals(PNG, MediaCrypto.openMedia(photoBlob, photo.key, photo.nonce))

        // The file goes view-once: the menu's switch applies to what is picked next.
        compose.onNodeWithContentDescription("Attach").performClick()
        // View once is toggled from the menu, and the pick below then reuses that menu.
        compose.onNodeWithText("View once").performClick()
        val doc = ByteArray(70_000) { it.toByte() }
        pick("File", Uri.fromFile(file("report.pdf", doc)))
        val (sent, docBlob) = bob.nextMedia()
        assertEquals(listOf("file", "report.pdf", true), listOf(sent.mediaKind, sent.name, sent.viewOnce))
        // The sealed size is the 256 KiB bucket plus 16 bytes, not the file's 70,000 bytes.
        assertEquals(256 * 1024 + 16, docBlob.size)
        assertArrayEquals(doc, MediaCrypto.openMedia(docBlob, sent.key, sent.nonce))

        // One byte over the top bucket: refused before anything is sealed.
        val big = File(ctx.cacheDir, "big.bin").apply { RandomAccessFile(this, "rw").use { it.setLength(MediaCapture.MAX_BYTES + 1L) } }
        pick("File", Uri.fromFile(big))
        waitText("The file is too large.")

        // Microphone permission is granted only now, after the picker sends.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = compose.onNodeWithContentDescription("Hold to record")
        // Pressing starts the recording and releasing sends it; nextMedia then reads the voice
        // note bob receives.
        mic.performTouchInput { down(center) }
        waitText("Recording…")
        mic.performTouchInput { up() }
        val (voice, voiceBlob) = bob.nextMedia()
        assertEquals("voice" to "audio/mp4", voice.mediaKind to voice.mime)
        assertArrayEquals(MicShadow.VOICE, MediaCrypto.openMedia(voiceBlob, voice.key, voice.nonce))
        // The recorder's temp file is shredded once its bytes are read.
        assertEquals(emptyList<String>(), MediaScratch.recDir(ctx.filesDir).list()!!.toList())
    }

    @Test fun receivedMediaOpensFromTheStoreAndViewOnceBecomesATombstone() {
        val doc = ByteArray(3000) { it.toByte() }
        // All four are sent before alice unlocks, so they are waiting when her thread opens.
        bob.sendMedia("image", "image/png", PNG)
        bob.sendMedia("voice", "audio/mp4", MicShadow.VOICE)
        bob.sendMedia("file", "application/pdf", doc, name = "report.pdf")
        bob.sendMedia("image", "image/png", PNG, viewOnce = true)
        unlock()
        waitText("bob")
        compose.onNodeWithText("bob").performClick()
        waitText("Tap to view once")

        // once is null for ordinary media and true for view-once media.
        val messages = SessionHolder.session!!.vault!!.conversations.first { it.peer == "bob" }.messages
        val photo = messages.first { it.media?.kind == "image" && it.once == null }.media!!
        val once = messages.first { it.once == true }.media!!
        // Each received media file sits in this directory under its media id, sealed rather than
        // as plain bytes.
        val stored = File(ctx.filesDir, "woc.media")
        assertFalse(File(stored, photo.id!!).readBytes().contentEquals(PNG))
        // mediaStore opens the stored file with the message's key and nonce back to the original
        // PNG.
        assertArrayEquals(PNG, ServiceLocator.mediaStore.getMedia(photo.id, photo.key, photo.nonce))

        // A tap on the photo's tile opens it full screen, decoded from the store.
        scrollTo(hasContentDescription("Photo")).performClick()
        // Two Photo nodes: the tile in the thread and the full-screen view.
        waitFor { described("Photo") == 2 }
        compose.onNodeWithContentDescription("Close").performClick()

        // The voice note plays; the file is decrypted into the document "save as" picks.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        scrollTo(hasContentDescription("Play")).performClick()
        waitFor { described("Pause") == 1 }
        val saved = File(ctx.cacheDir, "saved.pdf")
        scrollTo(hasText("report.pdf")).performClick()
        // Tapping the file launches a save-as picker; the test answers it with the saved.pdf Uri.
        waitFor { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(saved)))
        // The file is written asynchronously, so the check repeats until saved.pdf holds the
        // decrypted document.
        eventually { saved.isFile && saved.readBytes().contentEquals(doc) }

        // View once: shown once, then only a tombstone is left and its file is shredded.
        assertNotNull(File(stored, once.id!!).takeIf { it.isFile })
        scrollTo(hasText("Tap to view once")).performClick()
        // The file is shredded while the viewer is still open, before Close is tapped.
        waitFor { !File(stored, once.id!!).exists() }
        compose.onNodeWithContentDescription("Close").performClick()
        // Once closed, the message shows only Opened and no longer offers to be viewed.
        waitText("Opened")
        assertEquals(0, compose.onAllNodesWithTextCount("Tap to view once"))
    }

    @Test fun leavingTheAppShredsScratch() {
        // A leftover recording placed in the scratch directory by hand.
        val left = File(MediaScratch.recDir(ctx.filesDir), "v_1.m4a").apply { writeBytes(MicShadow.VOICE) }
        // Moving to CREATED stops the activity, as leaving the app does.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        eventually { !left.exists() }
    }

    private companion object {
        /** A 1x1 PNG. */
        val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==",
        )
    }
}
