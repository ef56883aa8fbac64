/*
 * Gathers the app's shared configuration in one class: field length limits, timer intervals in
 * milliseconds, audio and key-detection thresholds, feature switches, window sizes, and integer
 * codes for roles, play modes and key-press outcomes. Nearly every member is static final, so each
 * primitive and String value is a compile-time constant copied into the classes that read it, and
 * changing one means rebuilding those classes. A few static fields are not final, so they can be
 * reassigned at run time and every reader sees the current value. The last two fields are instance
 * fields, so each Constant object carries its own copy.
 */
package android.epiano.com.commutil;

public class Constant {
	final static public int IPLEN = 16;
  final static public int MACLEN = 17;
  final static public int PWDLEN = 8;
  final static public int UUIDLEN = 36;
  final static public int USRNAMELEN = 20;
  final static public int NICKNAME_LEN = 100;
  final static public int USRIDLEN = 20;
  final static public int CHANNELSTRLEN = 20;   // epgroup
  final static public int PHONEMODLEN = 18;   // iphone model
	
  /**
   * Not final, so it starts false and can be set at run time; besides
   * CFG_FOLLOW_POS_WHEN_LINE_CHANGE, it is the only boolean switch here that is not final.
   */
  static public boolean threadWork;
  /**
   * 10 * 1000 = 10,000 ms, so one check every 10 seconds; the two limits below use the same
   * millisecond unit.
   */
  static public final int DOG_INTERVAL =  10 * 1000;  // 每n秒做一次监听
	/**
	 * 5 * 3600 * 1000 = 18,000,000 ms, well inside int range of about 2.1 billion, so the int
	 * product does not overflow; a limit above roughly 596 hours would.
	 */
	static public final int MAX_CALL_LONG =  5 * 3600 * 1000;		// 5小时最长
	/**
	 * 2 * 60 * 1000 = 120,000 ms.
	 */
	static public final int CALL_SERVER_LOST_TIMEOUT =  2 * 60 * 1000;		// 2分钟
	
	/**
	 * Codes 1 and 0 tell AAC from MPEG audio; the two prefixes differ (METYPE and MIMETYPE), so
	 * search for both spellings.
	 */
	static public final int METYPE_AUDIO_AAC =  1;
	static public final int MIMETYPE_AUDIO_MPEG =  0;
	     
	    public static final boolean SaveAudioSwitch = false;
	    public static final boolean mSetExternalAudioSource = false;
	    public static final boolean CFG_BURN_MISSED_NOTED = true;
	    public static final boolean CFG_FORCE_ANA_KEY_ONTOUCH = false;
	    public static final boolean CFG_FORCE_KEY_40 = false;
	    
	    public static final boolean CFG_STOP_ON_MISS_KEY = true;
	    
	    public static final boolean CFG_LAUNCHSCREEN = false;
	    public static final boolean CFG_3_PLAY_BUTTONS_HIDE_ANIMATE = false;
	    
	    public static final float CFG_REF_KEY_NORM_POWERLINE_MAX_V = 4000;
	    
	    
	    public static final float CFG_FFT_A_THRESH = 30000.0f;
	    
	    public static final boolean SWITCH_CALC_FFT = true;
	    public static final boolean SWITCH_SHOW_FFT = true;
	    
	    public static final int CFG_SILENCE_VOLUMN = 150;	// 计算音量时，去掉噪音，小于此值当0处理
	    public static final int CFG_SHOW_SAMPLE_KEY_FFT_LONG = 4000;		// 波形图显示长度，只是绘制更新速度
	    
	 // 录音回放显示 fft柱状图
	    public static final boolean CFG_mFFT3dShow = true;
	    public static final float	CFG_AMPLIFY_RATIO= 2f;
	    
	    public static final int CFG_DRAW_FALLING_KEY_BACKGROUND_GRID_LINE = 0;		// 0 不绘制， 1绘制
	    
	    /**
	     * These four ints are not final, so code may reassign them at run time and readers see the
	     * current value, not an inlined copy.
	     */
	    public static int CFG_PIANO_SAMPLE_KEY_BEGIN = 39;
	    public static int CFG_PIANO_SAMPLE_KEY_END = 40;
	    public static int PIANO_KEY_COUNT =  89;  // 总共采样键是几个；
	    public static int PIANO_KEY_WILD =  89;  // 用来强制测试(0~39键)
	    
	    public static final float CFG_KEY_DESC_WIN_mXScale = 0.24f;
	    
