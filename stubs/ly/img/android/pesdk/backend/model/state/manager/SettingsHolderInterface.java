// Stand-in for the SDK runtime, which this project does not hold: only what generated sources use.
package ly.img.android.pesdk.backend.model.state.manager;

/** The state handler that SDK_INIT hands to each init class; nothing is called on it here. */
public interface SettingsHolderInterface {
}
