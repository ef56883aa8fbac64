/*
 * Java end of a JNI bridge to the native library EPUni_jni. Both constructors load that library,
 * and every native method here is an instance method, so an object, and with it the loaded
 * library, exists before any native call. The native declarations forward play control, note
 * editing, drawing queries, Bluetooth messages, audio samples and scheme data to the native
 * engine, passing bulk data as byte, short and int arrays. The Java methods with bodies, OCCall
 * and the AppLayer page and drawing methods, only log, write their argument array or return a
 * status, and each returns 1 except an out-of-range page delete.
 */
package android.epiano.com.commutil;

import android.content.Context;
import android.util.Log;

public class EPianoAndroidJavaAPI { 
	  /**
	   * Logs the first three bytes of data, then overwrites them with 4, 5 and 6, and the caller
	   * sees the change in its own array. Example: {1,2,3,9} becomes {4,5,6,9} and 1 is returned.
	   * data must hold at least three bytes, or an ArrayIndexOutOfBoundsException is thrown; null
	   * throws NullPointerException; type and bytes are only logged.
	   */
	  static public int OCCall(int type, int bytes, byte[] data) {
	        Log.e("WG","OCCall called, type: "+type+", bytes:" + bytes+", data:" + data[0]+", " + data[1]+", " + data[2]);
        	data[0]=4;	        	
        	data[1]=5;	        	
        	data[2]=6;	        	
        	
	        return 1;
	  }

	  public int AppLayerPaintWhite(int iPageId) {
	        return 1;
	  }
	  // 1 scheem每获取一个图片id，就加载一个信令消息
	  static public int AppLayerAddAPage(int iPageId) {
	        // Only logs the id; no page is recorded, and no page counter changes.
	        Log.e("WG","AppLayerAddAPage called, iPageId: " + iPageId);
	        return 1;
	  }
	  /**
	   * Static limit shared by every instance: AppLayerDeleteAPage returns 0 for ids at or above
	   * it, and AppLayerDeleteAllPage walks ids 0 to 19.
	   */
	  static private int MAX_SCORE_PAGE_COUNT = 20;	// SCHEME 已经假设有这么多页，C++中使用数组
	  private int mAppScorePageCount = 0;
	  public int ipagecount = 0;
	  /* 删除某一页的所有组件，包括已经绘制和等待绘制中的. */
	  // page id 值是连续的
	  
	  public int AppLayerDeleteAPage(int iPageId) {
		  // Returns 0 when iPageId is 20 or more; any smaller id, negative ones included, gets 1.
		  // Example: 19 returns 1 and 20 returns 0.
		  if (iPageId >= MAX_SCORE_PAGE_COUNT) return 0;
		  // This check only logs; it does not change the returned value.
		  if (mAppScorePageCount < 0) {
			  Log.d(LOG_TAG, "AppLayerDeleteAPage(), error, mAppScorePageCount < 0");
		  }
	        return 1;
	  }
	  // 全部不需要了
	  public int AppLayerDeleteAllPage() {
		  // Calls AppLayerDeleteAPage for ids 0 to 19; each is below the limit, so each call
		  // returns 1, and the results are ignored.
		  for (int i = 0; i < MAX_SCORE_PAGE_COUNT; i++) {
			  AppLayerDeleteAPage(i);
		  }
	        return 1;
	  }
  /**
   * Like the other AppLayer drawing methods around it, this ignores all of its arguments and
   * returns 1 without drawing.
   */
  public int AppLayerLineTo(int x0, int y0, int x1, int y1, int mode) {
      return 1;
  }
  public int AppLayerOutText (int Left, int Top, int Width, int iNewtStrLen, String NewStr) {
	        return 1;
	  }

  public int AppLayerSelectFont(int iFontID, int size) {
    return 1;
  }
  public int AppLayerSelectPen(int Pen, int width, int height, int color) {
	        return 1;
	  }
  public int  AppLayerSetPixel(int Left, int Top, int color, int width) {
      return 1;
}
  public int AppLayerLoadABmp(int Left,int Top,int iMaxLen, int iFixType, int iBmpId, float Scale) {
      return 1;
}

  /**
   * Static, so every instance shares it; the Context constructor writes it through this, the last
   * instance built with a Context sets its value, and the no-argument constructor leaves it
   * unchanged.
   */
  static private Context mycontext=null;

  static private final String LOG_TAG = "VC";

