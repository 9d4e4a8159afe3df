package net.cf.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import kotlin.system.exitProcess

/*
 * Relaunches the app. [Companion.trigger] starts this activity with the caller's pid and
 * exits; the activity kills that process, starts the app's launch activity, finishes and
 * exits its own process.
 */
class CfRestartActivity : Activity() {
  companion object {
    private const val EXTRA_PID = "cf_main_pid"

    fun trigger(context: Context) {
      context.startActivity(
        Intent(context, CfRestartActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(
          EXTRA_PID,
          Process.myPid(),
        ),
      )
      exitProcess(0)
    }
  }

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Process.killProcess(intent.getIntExtra(EXTRA_PID, -1))
    packageManager.getLaunchIntentForPackage(packageName)?.let {
      startActivity(
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
      )
    }
    finish()
    exitProcess(0)
  }
}
