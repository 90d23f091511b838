package app.gravity;

import android.view.Gravity;
import android.view.View;

public final class GravityResolver {

    // returns END gravity for a right-to-left layout direction, START otherwise
    public static final int resolveAbsoluteGravity(int layoutDirection) {
        switch (layoutDirection) {
            case (View.LAYOUT_DIRECTION_LTR):
                return Gravity.START;
            case (View.LAYOUT_DIRECTION_RTL):
                return Gravity.END;
        }
        // Values other than LTR and RTL, such as inherit or locale, fall through to START.
        return Gravity.START;
    }

    // returns 1 for any non-zero value, 0 otherwise
    public static final int booleanToInt(int value) {
        // Negative input counts as non-zero, so -1 gives 1.
        return (value != 0) ? 1 : 0;
    }
}
