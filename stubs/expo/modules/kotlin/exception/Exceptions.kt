// Stand-in for Expo's module runtime, which the app's React Native host brings and no registry here
// serves: only the exception that AetherMediaModule throws.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost")
}
