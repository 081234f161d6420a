/*
 * Lists the three thread kinds into which a generated accessor splits its event maps; each
 * constant's strings are joined into the generated map, getter, key and method names.
 */
package ly.img.android.processor

/**
 * The thread an event method is called on. [id] names the generated `<id>Calls` map and its
 * getter, [interfaceName] ends the accessor key `<event>.<interfaceName>`, and [suffixName] ends
 * the `$callEvent_<event><suffixName>` name.
 */
enum class ThreadType(val id: String, val interfaceName: String, val suffixName: String) {
  MainThread("mainThread", "MainThread", "_MainThread"),
  WorkerThread("workerThread", "WorkerThread", "_WorkerThread"),
  Synchrony("synchrony", "Synchrony", "_Synchrony")
}
