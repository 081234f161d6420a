// Stand-in for the SDK runtime, which this project does not hold: only what generated sources use.
package ly.img.android.pesdk.utils;

public class ThreadUtils {

  public interface MainThreadRunnable extends Runnable {
  }

  /** There is no Android main thread here, so the runnable runs at once on the calling thread. */
  public static void runOnMainThread(MainThreadRunnable runnable) {
    runnable.run();
  }
}
