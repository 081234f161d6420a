/*
 * Compiles the library and then the app once, before any test, into one temporary folder, and
 * keeps a class loader over both outputs; each test then loads a generated class through it and
 * drives it. Accessor calls get a Caller as the dispatcher, which records state model requests and
 * delayed callbacks instead of running them. Results are read back through the public log field of
 * Editor and Rules by reflection, since those classes exist only in that loader. The per-class
 * lifecycle lets compileLibraryThenApp be a non-static method that fills dir and app before every
 * test.
 */
package ly.img.android.processor

import java.io.File
import java.net.URLClassLoader
import javax.tools.DiagnosticCollector
import javax.tools.JavaFileObject
import javax.tools.ToolProvider
import ly.img.android.pesdk.backend.model.EventAccessorInterface
import ly.img.android.pesdk.backend.model.EventSetInterface
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * Compiles a library, then the example as the app with the library on its class path, with javac
 * in-process and no -processor flag, so the processor is found through its registration; then
 * loads what it wrote and runs it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OnEventsProcessorTest {

  /**
   * Each module gets src, classes and generated folders under it; one test reads a generated
   * source file from here.
   */
  private lateinit var dir: File
  /**
   * Its parent is the test's own loader, so the annotations and SDK interfaces resolve to the
   * test's classes and the casts to EventAccessorInterface hold.
   */
  private lateinit var app: ClassLoader

  /** Stands in for the runtime's event dispatcher and records what the generated code asks of it. */
  class Caller(private val initEvents: Set<String> = emptySet()) : EventSetInterface {
    /**
     * Every requested type, in request order; a test checks that the generated call asked for
     * CropState exactly once.
     */
    val stateModels = mutableListOf<Class<*>>()
    /**
     * Delayed calls are only recorded here, so a test can check the delay and then fire the
     * callback itself.
     */
    val timeOuts = mutableListOf<Triple<Int, Any, EventSetInterface.TimeOutCallback>>()

    override fun <T> getStateModel(type: Class<T>): T {
      stateModels += type
      // Each request builds a new instance with the no-argument constructor, which is why
      // onRotated logs an angle of 0.
      return type.getDeclaredConstructor().newInstance()
    }

    /**
     * With the default empty set no event has an init call, so an init call runs nothing.
     */
    override fun hasInitCall(event: String) = event in initEvents

    override fun setTimeOut(delay: Int, obj: Any, callback: EventSetInterface.TimeOutCallback) {
      timeOuts += Triple(delay, obj, callback)
    }
  }

  /**
   * The library is compiled alone first, so its accessor collection is a separate class that the
   * app's compilation finds on its class path.
   */
  @BeforeAll
  fun compileLibraryThenApp(@TempDir tempDir: File) {
    dir = tempDir
    // FilterInit sets a system property in its static initializer, which shows the last test
    // exactly when the class gets loaded.
    val library = compile("library", listOf(
        source("library", "lib/Filter.java", """
          package lib;
          import ly.img.android.pesdk.annotations.OnEvent;
          public class Filter {
            @OnEvent("Filter.CHANGED") void changed() {}
          }"""),
        source("library", "ly/img/internal/sdk_init/FilterInit.java", """
          package ly.img.internal.sdk_init;
          import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
          public class FilterInit {
            static { System.setProperty("FilterInit.loaded", "true"); }
            public static SettingsHolderInterface stateHandler;
            public static void init(SettingsHolderInterface stateHandler) { FilterInit.stateHandler = stateHandler; }
          }""")))
    // Rules covers the edge cases: UiThread goes to the main thread map, AnyThread to synchrony,
    // the first thread annotation wins over later ones, two methods share one event, and
    // doInitCall has no events.
    val rules = source("app", "rules/Rules.java", """
        package rules;
        import androidx.annotation.*;
        import java.util.*;
        import ly.img.android.pesdk.annotations.OnEvent;
        public class Rules {
          public final List<String> log = new ArrayList<>();
          @UiThread @OnEvent("T.UI") void ui() {}
          @AnyThread @OnEvent("T.ANY") void any() {}
          @Deprecated @WorkerThread @MainThread @OnEvent("T.FIRST") void first() {}
          @OnEvent(value = "T.REVERT", ignoreReverts = true) void skipsReverts() { log.add("skips"); }
          @OnEvent("T.REVERT") void takesReverts() { log.add("takes"); }
          @OnEvent(value = {}, doInitCall = true) void noEvents() { log.add("noEvents"); }
        }""")
    // The path is relative, so the tests must run with the project folder as the working
    // directory; every file under example is compiled.
    val example = File("example").walk().filter { it.isFile }.toList()
    val classes = listOf(library, compile("app", example + rules, library))
    app = URLClassLoader(classes.map { it.toURI().toURL() }.toTypedArray(), javaClass.classLoader)
  }

  /**
   * trimIndent strips the raw string's common indent, and the parent folders are created before
   * the file is written.
   */
  private fun source(module: String, path: String, text: String) =
      File(dir, "$module/src/$path").apply { parentFile.mkdirs(); writeText(text.trimIndent()) }

  /** Compiles [sources] into the module's classes folder, which it returns. */
  private fun compile(module: String, sources: List<File>, vararg classPath: File): File {
    val out = File(dir, "$module/classes").apply { mkdirs() }
    // Generated sources are kept through -s so a test can read the accessor's source text.
    val generated = File(dir, "$module/generated").apply { mkdirs() }
    // The given folders come first, then the test's own class path, which holds the processor, the
    // annotations and the SDK interfaces.
    val path = (classPath.map { it.path } + System.getProperty("java.class.path"))
        .joinToString(File.pathSeparator)
    val javac = ToolProvider.getSystemJavaCompiler()
    val diagnostics = DiagnosticCollector<JavaFileObject>()
    val files = javac.getStandardFileManager(null, null, null).getJavaFileObjectsFromFiles(sources)
    val options = listOf("-classpath", path, "-d", out.path, "-s", generated.path)
    // With a null writer, javac's messages go only to the collector, which the assertion prints
    // when compilation fails.
    val ok = javac.getTask(null, null, diagnostics, options, null, files).call()
    assertTrue(ok) { diagnostics.diagnostics.joinToString("\n") }
    return out
  }

  private fun accessor(className: String): EventAccessorInterface {
    val pack = className.substringBeforeLast('.')
    // For example, com.example.editor.Editor gives com.example.editor.$Editor_EventAccessor, and
    // the class needs a no-argument constructor.
    return app.loadClass("$pack.\$${className.substringAfterLast('.')}_EventAccessor")
        .getDeclaredConstructor().newInstance() as EventAccessorInterface
  }

  private fun instance(className: String) = app.loadClass(className).getDeclaredConstructor().newInstance()

  /**
   * The class is known only to the app loader, so log is read by reflection and cast unchecked.
   */
  @Suppress("UNCHECKED_CAST")
  private fun log(obj: Any) = obj.javaClass.getField("log").get(obj) as List<String>

  private fun staticField(className: String, field: String): Any? = app.loadClass(className).getField(field).get(null)

  @Test
  fun `an event calls its method with the state models it takes`() {
    val editor = instance("com.example.editor.Editor")
    val caller = Caller()
    // onRotated has no thread annotation, so its event is in the synchrony map; false means this
    // is not a revert.
    accessor("com.example.editor.Editor").synchronyCalls["CropState.ROTATED"]!!.call(caller, editor, false)
    assertEquals(listOf("rotated 0"), log(editor))
    // The expected class comes from the app loader, because a CropState loaded elsewhere would not
    // be equal.
    assertEquals(listOf(app.loadClass("com.example.editor.CropState")), caller.stateModels)
  }

  @Test
  fun `the first thread annotation chooses the map`() {
    val editor = accessor("com.example.editor.Editor")
    // CropState.ROTATED appears both here and under synchrony, because refreshPreview and
    // onRotated each take it on different threads.
    assertEquals(setOf("CropState.ROTATED", "Layer.ADDED"), editor.mainThreadCalls.keys)
    assertEquals(setOf("Layer.ADDED"), editor.workerThreadCalls.keys)
    assertEquals(setOf("CropState.ROTATED"), editor.synchronyCalls.keys)
    val rules = accessor("rules.Rules")
    assertEquals(setOf("T.UI"), rules.mainThreadCalls.keys)
    // first carries both WorkerThread and MainThread, and only the first of them counts;
    // Deprecated is not a thread annotation.
    assertEquals(setOf("T.FIRST"), rules.workerThreadCalls.keys)
    assertEquals(setOf("T.ANY", "T.REVERT"), rules.synchronyCalls.keys)
  }

  @Test
  fun `a trigger delay goes through setTimeOut and its callback calls the method`() {
    val editor = instance("com.example.editor.Editor")
    val caller = Caller()
    val call = accessor("com.example.editor.Editor").workerThreadCalls["Layer.ADDED"]!!
    // On a revert, ignoreReverts stops the call before any time-out is set.
    call.call(caller, editor, true)
    assertEquals(0, caller.timeOuts.size)
    // The method does not run yet; only the 100 ms time-out with the editor as its object is
    // recorded.
    call.call(caller, editor, false)
    val (delay, obj, callback) = caller.timeOuts.single()
    assertEquals(100, delay)
    assertSame(editor, obj)
    assertEquals(emptyList<String>(), log(editor))
    // Firing the recorded callback is what finally runs saveHistory.
    callback.onTimeOut(caller, obj)
    assertEquals(listOf("history"), log(editor))
  }

  @Test
  fun `ignoreReverts skips only its own method on a revert`() {
    val rules = instance("rules.Rules")
    val call = accessor("rules.Rules").synchronyCalls["T.REVERT"]!!
    // On a revert only takesReverts runs, even though both methods share the event.
    call.call(Caller(), rules, true)
    assertEquals(listOf("takes"), log(rules))
    call.call(Caller(), rules, false)
    // The second call runs both methods, skipsReverts first, matching their order in Rules.
    assertEquals(listOf("takes", "skips", "takes"), log(rules))
  }

  @Test
  fun `the init call runs a method only when one of its events has an init call`() {
    val editor = instance("com.example.editor.Editor")
    val initCall = accessor("com.example.editor.Editor").initCall
    // Filter.CHANGED is not an event of any Editor method with doInitCall, so nothing runs.
    initCall.call(Caller(setOf("Filter.CHANGED")), editor, false)
    assertEquals(emptyList<String>(), log(editor))
    // Layer.ADDED belongs to refreshPreview, which has doInitCall; saveHistory shares the event
    // but lacks it. runOnMainThread runs at once here, so the log is filled before the assertion.
    initCall.call(Caller(setOf("Layer.ADDED")), editor, false)
    assertEquals(listOf("preview"), log(editor))
    val source = File(dir, "app/generated/com/example/editor/\$Editor_EventAccessor.java").readText()
    assertTrue(source.contains("ThreadUtils.runOnMainThread")) { source }

    val rules = instance("rules.Rules")
    // Even with init calls pending on every event, nothing runs: only noEvents has doInitCall, and
    // it has no events to match.
    accessor("rules.Rules").initCall.call(Caller(setOf("T.UI", "T.ANY", "T.FIRST", "T.REVERT")), rules, false)
    assertEquals(emptyList<String>(), log(rules))
  }

  @Test
  fun `the collection maps each class of the compilation to its accessor`() {
    // The collection's name ends with the MD5 of each class name in this compilation followed by a
    // newline, in this order; lib.Filter belongs to the library's own compilation.
    val id = "com.example.editor.Editor\nrules.Rules\n".toMD5Hash()
    @Suppress("UNCHECKED_CAST")
    val collection = staticField("ly.img.autogenerated.sdk_event_accessors.AccessorCollection_$id",
        "eventWrapper") as Map<Class<*>, EventAccessorInterface>
    // The map is compared by class names, as Class keys from the app loader would not match names
    // directly.
    assertEquals(mapOf("com.example.editor.Editor" to "com.example.editor.\$Editor_EventAccessor",
        "rules.Rules" to "rules.\$Rules_EventAccessor"),
        collection.entries.associate { (type, accessor) -> type.name to accessor.javaClass.name })
  }

  @Test
  fun `the final collection joins the library's accessors and init classes with the app's`() {
    @Suppress("UNCHECKED_CAST")
    val accessors = staticField("ly.img.android.sdk.IMGLYEventAccessors", "typedEventWrapper")
        as Map<Class<*>, EventAccessorInterface>
    // The final collection holds the library's Filter next to the app's classes, so it joins both
    // compilations' collections.
    assertEquals(setOf("lib.Filter", "com.example.editor.Editor", "rules.Rules"), accessors.keys.map { it.name }.toSet())

    val imglyEventAccessors = app.loadClass("ly.img.android.sdk.IMGLYEventAccessors")
    // FilterInit must not have been loaded before; no earlier step touches it, and staticField
    // below loads it only afterwards.
    assertNull(System.getProperty("FilterInit.loaded"))
    // Calling initUiStatePanels is what loads FilterInit, and the property set by its static
    // initializer proves it.
    imglyEventAccessors.getMethod("initUiStatePanels").invoke(null)
    assertEquals("true", System.getProperty("FilterInit.loaded"))

    val holder = object : SettingsHolderInterface {}
    // init takes an Object and hands it to the init class of both the library and the app.
    imglyEventAccessors.getMethod("init", Any::class.java).invoke(null, holder)
    assertSame(holder, staticField("ly.img.internal.sdk_init.FilterInit", "stateHandler"))
    assertSame(holder, staticField("ly.img.internal.sdk_init.EditorInit", "stateHandler"))
  }
}
