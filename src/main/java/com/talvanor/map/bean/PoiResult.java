package com.talvanor.map.bean;

import java.util.List;

/**
 * The answer to a POI search; items are left null when the search failed.
 */
public class PoiResult {

    /**
     * success and items are set apart, so a success with a null or empty list is possible.
     */
    private boolean success;
    private List<PoiResultItem> items;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<PoiResultItem> getItems() {
        return items;
    }

    public void setItems(List<PoiResultItem> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        // A null items list prints as "null"; each item prints through its own toString.
        return "PoiResult{" +
                "success=" + success +
                ", items=" + items +
                '}';
    }
}