	/**
	 * Loads the native library before anything else; the JVM loads a given library name once per
	 * class loader, so a second instance does not load it again. A missing library makes the
	 * constructor throw UnsatisfiedLinkError.
	 */
	public  EPianoAndroidJavaAPI() {
		   Log.e(LOG_TAG,"Loading EPUni_jni.so...2");
		   System.loadLibrary("EPUni_jni");
		   Log.e(LOG_TAG,"Loaded EPUni_jni.so 2.");
	}
	
	/**
	 * Loads the library the same way as the no-argument constructor, then stores the Context in
	 * the shared static field.
	 */
	public  EPianoAndroidJavaAPI(Context mycontext) {
		   Log.e(LOG_TAG,"Loading EPUni_jni.so...1");
		   System.loadLibrary("EPUni_jni");
		   Log.e(LOG_TAG,"Loaded EPUni_jni.so. 1");
		   this.mycontext=mycontext;
	}
    // 初始化对象
    private native boolean NativeInit(Context application);

    // 返回暂停应用状态，界面清理，时间记录
     public   native void OnBackgroundRun();	
    
    // 从BACKGROUND线程返回的，预期可以继续后台保活入口
    public   native void OnForgroundRun();	

    // 关闭所有引擎，可重新打开。
    public   native int CloseianoLogicEngine();/* As main thread, Smoothness ok */
    
 // 初始化引擎参数，自由可选
	// 设置引擎，获取设备，打开引擎
    // android系统当前忽略 psParamsIn, //音频处理相关，其它参数，,
    public native int SetPianoLogicParams (byte[] ps, byte psParamsIn[],byte[] ps2, byte[] ps3,
    		int i1, int channels, float schChangeNoteVP, float maxBarGap_MidieTS, float  cf, int i2, int i3,
    		int i4, int i5, byte[] afterInitFFT);
    /**
     * Takes no arguments, unlike SetPianoLogicParams above, which needs five byte arrays, six ints
     * and three floats.
     */
    public native int SetPianoLogicParamsTest ();
	    
    // 启动引擎
    public native int StartPianoLogicEngine();
  
    // 按钮控制音乐播放，休止， 循环，可以手动调节，录制时候休止可以不调用，会自动处理成无拖音录制
    public   native int OnPlayButton(int PlayerMode, int Position);/* As main thread */

    public   native int StageBeginAnimate();/* As main thread */
    public   native int SetPlayToneType(int toneType);/* As main thread */
	public   native int SetPlayTonePianoOrHuman(int tone);/* As main thread */
    public   native int BLEStatusNotify(int status);/* As main thread */
    public native int OnSpeedChange (float scale);
    public native int OnSetPlaySpeed (float msScale);
    public native int EditSubmit ();
    public native int EditMoveANote (int Left);
    public native int EditDelANote();	// must edit first
    public native int EditChangeFinger(int finger);
    public native int EditChangeNoteOrStemProperty(int property); // 1, for square; -1, for round; 0 for default or auto
    public native int EditChangeNoteOrStemPropertyByName(byte name[]);
    
    public native byte[] QueryNumberedMusicalNation(int Left, int MaxLen, int Top, int Width);
    public native int StartPlayTry(int status);	// 0 stop, 1 start
    public native int SetNumberedMusicalNation(int type);
    public native void PopupRangeSelectDlg( int index_start,int index_stop,int y);
	public native int SetPlayLineByBarAndTN(int y, int track, int autoPrev);
    
    public   native byte[] GetOutputData();
    public   native void LockScreen(int type);
    public native void Toast(byte tmpstr[]);

    public native byte[] GetHandwriteInput();
    public native int OnKeyEventForGameCtl2(int key, byte [] buf);	// 增加下载路径，可以兼容服务器，客户端下载图片
    public native int OnKeyEventForGameCtl(int key, byte bUp);
    
    public   native byte[] QueryDrawOderSet(int x);
    public   native byte[] QueryFallingKeyDrawOderSet(int iFallingKeyWinIndex);
    public   native byte[] QueryKeyBoardDrawOderSet();
    public   native byte[] QueryHelpInfoByPos(int iKeyType, int iWinIndex, int Width);
    
    public   native int SetWindowsParam(float xScale, float width, int height);
    

    public   native int GetInitSchemeId();
    public   native byte[] GetUserPlayData();

    
    public   native void SetVPFilter(int Left);
 
    public native int BLECalibrationSwitchOn(int Left);
    public native int BLECalibrationStart(int mode);
    public native int BLECalibrationStop();
    public native int OnPlayStartPos();
    public native int OnPlayEndPos();
    
    public native String GetMusicscoreIP();

    public   native int OnBLEMsg(byte[] ba);   
    
