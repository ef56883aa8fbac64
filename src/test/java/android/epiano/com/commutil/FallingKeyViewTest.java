/*
 * Renders frames of a MusicScore activity's falling-key view from packed engine draw commands and
 * samples pixels of the result. It also sends touches to check scheme switching, resizing, label
 * cycling and the engine's touch calls. For each frame, one command array is queued on the
 * shadowed engine and the view is drawn; the test then reads mBitmapPeerMid. Colours are matched
 * within 12 per channel, and lines by a distance search around a point.
 */
package android.epiano.com.commutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import enginestub.ShadowEPianoAndroidJavaAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FallingKeyViewTest {
    /**
     * Expected colours: the backgrounds of schemes 0 to 3, the key image, the success image and
     * the normal button image, each checked at known points.
     */
    static final int SCHEME0_BG = Color.rgb(0, 0, 128);
    static final int SCHEME1_BG = Color.rgb(0, 96, 0);
    static final int SCHEME2_BG = Color.rgb(96, 0, 96);
    static final int SCHEME3_BG = Color.rgb(64, 64, 64);
    static final int KEY = Color.rgb(248, 124, 0);
    static final int SUCC = Color.rgb(0, 248, 248);
    static final int BUTTON_NORMAL = Color.rgb(80, 120, 200);

    ActivityController<MusicScore> controller;
    MusicScore ms;
    FallingKeyView view;
    ShadowEPianoAndroidJavaAPI engine;

    @Before
    public void start() {
        // A test calls start() again after storing a scheme id, so the earlier activity is
        // destroyed first and only one stays alive.
        if (controller != null)
            controller.destroy();
        controller = Robolectric.buildActivity(MusicScore.class).setup();
        ms = controller.get();
        view = ms.mFallingKeyView;
        engine = Shadow.extract(ms.mApi);
        // Design units (993 x 1000) are pixels at this size.
        view.Set(993, 1000);
    }

    @After
    public void stop() {
        controller.destroy();
    }

    /**
     * Packs one command as little-endian ints: the int count (including itself and the type), the
     * type, then the args. For example, cmd(5, 1, 2) gives the ints 4, 5, 1, 2 in 16 bytes.
     */
    static byte[] cmd(int type, int... args) {
        ByteBuffer b = ByteBuffer.allocate((args.length + 2) * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(args.length + 2).putInt(type);
        for (int a : args)
            b.putInt(a);
        return b.array();
    }

    /**
     * Concatenates commands into one buffer so a single frame can carry several of them.
     */
    static byte[] join(byte[]... parts) {
        ByteBuffer b = ByteBuffer.allocate(java.util.Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts)
            b.put(p);
        return b.array();
    }

    /**
     * The queued array is what the next QueryFallingKeyDrawOderSet returns. The canvas here is
     * discarded, and the view's own bitmap is returned for sampling.
     */
    Bitmap frame(byte[] commands) {
        engine.drawCommands.add(commands);
        view.draw(new Canvas(Bitmap.createBitmap(993, 1000, Bitmap.Config.ARGB_8888)));
        return view.mBitmapPeerMid;
    }

    /**
     * Alpha is ignored; each of red, green and blue may differ by up to 12.
     */
    static void assertColor(int expected, int actual) {
        assertTrue(String.format("expected %08x, got %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) <= 12
                        && Math.abs(Color.green(expected) - Color.green(actual)) <= 12
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 12);
    }

    /**
     * Sum of absolute RGB differences, alpha ignored; the result ranges from 0 to 765.
     */
    static int distance(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    /** A line drawn near (x, y) over scheme 0: a pixel within two of it at least half its colour. */
    static void assertLineNear(int expected, Bitmap bmp, int x, int y) {
        // Searches a 5 by 5 window. For red (250, 0, 0) the scheme 0 background is 378 away, so a
        // pixel passes at a distance of 189 + 12 = 201 or less.
        for (int dx = -2; dx <= 2; dx++)
            for (int dy = -2; dy <= 2; dy++)
                if (distance(bmp.getPixel(x + dx, y + dy), expected) <= distance(SCHEME0_BG, expected) / 2 + 12)
                    return;
        throw new AssertionError(String.format("no %08x near (%d, %d)", expected, x, y));
    }

    void touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and position matter to
        // the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    @Test
    public void frameDrawsKeyHitCounterAndButtonOverBackground() {
        byte[] text = "Go".getBytes(StandardCharsets.UTF_8);
        // The last int, 0, is a four-byte slot that the two-byte label text overwrites below;
        // text.length gives its real size.
        byte[] button = cmd(FallingKeyView.JAVA_GAME_CTL_BUTTON, 0, 600, 700, 200, 100, Color.WHITE,
                1, 0, 30, 0, 0, 255, 0, FallingKeyView.BUTTON_STATUS_NORMAL, text.length, 0);
        System.arraycopy(text, 0, button, button.length - 4, text.length);
        Bitmap bmp = frame(join(
                cmd(FallingKeyView.JAVA_BARCHART_FALLING_KEY, 1, 103, 500, 40, 100, 0xFFFFFFFF, 0, 0, 0, 0, 0, 0, 0),
                cmd(FallingKeyView.JAVA_BARCHART_FALLING_KEY_HITED_ANIMATE, 2, 303, 500, 0, 0, 0, 100, 0),
                cmd(FallingKeyView.JAVA_BARCHART_FALLING_KEY_COUNTER, 3, 803, 300, 0, 100, 0, 0, 0, 0, 50, 7, 1, 2),
                button));
        // (50, 900) lies below every item drawn, so it must show the plain scheme 0 background.
        assertColor(SCHEME0_BG, bmp.getPixel(50, 900));
        // Key image 24 x 48, centred on the key, its bottom on y.
        assertColor(KEY, bmp.getPixel(120, 476));
        // Hit image drawn whole (anim 0) at x, bottom on y.
        assertColor(KEY, bmp.getPixel(312, 476));
        // Success image 32 x 32; life bar from 191 to 191 + 309 at 50 life, green above 30.
        assertColor(SUCC, bmp.getPixel(810, 280));
        assertColor(Color.rgb(67, 205, 128), bmp.getPixel(300, 30));
        // x 700 lies beyond 500, where the bar ends, so the background shows there.
        assertColor(SCHEME0_BG, bmp.getPixel(700, 30));
        // Button image stretched to 200 x 100 at (600, 700).
        assertColor(BUTTON_NORMAL, bmp.getPixel(610, 710));

        // y of -1 pins the button to the bottom (880 to 980), and its label goes with it.
        System.arraycopy(cmd(FallingKeyView.JAVA_GAME_CTL_BUTTON, 0, 600, -1), 16, button, 16, 4);
        // The copy above replaced bytes 16 to 19, the fifth int after the count, the type, 0 and
        // 600. Only y changes to -1, and the label text in the tail is kept.
        bmp = frame(button);
        assertColor(BUTTON_NORMAL, bmp.getPixel(610, 890));
        // The white label must appear somewhere within the pinned button's rectangle.
        assertTrue(hasPixel(bmp, 600, 880, 800, 980, Color.WHITE));
    }

    /**
     * Scans the half-open rectangle from (x0, y0) up to (x1, y1). The total RGB distance may be at
     * most 36, which is 12 per channel.
     */
    static boolean hasPixel(Bitmap bmp, int x0, int y0, int x1, int y1, int color) {
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (distance(bmp.getPixel(x, y), color) <= 36)
                    return true;
        return false;
    }

    @Test
    public void wonderFishDrawsOnlyTheCroppedHalf() {
        // The anim argument 1 selects the cropped draw; other arguments match a falling key at x
        // 103.
        Bitmap bmp = frame(cmd(FallingKeyView.JAVA_GAME_WONDER_FISH, 1, 103, 500, 0, 0, 1, 100));
        // anim 1 keeps the left half (12 of 24 px), so the right half shows the background.
        assertColor(KEY, bmp.getPixel(105, 490));
        // x 105 lies in the kept left half and x 118 in the dropped right half.
        assertColor(SCHEME0_BG, bmp.getPixel(118, 490));
    }

    @Test
    public void schemeStartsFromStoredIdAndSwipesSaveIt() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The id is stored before start() rebuilds the activity, so the new view begins on scheme
        // 2.
        ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putInt("LastSchemeId", 2).commit();
        start();
        byte[] none = new byte[0];
        assertColor(SCHEME2_BG, frame(none).getPixel(10, 10));

        // A right-to-left swipe moves scheme 2 to 3 and stores 3 in the preferences.
        drag(900, 500, 100, 500);           // right to left: next
        assertEquals(3, view.mSchemeId);
        assertEquals(3, ctx.getSharedPreferences("preferences", 0).getInt("LastSchemeId", -1));
        assertColor(SCHEME3_BG, frame(none).getPixel(10, 10));
        // Two left-to-right swipes step 3 back to 1.
        drag(100, 500, 900, 500);           // left to right: previous
        drag(100, 500, 900, 500);
        assertEquals(1, view.mSchemeId);
        assertColor(SCHEME1_BG, frame(none).getPixel(10, 10));

        // With scheme 0 pinned, a swipe changes neither mSchemeId nor the stored id, which both
        // stay 1, and the background stays scheme 0.
        view.SetFixScheme(0);
        drag(900, 500, 100, 500);
        assertEquals(1, view.mSchemeId);
        assertColor(SCHEME0_BG, frame(none).getPixel(10, 10));
        assertEquals(1, ctx.getSharedPreferences("preferences", 0).getInt("LastSchemeId", -1));
        view.Set(500, 500);                 // a resize keeps the pinned scheme
        assertColor(SCHEME0_BG, frame(none).getPixel(10, 10));
        assertEquals(1, ctx.getSharedPreferences("preferences", 0).getInt("LastSchemeId", -1));
        view.Set(993, 1000);

        // setScheme(0, 3) overrides the pinned scheme 0, and the frame shows the scheme 3
        // background.
        view.setScheme(0, 3);
        assertColor(SCHEME3_BG, frame(none).getPixel(10, 10));
    }

    @Test
    public void touchesGoToTheEngineResizeAndCycleLabels() {
        // At 1986 by 500, x is scaled by 993/1986 and y by 1000/500. So the touch at (1000, 250)
        // reaches the engine as (500, 500) in design units.
        view.Set(1986, 500);
        frame(new byte[0]);
        touch(MotionEvent.ACTION_DOWN, 1000, 250);
        assertTrue(engine.calls.contains("OnFallingKeyWinTouchBegin 500 500"));

        view.Set(993, 1000);
        frame(new byte[0]);
        // One downward and one upward drag each produce a resize call; only the presence of
        // arguments 2 and 1 is checked, not their order.
        drag(400, 100, 400, 600);
        drag(400, 700, 400, 100);
        assertTrue(engine.calls.contains("FallingKeyWinResize 2"));
        assertTrue(engine.calls.contains("FallingKeyWinResize 1"));

        // Each still tap on the right half steps mDoReMi_ABC and sends a tone type, which is
        // stored under the new index. Four taps visit each index once and end back at 1: index 0
        // gives 0, index 1 gives 2, index 2 gives 1 and index 3 gives 0.
        int[] toneTypes = new int[4];
        for (int i = 0; i < 4; i++) {
            drag(900, 500, 900, 500);
            toneTypes[view.mDoReMi_ABC] = Integer.parseInt(last("SetPlayToneType").split(" ")[1]);
        }
        assertEquals(1, view.mDoReMi_ABC);
        assertEquals("[0, 2, 1, 0]", java.util.Arrays.toString(toneTypes));
        drag(100, 500, 100, 500);          // left half: no change
        assertEquals(1, view.mDoReMi_ABC);

        // With the toolbar hidden, a right-half tap makes no engine call and the label index stays
        // at 1.
        ms.mToolbar.setVisibility(View.GONE);
        int before = engine.calls.size();
        drag(900, 500, 900, 500);
        assertEquals(before, engine.calls.size());
        assertEquals(1, view.mDoReMi_ABC);
    }

    /**
     * Walks backwards to find the newest call named exactly name; the trailing space stops prefix
     * matches. Returns null if there is none.
     */
    String last(String name) {
        for (int i = engine.calls.size() - 1; i >= 0; i--)
            if (engine.calls.get(i).startsWith(name + " "))
                return engine.calls.get(i);
        return null;
    }

    @Test
    public void powerLineAndFftCurvesAreDrawn() {
        // 40 little-endian ints: the count 40, a group opening 0, 10 followed by ten zeros, then a
        // second group opening 0, 10, with 100 filling the remaining 25 ints.
        ByteBuffer power = ByteBuffer.allocate(40 * 4).order(ByteOrder.LITTLE_ENDIAN);
        power.putInt(40).putInt(0).putInt(10);
        for (int i = 0; i < 10; i++)
            power.putInt(0);
        power.putInt(0).putInt(10);
        while (power.hasRemaining())
            power.putInt(100);
        view.SetPowerLinData(power.array(), 0);

        // 2055 ints, all zero except the first 200, which rise by 8000 each, and int index 2052
        // (byte 8208), which is set to 2055.
        ByteBuffer fft = ByteBuffer.allocate(2055 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 200; i++)
            fft.putInt(i * 4, i * 8000);
        fft.putInt(8192 + 16, 2055);
        view.SetFFTData(fft.array(), 0);

        Bitmap bmp = frame(new byte[0]);
        assertLineNear(Color.rgb(250, 0, 0), bmp, 105, 711);   // first power series
        assertLineNear(Color.rgb(0, 250, 0), bmp, 102, 900);   // second power series
        assertLineNear(Color.rgb(250, 0, 0), bmp, 100, 950);   // FFT curve 0
        // (500, 500) lies away from every curve, so the background must show there.
        assertColor(SCHEME0_BG, bmp.getPixel(500, 500));
    }
}
