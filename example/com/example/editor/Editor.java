/*
 * Records in log which annotated method the generated accessor called, so tests can check dispatch
 * by the log's contents and order.
 */
package com.example.editor;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;
import java.util.ArrayList;
import java.util.List;
import ly.img.android.pesdk.annotations.FinalEventCollection;
import ly.img.android.pesdk.annotations.OnEvent;

/** The processor writes $Editor_EventAccessor for it, and, as it is the final collection, SDK_INIT and IMGLYEventAccessors. */
@FinalEventCollection
public class Editor {
  public final List<String> log = new ArrayList<>();

  @OnEvent("CropState.ROTATED")
  void onRotated(CropState crop) {
    log.add("rotated " + crop.angle);
  }

  /**
   * Being on the main thread, both its events land in the mainThread map, and doInitCall lets the
   * init call run it through runOnMainThread.
   */
  @MainThread
  @OnEvent(value = {"CropState.ROTATED", "Layer.ADDED"}, doInitCall = true)
  void refreshPreview() {
    log.add("preview");
  }

  /**
   * The 100 ms delay sends each call through setTimeOut, and with ignoreReverts a revert call does
   * nothing at all.
   */
  @WorkerThread
  @OnEvent(value = "Layer.ADDED", triggerDelay = 100, ignoreReverts = true)
  void saveHistory() {
    log.add("history");
  }
}
