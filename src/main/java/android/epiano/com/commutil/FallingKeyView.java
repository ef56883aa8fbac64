package android.epiano.com.commutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.UnsupportedEncodingException;

public class FallingKeyView  extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    public  Bitmap mBitmapPeerBG;
    /**
     * Two frame-sized bitmaps allocated together by PreRender; mBitmapPeerMid is the one every
     * draw routine paints into through piccanvasPeerMid, and onDraw and onDrawDir copy it to the
     * screen.
     */
    public  Bitmap mBitmapPeer,  mBitmapPeerMid;
    public  Canvas  piccanvasPeer, piccanvasPeerMid;
    int mBackGoundImgIdMod=0;
    /**
     * RGB_565 stores 2 bytes per pixel with no alpha channel, so the frame bitmaps are opaque and
     * a 1000x600 frame takes 1,200,000 bytes each.
     */
    Bitmap.Config BmpConfig = Bitmap.Config.RGB_565;
    private Paint          mPaintBG;
    Paint                  mPaintFallingKey1;
    Paint                  mPaintFallingKeyEdge;
    Paint                  mPaintBarline;
    Paint                  mPaintKeyFftRange;
    /**
     * Absolute path, ending in a slash, of the scheme directory that prepareBackgroundImg tried
     * last.
     */
    String                 mFallingKeyShemeDir = "";
    EPianoAndroidJavaAPI   ObEPianoAndroidJavaAPI = null;
    FallingKeyScheme       mFallingKeyScheme = null;
    /**
     * Set to 1 after a size change or a scheme switch, and cleared at the end of the next full
     * frame in drawRect_ondraw.
     */
    int                    mForce = 0;
    /**
     * Current scheme index; SetInitSchemeId may replace it, and prepareBackgroundImg steps it
     * forward or back on a random, unpinned reload.
     */
    int                    mSchemeId = 3;
    /**
     * -1 means no pinned scheme. Any other value makes prepareBackgroundImg load only that
     * directory without saving a preference, and it disables the swipe that switches schemes.
     */
    int  mSchemeIdDesignated;
    static int mPointCount = 0;
    int PageId = -1;

    /**
     * Pins the scheme and reloads at once with bRandom set, so a fresh FallingKeyScheme replaces
     * the old one; the view is not invalidated here, so the next frame shows it. Passing -1 unpins
     * and steps to the next scheme.
     */
    public void SetFixScheme(int SchemeId)
    {
        mSchemeIdDesignated = SchemeId;
        prepareBackgroundImg(true,true, mSchemeIdDesignated);
    }

    /**
     * Both constructors set the same starting state: no pinned scheme, unit scale ratios, label
     * mode 1, zeroed frame-rate counters, fresh 30-slot timing rings and the display density used
     * by dipTopx and pxTodip.
     */
    public FallingKeyView(Context context) {
        super(context);
        mSchemeIdDesignated = -1;
        mFallingKRatioX=1;
        mFallingKRatioY=1;
        mDoReMi_ABC = 1;
        mFallingKeyFR =0;
        mFallingKeyFR_Counter =0;
        mFallingKeyFR_lastTick =0;
        mIntervalStat = new long[MAX_INTERVAL_STAT_NUM];
        mIntervalStat_dur = new long[MAX_INTERVAL_STAT_NUM];
        mIntervalStatIdx = 0;
        mScreenDensity = context.getResources().getDisplayMetrics().density;
    }

    public FallingKeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSchemeIdDesignated = -1;
        mFallingKRatioX=1;
        mFallingKRatioY=1;
        mDoReMi_ABC = 1;
        mFallingKeyFR =0;
        mFallingKeyFR_Counter =0;
        mFallingKeyFR_lastTick =0;
        mIntervalStat = new long[MAX_INTERVAL_STAT_NUM];
        mIntervalStat_dur = new long[MAX_INTERVAL_STAT_NUM];
        mIntervalStatIdx = 0;
        mScreenDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Stores the API object and builds the paints and an empty FallingKeyScheme. onDraw returns
     * early while mPaintFallingKey1 is null, so nothing shows before this call; the scheme's
     * images are loaded later by prepareBackgroundImg.
     */
    public void SetObEPianoAndroidJavaAPI(EPianoAndroidJavaAPI OB)
    {
        ObEPianoAndroidJavaAPI = OB;
        mPaintBG = new Paint();
        mPaintBG.setColor(0xFF666666);
        mPaintBG.setStrokeWidth(1.0f);
        mPaintBG.setAntiAlias(true);
        mPaintFallingKey1 = new Paint();
        mPaintFallingKey1.setStrokeWidth(1.0f);
        mPaintFallingKeyEdge = new Paint();
        mPaintFallingKeyEdge.setStrokeWidth(1.0f);
        mPaintBarline = new Paint();
        mPaintBarline.setStrokeWidth(1.0f);
        mPaintKeyFftRange = new Paint();
        mPaintKeyFftRange.setStrokeWidth(2.0f);

        mFallingKeyScheme = new FallingKeyScheme();
        mFallingKeyScheme.SetEPianoAndroidJavaAPI(ObEPianoAndroidJavaAPI);
    }

    /**
     * 0 and -1 both fall back to the saved LastSchemeId, which reads as 0 when nothing has been
     * saved; any other value, for example 2, is used as is. No images are loaded here.
     */
    public void SetInitSchemeId(int SchemeId)
    {
        if( SchemeId != -1 && SchemeId != 0 )
        {
            mSchemeId = SchemeId;
        }
        else
        {
            mSchemeId = readSharedPreferences_SchemeId(getContext());
        }
    }

    /**
     * Reads LastSchemeId from the app's private preferences, defaulting to 0; the Integer unboxes
     * when assigned to mSchemeId.
     */
    public Integer readSharedPreferences_SchemeId(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return pref.getInt( "LastSchemeId", 0);
    }
    //save
    public int saveSharedPreferences_SchemeId(Context context, Integer SchemeId)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        editor.putInt( "LastSchemeId", SchemeId);
        if(editor.commit()==true)
        {
            Log.i("通知：", "保存成功！");
            return 1;
        }
        else
        {
            Log.i("通知", "保存失败！");
            return 0;
        }
    }

    /**
     * Sets the backing and display sizes to the same pixels and reallocates the frame bitmaps.
     * drawRect_ondraw copies width and height into ImgWidth and ImgHeight on every frame, so the
     * two pairs stay equal.
     */
    public void Set(int imgwidth, int imgheight)
    {
        ImgWidth = imgwidth;
        width = imgwidth;
        ImgHeight = imgheight;
        height = imgheight;
        PreRender();
    }

    /**
     * clear() first recycles and nulls every bitmap, so the null branch then allocates both frame
     * bitmaps and their canvases at ImgWidth x ImgHeight. A zero or negative size makes
     * Bitmap.createBitmap throw IllegalArgumentException, so Set needs the real view size.
     */
    public void PreRender()
    {
        clear();
        if(mBitmapPeer==null)
        {
            mBitmapPeer = Bitmap.createBitmap(ImgWidth, ImgHeight, BmpConfig);
            piccanvasPeer		= new Canvas(mBitmapPeer);

            mBitmapPeerMid = Bitmap.createBitmap(ImgWidth, ImgHeight, BmpConfig);
            piccanvasPeerMid		= new Canvas(mBitmapPeerMid);
        }
        else if(mBitmapPeer.isRecycled()==true)
        {
            mBitmapPeer = Bitmap.createBitmap(ImgWidth, ImgHeight, BmpConfig);
            piccanvasPeer		= new Canvas(mBitmapPeer);

            mBitmapPeerMid = Bitmap.createBitmap(ImgWidth, ImgHeight, BmpConfig);
            piccanvasPeerMid		= new Canvas(mBitmapPeerMid);
        }
   }

    /**
     * Recycles the frame and background bitmaps, drops the cached command buffer and requests a
     * collection. With drawoderset null, a frame whose API query returns null is skipped rather
     * than redrawn from an older buffer. piccanvasPeerMid still targets the recycled bitmap until
     * PreRender replaces it, which it does right after this call.
     */
    void clear()
    {
        mBitmapPeer =  Bitmap.createBitmap(1,1, BmpConfig);
        piccanvasPeer		= new Canvas(mBitmapPeer);
        piccanvasPeer = null;
        if(mBitmapPeer!=null)
        {
            mBitmapPeer.recycle();
        }
        mBitmapPeer = null;

        if(mBitmapPeerMid!=null)
        {
            mBitmapPeerMid.recycle();
        }
        mBitmapPeerMid = null;

        if(mBitmapPeerBG!=null)
        {
            mBitmapPeerBG.recycle();
        }
        mBitmapPeerBG = null;

        drawoderset = null;

        System.gc();
    }

    /**
     * Releases the scheme and drops it. Later frames skip both the background and the command
     * drawing in drawRect_ondraw, since both are guarded by mFallingKeyScheme being non-null.
     */
    void dealloc()
    {
        if(mFallingKeyScheme!=null)
        {
            mFallingKeyScheme.clear();
            mFallingKeyScheme = null;
        }

        Log.d("WG", "FallingKeyView dealloc over.");
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dip at
     * density 2.75 is 27.5 + 0.5 = 28.0, giving 28.
     */
    public int dipTopx(float dipValue)
    {
        return (int)(dipValue * mScreenDensity + 0.5f);
    }
    /**
     * Same rounding in reverse: 28 px at density 2.75 is 10.18 + 0.5, truncated to 10.
     */
    public int pxTodip(float pxValue)
    {
        return (int)(pxValue / mScreenDensity + 0.5f);
    }

    /**
     * Last command buffer drawn; drawRect_ondraw falls back to it when the API has no new buffer
     * for a frame.
     */
    byte[] drawoderset = null;
    boolean drawoderset_reuse = false;
    /**
     * Base font size in pixels for labels and counters, set on a size change to 1.3 times a 53rd
     * of the width: a 1060-pixel view gives 20, then 26.
     */
    int mFingerWidth = 0;
    int ImgWidth = 0; // 底片宽
    int width = 0; // 显示窗口宽
    int height = 0;// 显示窗口高
    int ImgHeight = 0;//底片长
    /**
     * volatile so that the loop in run sees a stop flag written from another thread; onDraw checks
     * it as well.
     */
    volatile boolean mStoped=false;
    final Constant constant = new Constant();
    int  mDoReMi_ABC = 1;//0:显示C、D、E、F、G、A、B；1:显示doremi；2:显示doremiAbsolute；3:不显示
    static final char[] ABC = new char[]{'C','D','E','F','G','A','B'};
    BitmapFactory  BitmapFactory = new BitmapFactory();
    float  mScreenDensity = 1;
    /**
     * Pixels per design unit, recomputed every frame as width/993 and height/1000: a 1986x500 view
     * gives 2.0 and 0.5.
     */
    float  mFallingKRatioX;
    float  mFallingKRatioY;
    /**
     * Frames per second, measured over the last window of at least mFallingKeyFR_T milliseconds.
     */
    float mFallingKeyFR = 0;
    long mFallingKeyFR_Counter = 0;
    final long mFallingKeyFR_T = 1000;//1000ms，每经过1秒统计一下帧率
    long mFallingKeyFR_lastTick = 0;//帧统计起动tick
    final int MAX_INTERVAL_STAT_NUM = 30;//记录30帧的时间，用于统计
    long[] mIntervalStat = new long[MAX_INTERVAL_STAT_NUM];//时间戳，每帧一个
    long[] mIntervalStat_dur = new long[MAX_INTERVAL_STAT_NUM];//持续时间统计，每帧一个，统计帧开销消耗
    int mIntervalStatIdx = 0;

    /**
     * Builds one frame in mBitmapPeerMid; the canvas and rect arguments are not drawn on, and
     * callers copy mBitmapPeerMid afterwards. Per frame: frame-rate bookkeeping, size check and
     * background, command buffer, power line, the three spectrum curves, then caching the buffer
     * and recording the frame's duration. The early returns leave the previous frame in
     * mBitmapPeerMid, which the caller shows again.
     */
    void drawRect_ondraw(Canvas canvas, Rect rect)
    {
        mFallingKeyFR_Counter++;

        // When at least 1000 ms have passed since the window opened, the rate is
        // frames*1000/elapsed: 62 frames over 1008 ms gives 61.5. The first frame sees lastTick 0,
        // so its huge elapsed time yields a near-zero rate and just opens the first window.
        long tick_cur = System.currentTimeMillis();
        mIntervalStat[mIntervalStatIdx] = tick_cur;
        long tick_dur = tick_cur - mFallingKeyFR_lastTick;
        if(tick_dur>=mFallingKeyFR_T)
        {
            mFallingKeyFR = mFallingKeyFR_Counter * 1000.0f / tick_dur;
            mFallingKeyFR_Counter = 0;
            mFallingKeyFR_lastTick = tick_cur;
        }

        // The view size is taken as the backing size each frame, so PreRender always allocates at
        // width x height.
        int imgwidth = width;
        int imgheight = height;
        ImgWidth = imgwidth;
        ImgHeight = imgheight;

        //底片检查，尺寸变化或没有图片则重新加载
        if(mFallingKeyScheme!=null)
        {
            int curBkgndWidth = mFallingKeyScheme.getWidth();
            int curBkgndHeight = mFallingKeyScheme.getHeight();
            // The scheme's stored size is the reference. Any change in view size rebuilds both
            // bitmaps and reloads the current (or SetFixScheme's) scheme at the new size, without
            // advancing it.
            if(imgwidth != curBkgndWidth || imgheight != curBkgndHeight)
            {
                // Integer division comes before the scaling: 1060/53 = 20, and 1.3*20 = 26.
                mFingerWidth = imgwidth / 53;
                mFingerWidth = (int) ((1.3) * mFingerWidth);

                // Tells the native side the new frame size in pixels before the bitmaps are
                // rebuilt.
                ObEPianoAndroidJavaAPI.SetFallingKeyViewFrame(this.width,this.height);

                PreRender();
                prepareBackgroundImg(false,true, mSchemeIdDesignated);
                mForce = 1;
            }
            Bitmap BackgroundBmp = mFallingKeyScheme.GetCurBackgroundimg();
            // A missing background reloads with bRandom set, which advances mSchemeId to the next
            // scheme and saves it, unless SetFixScheme pinned one. This frame is then dropped. The
            // early return also leaves the interval index unchanged, so the next frame overwrites
            // this timestamp.
            if(BackgroundBmp==null)
            {
                prepareBackgroundImg(true,true, mSchemeIdDesignated);
                Log.d("WG", "FallingKeyView error, GetCurBackgroundimg return null.");
                mFallingKeyScheme.GetCurBackgroundimg();
                return;
            }
            // Drawing the background at the origin covers the whole previous frame. With no scheme
            // this block is skipped and nothing repaints mBitmapPeerMid, so new commands land on
            // the old pixels.
            piccanvasPeerMid.drawBitmap(BackgroundBmp, 0, 0, mPaintBG);
        }

        // Refreshed before decoding, so every command scales to the current size.
        mFallingKRatioY =  height / 1000.0f;
        mFallingKRatioX =  width / 993.0f;

        int offset = 0;

        // Offset 0 asks for the buffer from its start. A null answer falls back to the cached
        // buffer; with none cached, the frame is abandoned and its duration is not recorded.
        byte[] drawoderset2 = ObEPianoAndroidJavaAPI.QueryFallingKeyDrawOderSet(offset);
        if(drawoderset2==null)
        {
            drawoderset2 = drawoderset;
            if(drawoderset2==null)
            {
                Log.e("WG", "drawRect_ondraw out 1 --------------------------------------------------------");
                return;
            }
        }

        int drawoderset_len = drawoderset2.length;

        // An oversize buffer is only logged; it is still decoded.
        if(drawoderset_len>3000)
        {
            Log.d("WG", "error, QueryDrawOderSet drawoderset.length is too long:"+ drawoderset_len);
        }

        // An empty buffer draws no commands but still gets the overlays below and becomes the
        // cached buffer.
        if(drawoderset2.length<=0)
        {
            Log.d("WG", "error, QueryDrawOderSet drawoderset.length is 0, idx: "+ offset);
        }
        else if(mFallingKeyScheme!=null)
        {
                    drawFromMem(piccanvasPeerMid, 0, drawoderset2, null, mFallingKeyScheme);
        }

        // Overlays come after the commands so they sit on top; DrawFFT draws nothing for a curve
        // whose length is 0.
        drawpowerline(piccanvasPeerMid);
        for(int i=0;i < mFFTCurvNum;i++)
        {
            DrawFFT(i, piccanvasPeerMid, mFFTData[i], mFFTDataLen[i], mFFtCurClr[i]);
        }

        // Cached only after a full pass, so a later null query redraws this buffer.
        drawoderset = drawoderset2;

        if(mForce>0)
        {
            mForce = 0;
        }

        // Stores this frame's cost in the slot that got its timestamp at the start, then advances
        // the ring: slot 29 wraps to 0, so the last 30 frames are kept.
        long tick_end = System.currentTimeMillis();
        long tick_dur2 = tick_end - tick_cur;
        mIntervalStat_dur[mIntervalStatIdx] = tick_dur2;//当前帧的耗时

        mIntervalStatIdx = ( mIntervalStatIdx + 1) % MAX_INTERVAL_STAT_NUM;

    }

    /**
     * Little-endian: byte i lands at bits 8i, so bytes 0x10 0x02 0x00 0x00 give 0x0210 = 528. The
     * masked bytes never overlap, so adding equals OR-ing, and a top byte of 0x80 or more gives a
     * negative int. Four bytes from offset must exist, or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    static int byteArrayToInt(byte[] b, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int shift = i * 8;
            value +=(b[i + offset] & 0x000000FF) << shift;
        }
        return value;
    }

    /**
     * Little-endian 16-bit read; the compound += narrows to short, so bytes 0xFF 0xFF give -1.
     */
    static short byteArrayToShort(byte[] b, int offset)
    {
        short value = 0;
        for (int i = 0; i < 2; i++) {
            int shift = i * 8;
            value +=(b[i + offset] & 0x000000FF) << shift;
        }
        return value;
    }

    /**
     * Maps 1..7 to C..B, for example 5 to G; anything else, including 0 and values above 7, gives
     * '-'.
     */
    char doremi2ABC(int doremi)
    {
        int idx = doremi - 1;
        if(idx>=0 && idx<=6)
        {
            return ABC[idx];
        }
        else
        {
            return '-';
        }
    }

    /**
     * Scratch shared by the AppLayer routines; each routine resets the fields it uses before
     * reading them.
     */
    int yoffset = 0;
    boolean schemeAct = false;
    int alpha = 0;
    int keyclr = KEY_CLR_WHITE;//0==黑色，1==白色，2==红色
    int kclr = KEY_CLR_BLACK;//0==黑色，1==白色，2==彩色
    int ktype = KEY_TYPE_NORMAL;
    /**
     * One-element arrays passed to the scheme's image getters; AppLayerFallingKey reads curidx[0]
     * and desc[0].rotate back after GetCurWhitekeyImg to compute the rotation.
     */
    int[] curidx = new int[1];
    FALLINGKEY_DESC[] desc = new FALLINGKEY_DESC[1];//存放返回的描述数据
    /**
     * Draws one falling key. With a scheme image for idx, the image is centred on the key, sits
     * with its bottom edge at y and may spin; without one, a filled rectangle between y and y+h
     * plus an outline is drawn. Finger 1, the note label and the bar line with its number are
     * added after. Statuses 1 to 6 return before anything is drawn when an image exists. Colour
     * matching is exact on the full ARGB value.
     */
    void AppLayerFallingKey(Canvas g, int id, int x, int y, int w, int h, int clr, int status, int idx, int vpid, int finger, int doremiAbsolute, int doremi, int barlable, FallingKeyScheme scheme) {
        mPaintFallingKey1.setColor(clr);

        yoffset = 0;
        schemeAct = false;
        // Alpha is the top byte: clr 0x80FF0000 gives 128, reused for the edge, finger and
        // bar-line colours.
        alpha = (clr >> 24) & 0xFF;
        keyclr = KEY_CLR_WHITE;
        // Only fully opaque black or red match, so 0x80000000 counts as white; keyclr picks the
        // label's background and text colours.
        if(clr==0xFF000000)
        {
            keyclr = KEY_CLR_BLACK;
        }
        else if(clr==0xFFFF0000)
        {
            keyclr = KEY_CLR_RED;
        }

        kclr = KEY_CLR_BLACK;
        ktype = KEY_TYPE_NORMAL;

        if( vpid == 0)
        {
            // Green edge with the key's alpha, for vpid 0 only; for other vpid values the edge
            // paint keeps whatever colour it last had.
            int tmpcrl2 = (alpha<<24) | 0x0000FF00;
            mPaintFallingKeyEdge.setColor(tmpcrl2);
        }
        else
        {
            kclr = KEY_CLR_WHITE;
        }
        // kclr ends as KEY_CLR_WHITE whatever vpid is, so the white key image set is always
        // requested.
        kclr = KEY_CLR_WHITE;

        mPaintFallingKey1.setAlpha(alpha);
        mPaintFallingKey1.setFakeBoldText(true);

        Bitmap bmp = scheme.GetCurWhitekeyImg(kclr,ktype,idx,curidx,desc);
        if(bmp != null)
        {

            if(status>=1 && status<=6)// label_normal button_disable button_available  TouchDown  Touch__Up;
            {
                return;
            }
            // Labels on image keys are lifted by 35% of the key width: a 40-pixel key gives 14.
            yoffset = (int) (w*0.35);
            int img_bmp_h = bmp.getHeight();
            int img_bmp_w = bmp.getWidth();
            // Centres horizontally and places the image above y: x 100, w 40 and a 30x50 image
            // give a left edge of 105 and a top of y-50.
            int img_x = x + w / 2 - img_bmp_w / 2;
            int img_y = y-img_bmp_h;

            Matrix imgmatrix = new Matrix();
            {
                float imgrotation = 0;
                if(desc[0].rotate>0)
                {
                    // The angle grows with the scheme's current frame index: curidx 3 and rotate 2
                    // give 72 degrees; rotate 0 or less means no spin.
                    imgrotation = (curidx[0]*12*desc[0].rotate);
                }

                int imgrotation_px = (int)(img_bmp_w*1.0f/2);
                int imgrotation_py = (int)(img_bmp_h*1.0f/2);

                // Rotating about the image centre before translating makes the image spin in
                // place; in the other order it would swing around a point near the canvas origin.
                if( imgrotation != 0)
                imgmatrix.postRotate(imgrotation, imgrotation_px, imgrotation_py);
                imgmatrix.postTranslate(img_x, img_y);
                // Drawn on piccanvasPeerMid directly; drawRect_ondraw passes that same canvas as
                // g, so both reach the frame bitmap.
                piccanvasPeerMid.drawBitmap(bmp, imgmatrix, mPaintFallingKey1);
            }
            schemeAct = true;
        }
        else
        {
            mPaintFallingKey1.setStyle(Paint.Style.FILL);
            g.drawRect(x, y + h, x + w, y, mPaintFallingKey1);

            mPaintFallingKeyEdge.setStyle(Paint.Style.STROKE);
            g.drawRect(x, y + h, x + w, y, mPaintFallingKeyEdge);
        }

        final int drawRefer = 1;
        if(drawRefer>0)
        {
            // Labels start 20% into the key.
            int x_center = (int) (x + w * 0.2);

            if(finger > 0)//显示手指编号
            {
            // Only finger 1 is shown, in red, 1.2 key widths right of x at the key's top. The
            // stroke width of 3 stays on the paint for later drawing.
            if( finger == 1 )
                {
                    mPaintFallingKey1.setColor(Color.argb(alpha, 250, 0, 0));
                    mPaintFallingKey1.setStrokeWidth(3.0f);
                    mPaintFallingKey1.setTextSize(mFingerWidth);
                    txt = ""+1;
                    int text_x = (int) (x + w * 1.2 );
                    int text_y = y;
                    g.drawText(txt, text_x, text_y,mPaintFallingKey1);
                }
            }

            // Mode 1 shows doremi, mode 2 shows doremiAbsolute as a number, and mode 0 turns
            // doremiAbsolute into a letter, 5 into G; mode 3 or a doremiAbsolute of 0 skips the
            // label.
            if(doremiAbsolute > 0 && mDoReMi_ABC!=3 )
            {
                 mPaintFallingKey1.setTextSize(mFingerWidth);
                if(mDoReMi_ABC ==1)//固定显示1、2、3、4、5、6、7
                {
                    txt = ""+doremi;
                }
                else if(mDoReMi_ABC ==2)
                {
                    txt = ""+ doremiAbsolute;
                }
                else if(mDoReMi_ABC ==0)//固定显示C、D、E、F、G、A、B
                {
                    txt = ""+ doremi2ABC(doremiAbsolute);
                }
                // A disc with alpha 221 goes behind labels on image keys. With mFingerWidth and
                // text size 26, yoffset grows by 5, x3 is x2+15 and y3 is y2+26. The base radius
                // is 15*0.57 = 8.55, so the drawn radius is 11, centred about 2 pixels left of the
                // box middle and a quarter radius lower.
                if(schemeAct)
                {
                    int x2 = x_center;
                    yoffset += ((int) (mPaintFallingKey1.getTextSize() * 0.2));
                    int y2 = y - mFingerWidth - yoffset;
                    int x3 = (int) (x2 + (mPaintFallingKey1.getTextSize() * 0.6));
                    int y3 = (int) (y2 + mPaintFallingKey1.getTextSize() * 1.0);

                    //字的背景圆
                    if(keyclr==KEY_CLR_BLACK)
                    {
                        mPaintFallingKey1.setColor(Color.argb(255, 10, 10, 10));
                    }
                    else
                    {
                        mPaintFallingKey1.setColor(Color.argb(255, 250, 250, 250));
                    }

                    float cx =  (x2+x3)/2 - mFingerWidth*0.08f;
                    float cy = (y2+y3)/2;
                    float radius = (x3-x2) * 0.57f;
                    mPaintFallingKey1.setAlpha(221);//透明度
                    g.drawCircle(cx, cy + radius * 0.25f, (int)(radius * 1.4), mPaintFallingKey1);
                }

                if(mDoReMi_ABC ==0)
                {
                    // Label text is 80% of mFingerWidth in every mode: 26 gives 20.
                    mPaintFallingKey1.setTextSize((int)(mFingerWidth*0.8));
                }
                else
                {
                    mPaintFallingKey1.setTextSize((int)(mFingerWidth*0.8));
                }
                // Black keys get white text moved left by a tenth of the key width; other keys get
                // blue text, a lighter blue for vpid other than 0.
                if(keyclr==KEY_CLR_BLACK)//黑色键上的字
                {
                    mPaintFallingKey1.setColor(Color.argb(255, 250, 250, 250));
                    x_center -= (w * 0.1);
                }
                else
                {
                    if( vpid == 0)
                    {
                        mPaintFallingKey1.setColor(Color.argb(255, 0, 0, 250));
                    }
                    else
                    {
                        mPaintFallingKey1.setColor(Color.argb(255, 0, 125, 200));
                    }
                }
                // The baseline sits yoffset plus a tenth of mFingerWidth above the key top.
                g.drawText(txt, x_center,y-yoffset - (mFingerWidth * 0.1f),	mPaintFallingKey1);
            }

            // The bar line runs from design x 945 to ImgWidth/25 + 955, scaled: at width 993 and
            // ratio 1 that is 945 to 994. The bar number is drawn at design x 955, 25 design units
            // above the line, in a 20-unit font.
            if(barlable>0)// draw bar line
            {
                mPaintBarline.setColor(Color.argb(alpha, 165, 165, 165));
                mPaintBarline.setStrokeWidth(1.0f);
                int x_s = (int)(945*mFallingKRatioX);
                int x_e = (int)((ImgWidth/25+955)*mFallingKRatioX);
                g.drawLine(x_s, y, x_e, y,	mPaintBarline);

                int TextFont2 = (int) (20*mFallingKRatioX);
                mPaintBarline.setTextSize(TextFont2);
                mPaintBarline.setColor(Color.argb(alpha, 250, 250, 250));
                txt = ""+ barlable;
                int x3 = (int)(955*mFallingKRatioX);
                g.drawText(txt,x3, y-25*mFallingKRatioY,mPaintBarline);
            }
        }
    }


    /**
     * Draws a hit-effect image for idx with its bottom at y, optionally cut to one half. anim
     * carries the command's side field: 1 keeps the left half, 2 the right, 3 the top and 4 the
     * bottom. Any other positive value leaves the Rect empty, and Bitmap.createBitmap rejects a
     * zero width. The paint is used as the previous command left it, alpha included.
     */
    void AppLayerFallingKey_Hited_key(Canvas g, int id, int x, int y, int idx, int vpid, int angle, int zoom, int anim, FallingKeyScheme scheme) {
        schemeAct = false;
        kclr = KEY_CLR_BLACK;
        ktype = KEY_TYPE_NORMAL;
        if( vpid != 0)
        {
            kclr = KEY_CLR_WHITE;
        }
        kclr = KEY_CLR_WHITE;

        Bitmap bmp = scheme.GetCurWhitekeyImg(kclr,ktype, idx,curidx,desc);
        if(bmp != null)
        {
            schemeAct = true;
            if(anim>0)// explode
            {
                Rect rect = new Rect();
                if(anim==1)
                {
                    rect.left = 0;
                    rect.top = 0;
                    rect.right = bmp.getWidth()/2;
                    rect.bottom = bmp.getHeight();
                }
                else if(anim==2)
                {
                    rect.left = bmp.getWidth() / 2;
                    rect.top = 0;
                    rect.right = bmp.getWidth();
                    rect.bottom = bmp.getHeight();
                }
                else if(anim==3)
                {
                    rect.left = 0;
                    rect.top = 0;
                    rect.right = bmp.getWidth();
                    rect.bottom = bmp.getHeight() / 2;
                }
                else if(anim==4)
                {
                    rect.left = 0;
                    rect.top = bmp.getHeight() / 2;
                    rect.right = bmp.getWidth();
                    rect.bottom = bmp.getHeight();
                }

                bmp = Bitmap.createBitmap(bmp,  rect.left,rect.top,  rect.width(),rect.height());
            }

            int img_bmp_h = bmp.getHeight();
            int img_bmp_w = bmp.getWidth();

            Matrix imgmatrix = new Matrix();
            {
                // zoom is a percentage, so 150 scales by 1.5. The pivot is the scaled centre, but
                // the upward offset uses the unscaled height, so a 40-pixel image at 150 spans
                // y-40 to y+20.
                float curscale = zoom/100.0f;
                imgmatrix.postScale(curscale, curscale);
                imgmatrix.postRotate(angle, (int) (img_bmp_w * curscale/ 2), (int) (img_bmp_h * curscale/ 2));
                imgmatrix.postTranslate(x, y-img_bmp_h );
                piccanvasPeerMid.drawBitmap(bmp, imgmatrix, mPaintFallingKey1);
            }
        }

    }


    /**
     * Draws like AppLayerFallingKey_Hited_key, except that the command's fish type selects the
     * image, the half is cut into a separate bmpPart, and alpha is forced to 255 before drawing.
     */
    void AppLayerFallingKey_WonderFish(Canvas g, int id, int x, int y, int idx,int angle, int anim,int zoom, FallingKeyScheme scheme) {
        kclr = KEY_CLR_BLACK;
        ktype = KEY_TYPE_NORMAL;
        kclr = KEY_CLR_WHITE;
        Bitmap bmp = scheme.GetCurWhitekeyImg(kclr,ktype, idx,curidx,desc);
        if(bmp != null)
        {
            Bitmap bmpPart = bmp;
            if(anim>0)
            {
                Rect rect = new Rect();
                if(anim==1)
                {
                    rect.left = 0;
                    rect.top = 0;
                    rect.right = bmp.getWidth()/2;
                    rect.bottom = bmp.getHeight();
                }
                else if(anim==2)
                {
                    rect.left = bmp.getWidth() / 2;
                    rect.top = 0;
                    rect.right = bmp.getWidth();
                    rect.bottom = bmp.getHeight();
                }
                else if(anim==3)
                {
                    rect.left = 0;
                    rect.top = 0;
                    rect.right = bmp.getWidth();
                    rect.bottom = bmp.getHeight() / 2;
                }
                else if(anim==4)
                {
                    rect.left = 0;
                    rect.top = bmp.getHeight() / 2;
                    rect.right = bmp.getWidth();
                    rect.bottom = bmp.getHeight();
                }

                bmpPart = Bitmap.createBitmap(bmp,  rect.left,rect.top,  rect.width(),rect.height());
            }

            int img_bmp_h = bmpPart.getHeight();
            int img_bmp_w = bmpPart.getWidth();

            Matrix imgmatrix = new Matrix();
            {
                float curscale = zoom/100.0f;
                imgmatrix.postScale(curscale, curscale);
                imgmatrix.postRotate(angle, (int) (img_bmp_w * curscale/ 2), (int) (img_bmp_h * curscale/ 2));
                imgmatrix.postTranslate(x, y-img_bmp_h );
                mPaintFallingKey1.setAlpha(255);
                piccanvasPeerMid.drawBitmap(bmpPart, imgmatrix, mPaintFallingKey1);
            }
        }
    }

    /**
     * Draws the score panel and the life bar. zoomPercent scales the success image. okHit2 is the
     * user's success count, shown as text when no image exists.
     */
    void AppLayerFallingKey_counter(Canvas g, int id, int x, int y, int angle, int zoomPercent, int okhit4user, int okHit2, int errorhit4user, int misshit4user, int CurLife, int OkHit, int ErrorHit,int MissHit, FallingKeyScheme scheme) {
        // Stats lines stack downward from y in steps of strH, 1.6 times mFingerWidth, which is 41
        // at 26. lineCnt starts at 1 when the success image takes the first slot and at 0
        // otherwise.
        schemeAct = false;
        Bitmap bmp = null;
        final int spaceX = mFingerWidth;
        mPaintFallingKey1.setTextSize(mFingerWidth);
        int lineCnt = 0;
        int strH = (int) (mFingerWidth * 1.6);
        int hitedOK_X = x;
        int hitedOK_Y = y;

        int hitedOK_W = 0;
        int hitedOK_H = 0;
        bmp =  scheme.GetCurStatsSuccImg( curidx,desc);
        // The image is scaled by zoomPercent, rotated about its scaled centre and bottom-aligned
        // on y by its unscaled height; OkHit is drawn in green 1.2 scaled widths to its right,
        // near the image's vertical middle.
        if(bmp != null)
        {
            hitedOK_H = bmp.getHeight();
            hitedOK_W = bmp.getWidth();

            float curscale = zoomPercent/100.0f;
            float hitedOK_Wscaled = hitedOK_W*curscale;

            Matrix imgmatrix = new Matrix();
            {
                imgmatrix.postScale(curscale, curscale);
                imgmatrix.postRotate(angle, (int) (hitedOK_Wscaled / 2), (int) (hitedOK_H * curscale/ 2));
                imgmatrix.postTranslate(hitedOK_X, hitedOK_Y-hitedOK_H );
                piccanvasPeerMid.drawBitmap(bmp, imgmatrix, mPaintFallingKey1);
            }
            String strOk = ""+ OkHit;
            mPaintFallingKey1.setColor(Color.rgb(0, 255, 0));
            int hitedOK_X2 = (int) (hitedOK_X + hitedOK_Wscaled * 1.2) ;
            int hitedOK_Y2 = hitedOK_Y + (-bmp.getHeight()/2 +spaceX/2);
            g.drawText(strOk, hitedOK_X2,hitedOK_Y2,mPaintFallingKey1 );
            schemeAct = true;
            lineCnt = 1;
        }
        else
        {
            // Without an image, a green labelled line with okHit2 goes 1.2 mFingerWidth left of x
            // and strH plus mFingerWidth above y.
            int hitedOK_X2 = hitedOK_X - (int) (mFingerWidth * 1.2) ;
            int hitedOK_Y2 = hitedOK_Y + (-strH-mFingerWidth);
            txt = "正确: "+ okHit2;
            mPaintFallingKey1.setColor(Color.rgb(0, 255, 0));
            g.drawText(txt, hitedOK_X2,hitedOK_Y2,mPaintFallingKey1 );
            lineCnt = 0;
        }

        // The error and miss lines are text only, each drawn when GetCurStatsErrorHitImg returns
        // null, one strH below the line before and mFingerWidth above its slot.
        bmp = scheme.GetCurStatsErrorHitImg( curidx,desc);
        if(bmp==null)
        {
            int hitedError_X =hitedOK_X;
            int hitedError_Y = hitedOK_Y + lineCnt*strH;
            txt = "错弹: "+ ErrorHit;
            mPaintFallingKey1.setColor(Color.rgb(255, 255, 255));
            g.drawText(txt, hitedError_X,hitedError_Y-mFingerWidth,mPaintFallingKey1 );
            lineCnt++;
        }

        bmp = scheme.GetCurStatsErrorHitImg( curidx,desc);
        if(bmp==null)
        {
            int hitedMiss_X = hitedOK_X;
            int hitedMiss_Y = hitedOK_Y + lineCnt*strH;
            txt = "漏弹: "+ MissHit;
            mPaintFallingKey1.setColor(Color.rgb(255, 255, 255));
            g.drawText(txt, hitedMiss_X,hitedMiss_Y-mFingerWidth,mPaintFallingKey1 );
            lineCnt++;
        }

        //绘制生命条
        {
            // The life bar is in design units: it starts at x 191 and grows 6.18 units per life
            // point. CurLife 50 gives 309 units, so 191 to 500, which is pixels 382 to 1000 at
            // ratio 2. Its height is 20 to 40 units scaled, never less than 12 pixels.
            int baseX = (1000-618)/2;
            int startX = (int) (baseX*mFallingKRatioX);
            int lifelinelen = (int)(CurLife*1.0/100*618);
            int startY = (int)(20* mFallingKRatioY);
            int endX = (int)((baseX + lifelinelen)*mFallingKRatioX);
            int endY = (int)(40*mFallingKRatioY);
            int minh = 12;
            if(endY - startY <=minh)
            {
                endY = startY + minh;
            }

            // Green above 30 life, red at 30 or below.
            if(CurLife > 30)
            {mPaintFallingKey1.setColor(Color.argb(255, 67, 205, 128 ));}
            else
            {mPaintFallingKey1.setColor(Color.argb(255, 255, 0, 0 ));}
            g.drawRect(startX, startY, endX, endY, mPaintFallingKey1);

            // The fully transparent fill changes no pixels; the gold outline then frames only the
            // filled length, not the full bar. The paint styles set here stay for later commands.
            mPaintFallingKey1.setColor(Color.argb(0, 255, 0, 0 ));
            mPaintFallingKeyEdge.setColor(Color.rgb(255, 215, 0));
            mPaintFallingKey1.setStyle(Paint.Style.FILL);
            g.drawRect(startX, startY, endX, endY, mPaintFallingKey1);

            mPaintFallingKeyEdge.setStyle(Paint.Style.STROKE);
            g.drawRect(startX, startY, endX, endY, mPaintFallingKeyEdge);
        }
    }

    /**
     * Draws a button image from the scheme, then its text, and always returns 1. x, w and h are
     * design units, and so is y, except that -1 means align to the bottom. The image is scaled to
     * w design units wide. An h of -1 or -2 takes the height from the image's aspect ratio, and -2
     * also lifts it by half that height. A w below 0 takes the scale from h; otherwise width and
     * height stretch independently.
     */
    int AppLayerGameCtlButton(Canvas g, int id, int x, int y, int w, int h, int clr, int textXoffset, int textYoffset, int textSize, int textFont, int backgroundimgId, int backgroundimgAlpha, int buttonimgId, int status, String text,FallingKeyScheme scheme) {
        Bitmap bmp = scheme.GetButtonImg(BUTTON_STYLE_0, buttonimgId, status);
        if(bmp != null)
        {
            int img_x  = (int) (x * mFallingKRatioX);
            int img_y = y;
            if(y==-1)
            {
                img_y = height;
            }
            int img_bmp_w = bmp.getWidth();
            int img_bmp_h = bmp.getHeight();
            Matrix imgmatrix = new Matrix();

            // Example: w 100 at X ratio 2 with a 100x50 image gives scale 2; with h -1 and a Y
            // ratio of 1, the fitted height is 50*2/1 = 100 design units.
            float curscale = (w*mFallingKRatioX / img_bmp_w);
            float curscale_x = curscale;
            float curscale_y = curscale;
            if(h<0)
            {
                int fitH = ((int) (img_bmp_h * curscale_x / mFallingKRatioY));
                if(h==-2)//向上自适应对齐
                {
                    img_y = (int) (img_y - fitH * 0.5);
                }
                h = fitH;
            }
            else if(w<0)
            {
                curscale = (h * mFallingKRatioY / img_bmp_h);
                w = (int) (img_bmp_w*curscale/mFallingKRatioX);
                curscale_x = curscale;
                curscale_y = curscale;
            }
            else
            {
                curscale_y = (h * mFallingKRatioY / img_bmp_h);
            }

            imgmatrix.postScale(curscale_x, curscale_y);
            imgmatrix.postRotate(0, 0, 0);
            // Bottom alignment leaves 20% of the height as margin: at height 1000, ratio 1 and h
            // 100, the image top is at 880, and img_y becomes 880 design units for the text.
            if(y==-1)//贴底对齐
            {
                img_y = (int) (height/mFallingKRatioY - h*1.2);
                imgmatrix.postTranslate(img_x, (int)(height-h*mFallingKRatioY*1.2));
            }
            else
            {
                imgmatrix.postTranslate(img_x, (int)(img_y*mFallingKRatioY));
            }

            mPaintFallingKey1.setAlpha(backgroundimgAlpha);//透明度
            piccanvasPeerMid.drawBitmap(bmp, imgmatrix, mPaintFallingKey1);
            // The text below is placed from the image's final y; with no image it uses y and h as
            // received.
            y = img_y;
        }

        // Text size scales with the Y ratio, and the baseline moves up by 17% of it. A textXoffset
        // of 1 centres the text in the scaled button width; any other value is an offset in design
        // units. textYoffset is added in raw pixels.
        int textSizePx = (int)(textSize*mFallingKRatioY);
        int moveUpHeight = (int)(-textSizePx*0.17);
        mPaintFallingKey1.setTextSize( textSizePx );
        mPaintFallingKey1.setColor( clr );//显示的字的颜色
        mPaintFallingKey1.setFakeBoldText(true);//fake 加粗

        int newTextXoffset = (int)(textXoffset*mFallingKRatioX);

        if(textXoffset==1)//auto center
        {
            final float fontWidth = mPaintFallingKey1.measureText(text);//返回 text 的长度.
            newTextXoffset = (int)((w*mFallingKRatioX-fontWidth) *0.5);
        }
        // Example: y 880, h 100, textSize 40 and ratio 1 give a baseline of (880+50+20) - 6 = 944,
        // plus textYoffset.
        g.drawText(text, (int)(x*mFallingKRatioX + newTextXoffset), (int)((y+h/2+textSize/2)*mFallingKRatioY + moveUpHeight)+textYoffset,	mPaintFallingKey1);

        return 1;
    }

    static int AppLayerLineTo(Canvas g, int id, int x0, int y0, int x1, int y1, Paint PaintObj) {
        g.drawLine(x0, y0, x1, y1,	PaintObj);
        return 1;
    }

    /**
     * Command codes read from each record's type word. drawFromMem handles 53 (falling key), 56
     * (line), 57 (hit animation), 58 (counter), 60 (button) and 61 (fish), and skips any other
     * code by its length word.
     */
    static final int FUNC_DrawKeyBoardKeys = 50;
    static final int JFUNC_DrawKeyBoardKeys_clear = FUNC_DrawKeyBoardKeys+1;

    static final int JAVA_BARCHART_FALLING_KEY_BACKGROUND = FUNC_DrawKeyBoardKeys+2;
    static final int JAVA_BARCHART_FALLING_KEY = FUNC_DrawKeyBoardKeys+3;
    static final int JAVA_BARCHART_KEY_ON_THE_FLOOR = FUNC_DrawKeyBoardKeys+4;
    static final int JAVA_BARCHART_KEY_BY_USER = FUNC_DrawKeyBoardKeys+5;
    static final int JAVA_BARCHART_LINE_TO = FUNC_DrawKeyBoardKeys+6;
    static final int JAVA_BARCHART_FALLING_KEY_HITED_ANIMATE = FUNC_DrawKeyBoardKeys+7;
    static final int JAVA_BARCHART_FALLING_KEY_COUNTER = FUNC_DrawKeyBoardKeys+8;
    static final int JAVA_BARCHART_OUT_TEXT = FUNC_DrawKeyBoardKeys+9;
    static final int JAVA_GAME_CTL_BUTTON = FUNC_DrawKeyBoardKeys+10;
    static final int JAVA_GAME_WONDER_FISH =  FUNC_DrawKeyBoardKeys+11;
    static final int JAVA_PIANOLOGIC_BUTT = FUNC_DrawKeyBoardKeys+12;
    static final int JAVA_PIANOLOGIC_DRAW_API_NULL = 0x0000;

    /**
     * Decoded fields of the current command. They persist across commands and frames, and DrawFFT
     * also writes y0 and y1.
     */
    int  x0, y0, w,h,clr,vpid,finger,doremi,drawtype;
    int x1, y1;
    int status = 0;
    int idx=0;
    int  fishtype = 0;
    int  side = 0;
    int  angle = 0;
    int  zoom = 0;
    int  exercisetimeEachDaySuccessHits=0;
    int  exercisetimeEachDaySuccessHits_byuser=0;
    int  exercisetimeEachDayErrorHits_byuser=0;
    int  exercisetimeEachDayMissedHits_byuser=0;
    int  CurLife=0;
    int  OkHit=0;
    int  ErrorHit=0;
    int  MissHit=0;
    int  doremiAbsolute = 0;
    int  drawBarLine = 0;
    byte []  text;
    int  textLen = 0;
    int  textXoffset = 0;
    int  textYoffset = 0;
    int  textFont = 0;
    int  textSize = 0;
    int  backgroundimgId = 0;
    int  backgroundimgAlpha = 0;
    int  btnImgId = 0;
    int  color;
    String  txt = "";
    int  paralen;
    /**
     * Button status codes; AppLayerFallingKey's early return covers statuses 1 through 6.
     */
    static final int BUTTON_STATUS_LABEL = 0; //label
    static final int BUTTON_STATUS_NORMAL = 1; //正常状态
    static final int BUTTON_STATUS_DISABLE = 2; //禁止使用
    static final int BUTTON_STATUS_AVAILABLE = 3; //可用状态
    static final int BUTTON_STATUS_TOUCHDOWN = 4; //点下状态
    static final int BUTTON_STATUS_TOUCHUP = 5; //放开状态
    static final int BUTTON_STATUS_BUTT = 6;
    static final int BUTTON_STYLE_0 = 0;
    static final int BUTTON_STYLE_BUTT = 1;
    static final int HITED_KEH_GATHER_MOD_NULL = 0; //无集气
    static final int HITED_KEH_GATHER_MOD_PARABOLA = 1; //抛物线
    static final int HITED_KEH_GATHER_MOD_LINEAR = 2; //线性
    static final int HITED_KEH_GATHER_MOD_EXPLODE = 3; //爆炸
    static final int HITED_KEH_GATHER_MOD_SPLIT = 4;
    static final int HITED_KEH_GATHER_MOD_BUTT = 5;
    static final int KEY_TYPE_NORMAL = 0; //普通按键
    static final int KEY_TYPE_EXPLODE = 1;   //爆炸大招
    static final int KEY_TYPE_BUTT = 2;
    /**
     * Key colour classes that pick label colours; only KEY_CLR_WHITE is ever passed to the
     * scheme's image getter.
     */
    static final int KEY_CLR_BLACK = 0;
    static final int KEY_CLR_WHITE = 1;
    static final int KEY_CLR_RED = 2;
    static final int KEY_CLR_BUTT = 2;
    /**
     * Read cursor for drawFromMem: bidx walks the current record, and bidxnext marks where the
     * next record starts.
     */
    int cmdcount=0;
    int  bidx=0;
    int  bidxnext=0;
    int  maxlen = 0;
    byte[] DrawOderSetData;
    long curtick=0;
    long curtick2=0;

    /**
     * Decodes a buffer of records. Each record starts with a little-endian word count covering the
     * whole record, the count and the type word included, followed by the type code and its
     * fields. The next record always starts count*4 bytes later, however much the handler read, so
     * unknown types are skipped. A LINE_TO record has 7 fields, so its count is 9 and it spans 36
     * bytes. Returns 1 at the buffer's end and after a count above 50, and 0 only for a null
     * buffer.
     */
    int drawFromMem(Canvas g, int dispId, byte[] _DrawOderSet, Bitmap strbuffer,FallingKeyScheme scheme) {
        if (_DrawOderSet == null) {
            android.util.Log.e("picview", "PicView drawwgFromMem(), _DrawOderSet is null.");
            return 0;
        }
        bidx = 0;
        bidxnext = 0;
        maxlen = _DrawOderSet.length;
        DrawOderSetData = _DrawOderSet;
        curtick=0;
        curtick2=0;

        while (true) {
            if (bidxnext >= maxlen) {
                return 1;
            }
            paralen = 0;
            bidx = bidxnext;/*返回到每条命令的头*/
            paralen = byteArrayToInt(_DrawOderSet, bidx);
            bidx += 4;
            // A count above 50 ends the whole pass; records already drawn stay in the frame.
            if( paralen>50 )//读取的位置不对
            {
                break;
            }

            bidxnext += (paralen*4);
            drawtype = byteArrayToInt(_DrawOderSet, bidx);
            bidx += 4;

            curtick = System.currentTimeMillis();

            if (drawtype == JAVA_BARCHART_FALLING_KEY) {
                    int id = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    x0 = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    y0 = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    w = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    h = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    clr = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    status = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    idx = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    vpid = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    finger = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    doremiAbsolute = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    doremi = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    drawBarLine = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;

                    // Positions and sizes are scaled to pixels, and keys move 3 pixels left; the
                    // hit, counter and fish commands use the same shift, but lines and buttons do
                    // not.
                    AppLayerFallingKey(g,id, (int) (x0 * mFallingKRatioX - 3), (int) (y0*mFallingKRatioY), (int) (w*mFallingKRatioX), (int) (h*mFallingKRatioY), clr, status, idx, vpid, finger, doremiAbsolute, doremi, drawBarLine,scheme);
            } else if (drawtype == JAVA_BARCHART_FALLING_KEY_HITED_ANIMATE) {
                    int id = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    x0 = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    y0 = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    idx = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    vpid = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    angle = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    zoom = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    side = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;

                    // The side field is passed as the anim argument that picks the half to crop.
                    AppLayerFallingKey_Hited_key(g,id, (int) (x0 * mFallingKRatioX - 3), (int) (y0*mFallingKRatioY), idx, vpid, angle,zoom,side,scheme);

            } else if (drawtype == JAVA_BARCHART_FALLING_KEY_COUNTER) {
                    int id = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    x0 = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    y0 = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    angle = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    zoom = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                        exercisetimeEachDaySuccessHits = byteArrayToInt(_DrawOderSet, bidx);
                        bidx += 4;
                        exercisetimeEachDaySuccessHits_byuser = byteArrayToInt(_DrawOderSet, bidx);
                        bidx += 4;
                        exercisetimeEachDayErrorHits_byuser = byteArrayToInt(_DrawOderSet, bidx);
                        bidx += 4;
                        exercisetimeEachDayMissedHits_byuser = byteArrayToInt(_DrawOderSet, bidx);
                        bidx += 4;


                        CurLife =  byteArrayToInt(_DrawOderSet, bidx);
                        bidx += 4;
                        OkHit =  byteArrayToInt(_DrawOderSet, bidx);
                        bidx += 4;
                        ErrorHit =  byteArrayToInt(_DrawOderSet, bidx);
                        bidx += 4;
                        MissHit =  byteArrayToInt(_DrawOderSet, bidx);
                        bidx += 4;

                    // Of the four daily-stat fields, the drawing shows
                    // exercisetimeEachDaySuccessHits_byuser, as the text fallback for the success
                    // count; CurLife, OkHit, ErrorHit and MissHit feed the rest.
                    AppLayerFallingKey_counter(g,id, (int) (x0 * mFallingKRatioX - 3), (int) (y0*mFallingKRatioY), angle,zoom,
                        exercisetimeEachDaySuccessHits, exercisetimeEachDaySuccessHits_byuser, exercisetimeEachDayErrorHits_byuser, exercisetimeEachDayMissedHits_byuser, CurLife,  OkHit,ErrorHit,MissHit,
                            scheme);

            } else if (drawtype == JAVA_GAME_WONDER_FISH) {
                    int id = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    x0 = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    y0 = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    fishtype = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    angle = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    side = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    zoom = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;

                    // The argument order differs from the record: the fish type becomes idx, and
                    // side becomes anim, ahead of zoom.
                    AppLayerFallingKey_WonderFish(g, id, (int) (x0 * mFallingKRatioX - 3), (int) (y0 * mFallingKRatioY), fishtype,angle,side,zoom,scheme);
            } else if (drawtype == JAVA_BARCHART_LINE_TO) {
                    int id = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    x0 = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    y0 = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    x1 = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    y1 = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    color = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    // This local shadows the view's width field inside the branch. The stroke
                    // width is in raw pixels and, like the colour, stays on mPaintFallingKey1 for
                    // later commands.
                    int width = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;

                    mPaintFallingKey1.setStrokeWidth(width);
                    mPaintFallingKey1.setColor(color);

                    AppLayerLineTo(g, id, (int) (x0*mFallingKRatioX), (int) (y0*mFallingKRatioY), (int) (x1*mFallingKRatioX), (int) (y1*mFallingKRatioY), mPaintFallingKey1);

            } else if (drawtype == JAVA_GAME_CTL_BUTTON) {
                    int id = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    x0 = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    y0 = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    w = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    h = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    color = byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                        textXoffset =  byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                        textYoffset =  byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                        textSize =  byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                        textFont =  byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                        backgroundimgId =  byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                        backgroundimgAlpha =  byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                        btnImgId =  byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                        status =  byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;


                    textLen =  byteArrayToInt(_DrawOderSet, bidx);
                    bidx += 4;
                    // Lengths above 200 are cut to 199 bytes, while exactly 200 is kept. The text
                    // bytes are copied from right after the length word and decoded as UTF-8,
                    // which every Java platform supports, so the catch's empty string is not
                    // expected.
                    if(textLen>200)
                    {
                        android.util.Log.d("WG", "TextLen overflow: "+textLen );
                        textLen = 200-1;
                    }
                    text = new byte[textLen];
                    System.arraycopy(_DrawOderSet,bidx,text,0,textLen);
                    // bidx is not read again in this record; the next record's start comes from
                    // the count word.
                    bidx += 4;
                    String strtext;
                    try {
                        strtext = new String(text, "UTF-8");
                    }catch(UnsupportedEncodingException e){e.printStackTrace(); strtext = "";}

                    {
                        AppLayerGameCtlButton(g,  id
                                ,x0, y0, w, h
                                , color
                                , textXoffset, textYoffset
                                , textSize, textFont
                                , backgroundimgId,  backgroundimgAlpha
                                , btnImgId, status
                                , strtext, scheme);
                    }

            }
        }

        // Reached only through a count above 50.
        android.util.Log.e("picview", "may be a error, draw cmd too long.");
        return 1;
    }

    /**
     * Picks a scheme id and saves it unless one is designated. It then tries up to
     * CFG_MAX_SCHEME_NUM scheme directories under the app files dir until one loads. With a
     * designated id, every attempt retries that same directory.
     */
    void prepareBackgroundImg(boolean bRandom, boolean next, int schemeIdDesignated)
    {
        // The scheme is sized to the current view, so this has to run after width and height hold
        // the real size.
        int dstW = width;
        int dstH = height;
        int schemeDirId = 0;

        int schemeId = 0;
        // A designated id wins; otherwise, with bRandom false, mSchemeId is used as is; else
        // mSchemeId is first stepped forward or back and then used.
        if(schemeIdDesignated!=-1)
        {
            schemeId = schemeIdDesignated;
        }
        else if(bRandom==false)
        {
            schemeId = mSchemeId;
        }
        else
        {
            if(next==true)
            {
                // Scheme ids cycle over 0..3. Adding the count before subtracting keeps the step
                // back from going negative: 0 goes to 3.
                mSchemeId = ( mSchemeId+1)%Constant.CFG_MAX_SCHEME_NUM;
            }
            else
            {
                mSchemeId = ( mSchemeId+Constant.CFG_MAX_SCHEME_NUM-1)%Constant.CFG_MAX_SCHEME_NUM;
            }
            schemeId = mSchemeId;
        }

        // Only an undesignated choice is saved, so a pinned scheme never overwrites LastSchemeId.
        if(schemeIdDesignated==-1)
        {
            saveSharedPreferences_SchemeId(getContext(), schemeId);
        }

        String filesRoot = getContext().getFilesDir().toString();
        int testIdx = 0;
        // Tries the chosen directory first, then the following ids with wraparound, until
        // loadFromDir reports success. mSchemeId is not updated to the directory that actually
        // loaded, and if none loads, the last attempted scheme object stays.
        for(testIdx = 0;testIdx<Constant.CFG_MAX_SCHEME_NUM;testIdx++){

            schemeDirId = (testIdx + schemeId)% Constant.CFG_MAX_SCHEME_NUM;
            if(schemeIdDesignated!=-1)
            {
                schemeDirId = schemeIdDesignated;
            }

            mFallingKeyShemeDir = filesRoot + "/fallingkeyScheme/Scheme"+schemeDirId+"/";
            // Button images always come from the same default directory, whatever the scheme.
            String buttondefaultDir = filesRoot + "/fallingkeyScheme/default/buttons/1/";

            // A random reload builds a new FallingKeyScheme for every attempt; otherwise the
            // existing object is resized and reloaded in place, which is the path a size change
            // takes.
            if(bRandom)
            {
                if(mFallingKeyScheme != null)
                {
                    mFallingKeyScheme.clear();
                    mFallingKeyScheme = null;
                }
                mFallingKeyScheme = new FallingKeyScheme();
                mFallingKeyScheme.SetEPianoAndroidJavaAPI(ObEPianoAndroidJavaAPI);
            }
            mFallingKeyScheme.setSize(dstW,dstH);
            int ret = mFallingKeyScheme.loadFromDir(mFallingKeyShemeDir, buttondefaultDir);

            if(ret>0)
            {
                break;
            }
        }

        return;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // All touch handling is in OnTouchEventDo, and its result tells Android whether the event
        // was consumed.
        return OnTouchEventDo(event);
    }

    /**
     * Must be set before the first touch, since OnTouchEventDo asks it whether the stage toolbar
     * is showing.
     */
    MusicScore   mMs = null;
    void SetMusicScore(MusicScore  ms)
    {
        mMs = ms;
    }

    /**
     * Static, so every instance of the view shares them.
     */
    static int mtoucheTimes = 0;
    static int iXInPage = 0, iYInPage = 0;
    int mtouchBegin_x = -1;
    int mtouchBegin_y = -1;
    /**
     * View height at touch-down; a vertical swipe counts only if the height is unchanged at
     * release, so a resize in between cancels it.
     */
    int mtouchBegin_H = -1;
    int mtouchMove_x = -1;
    int mtouchMove_y = -1;
    int mtouchEnd_x = -1;
    int mtouchEnd_y = -1;
    /**
     * Converts the first pointer's position to design units and forwards down, move and up to the
     * API. When the API returns 0 or less for the release, the gesture is handled here in order: a
     * horizontal travel over 200 units switches scheme unless one is pinned; else a vertical
     * travel over 300 units with an unchanged height asks for a resize; else a tap on the right
     * half cycles the label mode. Every event is reported as consumed, even those ignored while
     * the toolbar is hidden.
     */
    boolean OnTouchEventDo(MotionEvent event) {
        boolean flag = true;
        int intXinPage = 0;
        int intYinPage = 0;
        int event_id = event.getAction();

        if(mMs.LayoutToolBarForStage0_showed()==false)
        {
            // While the toolbar is not showing, touches are swallowed without being forwarded.
            return true;
        }

        //把所有坐标保存到成员变量里。
        switch (event_id) {
            case MotionEvent.ACTION_DOWN: {
                iXInPage = (int) event.getX(0);
                iYInPage = (int) event.getY(0);

                mtouchBegin_x = (int) (iXInPage/mFallingKRatioX);
                mtouchBegin_y= (int) (iYInPage/mFallingKRatioY);
                mtouchBegin_H = height;

                mtoucheTimes++;
                ObEPianoAndroidJavaAPI.OnFallingKeyWinTouchBegin(mtouchBegin_x, mtouchBegin_y);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                iXInPage = (int) event.getX(0);
                iYInPage = (int) event.getY(0);
                mtouchMove_x = (int) (iXInPage/mFallingKRatioX);
                mtouchMove_y= (int) (iYInPage/mFallingKRatioY);
                ObEPianoAndroidJavaAPI.OnFallingKeyWinTouchMove(mtouchMove_x, mtouchMove_y);
                break;
            }
            case MotionEvent.ACTION_UP: {
                iXInPage = (int) event.getX(0);
                iYInPage = (int) event.getY(0);
                mtouchEnd_x = (int) (iXInPage/mFallingKRatioX);
                mtouchEnd_y= (int) (iYInPage/mFallingKRatioY);
                int iRtn = ObEPianoAndroidJavaAPI.OnFallingKeyWinTouchEnd(mtouchEnd_x, mtouchEnd_y);
                if(iRtn<=0)
                {
                    intXinPage = (int) (iXInPage/mFallingKRatioX);
                    intYinPage = (int) (iYInPage/mFallingKRatioY);
                    // Swiping left steps to the next scheme and swiping right to the previous: a
                    // start at 700 and a release at 450 give -250, so bNext is true.
                    if( (mSchemeIdDesignated == -1) && Math.abs(intXinPage - mtouchBegin_x) > 200 )
                    {
                        boolean bNext = true;
                        if ((intXinPage - mtouchBegin_x) <= 0) {
                            bNext = true;
                        } else {
                            bNext = false;
                        }
                        // -1 means no pin for this call; the outer check has already excluded
                        // pinned schemes.
                        prepareBackgroundImg(true, bNext, -1);
                        mForce = 1;
                        invalidate();
                        return true;
                    } else if (mtouchBegin_H == height && Math.abs(intYinPage - mtouchBegin_y) > 300)
                    {
                        // Downward travel asks for resize mode 2, and upward travel for mode 1.
                        if ((intYinPage - mtouchBegin_y) > 0) {
                            ObEPianoAndroidJavaAPI.FallingKeyWinResize(2);
                            {
                                return true;
                            }
                        } else {
                            ObEPianoAndroidJavaAPI.FallingKeyWinResize(1);
                            {
                                return true;
                            }
                        }
                    } else if (iXInPage > width*0.5)//点击右半部分，切换音名显示方式
                    {
                        // The label mode cycles 0, 1, 2, 3, 0, and the API gets a tone type: mode
                        // 1 sends 2, mode 2 sends 1, and modes 0 and 3 both send 0. The right-half
                        // test uses raw pixels, not design units.
                        mDoReMi_ABC = ( mDoReMi_ABC+1)%4;

                        int type = mDoReMi_ABC;
                        if(mDoReMi_ABC==1)
                        {
                            type = 2;
                        }

                        if(mDoReMi_ABC==2)
                        {
                            type = 1;
                        }

                        if(mDoReMi_ABC==3)
                        {
                            type = 0;
                        }

                        ObEPianoAndroidJavaAPI.SetPlayToneType(type);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }

        return flag;
    }

    /**
     * Little-endian like byteArrayToInt, but masks each shifted byte before OR-ing; four 0xFF
     * bytes give -1.
     */
    int getint(byte[] b, int offset) {
        int value = 0;
        value = (b[0 + offset] & 0x000000FF)
                | ((b[1 + offset] << 8) & 0x0000FF00)
                | ((b[2 + offset] << 16) & 0x00FF0000)
                | ((b[3 + offset] << 24) & 0xFF000000);
        return value;
    }

    static final  int MAX_POWERLINE_DATA_NUM = 100000;
    public void
    SetPowerLinData(byte[] pinput, int offset) {

        // The first word is the total word count, itself included. That many words are copied from
        // offset, so mPowerLineData[0] holds the count, and drawpowerline draws only when it is
        // above zero. Counts of 10000 or more are rejected with a log, and slots past the copied
        // length keep data from earlier calls.
        int[] pinput3 = new int[MAX_POWERLINE_DATA_NUM/10];
        int intCount = getint(pinput,offset+0);
        if( intCount >= MAX_POWERLINE_DATA_NUM/10 )
        {
            android.util.Log.e("WG", "SetPowerLinData(), error, overflow, intCount:"+intCount);
            return;
        }
        int b = 0;
        for (int i = 0; i < intCount; i++,b += 4)
        {
            pinput3[i] = getint(pinput,offset+b);
        }

        int dblPowerLineSize = pinput3[0];

        int copylen = Math.min(MAX_POWERLINE_DATA_NUM, dblPowerLineSize );
        System.arraycopy(pinput3,0,mPowerLineData,0,copylen);
    }

    /**
     * Three spectrum curves of up to MAX_FFT_DATA_NUM words each; mFFTDataLen holds each curve's
     * declared length, and 0 means there is nothing to draw.
     */
    static final  int MAX_FFT_DATA_NUM = 100000;
    int[]	mPowerLineData = new int[MAX_POWERLINE_DATA_NUM];
    int[][]	mFFTData = new int[3][MAX_FFT_DATA_NUM];
    int[] 	mFFTDataLen = new int[3];
    //暂时只支持3条曲线
    final int mFFTCurvNum = 3;
    /**
     * Only the first three colours serve as curve colours; index 1 also colours the spectrum range
     * markers.
     */
    int[] mFFtCurClr = new int[]{
        Color.argb(255, 250, 0, 0),     //红色
        Color.argb(255, 0, 250, 0),     //绿色
        Color.argb(255, 0, 0, 250),     //蓝色
        Color.argb(255, 255, 255, 0),   //黄色
        Color.argb(255, 255, 0, 255),//紫色
    };
    long   mFFtMaxV = 0;
    int mFFtKeyId = 0;

    /**
     * Values above 2130706432 become minus their distance from Integer.MAX_VALUE, so 2147483647
     * gives 0 and 2130706433 gives -16777214; other values pass through.
     */
    static int getSignInt(int a) {
        long a2 = a;
        long a3 = 0;
        if (a2 > 2130706432) {
            a3 = 2147483647 - a2;
            a3 = -a3;
        } else {
            a3 = a2;
        }
        return (int) a3;
    }

    /**
     * Byte layout: 2048 spectrum words, then at byte 8192 the curve id, an unused word, min (not
     * read), max, length and key id. Samples are copied from the start of the buffer, so the header
     * and the range list after it land in the curve array too. The length must not exceed 10000
     * words, and curve ids of 3 and above are dropped.
     */
    public void SetFFTData(byte[] pinput2, int offset) {

        // Since 8192 bytes is 2048 words, the header fields read below are words 2048 to 2053.
        // With a length of 2100, words 0 to 2099 are copied, so the curve array also carries the
        // range count at word 2054 and the entries from word 2055, which DrawFFT reads.
        int[] pinput = new int[10000];
        mFFtMaxV = 0;
        int curv = getint(pinput2,offset+8192);//曲线id
        int max = getint(pinput2,offset+8192+12);

        {
            mFFtMaxV = max;
            mFFtMaxV *= 100;
        }

        int FFtCurDataLen = getint(pinput2,offset+8192+16);
        int keyid = getint(pinput2,offset+8192+20);
        mFFtKeyId = keyid;

        int b = 0;
        for (int i = 0; i < FFtCurDataLen; i++,b += 4)
        {
            pinput[i] = getint(pinput2,offset+b);
        }

        int copylen = Math.min(MAX_FFT_DATA_NUM, FFtCurDataLen );
        // The stored length is the declared one, not copylen.
        if( curv < mFFTCurvNum )
        {
            System.arraycopy(pinput,0,mFFTData[curv],0,copylen);
            mFFTDataLen[curv] = FFtCurDataLen;
        }
    }

    /**
     * Draws two series from mPowerLineData when its word count is above zero. The red waveform's
     * length is word 2 and its samples follow it. The green series comes after, with its length in
     * word max+4. Each shows only about its last 400 samples, starting at 10% of the width.
     */
    void drawpowerline(Canvas g) {
        if (mPowerLineData[0] > 0) {

            int max = mPowerLineData[2];

            final int hbase2 = (int) (height * 0.3);
            int xbase = (int) (width * 0.1);
            final double kValue0 = 0.035;

            mPaintFallingKey1.setColor(Color.argb(255, 250, 0, 0));
            mPaintFallingKey1.setStrokeWidth(1.0f);

            int pos2 = 0;
            //只取最后4秒数据
			int seriesLen_4sec = max;
			// Example: a length of 1000 gives pos2 599, so the loop runs i from 1 to 397 and draws
			// a segment every 2 pixels.
			int len2draw_4sec = 400;

            if((seriesLen_4sec - 1) > len2draw_4sec)
            {
                pos2 = seriesLen_4sec - 1 - len2draw_4sec;
            }

			{
				//波形
				mPaintFallingKey1.setStrokeWidth(3.0f);
                int xed = Math.min(seriesLen_4sec-2-1, len2draw_4sec - 1 - 1);
				int xed2 = Math.min(99998,xed);
				for (int i = 1; i < xed2; i++) {
					// Heights are measured from a baseline at 70% of the height and rise 0.035
					// pixel per unit: at height 1000, a sample of 0 lands at 711 and a sample of
					// 1000 at 676.
					int d1a = hbase2 - mPowerLineData[2 + pos2 + 1 * i];
					int d1b = hbase2 - mPowerLineData[2 + pos2 + 1 * i + 1];

					int x = xbase + 2 * i;
					int y3 = height - (int) ((hbase2) - d1b * kValue0);

					g.drawLine(x, height - (int) ((hbase2) - d1a * kValue0),  x + 1, y3,  mPaintFallingKey1);

					//标出峰值
					int sampleValue = mPowerLineData[2 + pos2 + 1 * i];
					// A sample is labelled with its value divided by 100 when it is over 300, more
					// than 200 above the previous sample and more than 200 above one of the next
					// two.
					if (	(sampleValue > 300)
							&& ( (sampleValue - mPowerLineData[2 + pos2 + 1 * i - 1]) > 200)
							&&	  (	( (sampleValue - mPowerLineData[2 + pos2 + 1 * i + 1]) > 200)
								|| ( (sampleValue - mPowerLineData[2 + pos2 + 1 * i + 2]) > 200) )
					)
					{

						g.drawText( (sampleValue /100)+"",x,y3,mPaintFallingKey1);
					}
				}
			}
        }

        if (mPowerLineData[0] > 0)
        {
            int pos = 2 + mPowerLineData[2] + 1;
            int dblPowerLineSize = mPowerLineData[pos+1];
            pos = pos+2;

            final int hbase2 = (int) (height * 0.3);
            int xbase = (int) (width * 0.1);
            final double kValue0 = 1;

            mPaintFallingKey1.setColor(Color.argb(255, 0, 250, 0));
            mPaintFallingKey1.setStrokeWidth(1.0f);

            int pos2 = 0;
			//只画最后4秒
			{
				int seriesLen_4sec = dblPowerLineSize;
				int len2draw_4sec = 400;

				if ((seriesLen_4sec - 1) > len2draw_4sec) {
					pos2 = seriesLen_4sec - 1 - len2draw_4sec;
				} else {
					pos2 = 0;
				}
			}

            // The green series uses a scale of 1 and one pixel per sample; a length of 1000 gives
            // pos2 599 and 397 segments.
            int xed = dblPowerLineSize - 4 - pos2;
            for (int i = 0; i < xed; i++) {

                int d1a = hbase2 - mPowerLineData[2 + pos2 + 1 * i + pos];
                int d1b = hbase2 - mPowerLineData[2 + pos2 + 1 * i + 1 + pos];
                int x = xbase + 1 * i;
                int y3 = height - (int) ((hbase2) - d1b * kValue0);
                int x2 = x + 1;
                int y2 = height - (int) ((hbase2) - d1a * kValue0);

                g.drawLine(x, y2,  x2, y3,  mPaintFallingKey1);
            }
        }
    }

    /**
     * Draws one spectrum curve as vertical strokes between neighbouring bins, 2 pixels per bin for
     * up to 2048 bins, rising from the bottom at 0.000125 pixel per unit, so 800000 is 100 pixels.
     * Curve 0 also gets peak labels and the range list stored after the header. Each curve with
     * data then prints the key id near the bottom left.
     */
    void DrawFFT(int curvIdx,  Canvas g, int[] pinput,  int FFtCurDataLen,  int clr) {

        if (FFtCurDataLen > 0) {

            int xbase = 0;
            final int kWidth0 = 2;
			final int base_h = height * 0;
			final float kValue2D = 0.000125f;
            mPaintFallingKey1.setColor(clr);
			mPaintFallingKey1.setStrokeWidth(1.0f);

			for (int i = 0, len = Math.min(2048, FFtCurDataLen-1);	i<len;i++)
            {
                float fv0 = pinput[i + 0] * kValue2D;
                float fv1 = pinput[i + 1] * kValue2D;
                y0 = height - (int) fv0;
                y1 = height - (int) fv1;
                int x = xbase + i * kWidth0;
                g.drawLine(x, y0, x, y1,  mPaintFallingKey1);

                if(curvIdx==0)
                {
                    //标出频谱峰值
                    int fftIdxParam = i;
                    // A bin above 60 is labelled when it beats both neighbours, exceeds 100000 and
                    // is more than 10 times the bin 20 below. The ratio uses integer division, and
                    // a zero or negative bin below counts as 10000. The label is the value divided
                    // by 1000, drawn 50 pixels above.
                    if( fftIdxParam >60 && fftIdxParam <2048 && pinput[ fftIdxParam ] > pinput[ fftIdxParam - 1]
                            && pinput[ fftIdxParam ] > pinput[ fftIdxParam + 1]
                            && pinput[ fftIdxParam ] > 100000 )
                    {
                        double ratioV = 10000;

                        int subpos1 = fftIdxParam - 20;
                        if(pinput[ subpos1 ]>0)
                        {
                            ratioV = pinput[ fftIdxParam ] /  pinput[ subpos1 ] ;
                        }

                        if(ratioV>10)
                        {
                            g.drawText((pinput[fftIdxParam] / 1000)+"",x,y0-50,mPaintFallingKey1);
                        }
                    }
                }
            }

            //绘制fft的范围
            {

                // Word 2054 holds the number of range entries, read for every curve although only
                // curve 0 draws them. An entry whose flag word is above 0 spans 16 words: the
                // flag, then five triples of bin, low bound and high bound. A flag of 0 or less
                // takes a single word.
                int pos = 2055;
                int len = pinput[pos-1];
                if(curvIdx==0)
                {
                    mPaintFallingKey1.setColor(mFFtCurClr[1]);
                    Rect rect = new Rect();
                    int[] values = new int[5];
                    int[] values_size = new int[2];

                    for(int i=0;i<len;i++)
                    {
                        // Each entry's bound lines get a darker green, 50 steps per entry, and
                        // stand 20 pixels taller than the previous entry's: entry 0 is 20 high,
                        // entry 1 is 40.
                        mPaintKeyFftRange.setColor(Color.argb(255, 0,   255-(i*50), 0));

                        int pos2 = pos + 1;
                        if(pinput[pos] > 0)
                        {
                            for(int j=0;j<5;j++)
                            {
                                values[j] = pinput[pos2];
                                pos2++;
                                values_size[0] = pinput[pos2];
                                pos2++;
                                values_size[1] = pinput[pos2];
                                pos2++;
                                y0 = height;
                                // Bins 1 to 2047 get a 10x10 box sitting on the curve at that bin,
                                // in the second curve colour.
                                if( values[j] > 0 && values[j] <2048 ) {
                                    y0 = y0 - (int) (pinput[values[j] + 0] * kValue2D);
                                    int x = xbase + values[j] * kWidth0;

                                    rect.left = x - 5;
                                    rect.right = x + 5;
                                    rect.top = y0 - 10;
                                    rect.bottom= y0 + 0;

                                    g.drawRect(rect,  mPaintFallingKey1);
                                }

                                //画范围
                                if( values_size[0] > 0) {
                                    y0 = height;
                                    int goal = 2;
                                    for (int k = 0; k < goal; k++) {
                                        int x = xbase + values_size[k] * kWidth0;
                                        g.drawLine(x, y0, x, y0 - (i*20+20),  mPaintKeyFftRange);
                                    }
                                }
                            }

                            pos = pos2;
                        }
                        else{
                            pos = pos2;
                        }
                    }
                }
            }

            {
                // base_h is always 0, so the key id sits 50 pixels above the bottom.
                int y = height - base_h - 50;
                g.drawText(mFFtKeyId+"",10,y,mPaintFallingKey1);
            }
        }

    }

    /**
     * The sleep follows each frame, so the frame period is the draw time plus 16 ms: a 10 ms frame
     * gives about 38 frames per second.
     */
    static final long FRAME_INTERVAL_MS = 16;

    /**
     * The render loop: a frame every FRAME_INTERVAL_MS until mStoped.
     */
    @Override
    public void run() {
        // An interrupt during the sleep ends the loop, just as mStoped does.
        while (!mStoped) {
            onDrawDir();
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Refuses frames after mStoped and before SetObEPianoAndroidJavaAPI has created the
        // paints, then builds the frame and copies it at a 1-pixel offset.
        super.onDraw(canvas);
        if(mStoped)
        {
            return;
        }

        if(mPaintFallingKey1==null)
        {
            return;
        }

        drawRect_ondraw(canvas,null);

        Matrix matrix = new Matrix();
        matrix.setTranslate(1, 1);
        canvas.drawBitmap(mBitmapPeerMid, matrix, mPaintBG);
    }

    public void onDrawDir()
    {
        // lockCanvas returns null while the surface is not ready, and that frame is skipped. The
        // frame is built in mBitmapPeerMid and copied at a 1-pixel offset before posting; when
        // drawRect_ondraw returns early, the previous frame is posted again.
        Canvas  c = getHolder().lockCanvas(new Rect(0, 0, width, height));

        if (c == null) {
            return;
        }

        drawRect_ondraw(c,null);

        Matrix matrix = new Matrix();
        matrix.setTranslate(1, 1);

        c.drawBitmap(mBitmapPeerMid, matrix, mPaintBG);
        getHolder().unlockCanvasAndPost(c);
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
    }

    void setScheme(int action, int SchemeId)
    {
        // SchemeId applies to this reload only and is not stored as the pin: -1 steps mSchemeId
        // forward and saves it, while any other id loads that directory without saving it or
        // changing mSchemeId.
        prepareBackgroundImg(true,true, SchemeId);
        mForce = 1;
        invalidate();
    }
}
