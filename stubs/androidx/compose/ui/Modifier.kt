// Stand-in for androidx.compose.ui.Modifier, which no reachable registry serves for Android: the parameter type and its empty companion.
package androidx.compose.ui

/**
 * Declares no members, unlike Compose, whose Modifier chains elements with then.
 */
interface Modifier {
    companion object : Modifier
}
