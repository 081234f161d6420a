/*
 * Generates Java source at compile time for classes whose methods carry @OnEvent, making for each
 * such class a "$Name_EventAccessor" that dispatches named events to those methods. process first
 * walks every annotated method. It builds Java snippets into accessorMap, keyed by declaring class
 * and then by an event-and-thread key, while processedElements records the methods so each
 * generated file names its originating elements. It then writes one accessor per class and one
 * hash-named collection class mapping each class to its accessor. When an element carries
 * @FinalEventCollection in the round, it also writes SDK_INIT, SDK_INIT_UI_STATE and
 * IMGLYEventAccessors, which join the classes found in the two fixed packages.
 */
package ly.img.android.processor

import com.sun.jdi.InternalException
import java.io.IOException
import java.util.HashSet
import java.util.TreeMap
import javax.annotation.processing.AbstractProcessor
import javax.annotation.processing.Filer
import javax.annotation.processing.ProcessingEnvironment
import javax.annotation.processing.RoundEnvironment
import javax.annotation.processing.SupportedAnnotationTypes
import javax.annotation.processing.SupportedSourceVersion
import javax.lang.model.SourceVersion
import javax.lang.model.element.Element
import javax.lang.model.element.ExecutableElement
import javax.lang.model.element.TypeElement
import javax.lang.model.util.ElementFilter
import ly.img.android.pesdk.annotations.FinalEventCollection
import ly.img.android.pesdk.annotations.OnEvent
import org.intellij.lang.annotations.Language

@SupportedAnnotationTypes("ly.img.android.pesdk.annotations.OnEvent", "ly.img.android.pesdk.annotations.FinalEventCollection")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
class OnEventsProcessor : AbstractProcessor() {

  /**
   * Assigned in init, which the processing framework calls before process; writeClassFile depends
   * on it.
   */
  private lateinit var filer: Filer

  @Synchronized
  override fun init(processingEnv: ProcessingEnvironment) {
    super.init(processingEnv)

    filer = processingEnv.filer
  }

  /**
   * Declares the Gradle option for an aggregating incremental processor, which fits with every
   * generated file naming the annotated methods as originating elements.
   */
  override fun getSupportedOptions(): Set<String> {
    return setOf("org.gradle.annotation.processing.aggregation")
  }


  /**
   * Accumulates generated Java for one key of a class's accessor map; new snippets are appended to
   * methodSource, so several methods bound to the same event end up as consecutive statements in
   * one lambda, in the order the round yields them.
   */
  private class AccessorValues {
    @Language("JAVA")
    var methodName = ""
    @Language("JAVA")
    var methodSource = ""

  }

  inner class Config(element: ExecutableElement) {
    var triggerDelay: Int
    var doInitCall: Boolean
    var ignoreReverts: Boolean
    var eventNames: MutableList<String>

    init {
      val onEvent = element.getAnnotation(OnEvent::class.java)
      eventNames = mutableListOf(*onEvent.value)
      doInitCall = onEvent.doInitCall
      triggerDelay = onEvent.triggerDelay
      ignoreReverts = onEvent.ignoreReverts
    }

  }

  /**
   * The first matching annotation in declaration order wins; AnyThread and methods with no match
   * both give Synchrony, and UiThread is treated like MainThread.
   */
  private fun getElementThreadTypeByAnnotation(elem: Element): ThreadType {
    for (annotation in elem.annotationMirrors) {
      when (annotation.annotationType.toString()) {
        "androidx.annotation.WorkerThread" -> return ThreadType.WorkerThread
        "androidx.annotation.AnyThread" -> return ThreadType.Synchrony
        "androidx.annotation.MainThread" -> return ThreadType.MainThread
        "androidx.annotation.UiThread" -> return ThreadType.MainThread
      }
    }

    return ThreadType.Synchrony
  }