	    public static final float CFG_KEY_HIT_THRESHHOLD = 2300;
	    /**
	     * Computed from the threshold at class load: 2300 / 2 = 1150, so editing
	     * CFG_KEY_HIT_THRESHHOLD moves both values together.
	     */
	    public static final float CFG_KEY_HIT_THRESHHOLD_DELTA = CFG_KEY_HIT_THRESHHOLD / 2;   // 保持迟滞，休止时阈值缩小一半
	    
	    public static final int CFG_START_PLAY_MOD = 1;
		
	    /**
	     * Each UUID string is 36 characters in the hyphenated 8-4-4-4-12 form, which matches
	     * UUIDLEN.
	     */
	    final static public String MY_UUID_OLD	=	"00001101-0000-1000-8000-00805F9B34FB";
	    final static public String MY_UUID_BLE_WRITE	= "0000ffe5-0000-1000-8000-00805f9b34fb";
	    final static public String MY_UUID_BLE_READ	= "0000ffe4-0000-1000-8000-00805f9b34fb";
	    
	    static public final float	NEAR = 6.5f;	// 近处投影距离， 远处是7
	    /**
	     * 0 - 80 evaluates to -80.
	     */
	    static public final float	CENTER_Z = 0 - 80;	// 天空屏中心Z坐标
	    
	    static final public String CFG_SDCARD_PATH = "/mnt/sdcard";
  
    public static final boolean CFG_SHOW_RECON_KEY_LIST = false;		// 调试发现识别波形用
    public static final int CFG_AudioAnaKeySwitch = 0;				// 1 on, 0 off
    public static final int CFG_AudioSampleRate = 16000;		// 16Khz
    public static final int CFG_AgeRecentKeyInMS_DELAY = 400;		// 音乐翻页时候生命周期多久，超过这个时间，音阶下落窗口不展现；
    public static final int CFG_AUDIO_KEY_ANA_DELAY = 0;
    
	/**
	 * Not final, unlike most members, so this address and the port below can be reassigned at run
	 * time.
	 */
	public static String SERVER_IP="203.0.113.10";        // for music score store & mgr
	static public int SERVER_TCP_PORT = 4321;
    public static final int USER_ROLE_STUDENT = 0;
    public static final int USER_ROLE_TEACHER = 1;
    public static final int USER_ROLE_GUEST = 10;

    final static public int MUSIC_SCORE_PLAY_GUEST_VIEW = 0;
    final static public int MUSIC_SCORE_PLAY_USER_VIEW = 1;
    final static public int MUSIC_SCORE_PLAY_STUDENT_EXERCISE = 2;      // student exercise
    final static public int CFG_BAR_WIN_OFFSET_IN_MS = 150;
    final static public int CFG_BAR_WIN_LONG_IN_MS = 2000;		// 检测播放进度时候  2s
    final static public int CFG_MIN_RENDER_PV_NUM = 4;
    /**
     * Equal to MUSIC_SCORE_PLAY_GUEST_VIEW, so the default mode is 0, and changing the guest code
     * also changes the default.
     */
    final static public int DEFAULT_MUSICSCORE_MOD = MUSIC_SCORE_PLAY_GUEST_VIEW;
    public static final int PHONE_NUM_LEN = 32;
    public static final int AECM_TEST_SWITCH = 0;	//回音消除测试
    final static public int MAX_EXERCISE_NUM_IN_ONE_HOMEWORK = 3;	// 最多随机选三道
 
    /**
     * Key-press outcome codes run from 0 to 9 in order; USERPLAY_KEYSTAUTS_BUTT = 10 is one past
     * the last code, which equals the number of codes, so it can bound a loop or size an array
     * indexed by status.
     */
    public static final int USERPLAY_KEYSTAUTS_null = 0;
    public static final int USERPLAY_KEYSTAUTS_earlypress = 1;
    public static final int USERPLAY_KEYSTAUTS_latepress = 2;
    public static final int USERPLAY_KEYSTAUTS_earlylosse = 3;
    public static final int USERPLAY_KEYSTAUTS_lateplosse = 4;
    public static final int USERPLAY_KEYSTAUTS_verylateplosse = 5;
    public static final int USERPLAY_KEYSTAUTS_hited = 6;
    public static final int USERPLAY_KEYSTAUTS_miss = 7;
    public static final int USERPLAY_KEYSTAUTS_error = 8;
    public static final int USERPLAY_KEYSTAUTS_end = 9;
    public static final int USERPLAY_KEYSTAUTS_BUTT = 10;
    
