package expo.modules.aethermedia

import android.service.notification.NotificationListenerService

/**
 * Minimal NotificationListenerService. We never read posted notifications; we only need the system
 * to allow this component to attach to MediaSessionManager. The user must explicitly enable it via
 * Settings ➜ Notification access.
 */
class AetherNotificationListener : NotificationListenerService()
