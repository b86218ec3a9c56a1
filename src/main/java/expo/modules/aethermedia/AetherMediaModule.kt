package expo.modules.aethermedia

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import androidx.core.app.NotificationManagerCompat
import androidx.core.os.bundleOf
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Observes the active system media session and streams track + playback state to JS. Requires the
 * user to grant "media notification access" once via the Settings app (`openAccessSettings`).
 */
class AetherMediaModule : Module() {
  companion object {
    private const val CHANGED = "onMediaChanged"
    private const val ART_MAX = 320
    private const val ART_QUALITY = 85
  }

  private val context get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private val main = Handler(Looper.getMainLooper())
  private var listeners = 0
  private var watching = false
  private var controller: MediaController? = null

  // Avoid re-encoding artwork on every metadata tick.
  private var artKey: String? = null
  private var artData: String? = null

  private val sessionsChanged =
    MediaSessionManager.OnActiveSessionsChangedListener { attach(it ?: emptyList()) }

  private val callback =
    object : MediaController.Callback() {
      override fun onMetadataChanged(metadata: MediaMetadata?) = publish()

      override fun onPlaybackStateChanged(state: PlaybackState?) = publish()

      override fun onSessionDestroyed() {
        // Cleared first so attach() sees a different token and does not unregister from the
        // destroyed controller.
        controller = null
        attach(activeSessions())
      }
    }

  override fun definition() = ModuleDefinition {
    Name("AetherMedia")

    Events(CHANGED)

    // Whether this app's notification listener is enabled.
    Function("hasAccess") {
      NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)
    }

    Function("openAccessSettings") {
      context.startActivity(
        Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
    }

    // Snapshot of the current track, attaching to a session first if none is held.
    Function("getNowPlaying") {
      if (controller == null) attach(activeSessions())
      snapshot()
    }

    Function("command") { action: String ->
      val c = controller ?: return@Function false
      main.post {
        val controls = c.transportControls
        when (action) {
          "play" -> controls.play()
          "pause" -> controls.pause()
          "toggle" ->
            if (isPlaying(c.playbackState)) controls.pause() else controls.play()
          "next" -> controls.skipToNext()
          "previous" -> controls.skipToPrevious()
        }
      }
      // True only means a controller was held; the action runs later on the main thread, and
      // unknown actions do nothing.
      true
    }

    OnStartObserving(CHANGED) {
      listeners++
      start()
    }
    OnStopObserving(CHANGED) {
      // Floored at zero, so extra stop calls never push the count negative.
      if (listeners > 0) listeners--
      if (!hasListeners()) stop()
    }

    // Stop watching sessions in the background; resume on foreground if JS still listens.
    OnActivityEntersBackground { if (watching) stop() }
    OnActivityEntersForeground { if (!watching && hasListeners()) start() }
  }

  private fun hasListeners() = listeners > 0

  private fun manager() =
    context.getSystemService(Context.MEDIA_SESSION_SERVICE) as? MediaSessionManager

  private fun component() =
    ComponentName(context, AetherNotificationListener::class.java)

  // Throws SecurityException without notification-access; treat as "nothing playing" until granted.
  private fun activeSessions() =
    try {
      manager()?.getActiveSessions(component()) ?: emptyList()
    } catch (e: SecurityException) {
      emptyList()
    }

  /**
   * Each observer adds one count in OnStartObserving, but the session listener and callback are
   * registered only on the first start; background and foreground leave the count alone.
   */
  private fun start() {
    if (watching) return
    watching = true
    // Runs on the main looper, the same thread that delivers session and controller callbacks.
    main.post {
      try {
        manager()?.addOnActiveSessionsChangedListener(sessionsChanged, component(), main)
      } catch (e: SecurityException) {
        // no access yet; publish() emits "unavailable" until it's granted
      }
      attach(activeSessions())
    }
  }

  private fun stop() {
    if (!watching) return
    watching = false
    main.post {
      manager()?.removeOnActiveSessionsChangedListener(sessionsChanged)
      controller?.unregisterCallback(callback)
      controller = null
    }
  }

  /**
   * Prefers a session that is currently playing, otherwise the first one listed; an empty list
   * leaves no controller and publishes an unavailable snapshot.
   */
  private fun attach(list: List<MediaController>) {
    val next = list.firstOrNull { isPlaying(it.playbackState) } ?: list.firstOrNull()
    // Same session as the one already held (or both null): the callback stays registered and only
    // a fresh snapshot is sent.
    if (next?.sessionToken == controller?.sessionToken) {
      publish()
      return
    }
    controller?.unregisterCallback(callback)
    controller = next
    next?.registerCallback(callback, main)
    publish()
  }

  private fun isPlaying(state: PlaybackState?) = state?.state == PlaybackState.STATE_PLAYING

  private fun publish() {
    if (!hasListeners()) return
    sendEvent(CHANGED, snapshot())
  }

  private fun snapshot(): Bundle {
    val c = controller
    val md = c?.metadata
    val title = md?.getString(MediaMetadata.METADATA_KEY_TITLE)
    val artist =
      md?.getString(MediaMetadata.METADATA_KEY_ARTIST)
        ?: md?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
    return bundleOf(
      "available" to (c != null && !title.isNullOrBlank()),
      "playing" to isPlaying(c?.playbackState),
      "title" to title,
      "artist" to artist,
      "album" to md?.getString(MediaMetadata.METADATA_KEY_ALBUM),
      "app" to appLabel(c?.packageName),
      "packageName" to c?.packageName,
      "artwork" to artwork(md, title, artist),
    )
  }

  private fun appLabel(pkg: String?) =
    pkg?.let {
      try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(it, 0)).toString()
      } catch (e: Exception) {
        // Falls back to the raw package name when no label can be found.
        it
      }
    }

  // Scales the art down to at most ART_MAX px and sends it to JS as a JPEG data URI.
  private fun artwork(md: MediaMetadata?, title: String?, artist: String?): String? {
    if (md == null) return null
    // A null title or artist becomes the text "null" in the key, so art is re-encoded only when
    // this pair changes; while a track has no art yet, each update looks again.
    val key = "$title|$artist"
    if (key == artKey && artData != null) return artData
    val bmp =
      md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
        ?: md.getBitmap(MediaMetadata.METADATA_KEY_ART)
        ?: md.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
    artKey = key
    artData = bmp?.let { encode(it) }
    return artData
  }

  private fun encode(bmp: Bitmap): String? =
    try {
      val largest = max(bmp.width, bmp.height)
      val scaled =
        if (largest > ART_MAX) {
          // For example, 1000x500 gives f = 0.32 and a 320x160 bitmap; smaller art is left at its
          // own size.
          val f = ART_MAX.toFloat() / largest
          Bitmap.createScaledBitmap(bmp, (bmp.width * f).roundToInt(), (bmp.height * f).roundToInt(), true)
        } else bmp
      val out = ByteArrayOutputStream()
      scaled.compress(Bitmap.CompressFormat.JPEG, ART_QUALITY, out)
      "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) {
      // Any scaling or encoding failure sends no artwork instead of failing the whole snapshot.
      null
    }
}
