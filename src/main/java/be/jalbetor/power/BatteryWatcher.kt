package be.jalbetor.power

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * Reads the current battery level/charging state. Uses the sticky ACTION_BATTERY_CHANGED
 * broadcast (no receiver registration needed) plus BatteryManager properties.
 */
object BatteryWatcher {

    /**
     * pct is -1 when neither source gives a usable level.
     */
    data class Reading(
        val pct: Int,        // 0..100, or -1 if unknown
        val charging: Boolean,
        val plugged: Boolean,
    )

    fun read(ctx: Context): Reading {
        val appCtx = ctx.applicationContext
        val bm = appCtx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager

        // Prefer the cheap BatteryManager property for percentage.
        var pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

        // A null receiver just returns the sticky broadcast; guard against it throwing.
        val intent = runCatching {
            appCtx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()

        /**
         * EXTRA_PLUGGED is 0 when on battery. A missing broadcast also counts as unplugged.
         */
        val plugged = (intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        /**
         * -1 matches no status constant, so an unknown status never counts as charging.
         */
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        /**
         * FULL counts too, so a full phone still on its charger is treated as charging.
         */
        val chargingFromStatus = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL

        // Charging counts either if explicitly plugged or status says charging/full.
        val charging = plugged || chargingFromStatus || bm.isCharging

        // Fallback percentage from intent if the property returned nothing plausible.
        if (pct !in 0..100) {
            // Reached when the property gives a value outside 0..100.
            pct = if (intent != null) {
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // scale > 0 prevents division by zero. For example, level 45 with scale 50 gives
                // 90, and level 1 with scale 3 truncates to 33.
                if (level >= 0 && scale > 0) (level * 100) / scale else -1
            } else {
                -1
            }
        }

        return Reading(pct = pct, charging = charging, plugged = plugged)
    }
}
