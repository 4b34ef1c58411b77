package ctrip.business.imageloader;

/**
 * Stand-in for the host's image options: the drawables shown for an empty URI, while loading and
 * on failure, and the cache flags.
 */
public class DisplayImageOptions {
    int imageForEmptyUri;
    int imageOnLoading;
    int imageOnFail;
    boolean cacheOnDisk;
    boolean cacheInMemory;

    public static class Builder {
        private final DisplayImageOptions options = new DisplayImageOptions();

        public Builder showImageForEmptyUri(int resId) {
            options.imageForEmptyUri = resId;
            return this;
        }

        public Builder showImageOnLoading(int resId) {
            options.imageOnLoading = resId;
            return this;
        }

        public Builder showImageOnFail(int resId) {
            options.imageOnFail = resId;
            return this;
        }

        public Builder cacheOnDisk(boolean cacheOnDisk) {
            options.cacheOnDisk = cacheOnDisk;
            return this;
        }

        public Builder cacheInMemory(boolean cacheInMemory) {
            options.cacheInMemory = cacheInMemory;
            return this;
        }

        public DisplayImageOptions build() {
            return options;
        }
    }
}
