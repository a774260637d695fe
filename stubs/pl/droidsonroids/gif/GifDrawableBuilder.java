/* Part of the stand-in for the android-gif-drawable library: builds a GifDrawable from a file. */
package pl.droidsonroids.gif;

public class GifDrawableBuilder extends GifDrawableInit<GifDrawableBuilder> {
    @Override
    protected GifDrawableBuilder self() {
        return this;
    }
}
