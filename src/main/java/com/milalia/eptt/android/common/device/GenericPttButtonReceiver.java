/*
 * Turns broadcast intents for push-to-talk and SOS key presses into press and release calls on the
 * listeners inherited from AbstractPttButtonReceiver. The constructor fills one IntentFilter with
 * the four actions, and getIntentFilter hands out that same object, so registering with it
 * delivers exactly these actions. The capability overrides return fixed answers whatever the
 * device is.
 */
package com.milalia.eptt.android.common.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.AbstractPttButtonReceiver;
import com.milalia.eptt.jcommon.Debugger;

public class GenericPttButtonReceiver extends AbstractPttButtonReceiver 
{
    private final static String TAG = "GPBR";
    private static final String INTENT_ACTION_PTT_KEY_DOWN = "android.intent.action.PTT.down";
    private static final String INTENT_ACTION_PTT_KEY_UP = "android.intent.action.PTT.up";
    
    private static final String INTENT_ACTION_SOS_KEY_DOWN = "android.intent.action.SOS.down";
    private static final String INTENT_ACTION_SOS_KEY_UP = "android.intent.action.SOS.up";
        
    /**
     * Filled once in the constructor; getIntentFilter returns this same object, not a copy.
     */
    private final IntentFilter intentFilter = new IntentFilter();

    public GenericPttButtonReceiver()
    {
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_DOWN);
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_UP);
        intentFilter.addAction(INTENT_ACTION_SOS_KEY_DOWN);
        intentFilter.addAction(INTENT_ACTION_SOS_KEY_UP);
    }
    
    @Override
    public IntentFilter getIntentFilter()
    {
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	Debugger.i(TAG, "Broadcast recieved: " + intent.getAction());
    	
    	// All dispatch, SOS included, depends on pttListener: with no PTT listener set, SOS
    	// broadcasts are dropped even if emergencyListener is present.
    	if (pttListener != null)
    	{
	    	String action = intent.getAction();
	    	if (action != null)
	    	{
	        	// PTT up is matched ignoring case, while the other three actions need an exact
	        	// match; any other action is logged and then ignored.
	        	if (action.equals(INTENT_ACTION_PTT_KEY_DOWN))
	        	{
	            	pttListener.buttonPress();
	        	}
	        	else if (action.equalsIgnoreCase(INTENT_ACTION_PTT_KEY_UP))
	        	{
	            	pttListener.buttonRelease();
	        	}
	        	else if (action.equals(INTENT_ACTION_SOS_KEY_DOWN))
	        	{
	        		if(emergencyListener != null)
	        		{
	        			emergencyListener.emergencyButtonPress();
	        		}
	        	}
	        	else if (action.equals(INTENT_ACTION_SOS_KEY_UP))
	        	{
	        		if(emergencyListener != null)
	        		{
	        			emergencyListener.emergencyButtonRelease();
	        		}
	        	}
	    	}
    	}
    }

	@Override
	public boolean isManufacturerMatch()
	{
		// Returns true whatever the manufacturer, so this receiver claims every device.
		return true;
	}

	@Override
	public boolean hasPttButton()
	{
		return true;
	}

	@Override
	public boolean hasEmergencyButton()
	{
		return true;
	}

	@Override
	public boolean hasOtherEvents()
	{
		return false;
	}

	@Override
	public boolean debounceEvents()
	{
		return true;
	}

	@Override
	public boolean hasEmergencyAction()
	{
		return false;
	}
}
