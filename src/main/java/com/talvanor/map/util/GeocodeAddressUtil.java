/*
 * Reverse geocodes a list of positions on a background executor and reports the results in one
 * batch through IGeocodeSearchListener, using either the AMap search service or the platform
 * Geocoder. Both paths add exactly one Address per position, and an empty Address when a lookup
 * fails or finds nothing, so index i of the result belongs to position i. The two convert
 * overloads map each provider's result onto the shared Address, StreetInfo, RoadInfo and PoiInfo
 * beans. init must run before any lookup, because both paths build their search objects from the
 * stored context.
 */
package com.talvanor.map.util;

import android.content.Context;
import android.location.Geocoder;
import android.text.TextUtils;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeRoad;
import com.talvanor.map.bean.Position;
import com.talvanor.map.bean.search.Address;
import com.talvanor.map.bean.search.PoiInfo;
import com.talvanor.map.bean.search.RoadInfo;
import com.talvanor.map.bean.search.StreetInfo;
import com.talvanor.map.interfaces.IGeocodeSearchListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * @className GeocodeAddressUtil
 * @desc 逆编码回调
 */
public class GeocodeAddressUtil {

    /**
     * Set by init and read on the executor thread whenever a GeocodeSearch or Geocoder is created.
     */
    private static Context context;

    public static void init(Context context){
        GeocodeAddressUtil.context = context.getApplicationContext();
    }

