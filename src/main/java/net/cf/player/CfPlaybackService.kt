package net.cf.player

import android.content.Context
import android.content.Intent
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/* Holds the one active media session. start()/stop() keep the service running only
 * while a session exists. */
class CfPlaybackService : MediaSessionService() {
  companion object {
    /* Registers the session with the running service, if any, replacing the previous one,
     * and starts the service. */
    fun start(
      context: Context,
      session: MediaSession,
    ) {
      val previous = current
      current = session
      val service = instance
      if (service != null) {
        if (previous != null && previous !== session) service.removeSession(previous)
        service.addSession(session)
      }
      context.startService(Intent(context, CfPlaybackService::class.java))
    }

    // Only the active session updates the notification.
    fun refresh(session: MediaSession) {
      if (current === session) instance?.onUpdateNotification(session, session.player.isPlaying)
    }

    // Identity-checked, so a newer session is never stopped.
    fun stop(
      context: Context,
      session: MediaSession,
    ) {
      if (current !== session) return
      current = null
      instance?.removeSession(session)
      context.stopService(Intent(context, CfPlaybackService::class.java))
    }

    @Volatile private var current: MediaSession? = null

    @Volatile private var instance: CfPlaybackService? = null
  }

  override fun onCreate() {
    super.onCreate()
    instance = this
    // Register whatever session is current at creation.
    current?.let { addSession(it) }
  }

  override fun onDestroy() {
    if (instance === this) instance = null
    super.onDestroy()
  }

  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = current

  // The user swiped the task: pause and stop the service.
  override fun onTaskRemoved(rootIntent: Intent?) {
    pauseAllPlayersAndStopSelf()
  }
}
