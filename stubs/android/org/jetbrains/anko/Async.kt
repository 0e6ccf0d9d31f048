// Stand-in for Anko's doAsync and uiThread (org.jetbrains.anko), which no registry here serves:
// tasks run one after another on a background thread, and uiThread posts to the main thread.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.Future

val ankoExecutor = Executors.newSingleThreadExecutor()!!

class AnkoAsyncContext<T>(val receiver: T)

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<*> = ankoExecutor.submit { AnkoAsyncContext(this).task() }

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    Handler(Looper.getMainLooper()).post { f(receiver) }
}
