package com.talvanor.example;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The platform Geocoder as the host plays it: every instance answers the addresses last given
 * (Robolectric's own shadow keeps one answer per instance, which the Geocoders the plugins make
 * never see). Used with @Config(shadows = HostGeocoder.class).
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    /**
     * Volatile because it is set on the test thread and read on whatever thread a plugin geocodes
     * from.
     */
    private static volatile List<Address> addresses = Collections.emptyList();

    public static void setAddresses(List<Address> answer) {
        // Copied, so later changes to the caller's list do not change the answer.
        addresses = new ArrayList<>(answer);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> answer = addresses;
        // At most maxResults, in the order given. A new list each time, so callers cannot alter
        // the stored answer.
        return new ArrayList<>(answer.subList(0, Math.min(maxResults, answer.size())));
    }
}
