/*
 * Int-coded helpers for a screen type with three values: 1, 2 and 3 map to "PICKER", "MANAGE" and
 * "EDITOR" and back, and other codes are rejected. toOrdinal turns the 1-based code into a 0-based
 * index. A static table of 1 to 17 can be copied, and applyIconTint tints an ImageView with the
 * theme icon colour.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.widget.ImageView;

import app.theme.ThemeColors;

public abstract class ScreenEnumUtil {

    public static final int[] ordinals;

    static {
        // Slot k holds k + 1, so ordinals[0] is 1 and ordinals[16] is 17.
        int[] iArr = new int[17];
        for (int i = 1; i < 18; i++) {
            int i2 = i - 1;
            iArr[i2] = i;
        }
        ordinals = iArr;
    }

    public static boolean matchesCase(int i, int i2) {
        // A code of 0 throws NullPointerException; any other code is compared directly.
        if (i != 0) {
            return i == i2;
        }
        throw null;
    }

    public static void applyIconTint(ThemeColors themeColors, ImageView imageView) {
        imageView.setImageTintList(ColorStateList.valueOf(themeColors.iconColor()));
    }

    public static String screenName(int i) {
        if (i != 1) {
            if (i == 2) {
                return "MANAGE";
            }
            if (i == 3) {
                return "EDITOR";
            }
            // Any code other than 1, 2 or 3 throws NullPointerException.
            throw null;
        }
        return "PICKER";
    }

    public static int toOrdinal(int i) {
        if (i != 0) {
            return i - 1;
        }
        throw null;
    }

    public static int screenFromName(String str) {
        if (str != null) {
            if (str.equals("PICKER")) {
                return 1;
            }
            if (str.equals("MANAGE")) {
                return 2;
            }
            if (str.equals("EDITOR")) {
                return 3;
            }
            // An unknown name throws IllegalArgumentException and a null name throws
            // NullPointerException.
            throw new IllegalArgumentException("No enum constant co.renbevio.android.activities.wm_TagDialogFragment.Screen.".concat(str));
        }
        throw new NullPointerException("Name is null");
    }

    public static int[] copyOrdinals(int i) {
        // Returns the first i entries; a negative i throws NegativeArraySizeException and an i
        // above 17 makes System.arraycopy throw.
        int[] iArr = new int[i];
        System.arraycopy(ordinals, 0, iArr, 0, i);
        return iArr;
    }
}
