/*
 * Keeps the activity's root view clear of the system bars, keyboard and display cutout by padding
 * it with their insets, and from API 33 sends back gestures to the given Runnable.
 */
package net.obtavik.panel;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

final class Insets {

    private Insets() {
    }

    static void setup(Activity activity, View root, Runnable back) {
        // Below API 35 both bars get the same opaque color.
        if (Build.VERSION.SDK_INT < 35) {
            activity.getWindow().setStatusBarColor(0xFF0C2236);
            activity.getWindow().setNavigationBarColor(0xFF0C2236);
        }
        // Returning consumed insets stops child views from applying the same padding a second
        // time.
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                if (Build.VERSION.SDK_INT >= 30) {
                    android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    return WindowInsets.CONSUMED;
                }
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                return insets.consumeSystemWindowInsets();
            }
        });
        // Requests a fresh inset pass so the padding applies even if insets were already
        // dispatched.
        root.requestApplyInsets();
        if (Build.VERSION.SDK_INT >= 33) {
            Back33.register(activity, back);
        }
    }

    static final class Back33 {
        private Back33() {
        }

        /**
         * At PRIORITY_DEFAULT this callback takes the back gesture for the window, so back.run()
         * alone decides what back does.
         */
        static void register(Activity activity, final Runnable back) {
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                public void onBackInvoked() {
                    back.run();
                }
            });
        }
    }
}
