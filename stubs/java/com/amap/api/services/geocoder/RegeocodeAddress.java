// Stand-in for AMap's RegeocodeAddress (com.amap.api.services.geocoder): the address of the place
// nearest to the point; every field null when no place is within the radius.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class RegeocodeAddress {
    String country;
    String province;
    String city;
    String district;
    String township;
    String formatAddress;
    StreetNumber streetNumber;
    final List<PoiItem> pois = new ArrayList<>();
    final List<RegeocodeRoad> roads = new ArrayList<>();

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getTownship() {
        return township;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public StreetNumber getStreetNumber() {
        return streetNumber;
    }

    public List<PoiItem> getPois() {
        return pois;
    }

    public List<RegeocodeRoad> getRoads() {
        return roads;
    }
}
