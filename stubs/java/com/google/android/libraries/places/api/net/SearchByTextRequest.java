// Stand-in for the Places SDK's SearchByTextRequest (com.google.android.libraries.places:places).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;

import java.util.List;

public final class SearchByTextRequest {
    private final String textQuery;
    private final List<Place.Field> placeFields;
    private final int maxResultCount;
    private final RectangularBounds locationBias;

    private SearchByTextRequest(Builder builder) {
        this.textQuery = builder.textQuery;
        this.placeFields = builder.placeFields;
        this.maxResultCount = builder.maxResultCount;
        this.locationBias = builder.locationBias;
    }

    public static Builder builder(String textQuery, List<Place.Field> placeFields) {
        return new Builder(textQuery, placeFields);
    }

    public String getTextQuery() {
        return textQuery;
    }

    public List<Place.Field> getPlaceFields() {
        return placeFields;
    }

    public int getMaxResultCount() {
        return maxResultCount;
    }

    public RectangularBounds getLocationBias() {
        return locationBias;
    }

    public static final class Builder {
        private final String textQuery;
        private final List<Place.Field> placeFields;
        /**
         * Left unset, the count here is 20, whereas Google's request keeps it null until it is
         * set.
         */
        private int maxResultCount = 20;
        private RectangularBounds locationBias;

        Builder(String textQuery, List<Place.Field> placeFields) {
            this.textQuery = textQuery;
            this.placeFields = placeFields;
        }

        public Builder setMaxResultCount(int maxResultCount) {
            this.maxResultCount = maxResultCount;
            return this;
        }

        public Builder setLocationBias(RectangularBounds locationBias) {
            this.locationBias = locationBias;
            return this;
        }

        public SearchByTextRequest build() {
            return new SearchByTextRequest(this);
        }
    }
}
