/*
 * Builds a new Handler on the main looper at every call.
 */
package shared

import android.os.Handler
import android.os.Looper

class GlobalResources {
    companion object {
        fun mainThreadHandler(): Handler = Handler(Looper.getMainLooper())
    }
}
