// Stand-in for the Google Fit server (com.google.android.gms.fitness), which these machines cannot reach.
package com.google.android.gms.fitness.data;

public class DataSource {
    public static final int TYPE_RAW = 0;

    private final String streamName;
    private final DataType dataType;

    private DataSource(String streamName, DataType dataType) {
        this.streamName = streamName;
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public static class Builder {
        private String packageName;
        private Device device;
        private DataType dataType;
        private String streamName;
        private int type;

        public Builder setAppPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setDevice(Device device) {
            this.device = device;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setStreamName(String streamName) {
            this.streamName = streamName;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public DataSource build() {
            return new DataSource(packageName + ":" + streamName, dataType);
        }
    }
}
