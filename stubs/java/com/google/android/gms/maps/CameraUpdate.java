// Stand-in for Google Maps' CameraUpdate (com.google.android.gms:play-services-maps): a camera move,
// worked out from the current camera and the map's size when the map applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition from, int width, int height, float density);
    }

    final Move move;
    private final String description;

    CameraUpdate(String description, Move move) {
        this.description = description;
        this.move = move;
    }

    @Override
    public String toString() {
        return description;
    }
}
