/*
 * Gathers the result of one reverse lookup: the administrative levels from country down to
 * township as strings, a formatted address line, the single nearest street, and lists of nearby
 * places and roads. Every field is set separately through its own setter, so a partly filled
 * address can hold some levels and leave others null.
 */
package com.talvanor.map.bean.search;

import java.util.List;

/**
 * A reverse-geocoded address. A lookup that finds nothing leaves every field null.
 */
public class Address {

    private String country;
    private String province;
    private String city;
    private String district;
    private String township;
    private String formatAddress;
    /**
     * One StreetInfo rather than a list: only the nearest street is kept.
     */
    private StreetInfo streetInfo;
    /**
     * Both lists are stored as passed, not copied, and stay null when never set, which callers
     * must tell apart from an empty list.
     */
    private List<PoiInfo> poiInfoList;
    private List<RoadInfo> roadInfoList;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getTownship() {
        return township;
    }

    public void setTownship(String township) {
        this.township = township;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public void setFormatAddress(String formatAddress) {
        this.formatAddress = formatAddress;
    }

    public StreetInfo getStreetInfo() {
        return streetInfo;
    }

    public void setStreetInfo(StreetInfo streetInfo) {
        this.streetInfo = streetInfo;
    }

    public List<PoiInfo> getPoiInfoList() {
        return poiInfoList;
    }

    public void setPoiInfoList(List<PoiInfo> poiInfoList) {
        this.poiInfoList = poiInfoList;
    }

    public List<RoadInfo> getRoadInfoList() {
        return roadInfoList;
    }

    public void setRoadInfoList(List<RoadInfo> roadInfoList) {
        this.roadInfoList = roadInfoList;
    }

    @Override
    public String toString() {
        // Calls toString on the nested StreetInfo and on each list element, so the whole lookup
        // logs as one line; a part left null prints as null.
        return "Address{" +
                "country='" + country + '\'' +
                ", province='" + province + '\'' +
                ", city='" + city + '\'' +
                ", district='" + district + '\'' +
                ", township='" + township + '\'' +
                ", formatAddress='" + formatAddress + '\'' +
                ", streetInfo=" + streetInfo +
                ", poiInfoList=" + poiInfoList +
                ", roadInfoList=" + roadInfoList +
                '}';
    }
}
