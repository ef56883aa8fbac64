package enginestub;

import android.epiano.com.commutil.EPianoAndroidJavaAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native engine EPUni_jni, which is a whole engine and renderer and is not
 * rebuilt here. A Robolectric shadow of EPianoAndroidJavaAPI (registered in
 * robolectric.properties) with only the native methods that the project calls:
 * QueryFallingKeyDrawOderSet hands out the packed draw commands that its caller queued (null when
 * none); every other call is kept in calls as "Name arg arg ..." and answers 0.
 */
@Implements(EPianoAndroidJavaAPI.class)
public class ShadowEPianoAndroidJavaAPI {
    public final Queue<byte[]> drawCommands = new ConcurrentLinkedQueue<byte[]>();
    public final List<String> calls = new CopyOnWriteArrayList<String>();

    private int keep(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (Object arg : args)
            sb.append(' ').append(arg);
        calls.add(sb.toString());
        return 0;
    }

    @Implementation
    protected byte[] QueryFallingKeyDrawOderSet(int iFallingKeyWinIndex) {
        return drawCommands.poll();
    }

    @Implementation
    protected int SetFallingKeyViewFrame(int x, int y) {
        return keep("SetFallingKeyViewFrame", x, y);
    }

    @Implementation
    protected int OnFallingKeyWinTouchBegin(int x, int y) {
        return keep("OnFallingKeyWinTouchBegin", x, y);
    }

    @Implementation
    protected int OnFallingKeyWinTouchMove(int x, int y) {
        return keep("OnFallingKeyWinTouchMove", x, y);
    }

    @Implementation
    protected int OnFallingKeyWinTouchEnd(int x, int y) {
        return keep("OnFallingKeyWinTouchEnd", x, y);
    }

    @Implementation
    protected int FallingKeyWinResize(int iOldLen) {
        return keep("FallingKeyWinResize", iOldLen);
    }

    @Implementation
    protected int SetPlayToneType(int toneType) {
        return keep("SetPlayToneType", toneType);
    }

    @Implementation
    protected int BLEStatusNotify(int status) {
        return keep("BLEStatusNotify", status);
    }

    @Implementation
    protected int OnBLEMsg(byte[] ba) {
        StringBuilder hex = new StringBuilder();
        for (byte b : ba)
            hex.append(String.format("%02x", b));
        return keep("OnBLEMsg", hex);
    }

    @Implementation
    protected int SetMouseLine(int x, int y, int iLineThreshholdMs, int iPitchThreshHold,
                               int eType, int mode, int iParam) {
        return keep("SetMouseLine", x, y, iLineThreshholdMs, iPitchThreshHold, eType, mode, iParam);
    }

    @Implementation
    protected int EditDelANote() {
        return keep("EditDelANote");
    }

    @Implementation
    protected int EditSubmit() {
        return keep("EditSubmit");
    }

    @Implementation
    protected int GetInitSchemeId() {
        return keep("GetInitSchemeId");
    }

    @Implementation
    protected long GetMyId() {
        return keep("GetMyId");
    }

    @Implementation
    protected int GetSchecmrotate() {
        return keep("GetSchecmrotate");
    }
}
