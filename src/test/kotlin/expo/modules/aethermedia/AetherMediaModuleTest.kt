/*
 * Tests AetherMediaModule only through the AppContext host, the way JS calls it, and checks
 * results against Robolectric shadows of sessions, packages, settings and started activities. The
 * helpers build shadow MediaControllers, register them with the shadow session manager and call
 * module functions. After every call they idle the main looper, so callbacks and events the module
 * posts have run before any assertion. Events sent to onMediaChanged collect in events through one
 * shared listener lambda. JUnit makes a new instance per test, so each test gets its own host,
 * module and event list.
 */
package expo.modules.aethermedia

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.media.session.PlaybackState.STATE_PAUSED
import android.media.session.PlaybackState.STATE_PLAYING
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.util.Base64
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.Exceptions
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSessionManager
import org.w3c.dom.Element

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AetherMediaModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = AppContext(app).load(File("expo-module.config.json"))
  /**
   * Controllers added to this shadow are what the module sees as active sessions, and
   * clearControllers empties that list again.
   */
  private val sessions = shadowOf(app.getSystemService(MediaSessionManager::class.java))
  private val events = mutableListOf<Bundle?>()
  /**
   * This lambda is held in a field so listen() and unlisten() pass the same reference. The host
   * removes a listener by equality, and two separately created lambdas are not equal.
   */
  private val listener: (Bundle?) -> Unit = { events += it }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Idling after the call lets the main-looper work that the function posted finish before the
   * caller checks its effects.
   */
  private fun call(function: String, vararg args: Any?) =
    host.call("AetherMedia", function, *args).also { idle() }

  private fun nowPlaying() = call("getNowPlaying") as Bundle

  private fun listen(l: (Bundle?) -> Unit = listener) =
    host.addListener("AetherMedia", "onMediaChanged", l).also { idle() }

  private fun unlisten(l: (Bundle?) -> Unit = listener) =
    host.removeListener("AetherMedia", "onMediaChanged", l).also { idle() }

  private fun state(state: Int) = PlaybackState.Builder().setState(state, 0, 1f).build()

  private fun pause(c: MediaController) =
    shadowOf(c).executeOnPlaybackStateChanged(state(STATE_PAUSED)).also { idle() }

  private fun metadata(title: String, more: MediaMetadata.Builder.() -> Unit = {}) =
    MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).apply(more).build()

  /**
   * Package, playback state and metadata are set before the controller is added, so the session is
   * complete when it first shows up. The title serves as both session tag and track title.
   */
  private fun player(
    title: String,
    playing: Int = STATE_PLAYING,
    pkg: String = "com.player",
    more: MediaMetadata.Builder.() -> Unit = {},
  ) =
    MediaController(app, MediaSession(app, title).sessionToken).also {
      shadowOf(it).setPackageName(pkg)
      shadowOf(it).setPlaybackState(state(playing))
      shadowOf(it).setMetadata(metadata(title, more))
      sessions.addController(it)
    }

  @Test
  fun hasAccessFollowsTheEnabledListener() {
    assertEquals(false, call("hasAccess"))
    val listener = ComponentName(app, AetherNotificationListener::class.java).flattenToString()
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
    assertEquals(true, call("hasAccess"))
  }

  @Test
  fun openAccessSettingsStartsTheAccessScreenInANewTask() {
    call("openAccessSettings")
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started.action)
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun getNowPlayingDescribesTheSession() {
    // The label comes from nonLocalizedLabel, so app reads Player here. An uninstalled package, as
    // in the fallback test, shows its package name instead.
    val info = ApplicationInfo().apply { packageName = "com.player"; nonLocalizedLabel = "Player" }
    val player = PackageInfo().apply { packageName = "com.player"; applicationInfo = info }
    shadowOf(app.packageManager).installPackage(player)
    player("Song") {
      putString(MediaMetadata.METADATA_KEY_ARTIST, "Band")
      putString(MediaMetadata.METADATA_KEY_ALBUM, "LP")
    }
    val now = nowPlaying()
    val keys = listOf("available", "playing", "title", "artist", "album", "app", "packageName")
    assertEquals(listOf(true, true, "Song", "Band", "LP", "Player", "com.player"), keys.map { now.get(it) })
  }

  @Test
  fun commandActsOnTheHeldSessionOnly() {
    // Before any snapshot the module holds no session and command returns false. After
    // getNowPlaying picks the playing Song, toggle pauses it.
    assertEquals(false, call("command", "play"))
    val song = player("Song")
    nowPlaying()
    assertEquals(true, call("command", "toggle"))
    assertEquals(PlaybackState.ACTION_PAUSE, shadowOf(song.transportControls).lastPerformedAction)
  }

  @Test
  fun onMediaChangedFollowsTheSessionUntilTheLastListenerLeaves() {
    val other: (Bundle?) -> Unit = {}
    // With two listeners, removing other still leaves the pause reported. Only removing the last
    // one unregisters the module's callback from song.
    listen()
    listen(other)
    val song = player("Song")
    // The event comes from the session appearing alone, with no getNowPlaying call.
    assertEquals("Song", events.last()?.getString("title"))
    unlisten(other)
    pause(song)
    assertEquals(false, events.last()?.getBoolean("playing"))
    unlisten()
    assertTrue(shadowOf(song).callbacks.isEmpty())
  }

  @Test
  fun watchingPausesInTheBackgroundAndResumesInTheForeground() {
    listen()
    val song = player("Song")
    // The host's lifecycle calls do not idle the looper themselves, so the test does it here.
    host.enterBackground()
    idle()
    assertTrue(shadowOf(song).callbacks.isEmpty())
    host.enterForeground()
    idle()
    pause(song)
    assertEquals(false, events.last()?.getBoolean("playing"))
  }

  @Test
  fun manifestDeclaresTheListenerForNotificationAccess() {
    // Namespace awareness is needed for getAttributeNS to match the android: attributes. The
    // helper reads the first element with the given tag.
    val xml = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
    val manifest = xml.parse(File("src/main/AndroidManifest.xml"))
    fun android(tag: String, name: String) =
      (manifest.getElementsByTagName(tag).item(0) as Element)
        .getAttributeNS("http://schemas.android.com/apk/res/android", name)
    assertEquals(
      listOf(
        AetherNotificationListener::class.java.name,
        "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE",
        "true",
      ),
      listOf("name", "permission", "exported").map { android("service", it) },
    )
    assertEquals(NotificationListenerService.SERVICE_INTERFACE, android("action", "name"))
  }

  @Test
  fun snapshotFallsBackWhereTheSessionSaysLittle() {
    // The blank title makes the snapshot unavailable and the missing artist falls back to the
    // album artist. With no installed package, app falls back to the package name.
    player(" ", pkg = "com.unknown") { putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, "Various") }
    val now = nowPlaying()
    assertEquals(listOf(false, "Various", "com.unknown"), listOf("available", "artist", "app").map { now.get(it) })
  }

  private fun art(width: Int, height: Int): MediaMetadata.Builder.() -> Unit = {
    putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
  }

  private fun artSize(): Pair<Int, Int> {
    // Artwork comes as a data URI holding base64 JPEG, so decoding it checks both the format and
    // the pixel size.
    val uri = nowPlaying().getString("artwork")!!
    val bytes = Base64.decode(uri.removePrefix("data:image/jpeg;base64,"), Base64.DEFAULT)
    val options = BitmapFactory.Options()
    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    assertEquals("image/jpeg", options.outMimeType)
    return bmp.width to bmp.height
  }

  @Test
  fun artworkIsScaledToAtMost320AndReencodedOnlyForANewTrack() {
    val song = player("Song")
    nowPlaying()
    // Art that loads after the track's first metadata still reaches JS.
    shadowOf(song).setMetadata(metadata("Song", art(1000, 500)))
    // 1000x500 is scaled by 320/1000 to 320x160, which keeps the 2:1 aspect ratio.
    assertEquals(320 to 160, artSize())
    shadowOf(song).setMetadata(metadata("Small", art(100, 50)))
    // A new title brings new art. 100x50 already fits within 320, so it keeps its size.
    assertEquals(100 to 50, artSize())
    shadowOf(song).setMetadata(metadata("Small", art(1000, 500)))
    // The same title with larger art still gives 100x50, so the art was not re-encoded for the
    // unchanged track.
    assertEquals(100 to 50, artSize())
  }

  @Test
  fun aPlayingSessionIsPreferredOverTheFirstListed() {
    // The paused session is listed first, yet the playing one is chosen.
    player("Paused", STATE_PAUSED)
    player("Playing")
    assertEquals("Playing", nowPlaying().getString("title"))
  }

  @Test
  fun aDestroyedSessionIsReplacedByTheNextActiveOne() {
    val first = player("First")
    nowPlaying()
    // The list is cleared first, so when First is destroyed, Next is the only active session. A
    // callback on Next then shows the module moved to it.
    sessions.clearControllers()
    val next = player("Next")
    shadowOf(first).executeOnSessionDestroyed()
    idle()
    assertTrue(shadowOf(next).callbacks.isNotEmpty())
  }

  @Implements(MediaSessionManager::class)
  class NoAccess : ShadowMediaSessionManager() {
    @Implementation
    override fun getActiveSessions(component: ComponentName?): List<MediaController> =
      throw SecurityException("notification access not granted")
  }

  @Test
  @Config(shadows = [NoAccess::class])
  fun withoutAccessTheSnapshotIsUnavailable() {
    player("Song")
    assertEquals(false, nowPlaying().getBoolean("available"))
  }

  @Test
  fun aLostContextRaisesReactContextLost() {
    // With no React context, a function call raises ReactContextLost.
    host.reactContext = null
    assertThrows(Exceptions.ReactContextLost::class.java) { call("hasAccess") }
  }
}
