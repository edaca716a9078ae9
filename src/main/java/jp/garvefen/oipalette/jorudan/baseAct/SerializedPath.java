/*
 * Keeps an Android Path together with a list of its moveTo and lineTo calls, so the points survive
 * serialization and can be replayed. Each overridden call stores a segment object and then draws
 * through the base Path. scale builds a new path by replaying the recorded segments with
 * multiplied coordinates, and the new path records its own segments the same way. Only moveTo and
 * lineTo are overridden, so other Path calls reach the base class without being recorded.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;

import jp.garvefen.oipalette.AppLog;

public class SerializedPath extends Path implements Serializable {

    public interface PathSegment {

        public enum SegmentType {
            LINE_TO,
            MOVE_TO
        }

        public float getX();

        public float getY();

        public SegmentType getType();
    }

    /**
     * Segments in call order, the data that scale replays.
     */
    private ArrayList<SerializedPath.PathSegment> segments;
    /**
     * Number of lineTo calls since the last moveTo; moveTo resets it to 0.
     */
    private int pointsSinceMove;
    /*
     * コンストラクタ
     */
    public SerializedPath() {
        this.pointsSinceMove = 0;
        this.segments = new ArrayList<>();
    }
    // パスの縮小
    public SerializedPath scale(float scale) {
    		if (AppLog.isDebugLoggable()) {
    	        AppLog.logIfDebug("SeriarizedPath", "SeriarizedPath.scalePath() scale: " + scale);
    		}
        // Replays through this class's own moveTo and lineTo so the returned path keeps its own
        // segment list; for example a segment at (10, 20) with scale 0.5 becomes (5, 10).
        SerializedPath seriarizedPath = new SerializedPath();
        for (PathSegment segment : this.segments) {
            if (segment.getType().equals(PathSegment.SegmentType.MOVE_TO)) {
                seriarizedPath.moveTo(segment.getX() * scale, segment.getY() * scale);
            } else if (segment.getType().equals(PathSegment.SegmentType.LINE_TO)) {
                seriarizedPath.lineTo(segment.getX() * scale, segment.getY() * scale);
            }
        }
        return seriarizedPath;
    }

    public static class LineToSegment implements PathSegment, Serializable {

        private float pointX;
        private float pointY;

        public LineToSegment(float x, float y) {
            this.pointX = x;
            this.pointY = y;
        }

        @Override
        public float getX() {
            return this.pointX;
        }

        @Override
        public float getY() {
            return this.pointY;
        }

        @Override
        public SegmentType getType() {
            return SegmentType.LINE_TO;
        }
    }

    @Override
    public void lineTo(float x, float y) {
        // Recorded before the base call, so the list and the drawn path stay in step.
        this.segments.add(new LineToSegment(x, y));
        this.pointsSinceMove++;
        super.lineTo(x, y);
    }

    public static class MoveToSegment implements PathSegment, Serializable {

        private float pointX;

        private float pointY;

        public MoveToSegment(float x, float y) {
            this.pointX = x;
            this.pointY = y;
        }

        @Override
        public float getX() {
            return this.pointX;
        }

        @Override
        public float getY() {
            return this.pointY;
        }

        @Override
        public SegmentType getType() {
            return SegmentType.MOVE_TO;
        }
    }

    @Override
    public void moveTo(float x, float y) {
        this.segments.add(new MoveToSegment(x, y));
        // A move starts a new subpath, so the count of lines drawn since the last move starts
        // again from zero.
        this.pointsSinceMove = 0;
        super.moveTo(x, y);
    }
}
