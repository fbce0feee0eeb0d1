/*
 * Describes one image layer of a customised marker: an image path, a second path for the selected
 * state, corner radius, width, height and an optional MarkerAnimation. Ints default to 0 and
 * references to null, and no setter checks its value, so code reading these fields must handle
 * zero sizes and null paths.
 */
package com.talvanor.map.bean;

public class MarkerCustomizeImage {

    private String imagePath;
    private String selectedImagePath;
    private int cornerRadius;
    private MarkerAnimation markerAnimation;
    private int width;
    private int height;

    public int getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getSelectedImagePath() {
        return selectedImagePath;
    }

    public void setSelectedImagePath(String selectedImagePath) {
        this.selectedImagePath = selectedImagePath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public MarkerAnimation getMarkerAnimation() {
        return markerAnimation;
    }

    public void setMarkerAnimation(MarkerAnimation markerAnimation) {
        this.markerAnimation = markerAnimation;
    }

    /**
     * The nested animation is printed through its own toString, or as null when none is set.
     */
    @Override
    public String toString() {
        return "MarkerCustomizeImage{" +
                "imagePath='" + imagePath + '\'' +
                ", selectedImagePath='" + selectedImagePath + '\'' +
                ", cornerRadius=" + cornerRadius +
                ", width=" + width +
                ", height=" + height +
                ", markerAnimation=" + markerAnimation +
                '}';
    }
}
