/*
 * Creates the notification channel once, when the app process starts.
 */
package be.jalbetor

import android.app.Application
import be.jalbetor.nudge.Notifier

class NudgeApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Notifier.createChannel(this)
    }
}
