package rotation;

/**
 * The FFmpeg filter that turns a picture by a multiple of 90 degrees, clockwise.
 */
public class TransposeFilter {
    private final int rotation;

    public TransposeFilter(int rotation) {
        this.rotation = ((rotation % 360) + 360) % 360;
    }

    public String getFilter() {
        switch (rotation) {
            case 90:
                return "transpose=1";
            case 180:
                return "transpose=1,transpose=1";
            case 270:
                return "transpose=2";
            default:
                return "";
        }
    }
}
