/*
 * Collects the inputs of one point-of-interest search: a key, a centre Position, a range, a
 * distance-sort flag and paging by size and index. Each field is set on its own through its setter
 * and none is checked, so a zero page size, a zero range or a null centre reaches whatever reads
 * the query.
 */
package com.talvanor.map.bean;

public class PoiQuery {

    private String key;

    private Position center;

    /**
     * 搜索距离
     */
    private int range;

    /**
     * 是否按距离排序
     */
    private boolean isDistanceSort;

    private int pageSize;
    private int pageIndex;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Position getCenter() {
        return center;
    }

    public void setCenter(Position center) {
        this.center = center;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    /**
     * Under JavaBeans naming, isDistanceSort and setDistanceSort expose the isDistanceSort field
     * as a boolean property named distanceSort, not isDistanceSort.
     */
    public boolean isDistanceSort() {
        return isDistanceSort;
    }

    public void setDistanceSort(boolean distanceSort) {
        isDistanceSort = distanceSort;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    public String toString() {
        return "PoiQuery{" +
                "key='" + key + '\'' +
                ", center=" + center +
                ", range=" + range +
                ", isDistanceSort=" + isDistanceSort +
                ", pageSize=" + pageSize +
                ", pageIndex=" + pageIndex +
                '}';
    }
}
