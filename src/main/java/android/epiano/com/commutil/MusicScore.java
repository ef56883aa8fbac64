/*
 * Builds the score screen. It creates the engine bridge, copies the bundled falling-key scheme
 * folder into internal storage and inflates the layout. It then wires the falling-key view and the
 * score grid to the bridge, hooks up the toolbar toggles and edit buttons, asks for Bluetooth
 * permissions and starts the Bluetooth daemon with a shared keyboard link. Work that needs view
 * sizes is posted, because views have no width or height until their first layout pass. onDestroy
 * raises the daemon's and the render loop's stop flags and releases the grid.
 */
package android.epiano.com.commutil;

import android.Manifest;
import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The start: the stage toolbar, the falling-key window and the grid of score pages, joined to the
 * engine bridge and the Bluetooth keyboard link.
 */
public class MusicScore extends Activity {
    static final String TAG = "MusicScore";
    /**
     * Name of the asset folder and also of its copy under getFilesDir().
     */
    static final String SCHEME_ROOT = "fallingkeyScheme";

    EPianoAndroidJavaAPI mApi;
    View mToolbar;
    View mEditDlg;
    FallingKeyView mFallingKeyView;
    ScoreGridView mGrid;
    PicView[] mPages;
    KeyCaptureBluetooth mBtCap;
    BTDeamonThread mBtDaemon;
    Thread mRenderThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because the copy, the views and the Bluetooth link below all take or call
        // this bridge.
        mApi = new EPianoAndroidJavaAPI(this);
        // FallingKeyScheme reads images with BitmapFactory.decodeFile, which needs real files, so
        // the assets are copied out. This runs on the UI thread before the layout is set.
        copyAssets(SCHEME_ROOT, new File(getFilesDir(), SCHEME_ROOT));
        setContentView(R.layout.music_score);
        mToolbar = findViewById(R.id.toolbar_stage0);
        mEditDlg = findViewById(R.id.edit_dlg);

        mFallingKeyView = (FallingKeyView) findViewById(R.id.falling_key_view);
        mFallingKeyView.SetObEPianoAndroidJavaAPI(mApi);
        mFallingKeyView.SetMusicScore(this);
        mFallingKeyView.SetInitSchemeId(mApi.GetInitSchemeId());
        // Posted so that it runs after layout, when getWidth and getHeight are no longer 0.
        mFallingKeyView.post(new Runnable() {
            @Override
            public void run() {
                startRendering();
            }
        });

        mGrid = (ScoreGridView) findViewById(R.id.score_grid);
        mGrid.SetMusicScore(this);
        mGrid.SetMyId(mApi.GetMyId());
        mGrid.post(new Runnable() {
            @Override
            public void run() {
                setPages();
            }
        });

