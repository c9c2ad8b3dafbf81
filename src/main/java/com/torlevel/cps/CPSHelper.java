/*
 * Java side of the native "cps" library: a singleton that passes app, game and user details to
 * native code and runs a background scan. Start records the app SN, sets game info, starts native
 * protection, then launches a thread that checks running services against a package list every
 * five seconds. The list is recreated empty on each Start, LoadHDBInfo is called while it is
 * empty, and AddHDBInfo appends entries. Stop clears the loop flag, waits five seconds, then stops
 * native protection.
 */
package com.torlevel.cps;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CPSHelper {
	private native void ProtectStart(String appkey);
	private native void ProtectStop();
	private native void SetGameInfo(String GameID, String GameSecretKey);
	private native void SetUserInfo(String UserID, String Account, String Token);
	private native void FindHTools(String ProcessName);
	private native void LoadHDBInfo();
	private native void ForceExit();
	
	static{
        // Loads the library when the class initialises, before any native method can be called.
        System.loadLibrary("cps");
    }
	
	/**
	 * Volatile, so the scan thread sees Stop's write without a lock.
	 */
	private volatile boolean m_bPackageScanState;
	private List<String> m_HDBList;
	private String m_AppSN;
	private Context appContext;
	private final static CPSHelper CPSHelperSingle = new CPSHelper();
	
	private CPSHelper()
	{
	}
	
	public static CPSHelper getInstance()
	{	
		return CPSHelperSingle;
	}
	
	private void Start()
	{
		ProtectStart(m_AppSN);
	}
	
	public void Start(String AppSN, Context appContext, String GameID, String GameSecretKey)
	{
		m_AppSN = AppSN;
		// Game info reaches native code before ProtectStart runs.
		SetGameInfo(GameID, GameSecretKey);
		Start();
		// 扫描线程开始
		this.appContext = appContext;
		StartScanThread();
	}
	
	public void SetCurrentUserInfo(String UserID, String Account, String Token)
	{
		SetUserInfo(UserID, Account, Token);
	}
	
	public void Stop()
	{
		// 停止扫描
		m_bPackageScanState = false;
		// The wait matches the scan interval. For example, if the thread starts sleeping at 0s and
		// Stop is called at 1s, the thread wakes at 5s, sees false and exits before ProtectStop
		// runs at 6s.
		try {
			// sleep 5s, make sure scan thread exit
		    Thread.sleep(5000);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
		ProtectStop();
	}

	public void AddHDBInfo(String pkgName)
	{
		// The list is null until Start has run, so calling this earlier throws.
		m_HDBList.add(pkgName);
	}
	
	// 初始化数据
	private void ScanInfoInit()
	{
		m_HDBList = new ArrayList<String>();
	}
	
	// 开启扫描线程
	private void StartScanThread()
	{
		ScanInfoInit();
		m_bPackageScanState = true;
		new Thread(){
			public void run() {
				while(m_bPackageScanState) {
					// 加载包名
					LoadPackageName();
					// 扫描进程
					ProcessScan();
					// 5s扫描一次
					try {
					    // An interrupt is only printed; the loop keeps running until the flag is
					    // cleared.
					    Thread.sleep(5000);
					} catch (InterruptedException e) {
					    e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
    // 加载包名
	private void LoadPackageName()
	{
		if (m_HDBList.size() == 0){
			LoadHDBInfo();
		}
	}
	
	// 扫描正在运行的服务
	private void ProcessScan()
	{
		ActivityManager am = (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE requests every running service visible to the app.
		List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
		if (list != null) {
			for (ActivityManager.RunningServiceInfo serviceInfo : list) {
				for(String sPkgInfo : m_HDBList){
					// Every match calls FindHTools, so a package with three running services
					// triggers three calls per pass.
					if(serviceInfo.service.getPackageName().equals(sPkgInfo)) {
						FindHTools(sPkgInfo);
					}
				}
			}
		}
	}
}
