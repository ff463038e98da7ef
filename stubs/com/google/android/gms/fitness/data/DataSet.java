// Stand-in for the Google Fit server (com.google.android.gms.fitness), which these machines cannot reach.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataSet {
    private final DataSource source;
    private final List<DataPoint> points;

    private DataSet(DataSource source, List<DataPoint> points) {
        this.source = source;
        this.points = points;
    }

    public static Builder builder(DataSource source) {
        return new Builder(source);
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    public DataType getDataType() {
        return source.getDataType();
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(points);
    }

    public static class Builder {
        private final DataSource source;
        private final List<DataPoint> points = new ArrayList<>();

        private Builder(DataSource source) {
            this.source = source;
        }

        /**
         * Adds any point unchecked, where Fit requires its data source to match the set's.
         */
        public Builder add(DataPoint point) {
            points.add(point);
            return this;
        }

        public DataSet build() {
            return new DataSet(source, new ArrayList<>(points));
        }
    }
}
