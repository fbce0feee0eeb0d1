// Stand-in for Flutter's PlatformView: an Android view that Flutter shows.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    default void onFlutterViewAttached(View flutterView) {
    }

    default void onFlutterViewDetached() {
    }

    void dispose();
}