    public static final int CFG_POWERLINE_STEP = 5;
    static public final int CFG_TEST_ENABLE_FALLINGKEY_WIN = 1;		//1绘制，可见；0不绘制，不可见
    static public final float CFG_FALLINGKEY_WIN_HEIGHT_RATIO = 0.5f;    // 虚幻窗口高度一般0.5
    static public final int CFG_CACH_MIN_PAGES = 0;				// cache min enough pages
    static public final int CFG_CACH_PAGE_ENABLE = 1;			// enable page cache when switch page
    static public final boolean CFG_JSON_OUTPUT_WHEN_EXIT_WIN = false;									// analyze handle written page file
    static public final boolean CFG_ONKEYUP_CHANGE_BITMAP = false;
    static public final int CFG_FALLINGKEY_SCHEME_CUT_IMG_EDGE = 1;
    static public final int CFG_FALLINGKEY_LOAD_EXPLODE = 0;
    static public final float CFG_KEYS_CONIFG_LOWPASS_VALUE = 0.0f;
    static public final int CFG_KEYS_CONIFG_LOWPASS = 0;
    
    static public final float CFG_KEYS_CONIFG_DEBUG_CHECKAKEY_PRINT_VALUE = 0.0f;
    static public final int CFG_KEYS_CONIFG_DEBUG_CHECKAKEY_PRINT = 2;			// 0 off, 1 comare and action pull out 
    static public final float CFG_KEYS_CONIFG_DEBUG_SAVE_FFT_FILE_VALUE = 0.0f;
    static public final int CFG_KEYS_CONIFG_DEBUG_SAVE_FFT_FILE = 1;  	// 保存fft 到文件
    static public final int CFG_MUSICSCORE_VirtualWinWidth = 1200;
    static public final int CFG_FALLINGKEY_VirtualWinWidth = 1000;
    static public final int CFG_FALLINGKEY_VirtualWinHeight = 1000 ;

    static public final boolean CFG_SHOW_RECON_KEY_LAST = false;
    
    public static final int INTENT_REQUEST_AUTO_PLAY_LIST = 1;
    public static final int INTENT_REQUEST_ME_SEARCH_SCORE = 1;
    public static final int INTENT_REQUEST_ME_SELECT_SCORE = 1;
    public static final int INTENT_RESPONSE_ME_SEARCH_SCORE = 101;

    // 键盘模拟方式
    public static final int KEYBOARD_SIM_MOD_OFF = 0;
    public static final int KEYBOARD_SIM_MOD_SEQ = 1;
    public static final int KEYBOARD_SIM_MOD_TOUCH_SCREEN = 2;
    
    public static final int CFG_MAX_SCHEME_RANDOM = 0;
    public static final int CFG_MAX_SCHEME_NUM = 4;
    public static final int CFG_MIN_KEY_GAP_IN_MS = 150;	// 两个键最小间隔
    public static final int CFG_TOUCH_MOUSE_LINE_THRESHHOLD_MS = 300;
    public static final int CFG_TOUCH_MOUSE_LINE_THRESHHOLD_MS_SELECTALL = 1000;
    public static final int CFG_FALLING_KEY_WIN_ZOOM_BG_IMG = 1;
    public static final int CFG_FALLING_KEY_WIN_BG_IMG_ACCELERATION = 1;

    // keyboard monitor
    public static final int CFG_KEYBOARD_MSG_TIMEOUT_IN_MS = 1000;
    public static final int CFG_BLUETOOTH_ENABLE_KEYBOARD_SLEEP = 1;
    public static final boolean CFG_BLUETOOTH_BLE_MOD = true;

    public static final int CFG_POS_INDICATOR_RES = 50;
    public static final boolean CFG_PLAYLIST_AUTO_REWIND = true;
    public static final boolean CFG_ENABLE_REFKEY_SERIALIZE = true;
    public static final boolean CFG_BLUETOOTH_reporting_down_only = false;

    public static final int CFG_FALLINGKEY_SHOW_FINGER = 1;
    public static final int CFG_FALLINGKEY_VIEW_DOREMI_OR_ABC = 1;	// 0 for A,B,C，1 for Do, Re, Mi
    public static final int CFG_FALLINGKEY_VIEW_DOREMI_ABSOLUTE = 0;	// 0 mode changable，1 absolute independent of current music nation mode

    /**
     * Not final, so this switch can be toggled at run time.
     */
    public static boolean CFG_FOLLOW_POS_WHEN_LINE_CHANGE = true;	// 换行后跟随显示

    /**
     * Instance fields, not static: each Constant object has its own count and angle span, both
     * starting at zero, and they cannot be read through the class name the way the other members
     * are.
     */
    public int PHOTO_COUNT = 0;
    public float PHOTO_ANGLE_SPAN = 0.0f;
	}
