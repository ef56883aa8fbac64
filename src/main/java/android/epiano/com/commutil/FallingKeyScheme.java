package android.epiano.com.commutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The images of one falling-key scheme, read from plain PNG files: background.png in the scheme
 * folder, scaled to the window size; key&lt;kclr&gt;_&lt;ktype&gt;_&lt;idx&gt;, succ and errorhit in the
 * scheme folder; button&lt;style&gt;_&lt;id&gt;_&lt;status&gt; in the buttons folder. Each of those is a run
 * of frames NAME_0.png, NAME_1.png, ... and the frame shown moves on every FRAME_MS. A missing
 * image gives null, and the callers then draw without it.
 */
public class FallingKeyScheme {
    static final long FRAME_MS = 100;

    EPianoAndroidJavaAPI mApi = null;
    int mWidth = 0;
    int mHeight = 0;
    String mSchemeDir = "";
    String mButtonDir = "";
    Bitmap mBackground = null;
    final Map<String, Bitmap[]> mImgs = new HashMap<String, Bitmap[]>();
    final FALLINGKEY_DESC mKeyDesc = new FALLINGKEY_DESC();
    final FALLINGKEY_DESC mStillDesc = new FALLINGKEY_DESC();
    // Buttons report no frame or description to their caller: these take them on every frame.
    final int[] mButtonIdx = new int[1];
    final FALLINGKEY_DESC[] mButtonDesc = new FALLINGKEY_DESC[1];

    void SetEPianoAndroidJavaAPI(EPianoAndroidJavaAPI api) {
        mApi = api;
    }

    void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }

    /**
     * Returns 1 when the scheme's background loaded, 0 when it is missing or the size is not set
     * yet. The key images spin as the engine's scheme says (GetSchecmrotate).
     */
    int loadFromDir(String schemeDir, String buttonDir) {
        clear();
        mSchemeDir = schemeDir;
        mButtonDir = buttonDir;
        if (mWidth <= 0 || mHeight <= 0)
            return 0;
        Bitmap bg = BitmapFactory.decodeFile(schemeDir + "background.png");
        if (bg == null)
            return 0;
        mBackground = Bitmap.createScaledBitmap(bg, mWidth, mHeight, true);
        if (mApi != null)
            mKeyDesc.rotate = mApi.GetSchecmrotate();
        return 1;
    }

    Bitmap GetCurBackgroundimg() {
        return mBackground;
    }

    Bitmap GetCurWhitekeyImg(int kclr, int ktype, int idx, int[] curidx, FALLINGKEY_DESC[] desc) {
        return frame(mSchemeDir, "key" + kclr + "_" + ktype + "_" + idx, curidx, desc, mKeyDesc);
    }

    Bitmap GetCurStatsSuccImg(int[] curidx, FALLINGKEY_DESC[] desc) {
        return frame(mSchemeDir, "succ", curidx, desc, mStillDesc);
    }

    Bitmap GetCurStatsErrorHitImg(int[] curidx, FALLINGKEY_DESC[] desc) {
        return frame(mSchemeDir, "errorhit", curidx, desc, mStillDesc);
    }

    Bitmap GetButtonImg(int style, int id, int status) {
        return frame(mButtonDir, "button" + style + "_" + id + "_" + status, mButtonIdx,
                mButtonDesc, mStillDesc);
    }

    /**
     * Drops the images without recycling them: a frame being drawn on another thread may still
     * hold one.
     */
    void clear() {
        mBackground = null;
        mImgs.clear();
    }

    private Bitmap frame(String dir, String name, int[] curidx, FALLINGKEY_DESC[] desc,
                         FALLINGKEY_DESC imgDesc) {
        Bitmap[] frames = mImgs.get(name);
        if (frames == null) {
            List<Bitmap> list = new ArrayList<Bitmap>();
            Bitmap bmp;
            while ((bmp = BitmapFactory.decodeFile(dir + name + "_" + list.size() + ".png")) != null)
                list.add(bmp);
            frames = list.toArray(new Bitmap[0]);
            mImgs.put(name, frames);
        }
        if (frames.length == 0)
            return null;
        curidx[0] = (int) ((SystemClock.uptimeMillis() / FRAME_MS) % frames.length);
        desc[0] = imgDesc;
        return frames[curidx[0]];
    }
}
