// Stand-in for the Google Fit server (com.google.android.gms.fitness), which these machines cannot reach.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public class DataPoint {
    private final long startMillis;
    private final long endMillis;
    private final float[] values;

    private DataPoint(long startMillis, long endMillis, float[] values) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.values = values;
    }

    /**
     * The source is ignored here, unlike Fit's, which keeps it.
     */
    public static Builder builder(DataSource source) {
        return new Builder();
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public float[] getValues() {
        return values.clone();
    }

    public static class Builder {
        private long start;
        private long end;
        private float[] values = new float[0];

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
            start = unit.toMillis(startTime);
            end = unit.toMillis(endTime);
            return this;
        }

        public Builder setTimestamp(long timestamp, TimeUnit unit) {
            start = end = unit.toMillis(timestamp);
            return this;
        }

        /**
         * Any count of values is taken; Fit checks it against the data type.
         */
        public Builder setFloatValues(float... values) {
            this.values = values.clone();
            return this;
        }

        public DataPoint build() {
            return new DataPoint(start, end, values);
        }
    }
}
