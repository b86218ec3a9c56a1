// The app's part, run under Robolectric: loads the module through the stand-in host, listens,
// grants notification access, lets a player's session appear and prints what comes back.
import android.content.ComponentName
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.provider.Settings
import expo.modules.aethermedia.AetherNotificationListener
import expo.modules.kotlin.AppContext
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the module end to end in a Robolectric test. The host loads it from
 * expo-module.config.json, an onMediaChanged listener prints each event, and hasAccess is printed
 * before the listener component is written into the enabled_notification_listeners secure setting.
 * A shadow player session is then added to the session manager, and the snapshot, the toggle
 * result and the transport action the player received are printed. Idling the main looper lets
 * posted work run before the next step reads results.
 */
@RunWith(RobolectricTestRunner::class)
class NowPlayingExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val host = AppContext(app).load(File("expo-module.config.json"))
    host.addListener("AetherMedia", "onMediaChanged") { println("onMediaChanged: $it") }
    println("hasAccess: " + host.call("AetherMedia", "hasAccess"))
    val listener = ComponentName(app, AetherNotificationListener::class.java).flattenToString()
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
    shadowOf(Looper.getMainLooper()).idle()

    val player = MediaController(app, MediaSession(app, "player").sessionToken)
    shadowOf(player).setPackageName("com.example.player")
    shadowOf(player).setMetadata(
      MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
        .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band")
        .build()
    )
    shadowOf(player).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
    // Until the controller is added here the session manager lists no active session, so its
    // package, metadata and state are set first.
    shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(player)

    println("getNowPlaying: " + host.call("AetherMedia", "getNowPlaying"))
    println("command(toggle): " + host.call("AetherMedia", "command", "toggle"))
    shadowOf(Looper.getMainLooper()).idle()
    val action = shadowOf(player.transportControls).lastPerformedAction
    // Only play and pause are named, so any other action, or none taken, prints none.
    val names = mapOf(PlaybackState.ACTION_PLAY to "play", PlaybackState.ACTION_PAUSE to "pause")
    println("transport action taken: " + (names[action] ?: "none"))
  }
}
