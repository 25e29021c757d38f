/*
 * Forwards secondary-display notification, tray-icon, wake-up and callback calls to a class that
 * is loaded by name at run time. The constructor makes one attempt to load that class and build it
 * with the Context. Each public method then looks up its target method by name and exact parameter
 * types and invokes it on the stored instance. If loading or construction failed, the stored class
 * or instance is null and every later call ends in its catch block.
 */
package com.galmerio.sublcd;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import dalvik.system.DexClassLoader;

// Calls the platform's ProxySubLcdManager through reflection; failures are logged, not thrown.
public class SubLcdManagerProxy 
{
	/**
	 * Kept only to pass to the proxy's constructor.
	 */
	private final Context context;
	/**
	 * Both stay null when loading or construction fails; a call below then throws inside its try
	 * block and the exception is only logged.
	 */
	private Class proxyClass = null;
	private Object proxyInstance = null;
	
	private String getProxyClassName()
	{
		return "com.galmerio.sublcd.proxy.ProxySubLcdManager";	
	}

    public SubLcdManagerProxy(Context ctx)
    {
    	context = ctx;

		try 
		{
			// Looks the class up by its fully qualified name on the system class loader, not on
			// the app's own loader.
			proxyClass = DexClassLoader.getSystemClassLoader().loadClass(getProxyClassName());
		} 
		catch(ClassNotFoundException e) 
		{
			Log.e("ProxySubLcdManager", "ProxySubLcdManager is not found.", e);
		}		

		if (proxyClass != null)
		{
		    try 
		    {
			    // Requires a public constructor that takes exactly one Context parameter.
			    Constructor constructor = proxyClass.getConstructor(Context.class);

			    proxyInstance = constructor.newInstance(context);
		    } 
		    catch(Exception e)
		    {
			    Log.e("ProxySubLcdManager", "ProxySubLcdManager object creation error.", e);
		    }
		}		
    }
    
    public void showNotification(int id, Notification notification, int numberOfResource)
    {
		try 
		{
			// The lookup is repeated on every call, not cached; the parameter-type array selects
			// the three-argument notify overload.
			Method method = proxyClass.getMethod("notify", new Class<?>[]{int.class, Notification.class, int.class});
			method.invoke(proxyInstance, id, notification, numberOfResource);
		} 
		catch(Exception e) 
		{
			Log.e("ProxySubLcdManager", "notify method execution error.", e);
		}
    }   
    
    public void showNotificationTimed(int id, Notification notification, long timeout, int numberOfResource)
    {
		try 
		{
			// Same method name as showNotification; the added long parameter selects the
			// four-argument overload, and invoke boxes and unboxes timeout.
			Method method = proxyClass.getMethod("notify", new Class<?>[]{int.class, Notification.class, long.class, int.class});
			method.invoke(proxyInstance, id, notification, timeout, numberOfResource);
		} 
		catch(Exception e) 
		{
			Log.e("ProxySubLcdManager", "notify method execution error.", e);
		}	
    }   
    
    public void notifyIconToAnnunciatorTray(int id, Notification notification)
    {
		try 
		{
			Method method = proxyClass.getMethod("notifyIconToAnnunciatorTray", new Class<?>[]{int.class, Notification.class});
			method.invoke(proxyInstance, id, notification);
		} 
		catch(Exception e) 
		{
			Log.e("ProxySubLcdManager", "notifyIconToAnnunciatorTray method execution error.", e);
		}	
    }   
    
    public void wakeUpSecDisplay(boolean wakeUp)
    {
		try 
		{
			Method method = proxyClass.getMethod("wakeUpSecDisplay", new Class<?>[]{boolean.class});
			method.invoke(proxyInstance, wakeUp);
		} 
		catch(Exception e) 
		{
			Log.e("ProxySubLcdManager", "wakeUpSecDisplay method execution error.", e);
		}	
    }   

    public void registerCallback(SubLcdCallback callback)
    {
		try 
		{
			// Lookup uses Object.class exactly, so the target must declare
			// registerCallback(Object), not a SubLcdCallback parameter.
			Method method = proxyClass.getMethod("registerCallback", new Class<?>[]{Object.class});
			method.invoke(proxyInstance, callback);
		} 
		catch(Exception e) 
		{
			Log.e("ProxySubLcdManager", "registerCallback method execution error.", e);
		}	
    }   
}
