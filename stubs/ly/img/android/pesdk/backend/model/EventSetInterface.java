// Stand-in for the SDK runtime, which this project does not hold: only what generated sources use.
// Its implementation is the runtime's event dispatcher, which hands itself in as the caller.
package ly.img.android.pesdk.backend.model;

public interface EventSetInterface {

  interface TimeOutCallback {
    void onTimeOut(EventSetInterface caller, Object object);
  }

  <T> T getStateModel(Class<T> type);

  boolean hasInitCall(String event);

  void setTimeOut(int delay, Object object, TimeOutCallback callback);
}
