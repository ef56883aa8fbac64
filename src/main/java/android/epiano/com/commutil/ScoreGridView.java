/*
 * Shows the pages of a score in a GridView and turns touches into one of three things, chosen by
 * mode flags: handwriting strokes, note-help or note-edit taps, or tap gestures that place a line
 * on a page. In handwriting mode (scroll disabled), each stroke becomes a CTrHandwrite transaction
 * registered in a waiting-sync set. Strokes can be serialized into a little-endian record stream
 * and rebuilt from one, and rebuilt strokes go to the local or peer set by user id. A
 * mutex-guarded per-page list of DYN_BMP entries is read with one shared cursor through first/next
 * calls. SetPicView must run before touches arrive, because the touch paths index pv by page id.
 */
package android.epiano.com.commutil;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class ScoreGridView extends GridView {
    /**
     * Guards mDynBmp and the shared cursor mDynBmpIt_loop for every add, read and clear.
     */
    private ReentrantLock mDynBmpMutex = new ReentrantLock(); // 线程锁

	/**
	 * One dynamic bitmap entry placed on a page, with its page position, color id and x/y zoom
	 * factors.
	 */
	static class DYN_BMP{
		int pageid;
		int notetype;
		int xInPage;
		int yInPage;
		int clrid;
		float zoomx;
		float zoomy;
		
		public DYN_BMP(){

		}
		public DYN_BMP(int pageid, int notetype, int xInPage, int yInPage,
		               int clrid, float zoomx, float zoomy) {
			this.pageid = pageid;
	        this.notetype = notetype;
	        this.xInPage = xInPage;
	        this.yInPage = yInPage;
	        this.clrid = clrid;
	        this.zoomx = zoomx;
	        this.zoomy = zoomy;
		}
	}

	final int BASE64TAG_NULL  =0;
	final int BASE64TAG_HANDWRITE = 1;
	public int mHoldSetMousePos=0;
	public long mButtonL0listenTouchDownTick = 0;

	boolean mNoteHelpEnable=false;
	boolean mNoteHelperShow = false;
	int mNoteHelper_iPageId = -1;
	String mNoteHelperTxt = "";
	int mNoteHelperTxtLen = 0;
	int mNoteHelper_X = 0;
	int mNOteHelper_Y = 0;

	boolean mNoteEditEnable=false;
	/**
	 * Factor from view pixels to the page's file coordinates; touch positions are multiplied by it
	 * before they are stored in strokes.
	 */
	float    ImgAndViewK=1.0f;

	//////////////////////////////////////////		鼠标划线部	////////////////////////////////////////////////
	boolean mMouseTimeSlice_locked = false;
	long    mMouseTimeSlice_locked_toast_last = 0;	
	int mMouseTimeSlice_iPageId = -1;
	int mMouseTimeSlice_iBarId = 0;
	int mMouseTimeSlice_iTsId = 0;
	int mMouseTimeSlice_xInPage = 0;
	int mMouseTimeSlice_y0InPage = 0;
	int mMouseTimeSlice_y1InPage = 0;

	int mMouseTimeSliceEnd_iPageId = -1;
	int mMouseTimeSliceEnd_iBarId = 0;
	int mMouseTimeSliceEnd_iTsId = 0;
	int mMouseTimeSliceEnd_xInPage = 0;
	int mMouseTimeSliceEnd_y0InPage = 0;
	int mMouseTimeSliceEnd_y1InPage = 0;
	
	int mPlayLine_iPageId = -1;
	int mPlayLine_iBarId = 0;
	int mPlayLine_iTsId = 0;
	int mPlayLine_xInPage = 0;
	int mPlayLine_y0InPage = 0;
	int mPlayLine_y1InPage = 0;
	//////////////////////////////////////////		手写部	////////////////////////////////////////
	
	/////////以下为新手写机制(单手写通道)
	long  NeedRedraw_t;	
	int   mTrHandwriteCount_local;

	boolean mShowHandWrite = false;
	/**
	 * Strokes are split by origin and sync state: local ones wait in wait_sync until synced, and
	 * peer strokes go to the Peer sets.
	 */
	CTrSet mTrHandwriteSet_wait_sync = new CTrSet();
	CTrSet mTrHandwriteSet_Synced    = new CTrSet();
	CTrSet mTrHandwriteSet_Peer_wait_sync = new CTrSet();
	CTrSet mTrHandwriteSet_Peer_Synced    = new CTrSet();

	boolean  mEnableScroll = true;
	int  mEnableNumberdMusicalNation=-1;
	public int  mHandFilter = -1;
	long     mTouchBeginTime=0;
	long     mTouchEndTime=0;
	int      mTouchBeginX=0;
	int      mTouchBeginY=0;
	int      mTouchYMoved=0;
	int      mTouchBeginY_last=0;
	MusicScore mMs=null;
	/**
	 * Single cursor shared by all pages, so only one first/next walk can be in progress at a time.
	 */
	int		 mDynBmpIt_loop = 0;
	/**
	 * Fixed capacity of 1000 page views; page ids from pointToPosition index it directly.
	 */
	PicView[] pv = new PicView[1000];
	int       PicViewCount=0;
	int       PicViewWidthCur=0;
	int       PicViewHeightCur=0;
	long      mMyId=0;
	boolean mTrCommunication=false;
	/**
	 * Keyed by page id; each list keeps insertion order, which the first/next walk follows.
	 */
	Map<Integer, List<DYN_BMP>> mDynBmp = new HashMap<Integer, List<DYN_BMP>>();
	Hand hand;
    CTrHandwrite hwtr=null; //single touch version.
	////////以上为新手写机制(单手写通道)

	public ScoreGridView(Context context){
		super(context);
		initState();
	}
	public ScoreGridView(Context context, AttributeSet attrs){
		super(context, attrs);
		initState();
	}
	public ScoreGridView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initState();
	}

	/**
	 * Every constructor calls it after super to reset the counters and scroll state.
	 */
	void initState(){
		PicViewCount = 0;
		NeedRedraw_t = 0;
		mEnableScroll=true;
		hwtr = null;
		mTrHandwriteCount_local = 0;
	}
	void SetMusicScore(MusicScore ms) {
		mMs = ms;
	}

	void Release() {
	  //stop threads
		mTrHandwriteSet_wait_sync.Stop();
		mTrHandwriteSet_Synced.Stop();
		mTrHandwriteSet_Peer_wait_sync.Stop();
		mTrHandwriteSet_Peer_Synced.Stop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// A false result (handwriting MOVE) keeps the event from GridView, so the list does not
		// scroll while a stroke is drawn.
		if (!onTouchEventWg(0, event, -1, -1))
			return false;
		return super.onTouchEvent(event);
	}
