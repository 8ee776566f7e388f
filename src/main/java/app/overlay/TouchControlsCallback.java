package app.overlay;

/**
 * Only onPadState has no body, so it is the one method an implementer must write.
 */
public interface TouchControlsCallback {
  /**
   * Receives the whole pad state together: the button mask, both sticks and both triggers.
   */
  void onPadState(int buttons, int leftX, int leftY, int rightX, int rightY, int leftTrigger, int rightTrigger);
  /**
   * Default bodies let implementers handle only the pad state callback.
   */
  default void onToggled(boolean on) {}
  /**
   * Same parameters as NarutoActivity.updateEditorPanel.
   */
  default void onStatus(String name, float scale, boolean hidden, boolean isControl) {}
}
