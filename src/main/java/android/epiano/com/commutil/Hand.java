package android.epiano.com.commutil;

import android.graphics.Point;

/**
 * One handwritten stroke on a score page, in page design units. It holds at most MAX_POINTS
 * points; a longer line goes on in a new stroke.
 */
public class Hand {
    static final int MAX_POINTS = 100;

    int pageid;
    int userid;
    Point[] mPoints = new Point[MAX_POINTS];
    private int mSize = 0;

    public Hand(int pageid, int userid) {
        this.pageid = pageid;
        this.userid = userid;
    }

    int getsize() {
        return mSize;
    }

    /**
     * Returns 1 when the point was added, 0 when the stroke is full.
     */
    int add(int x, int y) {
        if (mSize >= MAX_POINTS)
            return 0;
        mPoints[mSize++] = new Point(x, y);
        return 1;
    }
}
