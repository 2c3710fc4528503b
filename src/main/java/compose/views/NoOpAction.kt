package compose.views

// No-op click action.
internal object NoOpAction : () -> Unit {
    /**
     * Does nothing on purpose, for controls that need a click handler.
     */
    override fun invoke() {
    }
}