  /**
   * Runs once per round and returns true, claiming both annotation types; the maps below are
   * local, so each call only sees methods annotated in that round.
   */
  override fun process(set: MutableSet<out TypeElement>,
                       roundEnvironment: RoundEnvironment): Boolean {

    // TreeMaps keep classes and keys sorted, so generated code and the collection class's hash
    // input follow sorted order on every build.
    val accessorMap = TreeMap<String, TreeMap<String, AccessorValues>>()
    val processedElements = TreeMap<String, HashSet<Element>>()

    // methodsIn drops any annotated element that is not a method.
    val executableElements = roundEnvironment
        .getElementsAnnotatedWith(OnEvent::class.java)
        .let { ElementFilter.methodsIn(it) }

    for (annotatedMethod: ExecutableElement in executableElements) {
      val declaringClass = (annotatedMethod.enclosingElement as TypeElement)
          .qualifiedName.toString()

      val threadType = getElementThreadTypeByAnnotation(annotatedMethod)

      val accessorValuesMap = accessorMap
          .getOrPut(declaringClass) { TreeMap() }

      val config = Config(annotatedMethod)

      // Every parameter is resolved by type from the caller: a method foo(A a, B b) becomes
      // "object.foo(caller.getStateModel(A.class), caller.getStateModel(B.class));".
      val parameters = annotatedMethod.parameters
          .joinToString(", ") { "caller.getStateModel(${it.asType()}.class)" }
      var methodCall = "object.${annotatedMethod.simpleName}($parameters);"

      // With a delay, the real call moves into a static TimeOutCallback field named after the
      // method, and every later use of methodCall (event and init) schedules that field through
      // setTimeOut instead of calling directly.
      if (config.triggerDelay > 0) {
        val values = accessorValuesMap.getOrPut("Variables") { AccessorValues() }
        values.methodSource += """
                |    private final static EventSetInterface.TimeOutCallback ${annotatedMethod.simpleName} = (caller, rawObject) -> {     
                |       final $declaringClass object = ($declaringClass) rawObject;
                |       $methodCall
                |    };
                """

        methodCall = """
                |               caller.setTimeOut(${config.triggerDelay}, object, ${annotatedMethod.simpleName});
                """

      }

      val revertEvents = HashSet<String>()

      for (event in config.eventNames) {

        // Keys join the event with the thread type's interfaceName, so one event under different
        // thread types gets separate lambdas; the writer recovers the event with
        // substringBeforeLast("."), which keeps dots inside event names.
        val values = accessorValuesMap
            .getOrPut("$event.${threadType.interfaceName}") { AccessorValues() }
        values.methodName = "\$callEvent_${event.replace('.', '_')}${threadType.suffixName}"

        // isRevert is the third parameter of the generated Call lambda, so with ignoreReverts the
        // method is skipped only for revert dispatches.
        values.methodSource += when {
          config.ignoreReverts -> """if (!isRevert) {
    $methodCall }"""
          else -> methodCall
        }

      }

      // Init calls of all methods in a class share the single "initCalls" snippet; each runs only
      // if the caller reports an init call for one of its events, e.g. events "a" and "b" give
      // caller.hasInitCall("a") || caller.hasInitCall("b").
      if (config.doInitCall) {

        if (config.eventNames.isNotEmpty()) {
          val values = accessorValuesMap
              .getOrPut("initCalls") { AccessorValues() }

          val hasInitCalls = config.eventNames.joinToString(" || ") {
            "caller.hasInitCall(\"$it\")"
          }

          // Only MainThread methods are posted to the main thread; WorkerThread and Synchrony
          // methods are called inline from the init call.
          val body = when (threadType) {
            ThreadType.MainThread-> """
                |               ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                |                   @Override
                |                   public void run() {
                |                      $methodCall      
                |                   }
                |               });
                    """
            ThreadType.WorkerThread -> """
                |               $methodCall
                    """
            ThreadType.Synchrony -> """
                |               $methodCall
                    """
          }

          values.methodSource += """
                |        if ($hasInitCalls) {
                $body
                |        }"""

        }

      }

      for (event in revertEvents) {
        val values = accessorValuesMap
            .getOrPut("$event.${ThreadType.Synchrony.interfaceName}") { AccessorValues() }
        values.methodName =
            "\$callEvent_${event.substringBefore(".").replace('.', '_')}${ThreadType.Synchrony.suffixName}"
        values.methodSource += methodCall

      }

      // Records the method as an originating element of its class's accessor and of the collection
      // class.
      processedElements.getOrPut(declaringClass) { HashSet() }
          .add(annotatedMethod)
    }


    for ((declaringClass, accessorValuesMap) in accessorMap) {

      val className = parseClassName(declaringClass)
      val packageName = parsePackageName(declaringClass)
      // For "ly.img.Foo" this gives class "$Foo_EventAccessor" in package "ly.img".
      val accessorClassName = "\$${className}_EventAccessor"

      // These two keys hold field declarations and the init body rather than events, so they stay
      // out of the per-thread maps.
      val accessorEvents: List<String> = accessorValuesMap.keys
          .filter { it != "initCalls" && it != "Variables" }

      // Both maps are filled together in the loop above, so every class in accessorMap has
      // elements here.
      val elementsSet = processedElements[declaringClass]
          ?: throw InternalException(
          "No ProcessedElements for $declaringClass so $accessorClassName should not be created.")

      val elements = elementsSet.toTypedArray()


      // The accessor gets one static TreeMap per ThreadType, filled in a static block with
      // event-name-to-Call lambdas, a getter for each, and one initCall; each lambda casts
      // rawObject to the simple class name, which resolves because the accessor sits in the same
      // package.
      writeClassFile(
          "$packageName.$accessorClassName",
          """
                |package $packageName;
                |
                |import java.util.TreeMap;
                |import java.util.Map;
                |
                |import androidx.annotation.NonNull;
                |
                |import ly.img.android.pesdk.utils.ThreadUtils;
                |import ly.img.android.pesdk.backend.model.EventSetInterface;
                |import ly.img.android.pesdk.backend.model.EventAccessorInterface;
                |
                |public class $accessorClassName implements EventAccessorInterface {
                |
                |    ${accessorValuesMap["Variables"]?.methodSource ?: ""}
                |
""" +

              ThreadType.values().joinToString(separator = "") { type ->

                """
                |    private static final TreeMap<String, Call> ${type.id}Calls = new TreeMap<>();
                |    @NonNull @Override public Map<String, Call> get${type.id.cap()}Calls() { return ${type.id}Calls; }
                |    static {
    """ +
                    accessorEvents
                        .filter { it.endsWith('.' + type.interfaceName) }
                        .joinToString(separator = "") {
                          """
                |        ${type.id}Calls.put("${it.substringBeforeLast(".")}", (caller, rawObject, isRevert) -> {
                |               final $className object = ($className) rawObject;
                |               ${accessorValuesMap[it]?.methodSource ?: ""}
                |        });
    """
                        } +
                    """
                |    };
"""
              } +

              """
                |
                |    private static Call initCall = (caller, rawObject, isRevert) -> {
                |        final $className object = ($className) rawObject;
                |        ${accessorValuesMap["initCalls"]?.methodSource ?: ""}
                |    };
                |    @NonNull @Override public Call getInitCall() { return initCall; }
                | 
                |}
                |""",
          *elements
      )
    }


    // Returns the collection's qualified name, or null when this round saw no @OnEvent method.
    val latestEventCollector = createEventCollectionClass(accessorMap, processedElements)

    val finalEventCollection = roundEnvironment.getElementsAnnotatedWith(FinalEventCollection::class.java)
    // Only when some element carries @FinalEventCollection in this round are the three aggregate
    // classes written.
    if (finalEventCollection.isNotEmpty()) {
      // Reads the classes already visible in the two fixed packages, which can include ones from
      // earlier rounds or the classpath; the collection written in this round is added separately
      // through latestEventCollector.
      val accessorCollections = processingEnv
          .elementUtils
          .getPackageElement(ACCESSOR_COLLECTION_PACKAGE)
          ?.enclosedElements
          ?: emptyList()

      val initClasses: List<Element> = processingEnv
          .elementUtils
          .getPackageElement(INIT_COLLECTION_PACKAGE)
          ?.enclosedElements
          ?: emptyList()


      // SDK_INIT casts its argument to SettingsHolderInterface and calls a static
      // init(stateHandler) on every class found in the init package.
      run {
        writeClassFile("$INIT_COLLECTION_PACKAGE.SDK_INIT",
            ("""
           |package $INIT_COLLECTION_PACKAGE;
           |
           |import java.util.TreeMap;
           |import ly.img.android.pesdk.backend.model.EventAccessorInterface;
           |import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
           |public class SDK_INIT {
           |    public static void init(Object object) {
           |        SettingsHolderInterface stateHandler = (SettingsHolderInterface) object;
""" +

                initClasses.joinToString("") {
                  """
           |        ${it.simpleName}.init(stateHandler);
"""
                } +
                """
           |     }
           |}
            """).trimIndent(),
            *initClasses.toTypedArray()
        )
      }

      // forceInit loads each init class with initialize set to true, which runs its static
      // initializers; a ClassNotFoundException is swallowed.
      run {
        writeClassFile("$INIT_COLLECTION_PACKAGE.SDK_INIT_UI_STATE",
            ("""
           |package $INIT_COLLECTION_PACKAGE;
           |
           |public class SDK_INIT_UI_STATE {
           |    public static void init() {
""" +

                initClasses.joinToString("") {
                  """
           |        forceInit(${it.simpleName}.class);
"""
                } +
                """
           |    }
           |
           |    private static <T> void forceInit(Class<T> klass) {
           |        try {
           |            Class.forName(klass.getName(), true, klass.getClassLoader());
           |        } catch (ClassNotFoundException e) {
           |        }
           |    }
           |}
            """).trimIndent(),
            *initClasses.toTypedArray()
        )
      }

      run {

        // eventWrapper is exposed as Object and typedEventWrapper is the same map cast back; the
        // static block fills it from each collection, and for a class present in two collections
        // the later putAll wins.
        writeClassFile("ly.img.android.sdk.IMGLYEventAccessors",
            ("""
           |package ly.img.android.sdk;
           |
           |import java.util.HashMap;
           |import ly.img.android.pesdk.backend.model.EventAccessorInterface;
           |public class IMGLYEventAccessors {
           |    public static Object eventWrapper = new HashMap<Class<?>, EventAccessorInterface>();
           |    public static HashMap<Class<?>, EventAccessorInterface> typedEventWrapper = (HashMap<Class<?>, EventAccessorInterface>) eventWrapper;
           |    static {
""" +

                accessorCollections
                    .joinToString("") {
                      """
           |        typedEventWrapper.putAll(${it}.eventWrapper);
"""
                    } +
                (if (latestEventCollector != null) """
           |        typedEventWrapper.putAll(${latestEventCollector}.eventWrapper);
""" else "") +
                """ 
           |    }
           |    public static void init(Object object) {
           |        $INIT_COLLECTION_PACKAGE.SDK_INIT.init(object);
           |    }
           |
           |    public static void initUiStatePanels() {
           |        $INIT_COLLECTION_PACKAGE.SDK_INIT_UI_STATE.init();
           |    }
           |}
            """).trimIndent(),
            *accessorCollections.toTypedArray())
      }
    }
    return true
  }