    public   native String GetSchemeName ();		// 若无名字，返回空字符串
    public   native int GetSchemeDescX0 ();
    public   native int GetSchemeDescY0 ();
    public   native float GetSchemeDesckeyzoom ();
    public   native int GetSchecmfish ();
    public   native float GetSchecmzoom ();
    public   native int GetSchecmoritention ();
    public   native float GetSchecmscale ();
    public   native int GetSchecmneedalpha ();
    public   native int GetSchecmrotate ();
    public   native int GetSchecmalphafilter ();
    
    public   native int Go();   
    public   native int GotoExercise();

    public   native int SetSchemeParams(byte instr[], int iCount, int width, int height);
    public   native int SetGameStageParam(int  iParamCount,  int  cSongLevel ,  int  iMinSpeed,  int iMaxSpeed,  int iTileDrag,  int  iHanWriteDrag, int iInitSpeed );

    public   native void SelectAll();
    public   native void SetUserAction();
    
    /**
     * These getters return long, so values wider than 32 bits come back without truncation.
     */
    public   native long  GetCourseId();
    public   native long  GetSongId();
    public   native long  GetMyId();
    public   native long  GetTshongRecId();
    public   native long  GetExercisePara(int index);
    public   native int  GetOpenMod();
    public   native String  GetAppServerIPPortStr();
    public   native int  GetBTConnectedStatus();
    public   native long GetSongLevel();


    public   native int OnCloseButton(); 
    public   native int OnGetChargeConfigAck(int Left, byte[] ba); 
    public   native int OnGetSavePayRecordAck(int Left, byte[] ba); 
    public   native int OnSaveWXTradeNo(byte[] ba); 
    public   native int OnPaySucess(int Left, int iStatus); 
    public   native int FallingKeyWinResize(int iOldLen);
    public   native int AuoPageSwitch(int direction); //  0 for manual, -1 for prev, 1 for next
    
    public   native int[] JniSmoothLine(int x0, int y0, int x1, int y1, int Left, int iAppLayerPageId);
    public   native int TestFFTMod(int mod);

    public   native int RefreshGameCtl(int iAppLayerPageId);
    public   native int RefreshBarChart();
    public   native int ClearScreeenBarChart();
    public   native int DrawTsClearAfterTS(int v1, int v2, int v3);
    
    public   native int OnGameResult(int  NodeCount, int  CorrectNoteCount, int  SemitoneNoteCount, int  TensionNoteCount, int  MissedNoteCount, int  Updated_WordNum, int Left);
        
    public    native int SetAudioKeyThreshHold(int threshold);
    
    public    native int OperateAudioKeyCap(int Position);
    public    native int StartAudioKeyCalibration(int Position);
    public    native int SetAudioMod(int mode);
    /**
     * The length is counted in shorts, not bytes: an array of 320 samples is passed with
     * iDataLenInShort set to 320, not 640.
     */
    public    native int SetAudioRecData(int iDataLenInShort, short[] data);  // 录音数据发送给引擎
    
    public   native void SetBuyAndSettingBtnEnable(int Left); 
    public   native int OnStopButton(); 
    public   native int OnMouseMove(int x,int y,int f); 
    public   native int RenderReviewData();
    public   native int RerenderViews();
    
    public   native int QueryPlayStatus();
    
    public   native int KeyBoardViewOnTouch(int x, int y , int i1, int i2, int i3,int i4); 
    public   native int SetFallingKeyViewFrame(int x, int y); 

    public   native int OnFallingKeyWinTouchBegin(int x, int y); 
	public   native int OnFallingKeyWinTouchEnd(int x, int y); 
	public   native int OnFallingKeyWinTouchMove(int x, int y); 
	/**
	 * iLineThreshholdMs is in milliseconds, the same unit as the 300 and 1000 ms touch line
	 * thresholds in Constant.
	 */
	public   native int SetMouseLine(int x,int y, 
	                                 int iLineThreshholdMs,int  iPitchThreshHold,
	                                 int eType, int mode, int iParam); 

	/**
	 * Each of these three methods hands a whole description file to the engine as one byte array
	 * and gets back an int.
	 */
	public   native int anaResDescFile(byte[] data);	// 根据资源描述，决定动态变量
	public   native int anaSchemeKeyDescFile(byte[] data);
	public   native int anaSchemeDescFile(byte[] data);	// 根据资源描述，决定动态变量
	public   native int[] QueryMouseLine();
	public   native int QueryMouseNoteVpBarTsPitch( int mouse_X);
}
