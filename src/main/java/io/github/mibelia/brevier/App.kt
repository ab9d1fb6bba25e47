package io.github.mibelia.brevier

import android.app.Application

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        Core.init(this, filesDir.path)

        // Captured before replacing it so the new handler can pass the crash on; otherwise the
        // platform's usual crash handling would be skipped.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, err ->
            // Best-effort report to the screen being shown, then defer to the previous handler
            val showing = MainActivity.showing
            if (showing != null) {
                // A failure while reporting is swallowed so that the previous handler below still
                // runs.
                try {
                    Core.ask("fell", showing, MainActivity.FALLBACK)
                } catch (ignored: Throwable) {
                }
            }
            previous?.uncaughtException(thread, err)
        }
    }

    /**
     * The session executor runs its tasks one at a time in submission order, while work and
     * pictures each run up to four at once.
     */
    companion object {
        /** General-purpose background executor. */
        @JvmField
        val work: ExecutorService = Executors.newFixedThreadPool(4)
        /** Executor for picture work. */
        @JvmField
        val pictures: ExecutorService = Executors.newFixedThreadPool(4)
        /** Single-threaded session executor. */
        @JvmField
        val session: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
