// Stand-in for Expo's module runtime, which the app's React Native host brings and no registry here
// serves: only the members that AetherMediaModule calls; AppContext plays the host's side.
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Bundle?) = appContext.emit(this, name, body)
}

/** What a module declares: its JS name, events, functions and lifecycle hooks. */
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  val events = mutableSetOf<String>()
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  val onStartObserving = mutableMapOf<String, () -> Unit>()
  val onStopObserving = mutableMapOf<String, () -> Unit>()
  var onBackground = {}
  var onForeground = {}

  init {
    block()
  }

  fun Name(name: String) = run { this.name = name }

  fun Events(vararg names: String) = run { events += names }

  fun Function(name: String, body: () -> Any?) = functions.set(name) { body() }

  @Suppress("UNCHECKED_CAST")
  fun <P0> Function(name: String, body: (P0) -> Any?) = functions.set(name) { body(it[0] as P0) }

  fun OnStartObserving(event: String, body: () -> Unit) = onStartObserving.set(event, body)

  fun OnStopObserving(event: String, body: () -> Unit) = onStopObserving.set(event, body)

  fun OnActivityEntersBackground(body: () -> Unit) = run { onBackground = body }

  fun OnActivityEntersForeground(body: () -> Unit) = run { onForeground = body }
}
