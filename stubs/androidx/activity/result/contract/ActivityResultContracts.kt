// Stand-in for androidx.activity.result.contract.ActivityResultContracts: starting an Intent for an ActivityResult.
package androidx.activity.result.contract

object ActivityResultContracts {
    /**
     * Empty here; the AndroidX contract builds the Intent and parses the result.
     */
    class StartActivityForResult
}
