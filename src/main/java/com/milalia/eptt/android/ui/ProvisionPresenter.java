/*
 * Drives the provisioning screen. showProvision builds the layout, wires the code field and both
 * buttons to this object, and forces the single Activate tab. A typed code goes from onClick to
 * view.provision. The serial/ESN button instead reads a device identifier through getImei; it may
 * first request READ_PHONE_STATE and then retry in onPermissionResult. attemptCount and
 * imeiFallbackPending carry state between these paths, and the text-watcher callbacks keep the two
 * buttons in step with the field. Most of the remaining AuthView callbacks are empty or return
 * false.
 */
package com.milalia.eptt.android.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.jcommon.Debugger;

public class ProvisionPresenter implements AuthView, TextWatcher, View.OnClickListener, TabHost.OnTabChangeListener, TextView.OnEditorActionListener {

    private static final String logTag = "PVH";

    @Override
    public void onMessage(Message message) {
        // not used
    }

    // android specific
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Reference to View implementation (usually the activity), null if detached. */
    private MainActivity view;
    /**
     * Read from activity metadata in showProvision and forced to true on ALPS N58A devices. When
     * false, the ESN button is never looked up, and an ESN click shows the invalid-code toast.
     */
    private boolean serialButtonShown;
    /**
     * ACTIVATE is the only value. It is set by showProvision and onTabChanged, and onClick
     * switches on it.
     */
    private ActivationState state;
    /**
     * Found in showProvision from the provision layout and replaced each time that layout is set.
     */
    private Button activateButton;
    /**
     * Stays null unless the serial button is shown, which is why setButtonEnabled accepts null.
     */
    private Button esnButton;

    //One attempt to request.
    private int attemptCount = 0;

    //Set on some devices so that the first showProvision() provisions automatically.
    private boolean imeiFallbackPending = false;

    /**
     * Done/Next button in keyboard has been pressed.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action triggers activation, by routing to onClick as if the activate
        // button were pressed. Returning false lets the editor also run its default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Debugger.i(logTag, "onEditorAction: DONE");
            onClick(activateButton);
        }
        return false;
    }

    /**
     * Keeps the two buttons mutually exclusive: a non-blank code enables Activate and disables
     * ESN, and an empty field does the opposite. Emptying the field also resets attemptCount, so
     * the next ESN attempt may request the permission again.
     */
    private void updateButtons() {
        boolean atv = hasActivationCode();
        setButtonEnabled(activateButton, atv);
        setButtonEnabled(esnButton, !atv);
        //Reset attempt count
        if (!atv)
        {
            attemptCount = 0;
        }
    }

    /**
     * Clickable is toggled together with enabled. A null button is skipped because esnButton may
     * never have been found.
     */
    private void setButtonEnabled(Button v, boolean b) {
        if (v != null) {
            v.setEnabled(b);
            v.setClickable(b);
        }
    }

    /**
     * False when detached, when the current layout has no code field, or when the field holds only
     * whitespace.
     */
    private boolean hasActivationCode() {
        EditText edText = null;
        if (view != null)
        {
            edText = (EditText) view.findViewById(AppResources.Id.activationCodeEditText);
        }
        String tmp = edText != null ? edText.getText().toString().trim() : null;
        return tmp != null && tmp.length() > 0;
    }

    /**
     * On ALPS N58A devices this arms imeiFallbackPending, so the first showProvision provisions
     * without any user action.
     */
    ProvisionPresenter(MainActivity view) {
        super();
        this.view = view;
        if(DeviceChecks.isAlpsN58A())
        {
            imeiFallbackPending = true;
        }
    }

    //Request permission, then provision with IMEI.
    private void provisionWithImeiOrEsn() {
        String imei = null;
        // First attempt without the permission: only request it and return. onPermissionResult
        // re-enters here with attemptCount at 1, so the second pass skips this branch and goes on
        // even if the permission was denied.
        if (attemptCount < 1 &&
                view.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                        PackageManager.PERMISSION_GRANTED) {

            Debugger.i(logTag, "provisionWithImeiOrEsn: request permission");
            view.requestPermission(Manifest.permission.READ_PHONE_STATE, 1);
            setButtonEnabled(esnButton, true);
            ++attemptCount;
            return;
        }

        // getImei returns null while the permission is missing, so a denied request ends in the
        // serial-number fallback below.
        imei = getImei();

        // Counted before provisioning, so any later call skips the permission request.
        ++attemptCount;
        if (imei == null) {
            // No IMEI/MEID available: fall back to the device serial number.
            imei = view.getDeviceSerial();
            Debugger.i(logTag, "provisionWithImeiOrEsn: use Serial number " + imei);
        }
        Debugger.i(logTag, "provisionWithImeiOrEsn: " + imei);
        view.provision(imei);
    }

