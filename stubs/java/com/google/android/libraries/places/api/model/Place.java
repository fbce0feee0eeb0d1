// Stand-in for the Places SDK's Place (com.google.android.libraries.places:places): a found place,
// holding only the fields the request asked for (the others are null, as on Google's).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    public enum Field {
        NAME, LAT_LNG, ADDRESS
    }

    private final String name;
    private final String address;
    private final LatLng latLng;

    /** Made by the stand-in PlacesClient. */
    public Place(String name, String address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    @Override
    public String toString() {
        return "Place{name=" + name + ", address=" + address + ", latLng=" + latLng + "}";
    }
}
