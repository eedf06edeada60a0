/*
 * Serializable path commands that replay onto an android.graphics.Path. Each PathItem pairs a
 * PathType with its points, and the PathType constant turns those points into one Path call, so
 * calling buildPath for each item in order draws the whole outline.
 */
package com.linecorp.bravo.activity.camera.model.headshot;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PathItem implements Serializable {
    private static final long serialVersionUID = 8598026740610707689L;

    public PathType pathType;
    public List<PointItem> pointList;

    public PathItem() {
    }

    public PathItem(PathType pathType, List<PointItem> pointList) {
        this.pathType = pathType;
        // Copies the given list, so later changes to the caller's list do not reach this item; a
        // null list throws here.
        this.pointList = new ArrayList<PointItem>(pointList);
    }

    public static enum PathType {
        M() {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                // M and L read only the first point, and an empty list throws
                // IndexOutOfBoundsException.
                PointItem point = pointList.get(0);
                path.moveTo(point.xPos, point.yPos);
            }
        },
        L() {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                PointItem point = pointList.get(0);
                path.lineTo(point.xPos, point.yPos);
            }
        },
        QC() {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                PointItem startPoint = pointList.get(0);
                PointItem controlPoint = pointList.get(1);
                // Element 0 is passed as the segment's end point and element 1 as the control
                // point, so the stored order is end point first, then control point.
                path.quadTo(controlPoint.xPos, controlPoint.yPos, startPoint.xPos, startPoint.yPos);
            }
        },
        CC() {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                PointItem startPoint = pointList.get(0);
                PointItem controlPoint1 = pointList.get(1);
                PointItem controlPoint2 = pointList.get(2);
                // Uses the same order as QC: element 0 ends the curve, and elements 1 and 2 are
                // its two control points.
                path.cubicTo(controlPoint1.xPos, controlPoint1.yPos, controlPoint2.xPos, controlPoint2.yPos,
                        startPoint.xPos, startPoint.yPos);
            }
        },
        Z() {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                // The point list is ignored and may be empty.
                path.close();
            }
        };
        public abstract void buildPath(Path path, List<PointItem> pointList);
    }
}
