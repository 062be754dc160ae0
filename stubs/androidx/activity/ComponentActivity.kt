// Stand-in for androidx.activity.ComponentActivity: an Activity that hands each activity result back,
// by request code, to the launcher it gave out.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

open class ComponentActivity : Activity() {
    private val resultCallbacks = mutableMapOf<Int, (ActivityResult) -> Unit>()

    fun registerForActivityResult(
        contract: ActivityResultContracts.StartActivityForResult,
        callback: (ActivityResult) -> Unit
    ): ActivityResultLauncher<Intent> {
        // Registration is accepted at any lifecycle state, unlike AndroidX, which throws once the
        // activity is STARTED.
        val requestCode = resultCallbacks.size + 1
        resultCallbacks[requestCode] = callback
        return ActivityResultLauncher { input -> startActivityForResult(input, requestCode) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks[requestCode] ?: return super.onActivityResult(requestCode, resultCode, data)
        callback(ActivityResult(resultCode, data))
    }
}
