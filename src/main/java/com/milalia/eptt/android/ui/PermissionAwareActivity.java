/*
 * Adds runtime-permission prompting, a surveillance-call dimming overlay, action bar helpers and
 * typed lookups in list adapters on top of ServiceBoundActivity. Permission requests go through
 * requestPermission or requestPermissions, which drop permissions that are skipped or already
 * granted. They then either ask the platform directly or route to a rationale dialog, whose text
 * comes from mapping each permission to a group and each group to a string resource. Each dialog
 * path calls DialogHelper.setActivity and caches the request with cachePermissionRequest before
 * showing the managed dialog. Service-backed calls check the inherited bound flag and the message
 * store before touching the service, and do nothing or return 0 otherwise.
 */
package com.milalia.eptt.android.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.common.IncomingCallHistEntry;
import com.milalia.eptt.android.common.OutgoingCallHistEntry;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.service.CoreServiceBinder;
import com.milalia.eptt.android.service.permissions.PermissionChecker;
import com.milalia.eptt.android.ui.compose.ScreenConfig;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PermissionAwareActivity extends ServiceBoundActivity {

	protected static int lastKnownVersion;

	/**
	 * Static, so it is shared by every instance of this class and its subclasses; each onCreate
	 * rewrites it and the neighbouring device flags from DeviceChecks.
	 */
	protected static boolean hasDeviceFeatureW;

	protected static boolean hasDeviceFeatureX;

	protected static boolean restrictedPttDevice;

	// Mapping from permission name to group id
	private static final Map<String, Integer> permissionGroups = new HashMap<String, Integer>(
			9);

	// Mapping from group id to message resource
	private static final Map<Integer, Integer> permissionMessages = new HashMap<Integer, Integer>(
			5);

	/**
	 * shouldSkipPermission compares against these with ==, so they match only when the caller
	 * passes the same String instance, such as the Manifest constant itself.
	 */
	private static final String GROUP_LOCATION =
			Manifest.permission.ACCESS_FINE_LOCATION;
	private static final String GROUP_STORAGE =
			Manifest.permission.WRITE_EXTERNAL_STORAGE;

	static {
		// Several permissions share a group id: the three account and contact permissions map to 0
		// and the two phone permissions map to 3, so buildPermissionMessage shows one message per
		// group. Every id from 0 to 4 used here has an entry in permissionMessages below.
		permissionGroups.put(Manifest.permission.GET_ACCOUNTS, 0);
		permissionGroups.put(Manifest.permission.READ_CONTACTS, 0);
		permissionGroups.put(Manifest.permission.WRITE_CONTACTS, 0);
		permissionGroups.put(Manifest.permission.ACCESS_FINE_LOCATION, 1);
		permissionGroups.put(Manifest.permission.RECORD_AUDIO, 2);
		permissionGroups.put(Manifest.permission.READ_PHONE_STATE, 3);
		permissionGroups.put(Manifest.permission.CALL_PHONE, 3);
		permissionGroups.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4);

		permissionMessages.put(0, AppResources.ResourceStrings.contacts_permissions_msg);
		permissionMessages.put(1, AppResources.ResourceStrings.loc_permissions_msg);
		permissionMessages.put(2, AppResources.ResourceStrings.microphone_permissions_msg);
		permissionMessages.put(3, AppResources.ResourceStrings.phone_permissions_msg);
		permissionMessages.put(4, AppResources.ResourceStrings.storage_permissions_msg);
	}

	/**
	 * Read by shouldSkipPermission: while false, the fine-location permission is skipped unless a
	 * DeviceChecks model test matches.
	 */
	protected boolean rationaleShown;

	/**
	 * When true, the action bar home item finishes the activity in onOptionsItemSelected.
	 */
	protected boolean homeFinishEnabled;

	/**
	 * Starts at 1 and changes only through setSurveillanceLevel while a message store is
	 * reachable.
	 */
	private int surveillanceLevel = 1;

	/**
	 * Non-null only between registerPowerKeyReceiver and onDestroy; the null check in onCreate
	 * keeps it from being registered twice.
	 */
	private PowerKeyReceiver powerKeyReceiver = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These flags are static, so the most recently created activity sets them for all
		// instances.
		hasDeviceFeatureW = DeviceChecks.needsSpecialKeyHandling();
		hasDeviceFeatureX = DeviceChecks.isLimitedKeyDevice();
		restrictedPttDevice = DeviceChecks.isRestrictedPttDevice();

		// A window feature must be requested before content is added, so this runs ahead of
		// super.onCreate and any layout subclasses set afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		ScreenConfig.isSplitAllowed(this);

		// the power/end key closes the screen on this device
		if (DeviceChecks.isGalmerioE4710() && powerKeyReceiver == null) {
			// The receiver is registered only on the one device model checked above, and it
			// finishes the activity through closeOnPowerKey.
			registerPowerKeyReceiver();
		}
	}

	@Override
	public void onDestroy() {
		// Clears the field after unregistering so the receiver from onCreate is unregistered only
		// once.
		if (powerKeyReceiver != null) {
			unregisterReceiver(powerKeyReceiver);
			powerKeyReceiver = null;
		}
		super.onDestroy();
	}

	protected void showAlertDialog(int id, String title, String msg, DialogInterface.OnClickListener okListener,
								   DialogInterface.OnClickListener cancelListener) {
		DialogHelper.showAlertDialog(this, id, title, msg, okListener, cancelListener);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Ids 34 through 42 all get a yes/no dialog from DialogHelper, which receives the id.
		// Every other id goes to the superclass, including the permission dialogs 53 and 54 and
		// the fatal dialog 55 used below.
		switch (id) {

			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
					return (DialogHelper.createYesNoDialog(this, id));

			default:
				return super.onCreateDialog(id);
		}
	}


	public void sendToService(int what, int arg1) {
		// Does nothing while unbound or when the service has no message store yet.
		if (!bound || service.getMessageStore() == null) {
			return;
		}
		service.getMessageStore().updateMessageStatus(what, arg1);
	}

	@Override
	public int getMessageCount() {
		// Reports 0 while unbound or when the message store is absent.
		if (!bound || service.getMessageStore() == null) {
			return 0;
		}
		return service.getMessageStore().getTotalCount();
	}

	/**
	 * Is subclass bound to CoreService?
	 */
	protected boolean isBound() {
		return this.bound;
	}

	/**
	 * Accessor to CoreService.
	 */
	protected CoreServiceBinder getService() {
		return this.service;
	}

	/**
	 * Accessor to {@link Configuration}.
	 */
	@Override
	protected Configuration getServiceConfiguration() {
		return super.getServiceConfiguration();
	}

	@Override
	protected void stopCore() {
		super.stopCore();
	}

	@Override
	protected PlatformInfo getPlatformInfo() {
		return super.getPlatformInfo();
	}

	public int getSurveillanceLevel() {
		return surveillanceLevel;
	}

	public void setSurveillanceLevel(int level) {
		// Unlike the getter, the stored level changes only when the store exists; while unbound
		// the call is ignored and getSurveillanceLevel keeps returning the old value.
		if (!bound  || service.getMessageStore() == null) {
			return;
		}
		surveillanceLevel = level;

		service.getMessageStore().invalidatePosition(level);
	}

	protected View overlayView;

	/**
	 * An overlay is added only if none exists and the configuration enables surveillance calls. A
	 * second show call while an overlay is present keeps it, but resets system UI visibility to 0.
	 */
	protected void showOverlay(boolean show) {
		Debugger.i("Base", "showOverlay: " + show);
		goFullscreen(show);

		// Attaching to the decor view's root makes the overlay cover the whole window, drawn above
		// the activity's content.
		ViewGroup decor = (ViewGroup) getWindow().getDecorView().getRootView();

		int uiVisibility;
		if (show) {
			if (overlayView == null && this.getServiceConfiguration() != null && this.getServiceConfiguration().enableSurveillanceCall.use) {
				int br = this.getServiceConfiguration().surveillanceCallBrightness.use;
				// Capping brightness at 100 keeps the alpha computed below at or above 0.
				if (br > 100) {
					br = 100;
				}
				// overlay alpha: the lower the brightness, the darker the overlay
				int backlight = 255 - (int) (2.55F * (float) br);

				ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);

				overlayView = new View(this);
				// Multiplying by 0x1000000 puts the value in the alpha byte with red, green and
				// blue at 0, giving black at that opacity. For example, brightness 0 gives alpha
				// 255 (opaque black), and brightness 50 gives about 128, half-dimmed.
				overlayView.setBackgroundColor(backlight * 0x1000000);

				decor.addView(overlayView, params);
				// Low-profile mode dims the system bars while the overlay is showing.
				uiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			} else {
				uiVisibility = 0;
			}
		} else {
			// Removing the overlay and clearing the field lets a later show call create a fresh
			// one.
			if (overlayView != null) {
				decor.removeView(overlayView);
				overlayView = null;
			}
			uiVisibility = 0;
		}

		View decorView = getWindow().getDecorView();
		if (decorView != null) {
			decorView.setSystemUiVisibility(uiVisibility);
		}
	}

	/**
	 * Sets FLAG_FULLSCREEN only when surveillance calls are enabled, but clears it whenever show
	 * is false. The changed flags take effect only once setAttributes writes them back.
	 */
	void goFullscreen(boolean show) {
		Debugger.i("Base", "goFullscreen: " + show + ", " + this.getWindow());

		if (this.getWindow() != null) {
			WindowManager.LayoutParams winParams = this.getWindow().getAttributes();

			if (show) {
				if (this.getServiceConfiguration() != null && this.getServiceConfiguration().enableSurveillanceCall.use) {
					winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				}
			} else {

				winParams.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			this.getWindow().setAttributes(winParams);
		}
	}

	@Override
	protected int getAlertRingTime() {
		return super.getAlertRingTime();
	}

	public static void showToast(Context c, String msg) {
		Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context c, int resId) {
		Toast.makeText(c, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns item at position if not null
	 * and of expected class.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getItemOfClass(ListAdapter a, int position, Class<T> cls) {
		// A null adapter or class, or a negative position, returns null without calling the
		// adapter.
		if (a == null || position < 0 || cls == null) {
			Debugger.w("ABA", "Fail getItem: invalid: " + a + ", " + position + ", " + cls);
			return null;
		}

		Object obj = a.getItem(position);
		Debugger.i("ABA", "getItem: class: " + a + ", " + position + ", " + cls + ", " + obj);
		// The class test is exact, not instanceof, so a subclass of cls is rejected. The exception
		// is a request for TimedCallHistEntry, which also accepts items whose exact class is
		// OutgoingCallHistEntry or IncomingCallHistEntry. A mismatch or null item yields null.
		if (obj != null &&
				(obj.getClass().equals(cls)
						|| (cls.equals(TimedCallHistEntry.class) &&
						(obj.getClass().equals(OutgoingCallHistEntry.class)
								|| obj.getClass().equals(IncomingCallHistEntry.class))))) {
			return (T) obj;
		} else {
			Debugger.w("ABA", "Fail getItem: class: " + a + ", " + position + ", " + cls);
		}
		return null;
	}

	/**
	 * Decodes a packed position into group and child indices and returns the adapter's child if it
	 * passes the same exact-class test as getItemOfClass. The list view serves only as a null
	 * gate: if it is null, or the position is a group rather than a child, both indices stay -1
	 * and the result is null.
	 */
	public Object getChildOfClass(ExpandableListView elv, ExpandableListAdapter a,
								  long packedPosition, Class<?> cls) {

		int child = -1;
		int group = -1;
		boolean isChild = false;
		if (elv != null && ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			isChild = true;
		}

		if (isChild) {
			child = ExpandableListView.getPackedPositionChild(packedPosition);
			group = ExpandableListView.getPackedPositionGroup(packedPosition);
		}

		if (a == null || child < 0 || group < 0 || cls == null) {
			Debugger.w("ABA", "Fail getItem: invalid: " + a + ", " + packedPosition + ", " + cls);
			return null;
		}

		Object obj = a.getChild(group, child);
		Debugger.i("ABA", "getItem: class: " + a + ", " + packedPosition + ", " + group + ", " + child + ", " + cls + ", " + isChild + ", " + obj);
		if (obj != null &&
				(obj.getClass().equals(cls)
						|| (cls.equals(TimedCallHistEntry.class) &&
						(obj.getClass().equals(OutgoingCallHistEntry.class)
								|| obj.getClass().equals(IncomingCallHistEntry.class))))) {
			return obj;
		} else {
			Debugger.w("ABA", "Fail getItem: class: " + a + ", " + packedPosition + ", " + group + ", " + child + ", " + cls);
		}
		return null;
	}

	public void showContextMenuFailure() {
		Debugger.w("ABA", "showContextMenuFailure");

		// Posting to the UI thread lets this be called from background work, since a Toast needs a
		// thread with a Looper.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PermissionAwareActivity.this.showToast(PermissionAwareActivity.this, AppResources.ResourceStrings.actionFailed);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Debugger.w("ABA", "onOptionsItemSelected: " + item.getItemId());

		// Home finishes the activity only when homeFinishEnabled is set. The item is passed to the
		// superclass either way, and its result is returned.
		if (item.getItemId() == android.R.id.home) {
			if (this.homeFinishEnabled) {
				this.finish();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Installs the layout's toolbar as the action bar when one exists, then enables the up arrow
	 * and sets the title, showing null as an empty title.
	 */
	public void displayUpIcon(String s) {
		Toolbar tb = (Toolbar) findViewById(AppResources.Id.toolbar_actionbar);

		if (tb != null) {
			this.setActionBar(tb);
		}

		android.app.ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setTitle(s != null ? s : "");
		}
		Debugger.w("ABA", "displayUpIcon: " + s + ", " + tb + ", " + ab);
	}

	/**
	 * Same toolbar setup as displayUpIcon, but turns the up arrow and home button off.
	 */
	public void displayOnlyActionBarTitle(String s) {
		Toolbar tb = (Toolbar) findViewById(AppResources.Id.toolbar_actionbar);

		if (tb != null) {
			this.setActionBar(tb);
		}

		android.app.ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(false);
			ab.setHomeButtonEnabled(false);
			ab.setTitle(s != null ? s : "");
		}
		Debugger.w("ABA", "displayOnlyActionBarTitle: " + s + ", " + tb + ", " + ab);
	}

	/**
	 * Prefers the toolbar's overflow menu and falls back to the options menu only when the layout
	 * has no toolbar.
	 */
	protected void showActionMenu() {
		Toolbar tb = (Toolbar) findViewById(AppResources.Id.toolbar_actionbar);
		boolean showed = false;

		if (tb != null) {
			tb.showOverflowMenu();
			showed = true;
		}

		if (!showed) {
			openOptionsMenu();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Tests the event's key code rather than the keyCode argument. A menu key release is
		// consumed here and never reaches the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			showActionMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Hook run by PowerKeyReceiver; subclasses can override it to do more than finish.
	 */
	protected void closeOnPowerKey() {
		this.finish();
	}

	protected class PowerKeyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();
			Debugger.i("KEKER", "action= " + action);
			// Any other action is only logged; the filter in registerPowerKeyReceiver admits just
			// this one action.
			if (action.equals("com.galmerio.android.intent.action.POWER_END_SHORT_PRESS")) {

				closeOnPowerKey();
			}
		}

	}

	private void registerPowerKeyReceiver() {
		powerKeyReceiver = new PowerKeyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galmerio.android.intent.action.POWER_END_SHORT_PRESS");
		this.registerReceiver(powerKeyReceiver, filter);
	}

	protected int pendingRequestCode = -1;

	/**
	 * Nothing happens if shouldSkipPermission matches or the permission is already granted. If the
	 * platform wants a rationale, the rationale dialog is shown instead and pendingRequestCode is
	 * left unchanged. Otherwise the code is stored and the system prompt is requested directly.
	 */
	public void requestPermission(String permission, int requestCode) {

		DialogHelper.setActivity(this);

		if (this.shouldSkipPermission(permission) || PermissionChecker.hasPermission(this, permission)) {
			Debugger.w("ABA", "requestPermission skip " + permission + ", " + requestCode + ", " + Build.VERSION.SDK_INT);
			return;
		}

		if (!isPermissionMissing(permission, this)) {
			Debugger.w("ABA", "requestPermission never " + permission + ", " + requestCode);
			return;
		}

		if (shouldShowRequestPermissionRationale(permission)) {
			showPermissionRationale(permission, requestCode);
		} else {
			Debugger.w("ABA", "requestPermission " + permission + ", " + requestCode);

			DialogHelper.setActivity(this);
			this.pendingRequestCode = requestCode;
			requestPermissions(
					new String[]{permission},
					requestCode);
		}
	}

	/**
	 * Collects each permission that is neither skipped nor granted and asks for them in one system
	 * request. With rationale true, the first permission needing a rationale stops the scan, and
	 * the dialog is built from the whole input array, not the collected subset. Nothing is
	 * requested when the array is null or empty or every entry is dropped.
	 */
	public void requestPermissions(String[] permissions, int requestCode, boolean rationale) {

		if (permissions == null || permissions.length < 1) {
			return;
		}

		boolean toRationalize = false;
		List<String> showables = new ArrayList<String>();

		// collect what to request in one attempt
		for (String permission : permissions) {

			if (this.shouldSkipPermission(permission) || PermissionChecker.hasPermission(this, permission)) {
				continue;
			} else if (!isPermissionMissing(permission, this)) {
				Debugger.w("ABA", "requestPermissionArray never " + permission + ", " + requestCode);
				continue;
			}

			// a rationale is due: show it for the whole set instead
			if (rationale && shouldShowRequestPermissionRationale(permission)) {
				toRationalize = true;
				break;
			}

			Debugger.w("ABA", "requestPermissionArray " + permission + ", " + requestCode);

			showables.add(permission);
		}

		Debugger.w("ABA", "requestPermissionArray: show: " + showables.size());

		DialogHelper.setActivity(this);
		if (toRationalize) {
			showPermissionsRationale(permissions, requestCode);
		} else if (showables.size() > 0) {
			DialogHelper.setActivity(this);
			requestPermissions(
					showables.toArray(new String[showables.size()]),
					requestCode);
		}

	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {

		Debugger.w("ABA", "onRequestPermissionsResult " + requestCode + ", " + PermissionChecker.describeResults(grantResults));

		// Only logs the results; handling is left to the superclass and to overriding subclasses.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void showPermissionsRationale(String[] permissions, int requestCode) {

		// filterAskablePermissions returns null rather than an empty array when nothing is
		// missing, hence the null check.
		String[] filtered = filterAskablePermissions(permissions, this);

		if (filtered == null || filtered.length < 1) {
			return;
		}

		filtered = PermissionChecker.filterPermissions(this, filtered);
		String msg = buildPermissionMessage(filtered);

		// An empty message means no permission maps to a group with a message, and then no dialog
		// is shown.
		if (msg.length() > 0) {
			Debugger.w("ABA", "showPermissionsRationale: " + msg);

			DialogHelper.setActivity(this);
			DialogHelper.cachePermissionRequest(filtered, msg, requestCode);
			// Removing the managed dialog first makes the framework discard any earlier instance,
			// so showDialog builds it again after the new request is cached.
			removeDialog(53);
			showDialog(53);
		}
	}

	/**
	 * Single-permission variant: shows a rationale only for a permission in permissionGroups whose
	 * group has a message, using that one group text directly instead of buildPermissionMessage.
	 */
	private void showPermissionRationale(String permission, int requestCode) {

		if (!isPermissionMissing(permission, this)) {
			return;
		}

		if (permission == null ||
				!permissionGroups.containsKey(permission) ||
				!permissionMessages.containsKey(permissionGroups.get(permission))) {
			return;
		}

		Debugger.w("ABA", "showPermissionRationale " + permission);

		String msg = this.getString(permissionMessages.get(permissionGroups.get(permission)));

		DialogHelper.setActivity(this);
		DialogHelper.cachePermissionRequest(new String[]{permission}, msg, requestCode);
		removeDialog(53);
		showDialog(53);
	}

	/**
	 * Builds the message from the permissions kept by PermissionChecker.filterPermissions, caches
	 * them with the request code and shows dialog 54; grantResults is not read.
	 */
	public void showPermissionDenied(int requestCode, String[] permissions, int[] grantResults) {

		String[] denied = PermissionChecker.filterPermissions(this, permissions);

		String msg = buildPermissionMessage(denied);

		if (msg.length() > 0) {
			Debugger.w("ABA", "showPermissionDenied: " + msg);

			DialogHelper.setActivity(this);
			pendingRequestCode = requestCode;

			DialogHelper.cachePermissionRequest(denied, msg, requestCode);
			removeDialog(54);
			showDialog(54);
		}
	}

	/**
	 * Group ids are collected in a set, so permissions from one group yield one message:
	 * READ_CONTACTS plus WRITE_CONTACTS gives the contacts text once. Each message ends with a
	 * blank line, follows the set's iteration order rather than input order, and the result is
	 * empty when no permission is known.
	 */
	private String buildPermissionMessage(String[] pms) {
		Set<Integer> groups = new HashSet<Integer>();

		String msg = "";
		for (String p : pms) {

			if (p == null || !permissionGroups.containsKey(p)) {
				continue;
			}

			Debugger.w("ABA", "showPermissionRationale " + p);

			groups.add(permissionGroups.get(p));
		}

		for (int g : groups) {
			if (!permissionMessages.containsKey(g)) {
				continue;
			}
			Debugger.w("ABA", "showPermissionRationale " + g);

			msg += this.getString(permissionMessages.get(g)) + "\n\n";
		}
		return msg;
	}

	public void openAppSettings() {
		Debugger.w("ABA", "showAppSettings");

		// Opens the system app-details screen for this package, where the user can grant
		// permissions by hand.
		Intent i = new Intent();
		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.setData(Uri.fromParts("package", this.getPackageName(), null));

		this.startActivity(i);
	}

	private boolean shouldSkipPermission(String permission) {
		// Location is skipped until rationaleShown is set, unless one of two DeviceChecks model
		// tests matches. Storage is skipped unless another model test matches, and any other
		// permission is never skipped.
		boolean skip =
				(permission == GROUP_LOCATION && !rationaleShown && !DeviceChecks.isRuggear() && !DeviceChecks.isRuggearRg310()) ||
						(permission == GROUP_STORAGE && !DeviceChecks.isSonim());

		return skip;
	}

	/**
	 * Keeps the entries that are not granted, in input order; a null input or no kept entries
	 * gives null.
	 */
	public static String[] filterAskablePermissions(String[] permissions, Activity a) {
		List<String> askables = new ArrayList<String>();

		if (permissions != null) {

			for (String p : permissions) {

				Debugger.s("ABA", "getAskablePermissions: check: " + p);

				if (isPermissionMissing(p, a)) {
					Debugger.s("ABA", "getAskablePermissions: askable: " + p);

					askables.add(p);
				}
			}
		}

		return (askables != null && askables.size() > 0) ?
				askables.toArray(new String[askables.size()]) : null;
	}

	/** not granted */
	public static boolean isPermissionMissing(String permission, Activity a) {
		return !PermissionChecker.hasPermission(a, permission);
	}

	/**
	 * Records fatal reason 18 with DialogHelper before the dialog is built, and removes dialogs 0
	 * and 55 first so the fatal dialog is created afresh.
	 */
	protected void showFatalError() {
		Debugger.e("ABA", "showFatal");

		DialogHelper.setFatalReason(18);
		removeDialog(0);
		removeDialog(55);
		showDialog(55);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void killApp() {
		// finishAndRemoveTask exists only from Lollipop on, so older versions fall back to finish,
		// which the TargetApi annotation reflects. Either way the process is then killed at once.
		final int sdkInt = Build.VERSION.SDK_INT;
		final int pid = android.os.Process.myPid();

		Debugger.e("ABA", "killMe: " + pid + ", " + sdkInt);

		if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
			finishAndRemoveTask();
		} else {
			finish();
		}

		android.os.Process.killProcess(pid);
	}
}
