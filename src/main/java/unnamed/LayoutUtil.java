package unnamed;

import android.view.View;

/**
 * Placement with double arguments; the same as UiUtil.setFrame.
 */
public class LayoutUtil {

    public static void setBounds(double x, double y, double w, double h, View view) {
        UiUtil.setFrame((float) x, (float) y, (float) w, (float) h, view);
    }
}
