/*
 * Exercises the score grid of a MusicScore activity: handwriting strokes made by touch, with their
 * splitting, serialization and undo. It also covers the note-edit dialog, mouse-line taps,
 * per-page dynamic bitmap lists and their lock, and transaction timeouts. Strokes are checked by
 * reading the transaction sets or by finding their colour in a page drawn to a bitmap.
 */
package android.epiano.com.commutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import enginestub.ShadowEPianoAndroidJavaAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScoreGridViewTest {
    ActivityController<MusicScore> controller;
    MusicScore ms;
    ScoreGridView grid;
    ShadowEPianoAndroidJavaAPI engine;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MusicScore.class).setup();
        ms = controller.get();
        grid = ms.mGrid;
        engine = Shadow.extract(ms.mApi);
        // The grid takes a mouse line only a second past the toolbar's touch-down tick.
        SystemClock.sleep(2000);
    }

    @After
    public void stop() {
        controller.destroy();
    }

    void touch(int action, int x, int y) {
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Sends a down at x0, a move every 2 px up to x1, then an up at x1. For 10 to 60 that is one
     * down and 25 moves, and the grid records 26 points.
     */
    void stroke(int x0, int y, int x1) {
        touch(MotionEvent.ACTION_DOWN, x0, y);
        for (int x = x0 + 2; x <= x1; x += 2)
            touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x1, y);
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    List<CTrHandwrite> strokes(CTrSet set) {
        List<CTrHandwrite> list = new ArrayList<>();
        for (CTr tr : set.TrMap.values())
            list.add((CTrHandwrite) tr);
        return list;
    }

    Bitmap page(int i) {
        PicView pv = grid.getPV(i);
        Bitmap bmp = Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888);
        pv.draw(new Canvas(bmp));
        return bmp;
    }

    /**
     * Only a vertical run of five pixels at x is checked, which covers a horizontal stroke drawn
     * one or two pixels off y.
     */
    static boolean near(Bitmap bmp, int x, int y, int color) {
        for (int dy = -2; dy <= 2; dy++)
            if (bmp.getPixel(x, y + dy) == color)
                return true;
        return false;
    }

    @Test
    public void handwritingDrawsOnThePageAndGoesOnPastCapacity() {
        // Handwriting mode is switched on first; without it the touches are not recorded as
        // strokes.
        ms.findViewById(R.id.handwriting).performClick();
        stroke(10, 50, 60);
        List<CTrHandwrite> own = strokes(grid.mTrHandwriteSet_wait_sync);
        assertEquals(1, own.size());
        // 26 points: the down at 10 plus the 25 moves up to 60; the up adds no point.
        assertEquals(26, own.get(0).handwrite.getsize());
        assertEquals(1, own.get(0).fingerup);
        assertTrue(near(page(0), 30, 50, PicView.OWN_STROKE_COLOR));
        assertFalse(near(page(0), 100, 50, PicView.OWN_STROKE_COLOR));

        // A stroke of 2 * MAX_POINTS + 20 px gives MAX_POINTS + 11 points. The first stroke fills
        // at MAX_POINTS, and a second one continues from its last point with handwriteId 2.
        stroke(10, 100, 10 + 2 * Hand.MAX_POINTS + 20);
        own = strokes(grid.mTrHandwriteSet_wait_sync);
        assertEquals(3, own.size());
        Hand full = own.get(1).handwrite;
        Hand next = own.get(2).handwrite;
        assertEquals(Hand.MAX_POINTS, full.getsize());
        assertEquals(full.mPoints[Hand.MAX_POINTS - 1], next.mPoints[0]);
        assertEquals(2, own.get(2).handwriteId);
    }

    @Test
    public void strokeInTheGapBesidePagesTouchesNoPage() {
        // Padding of 40 leaves x 10 outside every page; idling the looper runs the layout, so
        // pointToPosition then answers -1.
        grid.setPadding(40, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, grid.pointToPosition(10, 50));
        ms.findViewById(R.id.handwriting).performClick();
        // A stroke made wholly in the gap still ends finished, with fingerup 1, and leaves hwtr
        // null.
        stroke(2, 50, 30);
        assertEquals(1, strokes(grid.mTrHandwriteSet_wait_sync).get(0).fingerup);
        assertNull(grid.hwtr);
    }

    @Test
    public void serializedStrokesRebuildAndBadRecordStops() {
        ms.findViewById(R.id.handwriting).performClick();
        stroke(10, 50, 30);
        stroke(10, 80, 20);
        int[] len = new int[1];
        byte[] data = grid.SerializeHw(len);
        // Each record takes 4 bytes per point plus 18. The 11-point stroke gives 62 bytes and the
        // 6-point one gives 42, so 104 in all.
        int first = 11 * 4 + 18;
        assertEquals(first + 6 * 4 + 18, len[0]);

        // Feeding the grid its own data adds two more own strokes whose points match the
        // originals.
        grid.HandwriteNewFromBase64Data(data, len[0]);
        List<CTrHandwrite> own = strokes(grid.mTrHandwriteSet_wait_sync);
        assertEquals(4, own.size());
        for (int s = 0; s < 2; s++)
            for (int k = 0; k < own.get(s).handwrite.getsize(); k++)
                assertEquals(own.get(s).handwrite.mPoints[k], own.get(s + 2).handwrite.mPoints[k]);

        data[14] = 7;                 // the first record's userid: a peer's
        data[first + 14] = 7;
        data[first + 4] = 5;          // the second record's size: too small
        // Only the first record, with 11 points and user id 7, is taken, into the peer synced set.
        // The second record's bad size ends parsing, and the own set keeps its four strokes.
        grid.HandwriteNewFromBase64Data(data, len[0]);
        List<CTrHandwrite> peer = strokes(grid.mTrHandwriteSet_Peer_Synced);
        assertEquals(1, peer.size());
        assertEquals(11, peer.get(0).handwrite.getsize());
        assertEquals(4, strokes(grid.mTrHandwriteSet_wait_sync).size());
        assertTrue(near(page(0), 20, 50, PicView.PEER_STROKE_COLOR));
    }

    @Test
    public void undoHidesTheNewestVisibleStroke() {
        ms.findViewById(R.id.handwriting).performClick();
        stroke(10, 50, 30);
        stroke(10, 100, 30);
        // The new stroke is moved by hand from the wait set into the synced set, so the undo must
        // reach across both sets.
        CTrHandwrite synced = grid.HandwriteNew(0, 0, 0, 0);
        grid.mTrHandwriteSet_wait_sync.removeTr(synced.uniqueId);
        grid.mTrHandwriteSet_Synced.addTr(synced.uniqueId, synced);

        // The newest stroke is the synced one. It is marked removed, returned to the wait set, and
        // Synced is left empty; the call answers 2.
        assertEquals(2, grid.RmvLatestHw());
        assertTrue(synced.mRmved);
        assertSame(synced, grid.mTrHandwriteSet_wait_sync.TrMap.get(synced.uniqueId));
        assertTrue(grid.mTrHandwriteSet_Synced.TrMap.isEmpty());

        assertTrue(near(page(0), 20, 100, PicView.OWN_STROKE_COLOR));
        // The undo button hides the stroke at y 100, the newest still visible, and leaves the one
        // at y 50.
        ms.findViewById(R.id.undo).performClick();
        assertFalse(near(page(0), 20, 100, PicView.OWN_STROKE_COLOR));
        assertTrue(near(page(0), 20, 50, PicView.OWN_STROKE_COLOR));
        // With all but the y 50 stroke hidden, undo hides that one and answers 0, and it answers 0
        // again once nothing is left to hide.
        assertEquals(0, grid.RmvLatestHw());
        assertFalse(near(page(0), 20, 50, PicView.OWN_STROKE_COLOR));
        for (CTrHandwrite hw : strokes(grid.mTrHandwriteSet_wait_sync))
            assertTrue(hw.mRmved);
        assertEquals(0, grid.RmvLatestHw());
    }

    @Test
    public void noteEditDoubleTapOpensDialogAndSingleTapClosesIt() {
        View dlg = ms.findViewById(R.id.edit_dlg);
        // Outside note-edit mode, even a double tap leaves the dialog hidden.
        tap(100, 100);
        tap(100, 100);
        assertEquals(View.GONE, dlg.getVisibility());

        ms.findViewById(R.id.note_edit).performClick();
        // Like setUp, the clock moves a second past the button press before the taps are sent.
        SystemClock.sleep(1000);
        // The first tap leaves the dialog hidden and the second tap on the same point opens it.
        tap(100, 100);
        assertEquals(View.GONE, dlg.getVisibility());
        tap(100, 100);
        assertEquals(View.VISIBLE, dlg.getVisibility());
        ms.findViewById(R.id.edit_delete).performClick();
        assertTrue(engine.calls.contains("EditDelANote"));

        SystemClock.sleep(1000);
        // A single tap closes the open dialog, and two more taps reopen it for the submit.
        tap(100, 100);
        assertEquals(View.GONE, dlg.getVisibility());
        tap(100, 100);
        ms.findViewById(R.id.edit_submit).performClick();
        assertTrue(engine.calls.contains("EditSubmit"));
        assertEquals(View.GONE, dlg.getVisibility());
    }

    @Test
    public void stillTapSetsTheMouseLineAndMovedOneDoesNot() {
        // A tap that moves 30 px before lifting sets no mouse line.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 100, 130);
        touch(MotionEvent.ACTION_UP, 100, 100);
        assertTrue(engine.calls.stream().noneMatch(c -> c.startsWith("SetMouseLine")));

        tap(100, 100);
        float k = grid.ImgAndViewK;
        // A still tap sends its view position scaled by ImgAndViewK and cut to int, followed by
        // 300 and four zeros.
        assertTrue(engine.calls.toString(), engine.calls.contains(
                "SetMouseLine " + (int) (100 * k) + " " + (int) (100 * k) + " 300 0 0 0 0"));
    }

    @Test
    public void dynamicBitmapsWalkPerPageAndClear() {
        // Two entries on page 0 and one on page 1. First and next walk a page's list in the order
        // the entries were added, then return null.
        ScoreGridView.DYN_BMP a = new ScoreGridView.DYN_BMP(0, 1, 10, 10, 0, 1, 1);
        ScoreGridView.DYN_BMP b = new ScoreGridView.DYN_BMP(0, 2, 20, 20, 0, 1, 1);
        ScoreGridView.DYN_BMP c = new ScoreGridView.DYN_BMP(1, 3, 30, 30, 0, 1, 1);
        grid.AddDynBmp(0, a);
        grid.AddDynBmp(0, b);
        grid.AddDynBmp(1, c);
        assertSame(a, grid.GetFirstDynBmpOfPage(0));
        assertSame(b, grid.GetNextDynBmpOfPage(0));
        assertNull(grid.GetNextDynBmpOfPage(0));
        assertNull(grid.GetFirstDynBmpOfPage(2));

        // Clearing page 0 leaves page 1's entry; ClearPicview then removes every entry.
        grid.ClearDynBmp(0);
        assertNull(grid.GetFirstDynBmpOfPage(0));
        assertSame(c, grid.GetFirstDynBmpOfPage(1));
        grid.ClearPicview();
        assertNull(grid.GetFirstDynBmpOfPage(1));
    }

    @Test
    public void clearingAPageWaitsForTheLockAndTakesTheAllPagesEntry() throws InterruptedException {
        ScoreGridView.DYN_BMP all = new ScoreGridView.DYN_BMP(0, 1, 10, 10, 0, 1, 1);
        ScoreGridView.DYN_BMP c = new ScoreGridView.DYN_BMP(1, 3, 30, 30, 0, 1, 1);
        // An entry is kept under page -1, and clearing page 0 is expected to remove it as well.
        grid.AddDynBmp(-1, all);
        grid.AddDynBmp(0, new ScoreGridView.DYN_BMP(0, 2, 20, 20, 0, 1, 1));
        grid.AddDynBmp(1, c);
        Thread clear = new Thread(() -> grid.ClearDynBmp(0));
        // A daemon thread, so a clear that never returns cannot keep the JVM alive.
        clear.setDaemon(true);
        // While the test holds the lock, the clear is still blocked after 300 ms and the page -1
        // entry survives.
        grid.lockDynBmp();
        try {
            clear.start();
            clear.join(300);
            assertTrue(clear.isAlive());
            assertSame(all, grid.GetFirstDynBmpOfPage(-1));
        } finally {
            grid.unLockDynBmp();
        }
        // Once unlocked, the clear finishes and removes the page -1 and page 0 entries, but not
        // page 1's.
        clear.join(3000);
        assertFalse(clear.isAlive());
        assertNull(grid.GetFirstDynBmpOfPage(-1));
        assertNull(grid.GetFirstDynBmpOfPage(0));
        assertSame(c, grid.GetFirstDynBmpOfPage(1));
    }

    @Test
    public void setsKillTransactionsPastTheirTimeout() throws InterruptedException {
        // One transaction has a 50 ms timeout and one an Integer.MAX_VALUE timeout; both are
        // started with Go and placed in the peer wait set.
        CTr tr = new CTr();
        tr.setTimeout(50);
        tr.Go();
        grid.mTrHandwriteSet_Peer_wait_sync.addTr(tr.uniqueId, tr);
        CTr forever = new CTr();
        forever.setTimeout(Integer.MAX_VALUE);
        forever.Go();
        grid.mTrHandwriteSet_Peer_wait_sync.addTr(forever.uniqueId, forever);
        // The clock moves 100 ms, then the test polls for up to a second for the set to kill the
        // short one.
        SystemClock.sleep(100);
        for (int i = 0; i < 50 && !tr.killed(); i++)
            Thread.sleep(20);
        assertTrue(tr.killed());
        assertFalse(forever.killed());
        // killed() turns false again once t0 is reset to now, so it depends on the time elapsed
        // since t0 rather than on a kept flag.
        tr.setT0(System.currentTimeMillis());
        assertFalse(tr.killed());
    }
}