//OnTouch 另一版本间接函数
	public boolean onTouchEventWg(int formViewHeight, MotionEvent event, int ImgOffsetX, int ImgOffsetY )
	{
		int x = (int)event.getX();
        int y = (int)event.getY();

        // pointToPosition gives the page index under the finger, or a negative value over gaps;
        // page-indexed branches check for pageid >= 0.
        int pageid = pointToPosition(x, y);
        // Page-relative y comes from the absolute scroll offset modulo the first child's height,
        // so all pages are taken to have that height.
        int yInView =
                (GetScrollY() + y) % (getChildAt(0).getHeight());   //取得每页高度
		// Screen x is used as the page x, and both axes are then scaled into file coordinates by
		// ImgAndViewK.
		int xInPage = x;
		int yInPage = yInView;

        ////////////浮动手写//////////////

        //文件内虚坐标
        xInPage = (int) (xInPage * ImgAndViewK);
        yInPage = (int) (yInPage * ImgAndViewK);

		float threshold;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
				// Scroll disabled means handwriting mode: each DOWN starts a new stroke
				// transaction with the next local stroke number and its first point.
				if(!mEnableScroll) {
					hand = new Hand(pageid,0);
					hwtr = new CTrHandwrite();
					//TDO ， 通信代码
					hwtr.setTimeout(Integer.MAX_VALUE);
					hwtr.setHand(
							hand,
							mTrHandwriteCount_local++);
					hwtr.Go();
					hwtr.AddPoint(xInPage, yInPage);
					mTrHandwriteSet_wait_sync.addTr(hwtr.uniqueId, hwtr);
				}
			}break;
            case MotionEvent.ACTION_MOVE: {
				if(!mEnableScroll) {
					if (hwtr != null                           //已经按下
							&& pageid == hwtr.pageid                 //页id相同
							&& hwtr.fingerup == 0) {//手指未抬起
						// A return value of 0 or less means the stroke is full; a new transaction
						// is started and seeded with the old stroke's last point so the line stays
						// joined.
						if (hwtr.AddPoint(xInPage, yInPage) <= 0) {//点数已达上限
							if(pv != null && pageid >= 0) {
								pv[pageid].suppressLoadScoreBmp = true;
								pv[pageid].invalidate();
							}

							Point lastPt = hwtr.handwrite.mPoints[hwtr.handwrite.getsize() - 1];
							hand = new Hand(pageid,0);
							//新建一IT5_TR5
							hwtr = new CTrHandwrite();

							hwtr.setTimeout(Integer.MAX_VALUE);
							hwtr.setHand(hand, mTrHandwriteCount_local++);

							//发送出去
							hwtr.Go();

							mTrHandwriteSet_wait_sync.addTr(hwtr.uniqueId, hwtr);
							hwtr.AddPoint(lastPt.x, lastPt.y); //连接上一笔
							hwtr.AddPoint(xInPage, yInPage);
						}
						postInvalidate();

						int drawFlag = 0;
						// The page is redrawn only on every third point of the hand, which limits
						// the redraw rate during a drag.
						if (hand.getsize() % 3 == 0)
							drawFlag = 2;
						if (drawFlag > 0) {
							if(pv != null && pageid >= 0) {
								pv[pageid].suppressLoadScoreBmp = true;
								pv[pageid].invalidate();
								NeedRedraw_t = System.currentTimeMillis();
							}
						}
					}
					// MOVE in handwriting mode always returns false, even when the move does not
					// belong to the current stroke.
					return false;
				}
			}break;
            case MotionEvent.ACTION_UP: {
				if(!mEnableScroll) {
					if (hwtr != null) {
						// Marking the finger as up closes the stroke before the references are
						// dropped, so a later MOVE cannot extend it.
						hwtr.fingerup = 1;

						if(pv != null && pageid >= 0) {
							pv[pageid].suppressLoadScoreBmp = true;
							pv[pageid].invalidate();
							postInvalidate();
						}
						hand = null;
						hwtr=null;
					}
				}
			}break;
		}

		// In handwriting mode DOWN and UP return true here, and onTouchEvent then passes them on
		// to GridView.
		if (!mEnableScroll) //禁止屏幕滚动表示手写状态
			return true;
				////////////浮动手写//////////////

				int touchProcessType=0;
				// Note-help or note-edit mode maps DOWN/MOVE/UP to 0/1/2 for the page view, and a
				// result of 2 from touchprocess opens the edit dialog.
				if(mNoteHelpEnable || mNoteEditEnable) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							touchProcessType = 0;
							break;
						case MotionEvent.ACTION_MOVE:
							touchProcessType = 1;
							break;
						case MotionEvent.ACTION_UP:
							touchProcessType = 2;
							break;
					}
					if(pageid>=0) {
						int k = pv[pageid].touchprocess(touchProcessType, x, yInView);
						if (k == 2) {//双击
							if (mMs != null && mNoteEditEnable)
								mMs.ShowEditDlg(true);
						} else {
							if (mMs != null && mNoteEditEnable)
								mMs.ShowEditDlg(false);
						}
					}

					return true;
				}

				// Gestures count only after at least 1000 ms have passed since
				// mButtonL0listenTouchDownTick and while mHoldSetMousePos is zero; each event that
				// falls outside this counts the hold down by one.
				long i64TimePassed = System.currentTimeMillis() - mButtonL0listenTouchDownTick;
				if(mHoldSetMousePos == 0 && i64TimePassed>1000){
					//按鼠标了
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							mTouchBeginTime=System.currentTimeMillis();
							mTouchBeginX = xInPage;
							mTouchBeginY = y;
							mTouchYMoved=0;
							mTouchBeginY_last = y;
							break;
						case MotionEvent.ACTION_MOVE:
							mTouchYMoved+=Math.abs(y-mTouchBeginY_last);
							mTouchBeginY_last=y;
							break;
						case MotionEvent.ACTION_UP:
							mTouchEndTime=System.currentTimeMillis();
							if(pageid>=0) // 不对中间空白按压处理
							{
								// A tap must stay within 3% of page 0's height. For example, with
								// a 1000 px page, a net or summed vertical move above 30 px counts
								// as a scroll, and no line is placed.
								threshold = pv[0].getHeight() * 0.03f;
								if ( Math.abs(y-mTouchBeginY) > threshold  || mTouchYMoved > threshold)
									break;
								pv[pageid].touchprocess_end_mouseline(
										x, yInView,
										mTouchBeginTime, mTouchEndTime);
							}
							break;
					}
				}else{
					mTouchBeginTime=System.currentTimeMillis();
					mHoldSetMousePos--;
				}
				return true;
	}

	/**
	 * Creates the page's list on first use; duplicate entries are kept.
	 */
	void AddDynBmp(int pageid, DYN_BMP dynbmp){
		lockDynBmp();
		List<DYN_BMP> lstDynBmp;
		lstDynBmp = mDynBmp.get(pageid);
		if(lstDynBmp==null)	{
			lstDynBmp = new ArrayList<DYN_BMP>();
            mDynBmp.put(pageid, lstDynBmp);
		}
		lstDynBmp.add(dynbmp);
		unLockDynBmp();
	}

	void lockDynBmp(){
		mDynBmpMutex.lock();
	}
	void unLockDynBmp(){
		mDynBmpMutex.unlock();
	}
	
	/**
	 * Resets the shared cursor and returns the page's first entry, or null for an unknown or empty
	 * page; GetNextDynBmpOfPage then continues from index 1.
	 */
	DYN_BMP GetFirstDynBmpOfPage(int pageid){
	    mDynBmpMutex.lock();
        List<DYN_BMP> lstDynBmp;
		mDynBmpIt_loop = 0;
        lstDynBmp = mDynBmp.get(pageid);
        if(lstDynBmp==null)
        {
            mDynBmpMutex.unlock();
            return null;
        }
        if (lstDynBmp.size()==0) {
            mDynBmpMutex.unlock();
            return null; //empty
        }
        
        DYN_BMP dynbmp=lstDynBmp.get(mDynBmpIt_loop);
		mDynBmpIt_loop++;
        mDynBmpMutex.unlock();
        return dynbmp;
	}

	/**
	 * Continues the cursor set by GetFirstDynBmpOfPage. The cursor is not tied to a page id, so
	 * mixing pages between calls reads from the wrong index.
	 */
	DYN_BMP GetNextDynBmpOfPage(int pageid){
	    mDynBmpMutex.lock();
        List<DYN_BMP> lstDynBmp;
        lstDynBmp = mDynBmp.get(pageid);
        if(lstDynBmp==null)
        {
            mDynBmpMutex.unlock();
            return null;
        }

        if (lstDynBmp.size()==0) {
            mDynBmpMutex.unlock();
            return null; //empty
        }

		if (mDynBmpIt_loop >= lstDynBmp.size() ) {
            mDynBmpMutex.unlock();
            return null; //empty
        }
		DYN_BMP dynbmp = lstDynBmp.get(mDynBmpIt_loop);
		mDynBmpIt_loop++;
        mDynBmpMutex.unlock();
        return dynbmp;
	}
	
	/**
	 * Sizes the buffer by summing records for strokes that are not removed; null entries are
	 * skipped.
	 */
	int SerializeHwBytesEstemate() {
		int siz = 0;
	    for (Map.Entry<String, CTr> entry : mTrHandwriteSet_wait_sync.TrMap.entrySet()) {
			CTrHandwrite tmphw = (CTrHandwrite)(entry.getValue());

			if(tmphw==null)
				continue;
			if(tmphw.mRmved)
				continue;///Removed

			int hwptcount = tmphw.handwrite.getsize();
			// Each record is 4 bytes per point plus 6 for viewW/viewH/pageid plus 12 for tag, size
			// and user id; 3 points give 12 + 18 = 30 bytes.
			int hw_bytes = hwptcount*2*2 + 6 + 12; //12: 4B tag, 4B size, 4B userid
			siz += hw_bytes;
		}
		return siz;
	}

	/**
	 * lenSer[0] receives the byte length. With nothing to send the result is a single
	 * BASE64TAG_NULL byte with length 1.
	 */
	public byte[] SerializeHw(int[] lenSer) {
		lenSer[0]=0;
	    int siz = SerializeHwBytesEstemate();
		if(siz<=0){
			lenSer[0]=1;
			byte[] data = new byte[lenSer[0]];
			data[0]=BASE64TAG_NULL; //tag
			return data;
		}

		lenSer[0] = siz;
	    byte[] data = new byte[lenSer[0]];
	    // datadat_app points past the current record's tag, at its size field; siz is the record's
	    // start offset.
	    int datadat_app = 4;
		siz = 0;//归0
		// each record: tag, size, viewW, viewH, pageid, userid, points
	    for (Map.Entry<String, CTr> entry : mTrHandwriteSet_wait_sync.TrMap.entrySet()) {
			CTrHandwrite tmphw = (CTrHandwrite)(entry.getValue());

			if(tmphw==null)
				continue;///should not happen
			if(tmphw.mRmved)
				continue;///removed
			int hwptcount = tmphw.handwrite.getsize();
			if(hwptcount==0)
				continue;//enpty hw.
			// Record layout is tag(4), size(4), viewW(2), viewH(2), pageid(2), user id(4), then
			// x/y pairs of 2 bytes each, all little-endian.
			setint(data, siz, BASE64TAG_HANDWRITE);
			int hw_bytes = hwptcount*2*2 + 6 + 12;
			setint(data, datadat_app, hw_bytes);
			datadat_app+=4;

			setushort(data, datadat_app, tmphw.viewW); datadat_app+=2;
			setushort(data, datadat_app, tmphw.viewH); datadat_app+=2;
			setushort(data, datadat_app, tmphw.handwrite.pageid); datadat_app+=2;
			setint(data, datadat_app, (int)mMyId); datadat_app+=4;

			for(int k=0; k<hwptcount; k++) {
				int x    = tmphw.handwrite.mPoints[k].x;
				int y    = tmphw.handwrite.mPoints[k].y;
				setushort(data, datadat_app, x);
				datadat_app+=2;
				setushort(data, datadat_app, y);
				datadat_app+=2;
			}
			// The next record starts right after this one, and datadat_app moves 4 bytes in to
			// skip its tag again.
			siz += hw_bytes;
			datadat_app = siz;
			datadat_app+=4;
		}

		return data;
	}
	/**
	 * Parses records built by SerializeHw and recreates each as a closed stroke through
	 * HandwriteNew; parsing stops at the first non-handwrite tag or bad header.
	 */
	void HandwriteNewFromBase64Data(byte[] data, int datalen) { // NewFromBase64Data
		int  ptr = 0;
		int tag, hwsiz;
		int app_ptr = ptr;
		int limit = Math.min(datalen, data.length);
		
		// At least 8 bytes are needed for the first tag and size.
		if (limit < 8) {
			hwtr = null;
			return;
		}
		tag = getint(data, ptr); ptr+=4;
		hwsiz = getint(data, ptr); ptr+=4;

		while(app_ptr<limit){
			int pageid ;
			int xInPage,y;

			if (tag!=BASE64TAG_HANDWRITE)
				break;
			// The size must cover the 18-byte header and fit in the bytes left from the record
			// start.
			if (hwsiz < 12 + 6 || hwsiz > limit - app_ptr) {
				Log.e("WG", "HandwriteNewFromBase64Data, invalid record size, error.");
				break;
			}
			int viewW, viewH;
			int userid;

			viewW   = getushort(data, ptr); ptr+=2;
			viewH   = getushort(data, ptr); ptr+=2;
			pageid  = getushort(data, ptr); ptr+=2;
			// Page ids above 100 stop parsing, so those records and any after them are not
			// applied.
			if (pageid>100) {
				Log.e("WG","HandwriteNewFromBase64Data, pageid:%d > 100, error.");
				break;
			}
			userid  = getint(data, ptr); ptr+=4;

			hwtr = HandwriteNew(viewW, viewH, pageid, userid);
			if(hwtr==null) {
				break;
			}

			// Points follow the 18 header bytes at 4 bytes each; hwsiz 30 gives (30 - 18) / 4 = 3
			// points.
			int hwpointcount = (hwsiz - 12 - 6)/2/2;
			int k = 0;
			while(k < hwpointcount) {
				xInPage   = getushort(data, ptr); ptr+=2;
				y   = getushort(data, ptr); ptr+=2;
				// When a rebuilt stroke is full, it is closed and a continuation is opened with
				// the current page size, joined at the last point. k advances only after the point
				// is stored.
				if(HandwriteAddPoint(hwtr, pageid, xInPage, y) <= 0) { //直接加入即可, 不需要放到中间去
					//新建一IT5_TR5
					Point lastPt = hwtr.handwrite.mPoints[hwtr.handwrite.getsize() - 1];

					hwtr.fingerup = 1;
					hwtr = HandwriteNew(PicViewWidthCur, PicViewHeightCur, pageid, userid);
					if(hwtr!=null) {
						hwtr.AddPoint(lastPt.x, lastPt.y);//连接上一笔
						HandwriteAddPoint(hwtr, pageid, xInPage, y);
						k ++;
					} else {
						Log.e("WG", "HandwriteNew Fail, error.");
						break;
					}
				} else {
					k ++;
				}
			}
			HandwriteEnd(hwtr);
			// The next record is found from the record's start plus its declared size, not from
			// where point reading ended.
			ptr = app_ptr;
			ptr+=hwsiz; //hw data, including tag and hwsiz.
			app_ptr = ptr;
			if(ptr<limit) {
				if (limit - ptr < 8)
					break;
				tag = getint(data, ptr); ptr+=4;
				hwsiz = getint(data, ptr); ptr+=4;
			}
		}
		// Cleared so the rebuilt strokes are not taken as the current touch stroke.
		hwtr = null;
	}
	void SetMyId(long id){
		mMyId = id;
	}
	PicView getPV(int inPageStart){
		return pv[inPageStart];
	}
	public void SetPicView(PicView[] pic,int PicViewCount, int width, int height, float img_and_view_k){
		for(int k=0; k<PicViewCount; k++){
			pv[k] = pic[k];
		}
		this.PicViewCount = PicViewCount;
		this.PicViewWidthCur = width;
		this.PicViewHeightCur = height;
		ImgAndViewK = img_and_view_k;
	}

	void EnableScroll(boolean checked) {
	  mEnableScroll = checked;
	}

    /**
     * Scroll offset in pixels is the whole pages above plus how far the first visible child is
     * shifted up. First position 2, height 1000 and top -150 give 2150.
     */
    public int GetScrollY() {
        View c = getChildAt(0);
        if (c == null) {
            return 0;
        }
        int firstVisiblePosition = getFirstVisiblePosition();
        int top = c.getTop();
        return -top + firstVisiblePosition * c.getHeight() ;
    }

	/**
	 * Gives each stroke the next local stroke number and routes it by owner: the local id goes to
	 * wait_sync and any other id to Peer_Synced. Go() runs only when mTrCommunication is set.
	 */
	CTrHandwrite HandwriteNew(int viewW, int viewH, int pageid, int userid) {
		Hand hmHand = new Hand(pageid,userid);
		CTrHandwrite hwTr = new CTrHandwrite();
		hwTr.viewW = viewW;
		hwTr.viewH = viewH;
		hwTr.setHand(hmHand, mTrHandwriteCount_local++);
		// TDO ， 通信代码
		hwTr.setTimeout(Integer.MAX_VALUE);
		hwTr.setResendInterval(60000);
		if (mTrCommunication)
			hwTr.Go();
		if (userid == mMyId)
			mTrHandwriteSet_wait_sync.addTr(hwTr.uniqueId, hwTr);
		else
			mTrHandwriteSet_Peer_Synced.addTr(hwTr.uniqueId, hwTr);
		return hwTr;
	}

	/**
	 * Returns 0 for a null stroke and -1 when the point did not fit. Otherwise it returns 1 when
	 * the stroke size is a multiple of 3 and 2 when it is not.
	 */
	int HandwriteAddPoint(CTrHandwrite hwTr, int pageid, int xInPage, int y) {
		int drawFlag;
		if (hwTr == null)
		    return 0;
		if (pageid == hwTr.pageid //页id相同
				&& hwTr.fingerup == 0){//手指未抬起
			if (hwTr.AddPoint(xInPage, y) <= 0) {//点数已达上限
                return -1;
			}
		}

		if (hwTr.handwrite.getsize() % 3 == 0) {
			drawFlag = 1;
		} else {
			drawFlag = 2;
		}
		return drawFlag;
	}

	void HandwriteEnd(CTrHandwrite hwTr) {
		if(hwTr!=null) {
			hwTr.fingerup = 1;

		}
	}

	/**
	 * Hides the newest visible local stroke (undo). It searches stroke numbers downward and checks
	 * wait_sync before Synced for each number.
	 */
	int RmvLatestHw() {
	    long now = System.currentTimeMillis();
		// Starts from the last number given out by mTrHandwriteCount_local.
		int id = mTrHandwriteCount_local - 1;
		while (id >= 0) {
            synchronized (mTrHandwriteSet_wait_sync.TrMap) {
                for (Map.Entry<String, CTr> entry : mTrHandwriteSet_wait_sync.TrMap.entrySet()) {
                    CTrHandwrite tm = (CTrHandwrite) entry.getValue();
                    // Removal only sets mRmved; the entry stays in the set, and serialization and
                    // the size estimate skip it.
                    if (tm.handwriteId == id && tm.mRmved == false) {//可见
						//invisible
                        tm.mRmved = true;
                        if (mTrCommunication) {
                            if (tm.killed()) {
                                tm.setT0(now);
                            }
                            // A short resend interval makes the changed state go out again soon
                            // when communication is on.
                            tm.setResendInterval(501);
                        }
                        if (tm.pageid >= 0) {
                            PicView tpv = pv[tm.pageid];
                            tpv.SuppressLoadScoreBmp(true);
                            tpv.invalidate();
                            NeedRedraw_t = System.currentTimeMillis();
                            postInvalidate();
                        }
                        return id;
                    }
                }
            }
            synchronized (mTrHandwriteSet_Synced.TrMap) {
                for (Map.Entry<String, CTr> entry : mTrHandwriteSet_Synced.TrMap.entrySet()) {
                    CTrHandwrite tm = (CTrHandwrite) entry.getValue();
                    if (tm.handwriteId == id && tm.mRmved == false) {//可见 //This ID is still visible.
						//invisible
                        tm.mRmved = true;
                        if (mTrCommunication) {
                            if (tm.killed()) {
                                tm.setT0(now);
                            }
                            tm.setResendInterval(501);
                        }
                        // A stroke that was already synced is moved back to wait_sync so its
                        // removal is sent again.
                        mTrHandwriteSet_wait_sync.addTr(tm.uniqueId, tm);
						mTrHandwriteSet_Synced.removeTr(tm.uniqueId);
                        if (tm.pageid >= 0) {
                            PicView tpv = pv[tm.pageid];
                            tpv.SuppressLoadScoreBmp(true);
                            tpv.invalidate();
                            NeedRedraw_t = System.currentTimeMillis();
                            postInvalidate();
                        }
                        return id;
                    }
                }
            }
            id--;
        }
        postInvalidate();
		// Returns 0 when no visible stroke is found.
		return 0;
	}

	/**
	 * Removes the page's entry and any entry keyed -1; a pageid of -1 empties the whole map.
	 */
	void ClearDynBmp(int pageid) //pageid = -1 for all pages
	{
		boolean bPageNotSet=true;
		if(mDynBmp==null)
			return;
		lockDynBmp();
		if(mDynBmp.size()>0)
		{
			while(true)
			{
				bPageNotSet = true;
				// The scan restarts after each removal, because removing while iterating the entry
				// set would break the iterator.
				for (Map.Entry<Integer, List<DYN_BMP>> entry : mDynBmp.entrySet()) {
					List<DYN_BMP> lstDN = entry.getValue();
					int pgid = entry.getKey();

					if(pgid == -1 || pgid == pageid)
					{
						//remove him
						lstDN.clear();
						mDynBmp.remove(pgid);
						bPageNotSet = false;
						break;
					}
				}
				if(bPageNotSet==true){
					// Once no key matches, a -1 request clears everything left, for example pages
					// 0 and 3.
					if(pageid==-1) //remove all
					{
						mDynBmp.clear();
					}
					break;
				}
			}
		}
		// The cursor is reset so the next walk starts from index 0.
		mDynBmpIt_loop = 0;//重新从头收
		unLockDynBmp();
	}

	/**
	 * Clears through page 0's view, which requires at least one page view to be installed, then
	 * redraws every installed page.
	 */
	void ClearPicview() {
		pv[0].ClearDynBmp(-1);
		for(int k=0; k<PicViewCount; k++){
			pv[k].postInvalidate();
		}
	}

    /**
     * Writes the low 16 bits as little-endian; higher bits are dropped, so 0x12345 is stored as
     * 0x2345.
     */
    void setushort(byte[] d,int ptr,int n) {
        d[ptr+0]=(byte)(n & 0xff);
        d[ptr+1]=(byte)((n >> 8)&0xff);
    }
    void setint(byte[] d,int ptr,int n) {
        d[ptr+0]=(byte)(n & 0xff);
        d[ptr+1]=(byte)((n >> 8)&0xff);
        d[ptr+2]=(byte)((n >> 16)&0xff);
        d[ptr+3]=(byte)((n >> 24)&0xff);
    }
    /**
     * Reads two little-endian bytes as an unsigned value, from 0 to 65535; bytes 0x34 and 0x12
     * give 0x1234.
     */
    int getushort(byte[] d,int ptr) {
        int n=((d[ptr+0]&0xff)) | (((d[ptr+1]&0xff)<< 8)&0xff00);
        return n;
    }
    /**
     * Reads four little-endian bytes; a top byte with its high bit set gives a negative int.
     */
    int getint(byte[] d,int ptr) {
        int n=((d[ptr+0]&0xff)) | (((d[ptr+1]&0xff)<< 8)&0xff00) | (((d[ptr+2]&0xff)<< 16)&0xff0000)
				| (((d[ptr+3]&0xff)<< 24)&0xff000000)
		;
        return n;
    }
    
    void ClearMouseLineInAllPages()
    {
    }
}
