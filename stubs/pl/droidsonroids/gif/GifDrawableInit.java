/* Part of the stand-in for the android-gif-drawable library: the builder's source and options. */
package pl.droidsonroids.gif;

import java.io.IOException;

public abstract class GifDrawableInit<T extends GifDrawableInit<T>> {
    String path;
    int sampleSize = 1;

    protected abstract T self();

    public T from(String filePath) {
        path = filePath;
        return self();
    }

    /** Frames are decoded at 1/sampleSize of their size. */
    public T sampleSize(int sampleSize) {
        this.sampleSize = Math.max(1, sampleSize);
        return self();
    }

    public GifDrawable build() throws IOException {
        return new GifDrawable(path, sampleSize);
    }
}
