// Stand-in for androidx.compose.ui.viewinterop.AndroidView: creates the view once with factory in the composition's
// context, makes it the activity's content and runs update on it.
package androidx.compose.ui.viewinterop

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    val view = remember { factory(context).also { (context as Activity).setContentView(it) } }
    update(view)
}
