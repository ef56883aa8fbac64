package android.epiano.com.commutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MusicScoreTest {
    @Test
    public void startJoinsEngineViewsPagesAndBluetooth() {
        MusicScore ms = Robolectric.buildActivity(MusicScore.class).setup().get();
        assertSame(ms.mApi, ms.mFallingKeyView.ObEPianoAndroidJavaAPI);
        assertSame(ms, ms.mFallingKeyView.mMs);
        assertTrue(ms.mFallingKeyView.width > 0);
        assertTrue(ms.mRenderThread.isAlive());
        assertSame(ms, ms.mGrid.mMs);
        assertEquals(Constant.CFG_MIN_RENDER_PV_NUM, ms.mGrid.PicViewCount);
        assertSame(ms.mPages[0], ms.mGrid.getPV(0));
        assertTrue(ms.mGrid.getChildCount() > 0);
        assertTrue(ms.mBtDaemon.isAlive());
        assertTrue(new File(ms.getFilesDir(), "fallingkeyScheme/Scheme0/background.png").exists());
        assertTrue(ms.LayoutToolBarForStage0_showed());
    }
}
