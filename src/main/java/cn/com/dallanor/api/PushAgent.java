/*
 * Keeps one process-wide push entry point that holds the application context, starts the push
 * IntentService when asked, and stores a Notifier for later lookup. getInstance must be called
 * before enable, setNotifier or getNotifier.
 */
package cn.com.dallanor.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telvirix.pn.client.IntentService;
import com.telvirix.pn.client.Notifier;

/**
 * <p>Production: 完成push的启动功能</p>
 * @Package cn.com.dallanor.api
 */
public class PushAgent
{
	/** 保证单例的标示 */
	private static PushAgent pushAgent;
	
	/** 上下文运用 */
	private Context context;
	
	/** 消息回调方法通知 */
	private Notifier notifier;
	
	private PushAgent(Context context)
	{
		this.context = context;
	}
	/**
	 * <p>获取单例，内部保存的是application上下文</p>
	 */
	public static synchronized PushAgent getInstance(Context context){
		// Only the first call's context is kept. Later calls return the same instance whatever
		// context they pass.
		if(null == pushAgent){
			pushAgent = new PushAgent(context.getApplicationContext());//application
		}
		return pushAgent;
	}
	
	/**
	 * <p>启动push服务，SDK版本低于8时不启动</p>
	 */
	public void enable(){
		// On SDK levels below 8 the call returns silently without starting anything.
		if(Build.VERSION.SDK_INT < 8){
			return;
		}
		Intent intent = new Intent(context, IntentService.class);
		context.startService(intent);
	}

	public void setNotifier(Notifier notifier){
		this.notifier = notifier;
	}
	
	public Notifier getNotifier(){
		return this.notifier;
	}
	
}
