package ly.img.android.pesdk.annotations

/**
 * Marks the class of the final module: the compilation that sees it writes SDK_INIT,
 * SDK_INIT_UI_STATE and IMGLYEventAccessors over every event accessor collection on its class path.
 */
@Target(AnnotationTarget.CLASS)
annotation class FinalEventCollection
