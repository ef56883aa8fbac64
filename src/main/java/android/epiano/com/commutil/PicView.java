package android.epiano.com.commutil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * One score page of the grid. It paints the page and the strokes of its page from the grid's
 * four handwriting sets: our own in blue, a peer's in red, undone ones not at all.
 */
public class PicView extends View {
    static final int OWN_STROKE_COLOR = Color.BLUE;
    static final int PEER_STROKE_COLOR = Color.RED;
    static final int MOUSE_LINE_TAP = 0;
    static final int MOUSE_LINE_HOLD = 1;
    static final int MOUSE_LINE_SELECTALL = 2;

    /**
     * Set by the grid when only the strokes changed, so the page need not be loaded again.
     */
    boolean suppressLoadScoreBmp = false;
    final ScoreGridView mGrid;
    final EPianoAndroidJavaAPI mApi;
    final int mPageId;
    private final Paint mStrokePaint = new Paint();
    private long mLastTapUpTime = -1;

    public PicView(Context context, ScoreGridView grid, EPianoAndroidJavaAPI api, int pageId) {
        super(context);
        mGrid = grid;
        mApi = api;
        mPageId = pageId;
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(3.0f);
        mStrokePaint.setAntiAlias(true);
    }

    void SuppressLoadScoreBmp(boolean suppress) {
        suppressLoadScoreBmp = suppress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        drawStrokes(canvas, mGrid.mTrHandwriteSet_wait_sync, OWN_STROKE_COLOR);
        drawStrokes(canvas, mGrid.mTrHandwriteSet_Synced, OWN_STROKE_COLOR);
        drawStrokes(canvas, mGrid.mTrHandwriteSet_Peer_wait_sync, PEER_STROKE_COLOR);
        drawStrokes(canvas, mGrid.mTrHandwriteSet_Peer_Synced, PEER_STROKE_COLOR);
    }

    private void drawStrokes(Canvas canvas, CTrSet set, int color) {
        float k = mGrid.ImgAndViewK;
        mStrokePaint.setColor(color);
        synchronized (set.TrMap) {
            for (CTr tr : set.TrMap.values()) {
                CTrHandwrite hw = (CTrHandwrite) tr;
                if (hw.mRmved || hw.handwrite.pageid != mPageId)
                    continue;
                for (int i = 1; i < hw.handwrite.getsize(); i++) {
                    Point a = hw.handwrite.mPoints[i - 1];
                    Point b = hw.handwrite.mPoints[i];
                    canvas.drawLine(a.x / k, a.y / k, b.x / k, b.y / k, mStrokePaint);
                }
            }
        }
    }

    /**
     * type: 0 down, 1 move, 2 up. Returns 2 on the up that ends a second tap within the double
     * tap timeout, else 0.
     */
    int touchprocess(int type, int x, int y) {
        if (type != 2)
            return 0;
        long now = SystemClock.uptimeMillis();
        if (mLastTapUpTime >= 0 && now - mLastTapUpTime <= ViewConfiguration.getDoubleTapTimeout()) {
            mLastTapUpTime = -1;
            return 2;
        }
        mLastTapUpTime = now;
        return 0;
    }

    /**
     * Hands a tap that ended at (x, y) in the view to the engine's SetMouseLine, in page design
     * units, with the kind of tap by its length against Constant's mouse-line thresholds.
     */
    int touchprocess_end_mouseline(int x, int y, long t0, long t1) {
        long held = t1 - t0;
        int eType = MOUSE_LINE_TAP;
        if (held >= Constant.CFG_TOUCH_MOUSE_LINE_THRESHHOLD_MS_SELECTALL)
            eType = MOUSE_LINE_SELECTALL;
        else if (held >= Constant.CFG_TOUCH_MOUSE_LINE_THRESHHOLD_MS)
            eType = MOUSE_LINE_HOLD;
        float k = mGrid.ImgAndViewK;
        return mApi.SetMouseLine((int) (x * k), (int) (y * k),
                Constant.CFG_TOUCH_MOUSE_LINE_THRESHHOLD_MS, 0, eType, mPageId, (int) held);
    }

    void ClearDynBmp(int pageid) {
        mGrid.ClearDynBmp(pageid);
    }
}
