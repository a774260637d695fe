/*
 * 2D point helpers for Euclidean distance and linear interpolation, built from small vector steps
 * that each return a new PointF.
 */
package app.util;

import android.graphics.PointF;

public class VectorMath {

    public static float distance(PointF point1, PointF point2) {
        return (float) Math.sqrt((point2.y - point1.y) * (point2.y - point1.y) + (point2.x - point1.x) * (point2.x - point1.x));
    }

    /**
     * Returns point1 + t*(point2 - point1): t=0 gives point1 and t=1 gives point2; for (0,0) to
     * (10,4) at t=0.25 the result is (2.5,1).
     */
    public static PointF interpolate(PointF point1, PointF point2, float t) {
        PointF vsub = subtract(point1, point2);
        PointF mul = scale(vsub, t);
        return add(mul, point1);
    }

    /**
     * Returns the vector from the first argument to the second.
     */
    private static PointF subtract(PointF point, PointF pointTo){
        return new PointF(pointTo.x - point.x, pointTo.y - point.y);
    }

    private static PointF scale(PointF point, float s){
        return new PointF(point.x * s, point.y * s);
    }

    private static PointF add(PointF point1, PointF point){
        return new PointF(point1.x + point.x, point1.y + point.y);
    }

}