  /**
   * Writes a class whose static block maps each declaring class to a new instance of its accessor.
   */
  private fun createEventCollectionClass(
      accessorMap: TreeMap<String, TreeMap<String, AccessorValues>>,
      potentialElements: Map<String, Set<Element>>
  ): String? {
    if (accessorMap.isEmpty()) return null
    val declaringClasses = accessorMap.keys

    // For keys "a.B" and "c.D" the hash input is "a.B\nc.D\n"; full names go in, in sorted
    // order.
    val id = declaringClasses.joinToString("") { it + '\n' }.toMD5Hash()

    // The name depends only on the sorted set of class names, so different sets from other rounds
    // or modules get separate classes in the shared package.
    val className = "AccessorCollection_$id"

    // Classes missing from potentialElements fall back to the shared empty set and add no
    // originating elements.
    val elements = declaringClasses
        .map { potentialElements[it] ?: emptyElementSet }
        .flatten()
        .toTypedArray()

    val accessorCollections = "$ACCESSOR_COLLECTION_PACKAGE.$className"
    val mapper = declaringClasses.joinToString(separator = "") {
      """
               |        eventWrapper.put(${it}.class, new ${parsePackageName(it)}.${'$'}${parseClassName(it)}_EventAccessor());
"""
    }

    writeClassFile(accessorCollections,
        ("""
               |package $ACCESSOR_COLLECTION_PACKAGE;
               |import java.util.HashMap;
               |import ly.img.android.pesdk.backend.model.EventAccessorInterface;
               |public class $className {
               |    public static HashMap<Class<?>, EventAccessorInterface> eventWrapper = new HashMap<Class<?>, EventAccessorInterface>();
               |    static {
""" +
            mapper +
            """
               |    }
               |}
            """).trimIndent(), *elements)

    return accessorCollections
  }


