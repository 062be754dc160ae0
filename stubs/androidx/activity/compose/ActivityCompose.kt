// Stand-in for androidx.activity.compose: setContent composes the content once with the real Compose runtime,
// LocalContext provided; rememberLauncherForActivityResult registers a launcher with the ComponentActivity.
package androidx.activity.compose

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlin.coroutines.EmptyCoroutineContext

// Views reach the activity through AndroidView, so the composition itself holds no nodes
private object NoNodeApplier : AbstractApplier<Unit>(Unit) {
    override fun insertTopDown(index: Int, instance: Unit) {}
    override fun insertBottomUp(index: Int, instance: Unit) {}
    override fun remove(index: Int, count: Int) {}
    override fun move(from: Int, to: Int, count: Int) {}
    override fun onClear() {}
}

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    // The content is composed once and never recomposed, unlike AndroidX, which sets a ComposeView
    // as the content and recomposes on state changes.
    Composition(NoNodeApplier, Recomposer(EmptyCoroutineContext)).setContent {
        CompositionLocalProvider(LocalContext provides this, content = content)
    }
}

@Composable
fun rememberLauncherForActivityResult(
    contract: ActivityResultContracts.StartActivityForResult,
    onResult: (ActivityResult) -> Unit
): ActivityResultLauncher<Intent> {
    val activity = LocalContext.current as ComponentActivity
    return remember { activity.registerForActivityResult(contract, onResult) }
}