        ((CompoundButton) findViewById(R.id.handwriting)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton b, boolean checked) {
                        // Handwriting and scrolling exclude each other: checking the toggle turns
                        // grid scrolling off, and unchecking turns it back on.
                        mGrid.EnableScroll(!checked);
                    }
                });
        ((CompoundButton) findViewById(R.id.note_edit)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton b, boolean checked) {
                        mGrid.mNoteEditEnable = checked;
                        // Leaving note edit also hides the edit dialog, so it cannot stay open
                        // with editing off.
                        if (!checked)
                            ShowEditDlg(false);
                    }
                });
        findViewById(R.id.undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGrid.RmvLatestHw();
            }
        });
        findViewById(R.id.edit_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mApi.EditDelANote();
            }
        });
        findViewById(R.id.edit_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting closes the dialog, while deleting a note leaves it open for further
                // edits.
                mApi.EditSubmit();
                ShowEditDlg(false);
            }
        });

        // From Android 12 a BLE scan and connect need BLUETOOTH_SCAN and BLUETOOTH_CONNECT at
        // runtime. From 6 to 11 a scan needs fine location. The request is asynchronous, so the
        // daemon below starts before the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT}, 1);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        mBtCap = new KeyCaptureBluetooth(this, mApi);
        // The daemon gets the same bridge and link objects as the activity, and onDestroy stops it
        // through its mRuning flag.
        mBtDaemon = new BTDeamonThread(mApi, this, mBtCap, false);
        mBtDaemon.start();
    }

    /**
     * Once the falling-key view has its size: sets it, then runs its render loop on a thread.
     */
    void startRendering() {
        int w = mFallingKeyView.getWidth();
        int h = mFallingKeyView.getHeight();
        // No thread starts when layout gave no size yet or the view was already stopped, as when
        // the activity was destroyed before this posted call ran.
        if (w <= 0 || h <= 0 || mFallingKeyView.mStoped)
            return;
        // The size is set before the thread starts so that the render loop's first frame already
        // uses it.
        mFallingKeyView.Set(w, h);
        mRenderThread = new Thread(mFallingKeyView, "FallingKeyView");
        mRenderThread.start();
    }

    /**
     * Once the grid has its width: Constant.CFG_MIN_RENDER_PV_NUM pages of the score's design
     * width Constant.CFG_MUSICSCORE_VirtualWinWidth, in A4 proportions.
     */
    void setPages() {
        int w = mGrid.getWidth();
        if (w <= 0)
            return;
        // A4 pages are 1 : √2. Example: w = 1080 gives h = (int)(1080 × 1.41421…) = 1527.
        final int h = (int) (w * Math.sqrt(2));
        mPages = new PicView[Constant.CFG_MIN_RENDER_PV_NUM];
        for (int i = 0; i < mPages.length; i++)
            mPages[i] = new PicView(this, mGrid, mApi, i);
        // The last argument is the score's design width divided by the grid's pixel width, so it
        // grows as the grid gets narrower.
        mGrid.SetPicView(mPages, mPages.length, w, h, Constant.CFG_MUSICSCORE_VirtualWinWidth / (float) w);
        // The adapter returns the same prebuilt PicView for each position and ignores convertView,
        // so each page keeps one view for its whole life.
        mGrid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mPages.length;
            }

            @Override
            public Object getItem(int position) {
                return mPages[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Layout params are set on each getView call so that every page gets the A4 height
                // h computed above.
                mPages[position].setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
                return mPages[position];
            }
        });
    }

    boolean LayoutToolBarForStage0_showed() {
        return mToolbar.getVisibility() == View.VISIBLE;
    }

    void ShowEditDlg(boolean show) {
        mEditDlg.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies the shipped asset folder into dst, file by file, where a file is absent.
     */
    void copyAssets(String path, File dst) {
        AssetManager assets = getAssets();
        try {
            String[] names = assets.list(path);
            // An empty listing means path names a file, or a folder that is missing or empty. A
            // file whose copy already exists is skipped, so copies the app has changed are kept.
            // For an empty folder, open throws and the error is logged.
            if (names == null || names.length == 0) {
                if (dst.exists())
                    return;
                // Parent folders are made on demand because the recursion creates no directories
                // itself.
                dst.getParentFile().mkdirs();
                try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(dst)) {
                    byte[] buf = new byte[8192];
                    int n;
                    // read returns -1 at the end of the stream, so the loop stops there.
                    while ((n = in.read(buf)) > 0)
                        out.write(buf, 0, n);
                }
                return;
            }
            // Recurses into each entry. Asset paths always use '/', whatever the platform
            // separator.
            for (String name : names)
                copyAssets(path + "/" + name, new File(dst, name));
        } catch (IOException e) {
            // Each call catches its own failure, so one unreadable asset is logged and its
            // siblings are still copied.
            Log.e(TAG, "copyAssets " + path, e);
        }
    }

    @Override
    protected void onDestroy() {
        // These are only flags: the daemon and render threads are not joined here.
        mBtDaemon.mRuning = false;
        mFallingKeyView.mStoped = true;
        mGrid.Release();
        super.onDestroy();
    }
}