  /**
   * Takes the last dot-separated segment, then the part after the first "$" if there is one:
   * "a.b.Foo" gives "Foo", "a.b.Outer$Inner" gives "Inner"; empty segments from trailing dots are
   * dropped first.
   */
  private fun parseClassName(classPath: String): String {
    return classPath.split(".")
        .dropLastWhile { it.isEmpty() }
        .let { it.get(it.size - 1) }
        .substringAfter("$")
  }

  /**
   * Joins all segments but the last: "a.b.Foo" gives "a.b", and a name without a dot gives "".
   */
  private fun parsePackageName(classPath: String): String {
    val pack = classPath.split(".").dropLastWhile { it.isEmpty() }
    var packageName = ""
    for (i in 0..pack.size - 2) {
      packageName += (if (i == 0) pack[i] else "." + pack[i])
    }

    return packageName
  }

  /**
   * Passes the elements as originating elements when there are any, so incremental builds can
   * relate each output to its inputs.
   */
  private fun writeClassFile(
      className: String,
      @Language(value = "JAVA") source: String,
      vararg elements: Element
  ) {
    // createSourceFile throws FilerException, an IOException, when a name is created twice in one
    // run, so a repeated file is skipped silently.
    try {
      val javaFile = if (elements.isEmpty())
        filer.createSourceFile(className)
      else
        filer.createSourceFile(className, *elements)
      // trimMargin strips leading whitespace up to '|' on each line that has one and drops a blank
      // first and last line; lines without '|' stay unchanged.
      javaFile.openWriter().use {
        it.write(source.trimMargin())
      }
    } catch (e: IOException) {
      // Write errors are ignored.
    }
  }


  companion object {
    const val INIT_COLLECTION_PACKAGE = "ly.img.internal.sdk_init"
    const val ACCESSOR_COLLECTION_PACKAGE = "ly.img.autogenerated.sdk_event_accessors"
    /**
     * Read-only fallback used by createEventCollectionClass for classes without recorded elements.
     */
    val emptyElementSet = hashSetOf<Element>()
  }
}
