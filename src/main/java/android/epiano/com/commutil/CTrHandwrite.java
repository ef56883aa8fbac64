package android.epiano.com.commutil;

/**
 * A stroke as a transaction: the Hand, its local handwrite number, its page, whether the finger
 * is up, the view size it was drawn in, and whether it was undone (mRmved).
 */
public class CTrHandwrite extends CTr {
    Hand handwrite = null;
    int handwriteId = 0;
    int pageid = -1;
    int fingerup = 0;
    int viewW = 0;
    int viewH = 0;
    boolean mRmved = false;

    void setHand(Hand hand, int id) {
        handwrite = hand;
        handwriteId = id;
        pageid = hand.pageid;
    }

    /**
     * Returns &gt;0 when the point was added, 0 when the stroke is full.
     */
    int AddPoint(int x, int y) {
        return handwrite.add(x, y);
    }
}
