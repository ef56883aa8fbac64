/*
 * Starts a full MusicScore activity and checks how it wires together the engine API, the
 * falling-key view, the score grid and its pages, the render and Bluetooth threads, and the copied
 * scheme files. It then checks that pause, stop and destroy end every one of those threads. A
 * second test checks two engine callbacks.
 */
package android.epiano.com.commutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MusicScoreTest {
    @Test
    public void startJoinsEngineViewsPagesAndBluetoothAndDestroyStopsThem() throws InterruptedException {
        ActivityController<MusicScore> controller = Robolectric.buildActivity(MusicScore.class).setup();
        MusicScore ms = controller.get();
        assertSame(ms.mApi, ms.mFallingKeyView.ObEPianoAndroidJavaAPI);
        assertSame(ms, ms.mFallingKeyView.mMs);
        assertEquals(ms.mFallingKeyView.getWidth(), ms.mFallingKeyView.width);
        assertTrue(ms.mRenderThread.isAlive());
        assertSame(ms, ms.mGrid.mMs);
        assertEquals(Constant.CFG_MIN_RENDER_PV_NUM, ms.mGrid.PicViewCount);
        assertSame(ms.mPages[0], ms.mGrid.getChildAt(0));
        assertTrue(ms.mBtDaemon.isAlive());
        // Starting the activity must leave the default scheme's button images in the files
        // directory.
        assertTrue(new File(ms.getFilesDir(), "fallingkeyScheme/default/buttons/1/button0_0_1_0.png").exists());
        assertTrue(ms.LayoutToolBarForStage0_showed());

        controller.pause().stop().destroy();
        // Each join is capped at two seconds, so a thread that never ends fails the assertions
        // below instead of hanging the run.
        ms.mBtDaemon.join(2000);
        ms.mRenderThread.join(2000);
        assertFalse(ms.mBtDaemon.isAlive());
        assertFalse(ms.mRenderThread.isAlive());
        // Each of the four handwriting transaction sets owns a thread, and destroy must end all of
        // them.
        for (CTrSet set : new CTrSet[]{ms.mGrid.mTrHandwriteSet_wait_sync, ms.mGrid.mTrHandwriteSet_Synced,
                ms.mGrid.mTrHandwriteSet_Peer_wait_sync, ms.mGrid.mTrHandwriteSet_Peer_Synced})
            assertFalse(set.mThread.isAlive());
    }

    @Test
    public void engineCallbacks() {
        byte[] data = {1, 2, 3, 9};
        // With arguments 7 and 4, the first three bytes each gain 3, the fourth byte is unchanged,
        // and the call returns 1.
        assertEquals(1, EPianoAndroidJavaAPI.OCCall(7, 4, data));
        assertArrayEquals(new byte[]{4, 5, 6, 9}, data);

        EPianoAndroidJavaAPI api = new EPianoAndroidJavaAPI();
        // Deleting page 19 answers 1 and page 20 answers 0.
        assertEquals(1, api.AppLayerDeleteAPage(19));
        assertEquals(0, api.AppLayerDeleteAPage(20));
    }
}
