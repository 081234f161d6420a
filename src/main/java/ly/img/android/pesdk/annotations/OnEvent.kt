package ly.img.android.pesdk.annotations

/**
 * Calls the annotated method when one of the events named in [value] is triggered. With
 * [doInitCall] it is also called once at start when one of its events has a pending init call,
 * [triggerDelay] (in milliseconds) delays the call, and [ignoreReverts] skips it on a revert.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class OnEvent(
    vararg val value: String,
    val doInitCall: Boolean = false,
    val triggerDelay: Int = 0,
    val ignoreReverts: Boolean = false
)
