/*
 * Fills the TextView's text with a white-to-cream-to-red top-to-bottom gradient, sized to its
 * current height, each time its layout changes.
 */
package app.overlay;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.View;
import android.widget.TextView;

/** Re-applies a vertical gradient to a TextView once its size is known. */
public final class TextGradientListener implements View.OnLayoutChangeListener {
    public final TextView textView;

    public TextGradientListener(TextView textView) {
        this.textView = textView;
    }

    @Override public final void onLayoutChange(View v, int l, int t, int r, int b,
               int ol, int ot, int orr, int ob) {
            // This uses the view's own height rather than the layout bounds passed in, so the red
            // stop always falls at the bottom edge.
            textView.getPaint().setShader(new LinearGradient(0, 0, 0, textView.getHeight(),
                    new int[]{0xFFFFFFFF, 0xFFF5E6C4, 0xFFC0392B},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            // Replacing the shader does not redraw by itself, so invalidate shows the new
            // gradient.
            textView.invalidate();
        }
}
