/*
 * Reports device-wide download and upload byte rates to a listener about once a second on the main
 * thread. start() stores the listener and schedules the runnable, which reports bytes since its
 * baseline, advances it and reschedules until stop().
 */
package com.quararel.sbclient.utils

import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import com.quararel.sbclient.handlers.DataManager

class TrafficUtils {
    interface OnSpeedChangeListener {
        fun onUpdate(downloadSpeed: String, uploadSpeed: String)
    }

    private var handler: Handler? = null
    /**
     * Nothing sets this back to true, so a start() after stop() gives one update only.
     */
    private var isRunning = true
    private var mListener: OnSpeedChangeListener? = null

    private var currentRxBytes: Long = 0
    private var currentTxBytes: Long = 0
    /**
     * Baselines are read at construction, so the first report counts bytes since then, not since
     * start().
     */
    private var initialRxBytes: Long = TrafficStats.getTotalRxBytes()
    private var initialTxBytes: Long = TrafficStats.getTotalTxBytes()


    fun start(listener: OnSpeedChangeListener) {
        mListener = listener
        handler = Handler(Looper.getMainLooper())
        handler?.postDelayed(runnable, 1000)
    }

    fun stop() {
        isRunning = false
        handler?.removeCallbacks(runnable)
    }

    private val runnable = object : Runnable {
        override fun run() {
            // Shown as per second because each run fires 1000 ms after start() or the run before;
            // e.g. 500000 new bytes reads as formatSize(500000) + "/s".
            currentRxBytes = TrafficStats.getTotalRxBytes() - initialRxBytes
            currentTxBytes = TrafficStats.getTotalTxBytes() - initialTxBytes

            mListener?.onUpdate(
                DataManager.formatSize(currentRxBytes) + "/s",
                DataManager.formatSize(currentTxBytes) + "/s"
            )
            // This moves each baseline to the totals just read, so the next run counts only newer
            // bytes.
            initialRxBytes += currentRxBytes
            initialTxBytes += currentTxBytes
            if (isRunning) handler?.postDelayed(this, 1000)
        }
    }

}
