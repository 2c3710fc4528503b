/*
 * Holds an action whose invocation has no effect.
 */
package compose.views

internal object DangerButtonAction : () -> Unit {
    override fun invoke() {}
}
