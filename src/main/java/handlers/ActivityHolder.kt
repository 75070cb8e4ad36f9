package handlers

import android.app.Activity

/** The activity that in-app actions run against; the app sets it. */
object ActivityHolder {
    var activity: Activity? = null
}
