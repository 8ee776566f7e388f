package app.overlay;

public interface MediaCallback {
  /**
   * Receives one sample of all device metrics together.
   */
  void onMetrics(int bat, int ram, int fps, int cpu, int gpu, int temp, int disk);
  /**
   * Default bodies let implementers handle only the metrics callback.
   */
  default void onToggled(boolean on) {}
  default void onStatus(String text, float fontWeight, boolean fontMono, boolean fontMtp) {}
}
