/*
 * Runs a polling loop that keeps the Bluetooth LE link in line with saved preferences, checking
 * every 500 ms while mRuning is true. BTSwitch is read once before the loop, but LastBTMAC is
 * reread on each pass. With the switch off, the loop disconnects. With no stored MAC, it scans.
 * With a MAC, it stops any scan and then connects, or in scan-only mode broadcasts a close
 * request. Once connected, it refreshes the MAC and disconnects on timeout. Status changes are
 * reported through BLEStatusNotify: 0 at start, 1 when scanning and 2 when connecting.
 */
package android.epiano.com.commutil;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

//蓝牙扫描与连接的守护线程
public class BTDeamonThread extends Thread
{
	final	String	TAG="BTDeamonThread";	//This is Debug Tag
	boolean mScanOnly=false;
	/**
	 * Another thread stops the loop by setting this to false; volatile makes that write visible
	 * here. Interrupting the thread does not end the loop.
	 */
	public	volatile boolean mRuning=true;//控制该线程的继续or停止
	KeyCaptureBluetooth BtCap=null;
	EPianoAndroidJavaAPI ObEPianoAndroidJavaAPI=null;
	Context mCtx=null;
	public	BTDeamonThread(EPianoAndroidJavaAPI obEPianoAndroidJavaAPI, Context ctx, KeyCaptureBluetooth _BtCap, boolean fScanOnly)
	{
		ObEPianoAndroidJavaAPI=obEPianoAndroidJavaAPI;
		mCtx=ctx;
		BtCap = _BtCap;
		mScanOnly=fScanOnly;
	}
	public void run()
	{
		SharedPreferences prefs=mCtx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// Read only once, so a change to BTSwitch has no effect on a thread that is already
		// running.
		String strEnabled=prefs.getString("BTSwitch", "NULL");  //获取用户上次选择的是否远程连接
		if(ObEPianoAndroidJavaAPI!=null)
			ObEPianoAndroidJavaAPI.BLEStatusNotify(0);  //更改云琴图标
		while(mRuning)
		{
			//从偏好信息列表中查询蓝牙信息，如果不存在，则返回NULL
			String Mac = prefs.getString("LastBTMAC", "NULL");
			// The switch counts as on when it is "ON" or was never saved ("NULL"); any other
			// value, such as "OFF", takes the disconnect branch.
			if(!strEnabled.equals("ON") && !strEnabled.equals("NULL"))
			{	//Connect are "off",do close.
				if(BtCap.Connected())
					BtCap.DoConnectButtonClicked(false,null);
			}else
			{
				if(Mac.equals("NULL"))
				{
					if(!BtCap.mScanning)
					{	//not scanning,do Scan.
						BtCap.scanLeDevice(true);
						// Notify云琴服务，扫描蓝牙
						if(ObEPianoAndroidJavaAPI!=null)
							ObEPianoAndroidJavaAPI.BLEStatusNotify(1);
					}
				}else
				{
					if(BtCap.mScanning)
					{
						BtCap.scanLeDevice(false);
					}

					// A connection is attempted only once mScanning reads false, whether in this
					// pass or a later one.
					if(!BtCap.mScanning)
					{
						if(!BtCap.Connected())
						{
							// In scan-only mode the loop never connects, and it repeats the
							// broadcast on every pass while no connection exists.
							if(mScanOnly)
			                    this.sendBroadcast_closeBLE(0);
							else
							{
								if(ObEPianoAndroidJavaAPI!=null)
									ObEPianoAndroidJavaAPI.BLEStatusNotify(2);  //正在连接
								BtCap.DoConnectButtonClicked(true,Mac);  //连接
							}
						}else
						{
							BtCap.UpdateMac(mCtx, Mac);
							if(BtCap.IsTimeout())
								BtCap.DoConnectButtonClicked(false,null); //超时则断开连接
						}
				    }
				}
			}
	        try {
				// An InterruptedException is only printed, and the loop goes on until mRuning
				// turns false.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.e(TAG, "BTDeamonThread finished.");
	}
	private void sendBroadcast_closeBLE(int data)
	{
        Intent intent = new Intent();
        intent.setAction(".CloseBLE");
        if(mCtx!=null)
        	mCtx.sendBroadcast(intent);
	}
}
