// Stand-in for androidx.activity.result: the result an activity hands back, and the launcher that starts one.
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?)

/**
 * Offers only launch, unlike the AndroidX launcher, which also has unregister.
 */
fun interface ActivityResultLauncher<I> {
    fun launch(input: I)
}
