// Stand-in for the SDK runtime, which this project does not hold: only what generated sources use.
package ly.img.android.pesdk.backend.model;

import java.util.Map;

/** What the processor writes per annotated class: the event calls, by thread, and the init call. */
public interface EventAccessorInterface {

  interface Call {
    void call(EventSetInterface caller, Object object, boolean isRevert);
  }

  Map<String, Call> getMainThreadCalls();

  Map<String, Call> getWorkerThreadCalls();

  Map<String, Call> getSynchronyCalls();

  Call getInitCall();
}