    /**
     * Unlike provisionWithImeiOrEsn, this path has no serial fallback; whatever getImei returns,
     * including null, goes straight to provision.
     */
    private void provisionWithDeviceId()
    {
        view.provision(getImei());
    }

    // Tabs of the provisioning view.
    public static enum ActivationState {
        ACTIVATE
    };

    @Override
    public void setActivity(MainActivity view) {
        // Passing null detaches. The methods that check view for null then do nothing.
        this.view = view;
    }

    @Override
    public void onTabLeaving() {
        Debugger.i(logTag, "viewUnselected");
        // Stops the location updates that finishActivation starts.
        if (view != null)
            view.stopLocationUpdates();
    }

    /**
     * Paired with onTabLeaving(), which stops the updates that this starts.
     */
    private void finishActivation() {
        if (view != null)
            view.startLocationUpdates();
    }

    /**
     * Set the state of the activation view.
     */
    public void setState(ActivationState newState) {
        state = newState;
    }

    private ActivationState getState() {
        return state;
    }

    /**
     * Adds the quit menu item.
     */
    @Override
    public void populateMenu(Menu menu) {
        Debugger.i(logTag, "add quit 3");
        // Adds the quit item with id 3. Selecting it is not handled here, since
        // onOptionsItemSelected returns false.
        menu.add(0, 3, 0, AppResources.ResourceStrings.menu_quit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        // Button state is also refreshed each time the menu is rebuilt.
        updateButtons();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public boolean pttButtonPressed() {
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item, AdapterView.AdapterContextMenuInfo info) {
        return false;
    }

    /**
     * Shows the provisioning screen.
     */
    void showProvision() {
        if (view == null) {
            return;
        }
        // Controls the visibility of the Get ESN button.
        serialButtonShown = view.getMetaData().
                getBoolean("displayProvisionWithSerialNumberButton");

        //Initial Provision approach.
        if (DeviceChecks.isAlpsN58A())
        {
            // Only on the first call on N58A, because the flag is then cleared. With no stored
            // code it resets dialogs and the session and provisions with the device id. With a
            // stored code it provisions with that code.
            if (view.getActivationCode().isEmpty() && imeiFallbackPending)
            {
                imeiFallbackPending = false;
                view.clearCallDialogs(false);
                view.resetSession();
                provisionWithDeviceId();
            }
            else if (imeiFallbackPending)
            {
                //An activation code is present: provision with it.
                imeiFallbackPending = false;
                view.provision(view.getActivationCode());
            }

            // N58A always shows the ESN button, whatever the metadata says.
            serialButtonShown = true;
        }
        Debugger.i(logTag, "viewProvision: " + serialButtonShown);

        view.removeMapFragment();

        // Select provisioning fields.
        view.setContentView(AppResources.Layout.provision);

        // Show free trial text, unless disabled with NOSHOW.
        String url = null;
        // NoSuchFieldError covers builds whose resource classes lack the free-trial ids; the link
        // is then skipped silently.
        try {
            TextView freeTrial = (TextView) view.findViewById(AppResources.Id.freeTrialText);
            url = view.getString(AppResources.ResourceStrings.freeTrialUrl);
            // A URL of NOSHOW, in any case, hides the text. Otherwise the text is wrapped in an
            // anchor, and LinkMovementMethod makes it clickable.
            if (url.equalsIgnoreCase("NOSHOW")) {
                freeTrial.setVisibility(View.GONE);
            } else {
                String html = String.format("<a href=\"%1$s\">%2$s</a>",
                        url, view.getString(AppResources.ResourceStrings.freeTrialText));
                freeTrial.setText(Html.fromHtml(html));
                freeTrial.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } catch (NoSuchFieldError e) {
            // The free trial resources may be missing in some builds.
        }

        // Activation field -- use correct input field
        EditText activationField = (EditText) view.findViewById(AppResources.Id.activationCodeEditText);
        // Prefilled with the stored code. updateButtons later reads this field to choose which
        // button is enabled.
        activationField.setText(view.getActivationCode());
        activationField.setVisibility(View.VISIBLE);
        activationField.setOnEditorActionListener(this);
        // Registering this object makes afterTextChanged call updateButtons on every edit.
        activationField.addTextChangedListener(this);

        // Samsung gets upper-case text input. The check below then replaces it with plain text on
        // the listed models, so the order of these two checks matters.
        if (DeviceChecks.isSamsung()) {
            activationField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT);
        }

        if (DeviceChecks.isUr7Row() || DeviceChecks.isAlpsTelo() || DeviceChecks.isAlpsN58A()) {
            activationField.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // Primary button
        activateButton = (Button) view.findViewById(AppResources.Id.provisionButton);
        activateButton.setOnClickListener(this);

        if (PermissionAwareActivity.hasDeviceFeatureW) {

            activateButton.setTextColor(view.getResources().getColorStateList(AppResources.Colors.sswkp_button_color));
        }
        // Enabled unconditionally here. updateButtons below may disable it again when the ESN
        // button exists and the field is empty.
        setButtonEnabled(activateButton, true);

        // Controls the visibility of the Get ESN button.
        if (serialButtonShown) {

            esnButton = (Button) view.findViewById(AppResources.Id.provisionEsnButton);
            if (esnButton != null) {
                esnButton.setVisibility(View.VISIBLE);
                esnButton.setOnClickListener(this);

                if (PermissionAwareActivity.hasDeviceFeatureW) {
                    esnButton.setTextColor(view.getResources().getColorStateList(AppResources.Colors.sswkp_button_color));
                }

                updateButtons();
            }
        }



        TabHost tabs = (TabHost) view.findViewById(android.R.id.tabhost);
        Resources res = view.getResources();
        // setup() must run before tabs are added to a TabHost that is found by id.
        tabs.setup();

        TabHost.TabSpec spec;

        // The tag and the label are both the localized activate string, which onTabChanged
        // compares its tabName against.
        spec = tabs.newTabSpec(view.getString(AppResources.ResourceStrings.activate))
                .setIndicator(view.getString(AppResources.ResourceStrings.activate), res.getDrawable(android.R.drawable.ic_menu_add))
                .setContent(AppResources.Id.provFields);
        tabs.addTab(spec);
        // Whenever selected tab changes, update the view accordingly.
        tabs.setOnTabChangedListener(this);

        // Force to activate state.
        if (getState().ordinal() != ActivationState.ACTIVATE.ordinal())
            setState(ActivationState.ACTIVATE);

        // Make sure to display the correct information
        onTabChanged(view.getString(AppResources.ResourceStrings.activate));

        // Select the current tab on both the widget and the host.
        TabWidget w = tabs.getTabWidget();
        // The ordinal of ACTIVATE is 0, which matches the only tab added above.
        if (w != null)
            w.setCurrentTab(getState().ordinal());
        tabs.setCurrentTab(getState().ordinal());
    }

    public void enableButtons() {
        setButtonEnabled(activateButton, true);
        setButtonEnabled(esnButton, true);
    }

    // Reads the IMEI/MEID or device id; requests the permission if it is missing.
    @TargetApi(Build.VERSION_CODES.O)
    private String getImei() {
        // Returns null when detached, when there is no telephony service, when the permission
        // check fails (which also enables ESN, and requests the permission before the first
        // attempt), or on any exception.
        String imei = null;
        TelephonyManager telephonyManager = (view != null) ?
                (TelephonyManager) view.getSystemService(Context.TELEPHONY_SERVICE) : null;
        try {
            if (telephonyManager != null) {
                if (view.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    // From API 26 the phone type picks the identifier: IMEI for GSM, MEID for
                    // CDMA, and the device id for any other type. Older versions use the device id
                    // only.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int phoneType = telephonyManager.getPhoneType();
                        switch (phoneType) {
                            default:
                                imei = telephonyManager.getDeviceId();
                                break;
                            case TelephonyManager.PHONE_TYPE_GSM:
                                imei = telephonyManager.getImei();
                                break;
                            case TelephonyManager.PHONE_TYPE_CDMA:
                                imei = telephonyManager.getMeid();
                                break;
                        }
                    } else {
                        imei = telephonyManager.getDeviceId();
                    }
                } else {
                    // The permission is requested only before the first attempt; later calls just
                    // enable the ESN button.
                    if (attemptCount < 1) {
                        view.requestPermission(Manifest.permission.READ_PHONE_STATE, 1);
                    }
                    setButtonEnabled(esnButton, true);
                }
            } else {
                Debugger.e(logTag, "Fail getIMEI: READ_PHONE_STATE: " + view + ", " + telephonyManager);
            }
        } catch (Exception err) {
            Debugger.e(logTag, "Fail getIMEI: " + err);
        }

        return imei;
    }

    /**
     * Called when the Activate tab is clicked. If Activate tab is selected, show
     * the activation view.
     */
    @Override
    public void onTabChanged(String tabName) {
        if (view != null) {
            // Matches the localized tab tag. The title formats the instructions with the app name
            // passed for both placeholders.
            if (tabName.equals(view.getString(AppResources.ResourceStrings.activate))) {
                setState(ActivationState.ACTIVATE);
                String name = view.getString(AppResources.ResourceStrings.app_name);
                ((TextView) view.findViewById(AppResources.Id.titleText))
                        .setText(String.format(view.getString(AppResources.ResourceStrings.provision_instructions), name, name));
                ((Button) view.findViewById(AppResources.Id.provisionButton)).setText(AppResources.ResourceStrings.activate);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Debugger.i(logTag, "onClick: " + v + ", " + getState() + ", " + view);
        if (view == null)
            return;
        // Button for activation
        if (v == activateButton) {
            Debugger.i(logTag, "onClick: " + view.getStatus());
            // Runs before the state check, so it happens even when activation is then refused.
            view.resetDelay();

            switch (getState()) {
                case ACTIVATE:
                    // getUnreadCount values 11, 12 or 13 stop activation with operation failure 19
                    // before the code is read.
                    int badStatus = view.getUnreadCount();
                    switch (badStatus) {
                        case 11:
                        case 12:
                        case 13:
                            view.showOperationFailure(19);
                            return;
                    }
                    String actCode = ((EditText) view.findViewById(AppResources.Id.activationCodeEditText)).getText().toString().trim();
                    if (actCode != null && actCode.length() > 0) {
                        try {
                            // Hide the keyboard.
                            InputMethodManager imm = (InputMethodManager) view.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(((EditText) view.findViewById(AppResources.Id.activationCodeEditText)).getWindowToken(), 0);

                            Debugger.i(logTag, "onClick activate");
                            // Both buttons stay disabled while provisioning runs. The catch
                            // re-enables them on an exception, and enableButtons re-enables them
                            // from outside.
                            setButtonEnabled(activateButton, false);
                            setButtonEnabled(esnButton, false);

                            // Dialogs and the session are reset before provision. finishActivation
                            // then starts location updates.
                            view.clearCallDialogs(false);
                            view.resetSession();
                            view.provision(actCode);

                            finishActivation();
                        } catch (Exception e) {
                            Debugger.e(logTag, "Exception during activation: ", e);
                            // Show the failure Dialog
                            view.showDialog(1);
                            setButtonEnabled(activateButton, true);
                            setButtonEnabled(esnButton, true);
                        }
                    } else {
                        // A blank code only shows a toast and leaves the buttons as they are.
                        Toast.makeText(view, AppResources.ResourceStrings.invalidActivationCode, Toast.LENGTH_LONG).show();
                        return;
                    }
            }
        } else if (v == esnButton) {
            view.resetDelay();
            switch (getState()) {
                case ACTIVATE:
                    int badStatus = view.getUnreadCount();
                    switch (badStatus) {
                        case 11:
                        case 12:
                        case 13:
                            view.showOperationFailure(19);
                            return;
                    }
                    // This guard makes an ESN click fail like a blank code unless the serial
                    // button is configured to show.
                    if (!serialButtonShown) {
                        Toast.makeText(view, AppResources.ResourceStrings.invalidActivationCode, Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        // Hide the keyboard.
                        InputMethodManager imm = (InputMethodManager) view.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(((EditText) view.findViewById(AppResources.Id.activationCodeEditText)).getWindowToken(), 0);

                        Debugger.i(logTag, "onClick provisionEsnButton activate");
                        setButtonEnabled(activateButton, false);
                        setButtonEnabled(esnButton, false);
                        // Unlike the activate path, call dialogs are not cleared here.
                        view.resetSession();
                        //Initial Provision approach.
                        if (DeviceChecks.isAlpsN58A())
                        {
                            // N58A provisions with the device id directly, with no permission
                            // request or serial fallback.
                            provisionWithDeviceId();
                        }
                        else
                        {
                            provisionWithImeiOrEsn();
                        }
                        // Runs straight away, even if provisionWithImeiOrEsn only requested the
                        // permission and returned.
                        finishActivation();
                    } catch (Exception e) {
                        Debugger.e(logTag, "Exception during provisionEsnButton activation: ", e);
                        // Show the failure Dialog
                        view.showDialog(1);
                        setButtonEnabled(activateButton, true);
                        setButtonEnabled(esnButton, true);
                    }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void showMessage(int nextPort) {

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    public void onTabEntered() {

    }

    @Override
    public void onPermissionResult(int requestCode) {
        // Code 1 is the READ_PHONE_STATE request. It retries whatever the outcome, and
        // attemptCount keeps the retry from requesting again.
        if (requestCode == 1) {
            provisionWithImeiOrEsn();
        }
    }

    @Override
    public void onStatusText(String title) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void onHidden() {

    }

    @Override
    public void updateEmptyState(TextView nowPlaying, Button ddButton) {

    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public boolean isPttEnabled() {
        return false;
    }

    @Override
    public void onTabFocused() {

    }

    @Override
    public void onListFocusLost() {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The only text-watcher callback that acts; it re-evaluates the buttons from the field's
        // final contents.
        updateButtons();
    }

    @Override
    public void setLayout(RelativeLayout relativeLayout) {
        // The relative layout passed in is always hidden while this presenter is active.
        relativeLayout.setVisibility(View.GONE);
    }
}
