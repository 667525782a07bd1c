/*
 * Turns raw touch positions into per-event gesture deltas: a pan offset from consecutive single
 * touches, and a scale ratio and rotation from consecutive two-finger events. A two-finger event
 * clears the single-touch anchor, so the next single touch starts afresh without jumping. A stored
 * distance of 0 marks the next two-finger event as a gesture start.
 */
package cyberia.hqm.map;

import android.graphics.Point;
import android.util.FloatMath;

final class TouchCalculater {

    private Point previousTouchPoint;
    private double previousDistance;
    private double previousAngleDegrees;

    private Point offset;
    private float scaleRatios;
    private float rotateDegrees;

    public void onSingleTouch(float x, float y) {
        // The first touch after a reset or multi-touch only records its position, and offset stays
        // null.
        if (previousTouchPoint == null) {
            previousTouchPoint = new Point(0, 0);
            offset = null;
        } else {
            int dx = (int) (x - previousTouchPoint.x);
            int dy = (int) (y - previousTouchPoint.y);
            // E.g. previous (100,200), current (110.7,195.2) gives offset (10,-4) after
            // truncation.
            offset = new Point(dx, dy);
        }
        previousTouchPoint.set((int) x, (int) y);
    }

    /**
     * 多点触摸
     */
    public void onMultiTouch(float x1, float y1, float x2, float y2) {
        double distance = getDistanceBetween2Point(x1, y1, x2, y2);
        double angleDegrees = getAngleBetween2Points(x1, y1, x2, y2);

        // Starting a pinch reports a neutral 1x scale and 0° rotation.
        if (previousDistance == 0) {
            scaleRatios = 1f;
            rotateDegrees = 0f;
        } else {
            scaleRatios = (float) (distance / previousDistance);
            // Previous minus current angle: the sign follows the atan2 angle below.
            rotateDegrees = (float) (previousAngleDegrees - angleDegrees);
        }

        previousTouchPoint = null;
        previousDistance = distance;
        previousAngleDegrees = angleDegrees;
    }

    public void reset() {
        previousTouchPoint = null;
        previousDistance = 0;
    }

    public Point getOffset() {
        return offset;
    }

    public float getScaleRatios() {
        return scaleRatios;
    }

    public float getRotateDegrees() {
        return rotateDegrees;
    }

    private float getDistanceBetween2Point(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return FloatMath.sqrt(dx * dx + dy * dy);
    }

    /**
     * 获取p1（x1,y1）在p2（x2,y2）平面直角坐标系下的角度。
     */
    private double getAngleBetween2Points(float x1, float y1, float x2, float y2) {
        // atan2 takes dx first, so the angle is measured from the y axis: p1 directly right of p2
        // gives 90°.
        double tangent = Math.atan2((x1 - x2), (y1 - y2));
        return Math.toDegrees(tangent);
    }
}
