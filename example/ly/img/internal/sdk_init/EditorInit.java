/*
 * Keeps the state handler given to init in a static field, where the test checks that the final
 * collection's init delivered it.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

/** SDK_INIT calls init of every class in this package with the app's state handler. */
public class EditorInit {
  public static SettingsHolderInterface stateHandler;

  public static void init(SettingsHolderInterface stateHandler) {
    EditorInit.stateHandler = stateHandler;
  }
}
