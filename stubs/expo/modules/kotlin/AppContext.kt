// Stand-in for the host that loads this module in the app: React Native with Expo's module runtime,
// which no registry here serves. It creates the modules that expo-module.config.json names, calls
// their functions, adds and removes listeners and tells modules of the activity's lifecycle.
package expo.modules.kotlin

import android.content.Context
import android.os.Bundle
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import org.json.JSONObject

class AppContext(var reactContext: Context?) {
  private val modules = mutableMapOf<String, Pair<Module, ModuleDefinition>>()
  private val listeners = mutableMapOf<Pair<Module, String>, MutableList<(Bundle?) -> Unit>>()

  /** Creates each Android module that the config names, keyed by its JS name. */
  fun load(config: File) = apply {
    val names = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until names.length()) {
      val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      val definition = module.definition()
      modules[definition.name] = module to definition
    }
  }

  fun call(module: String, function: String, vararg args: Any?) =
    modules.getValue(module).second.functions.getValue(function)(args.toList())

  fun addListener(module: String, event: String, listener: (Bundle?) -> Unit) {
    val (m, definition) = modules.getValue(module)
    check(event in definition.events) { "$module sends no $event" }
    listeners.getOrPut(m to event) { mutableListOf() } += listener
    // The start hook runs on every added listener, not only the first as in Expo. The stop hook
    // below likewise runs on each removal, not only the last.
    definition.onStartObserving[event]?.invoke()
  }

  fun removeListener(module: String, event: String, listener: (Bundle?) -> Unit) {
    val (m, definition) = modules.getValue(module)
    if (listeners[m to event]?.remove(listener) == true) definition.onStopObserving[event]?.invoke()
  }

  fun enterBackground() = modules.values.forEach { it.second.onBackground() }

  fun enterForeground() = modules.values.forEach { it.second.onForeground() }

  fun emit(module: Module, event: String, body: Bundle?) =
    listeners[module to event]?.toList()?.forEach { it(body) }
}