    /**
     * 通过高德逆编码地址
     * @param positions positions
     * @param listener listener
     */
    public static void getAmapRegeocodeAddresses(List<Position> positions, IGeocodeSearchListener listener){
        // The work runs through ThreadPools.executeSingle, so the listener is called from that
        // executor, not from the caller's thread.
        ThreadPools.executeSingle(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> addressList = new ArrayList<>();
                    GeocodeSearch geocodeSearch = new GeocodeSearch(context);
                    // An empty input list is answered at once with an empty list.
                    if(positions.isEmpty() && listener != null){
                        listener.onRegeocodeAddress(addressList);
                    }
                    for (Position position: positions){
                        // Each point is queried with a search radius of 1000 and coordinate type
                        // "gps".
                        RegeocodeQuery regeocodeQuery = new RegeocodeQuery(new LatLonPoint(position.getLatitude(), position.getLongitude()), 1000, "gps");
                        // The "all" extension asks for the extended result, which carries the POI
                        // and road lists that convert copies.
                        regeocodeQuery.setExtensions("all");
                        try {
                            // Each call is a blocking lookup made one at a time, so n positions
                            // take n sequential requests before the listener fires.
                            RegeocodeAddress regeocodeAddress = geocodeSearch.getFromLocation(regeocodeQuery);
                            addressList.add(convert(regeocodeAddress));
                        } catch (AMapException e) {
                            e.printStackTrace();
                            addressList.add(new Address());
                        }
                        // Fires once, after the last position, because the list grows by exactly
                        // one per position.
                        if(addressList.size() == positions.size()){
                            if(listener != null){
                                listener.onRegeocodeAddress(addressList);
                            }
                        }
                    }
                } catch (AMapException e) {
                    e.printStackTrace();
                    // Without a search each position gets an empty address, as a failed lookup does.
                    List<Address> addressList = new ArrayList<>();
                    for (Position position: positions){
                        addressList.add(new Address());
                    }
                    if(listener != null){
                        listener.onRegeocodeAddress(addressList);
                    }
                }
            }
        });
    }

    /**
     * 通过安卓系统逆编码地址
     * @param positions positions
     * @param listener listener
     */
    public static void getAndroidRegeocodeAddresses(List<Position> positions,IGeocodeSearchListener listener){
        ThreadPools.executeSingle(() -> {
            List<Address> addressList = new ArrayList<>();
            // The platform Geocoder path has the same empty-list handling and the same
            // one-Address-per-position rule as the AMap path.
            Geocoder geocodeSearch = new Geocoder(context);
            if(positions.isEmpty() && listener != null){
                listener.onRegeocodeAddress(addressList);
            }
            for (Position position: positions){
                try {
                    // At most one result is requested per position, and convert reads only the
                    // first one.
                    List<android.location.Address> list = geocodeSearch.getFromLocation(position.getLatitude(), position.getLongitude(), 1);
                    Address address = convert(list);
                    // A lookup that returns nothing gives null from convert, which is replaced by
                    // an empty Address to keep the list aligned.
                    if(address == null){
                        address = new Address();
                    }
                    addressList.add(address);
                } catch (IOException e) {
                    e.printStackTrace();
                    addressList.add(new Address());
                }
                if(addressList.size() == positions.size()){
                    if(listener != null){
                        listener.onRegeocodeAddress(addressList);
                    }
                }
            }
        });
    }

    /**
     * 转换地址
     * @param address RegeocodeAddress
     * @return Address
     */
    private static Address convert(RegeocodeAddress address){
        Address addressData = new Address();
        addressData.setCountry(address.getCountry());
        addressData.setProvince(address.getProvince());
        addressData.setCity(address.getCity());
        addressData.setDistrict(address.getDistrict());
        addressData.setTownship(address.getTownship());
        addressData.setFormatAddress(address.getFormatAddress());
        if(address.getStreetNumber() != null){
            StreetInfo streetInfo = new StreetInfo();
            streetInfo.setDirection(address.getStreetNumber().getDirection());
            // The street distance is truncated to int, for example 35.8 becomes 35; road distances
            // below are truncated the same way, while the POI distance is passed as is.
            streetInfo.setDistance((int) address.getStreetNumber().getDistance());
            streetInfo.setName(address.getStreetNumber().getStreet());
            streetInfo.setNumber(address.getStreetNumber().getNumber());
            addressData.setStreetInfo(streetInfo);
        }
        // The street, POI and road parts are optional: each is copied only when the AMap result
        // has it, otherwise that field of Address is left unset.
        if(address.getPois() != null){
            List<PoiInfo> poiInfos = new ArrayList<>();
            for (PoiItem poiItem: address.getPois()){
                poiInfos.add(new PoiInfo(poiItem.getDirection(), poiItem.getDistance(), poiItem.getTitle()));
            }
            addressData.setPoiInfoList(poiInfos);
        }
        if(address.getRoads() != null){
            List<RoadInfo> roadInfos = new ArrayList<>();
            for (RegeocodeRoad road: address.getRoads()){
                roadInfos.add(new RoadInfo(road.getDirection(), (int) road.getDistance(), road.getName()));
            }
            addressData.setRoadInfoList(roadInfos);
        }
        return addressData;
    }

    /**
     * 转换地址
     * @param list List<android.location.Address>
     * @return Address
     */
    private static Address convert(List<android.location.Address> list){
        // Null here tells the caller that nothing was found, and the caller then adds an empty
        // Address.
        if(list == null || list.isEmpty()){
            return null;
        }
        android.location.Address address = list.get(0);
        MapLog.d("GeocodeAddressUtil", "native address: " + address);
        // This string is built only for the log line below and is not part of the returned
        // Address.
        StringBuilder sb = new StringBuilder();
        sb.append("countryName: " + address.getCountryName())
          .append("、 adminArea: " + address.getAdminArea())
          .append("、 subAdminArea: " + address.getSubAdminArea())
          .append("、 locality: " + address.getLocality())
          .append("、 subLocality: " + address.getSubLocality())
          .append("、 thoroughfare: " + address.getThoroughfare())
          .append("、 subThoroughfare: " + address.getSubThoroughfare())
          .append("、 premises: " + address.getPremises())
          .append("、 getFeatureName: " + address.getFeatureName());
        MapLog.d("GeocodeAddressUtil", "format native address: " + sb.toString());
        // Mapping used: countryName to country, adminArea to province, locality to city,
        // subLocality to district, and the first address line to formatAddress. subAdminArea and
        // premises are only logged, and township is never set on this path.
        Address addressData = new Address();
        addressData.setCountry(address.getCountryName());
        addressData.setProvince(address.getAdminArea());
        addressData.setCity(address.getLocality());
        addressData.setDistrict(address.getSubLocality());
        addressData.setFormatAddress(address.getAddressLine(0));
        // Only the street name is filled in; direction, distance and number stay unset, because
        // this platform result has no such values.
        if(!TextUtils.isEmpty(address.getThoroughfare())){
            StreetInfo streetInfo = new StreetInfo();
            streetInfo.setName(address.getThoroughfare());
            addressData.setStreetInfo(streetInfo);
        }
        // A non-empty subThoroughfare becomes a one-entry road list with direction "" and distance
        // null.
        if(!TextUtils.isEmpty(address.getSubThoroughfare())){
            List<RoadInfo> roadInfos = new ArrayList<>();
            roadInfos.add(new RoadInfo("", null, address.getSubThoroughfare()));
            addressData.setRoadInfoList(roadInfos);
        }
        // A non-empty feature name becomes a single POI, with direction "" and distance null.
        if(!TextUtils.isEmpty(address.getFeatureName())){
            List<PoiInfo> poiInfos = new ArrayList<>();
            poiInfos.add(new PoiInfo("", null, address.getFeatureName()));
            addressData.setPoiInfoList(poiInfos);
        }
        return addressData;
    }
}
