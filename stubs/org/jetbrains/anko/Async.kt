// Stand-in for the Anko library's doAsync/uiThread, which no registry serves here: runs a task on
// one background thread and hands results back to the main looper.
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * What a doAsync task runs in: a weak reference to the object that started it.
 */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/**
 * Tasks here run one at a time, in submission order, on a single daemon thread. Anko runs doAsync
 * tasks on a pool of threads, where they can overlap.
 */
private val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "doAsync").apply { isDaemon = true }
}

private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Runs [task] off the main thread. A failure goes to [exceptionHandler] when one is given, otherwise
 * it is left in the returned Future.
 */
fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null,
                  task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit(Callable<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            if (exceptionHandler == null) throw t
            exceptionHandler(t)
        }
    })
}

/**
 * Runs [f] with the receiver on the main looper; false when the receiver is gone or is a finishing
 * Activity.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    if (receiver is Activity && receiver.isFinishing) return false
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f(receiver)
    } else {
        mainHandler.post { f(receiver) }
    }
    return true
}
