/*
 * Opens the app on START_URL: onCreate composes a WebViewComponent pointed at that address as the
 * activity's whole screen, and the tests expect exactly this address after launch.
 */
package ai.ixritor

import ai.ixritor.ui.WebViewComponent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { WebViewComponent(url = START_URL) }
    }

    companion object {
        // The web app the activity shows
        const val START_URL = "http://localhost:8080/"
    }
}
