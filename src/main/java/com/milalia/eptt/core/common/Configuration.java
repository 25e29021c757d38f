/*
 * Holds one client's login, server, feature-flag and per-call settings, and fills all of them with
 * defaults in an instance initializer. Most user-facing settings are versioned Parameter objects,
 * each carrying a version number, a show flag and the value in use. copyWithVersionCompare merges
 * another Configuration into this one: plain fields and arrays are taken over directly, while
 * every Parameter, including those inside the four sound profiles and the emergency-call block, is
 * replaced only when the incoming version is strictly higher. isValid checks that the fields
 * needed to reach the server are filled in, and can also check the tokens and the user id.
 */
package com.milalia.eptt.core.common;

public final class Configuration {

    /**
     * Codes for the displayName setting, which defaults to DISPLAY_NAME_USERNAME (0).
     */
    public static final int DISPLAY_NAME_FIRST_SPACE_LAST = 1;
    public static final int DISPLAY_NAME_LAST_COMMA_FIRST = 2;
    public static final int DISPLAY_NAME_USERNAME = 0;
    public static final int DISPLAY_NAME_LAST_ONLY = 3;
    public static final int DISPLAY_NAME_FIRST_ONLY = 4;

    /**
     * Codes for the callPriority setting, which defaults to CALL_PRIORITY_VOICE (2).
     */
    public static final int CALL_PRIORITY_NONE = 0;
    public static final int CALL_PRIORITY_PTT = 1;
    public static final int CALL_PRIORITY_VOICE = 2;
    public static final int CALL_PRIORITY_CURRENT = 3;

    /**
     * Codes for a SoundProfile's coloredElement; every profile built here defaults to STATUS_BAR
     * (1).
     */
    public static final int EMERGENCY_CALL_VISUAL_ELEMENT_NONE = 0;
    public static final int EMERGENCY_CALL_VISUAL_ELEMENT_STATUS_BAR = 1;
    public static final int EMERGENCY_CALL_VISUAL_ELEMENT_BACKGROUND = 2;

    /**
     * Codes for the newMessageAlert setting, which defaults to NEW_MESSAGE_ALERT_DEFAULT (0).
     */
    public static final int NEW_MESSAGE_ALERT_DEFAULT = 0;
    public static final int NEW_MESSAGE_ALERT_ESCHAT = 1;
    public static final int NEW_MESSAGE_ALERT_CUSTOM = 2;

    /**
     * HEADSET_TYPE_NONE is 5, not 0, so a zero headsetType means TOGGLE; every profile built here
     * defaults to NONE.
     */
    public static final int HEADSET_TYPE_NONE = 5;
    public static final int HEADSET_TYPE_BLUETOOTH_SPP = 3;
    public static final int HEADSET_TYPE_BLUETOOTH_LE = 4;
    public static final int HEADSET_TYPE_DELAY = 2;
    public static final int HEADSET_TYPE_TWO_PULSE = 1;
    public static final int HEADSET_TYPE_TOGGLE = 0;

    /**
     * Codes for allowedScreenOrientations, which defaults to PORTRAIT (1).
     */
    public static final int ALLOWED_SCREEN_ORIENTATION_LANDSCAPE = 2;
    public static final int ALLOWED_SCREEN_ORIENTATION_PORTRAIT = 1;

    /**
     * Both start null, and copyWithVersionCompare overwrites them from the source even when the
     * source holds null.
     */
    public String certificate = null;
    public String certBundle = null;
    /**
     * copyWithVersionCompare always replaces this with the source's value, so a null there is
     * copied as well.
     */
    public String encoding = "iso-latin-1";
    /**
     * These plain account and server fields carry no version and are overwritten unconditionally
     * by copyWithVersionCompare; isValid reads username, serverName, serverPort and serverUrl from
     * this group.
     */
    public String username;
    public int userId;
    public String password;
    public String firstname;
    public String lastname;
    public int departmentId;
    public String department;
    public String customer;
    /**
     * isValid(true) rejects any value of zero or below.
     */
    public int userToken;
    public String serverName;
    public String serverNameB;
    public int serverPort;
    public String serverUrl;
    /**
     * Unlike its neighbours, this is copied only when the source's value is non-null, so a merge
     * never clears it.
     */
    public String listUrl;
    public String configUrl;
    public String customTileUrl;
    public String mapViewUrl;
    public int protocolVersion;
    public int configUpdaterVersion;
    /**
     * Must be positive, together with userToken, for isValid with checkTokens set.
     */
    public int globalToken;
    /**
     * Null by default; copyWithVersionCompare replaces it with a fresh copy of the source array
     * only when the source has one.
     */
    public String[] messageTemplates = null;
    /**
     * The initializer allocates 22 flags, and copyWithVersionCompare overwrites exactly 22 entries
     * in place without replacing the array.
     */
    public boolean[] featureKeys = null;
    /**
     * Seven entries, overwritten in place by copyWithVersionCompare in the same way as
     * featureKeys.
     */
    public int[] featureKeyInts = null;
    /**
     * copyWithVersionCompare does not touch this, so it keeps its value across merges.
     */
    public ProvisionInfo provisionInfo = null;
    /**
     * Rebuilt from the source during a merge when the source has one; a null source leaves the
     * current value in place.
     */
    public OauthConfig oauthConfig = null;
    /**
     * Null by default; a merge creates it on demand, and sets it back to null when the source has
     * none.
     */
    public EmergencyCall emergencyCall = null;
    /**
     * Created on demand during a merge; a null source leaves the current value as it is.
     */
    public QosInfo qosInfo = null;
    public String platformUserTunables = null;

    /**
     * Each versioned setting is created at version 0 in the initializer, so any incoming parameter
     * with version 1 or higher wins a merge.
     */
    public BooleanParameter showAppOnPtt;
    public BooleanParameter startOnPowerUp;
    public BooleanParameter foregroundAppOnFlip = null;
    public BooleanParameter closeOnFlip = null;
    public BooleanParameter hideTabsInCall = null;
    public BooleanParameter wholeScreenAsPtt = null;
    public BooleanParameter startCallWithSpeaker = null;
    public BooleanParameter allowBluetooth = null;
    public BooleanParameter activateDndInSilentMode = null;
    public BooleanParameter activateDndInVibrateMode = null;
    public IntParameter alertCallRingTime = null;
    public BooleanParameter missedCallEndlessAlert = null;
    public IntParameter callPriority = null;
    public BooleanParameter foregroundAppOnIncomingCall = null;
    public BooleanParameter pttToggle = null;
    public BooleanParameter enableSurveillanceCall = null;
    public IntParameter surveillanceCallBrightness = null;
    public IntParameter newMessageAlert = null;
    public IntParameter newMessageAlertTime = null;
    public BooleanParameter notifyForAllMissedCalls = null;
    public BooleanParameter notifyForAllNewMessages = null;
    public BooleanParameter disableSoftPtt = null;
    public IntParameter displayName = null;
    public StringParameter defaultCallee = null;
    public IntParameter defaultCalleeType = null;
    public IntParameter defaultCalleeId = null;
    public StringParameter appSwitcher = null;
    public BooleanParameter hideTabs = null;
    public StringParameter requestToTalkTarget = null;
    public BooleanParameter bluetoothAlwaysOn = null;
    public IntParameter allowedScreenOrientations = null;
    public BooleanParameter lockSplitScreenSlider = null;

    /**
     * The initializer fills all four profiles completely, which copyWithVersionCompare relies on,
     * because it calls into every parameter of each profile.
     */
    public SoundProfile defaultSoundProfile;
    public SoundProfile headsetSoundProfile;
    public SoundProfile emergencyInitiatorSoundProfile;
    public SoundProfile emergencyReceiverSoundProfile;

    {
        // Default feature flags: only the indices assigned here start true, and all the others
        // keep Java's default of false.
        featureKeys = new boolean[22];
        featureKeys[0] = true;
        featureKeys[1] = true;
        featureKeys[2] = true;
        featureKeys[3] = true;
        featureKeys[4] = true;
        featureKeys[7] = true;
        featureKeys[11] = true;
        featureKeys[12] = true;
        featureKeys[13] = true;
        featureKeys[14] = true;
        featureKeys[17] = true;
        featureKeys[18] = true;

        // Index 3 is never assigned and stays 0, as do the entries set explicitly to 0.
        featureKeyInts = new int[7];
        featureKeyInts[0] = 0;
        featureKeyInts[1] = 255;
        featureKeyInts[2] = 10;
        featureKeyInts[4] = 0;
        featureKeyInts[5] = 31;
        featureKeyInts[6] = 0;

        // Arguments are (version, show, use). For example, showAppOnPtt starts shown and on, while
        // startOnPowerUp starts on but hidden.
        showAppOnPtt = new BooleanParameter(0, true, true);
        startOnPowerUp = new BooleanParameter(0, false, true);
        foregroundAppOnFlip = new BooleanParameter(0, true, true);
        closeOnFlip = new BooleanParameter(0, true, false);
        hideTabsInCall = new BooleanParameter(0, true, false);
        wholeScreenAsPtt = new BooleanParameter(0, true, false);
        startCallWithSpeaker = new BooleanParameter(0, true, true);
        allowBluetooth = new BooleanParameter(0, true, false);
        activateDndInSilentMode = new BooleanParameter(0, true, false);
        activateDndInVibrateMode = new BooleanParameter(0, true, false);
        alertCallRingTime = new IntParameter(0, true, 30);
        missedCallEndlessAlert = new BooleanParameter(0, true, false);
        callPriority = new IntParameter(0, true, CALL_PRIORITY_VOICE);
        foregroundAppOnIncomingCall = new BooleanParameter(0, true, true);
        pttToggle = new BooleanParameter(0, true, false);
        enableSurveillanceCall = new BooleanParameter(0, true, false);
        surveillanceCallBrightness = new IntParameter(0, true, 50);
        newMessageAlert = new IntParameter(0, true, NEW_MESSAGE_ALERT_DEFAULT);
        newMessageAlertTime = new IntParameter(0, true, 1);
        notifyForAllMissedCalls = new BooleanParameter(0, true, true);
        notifyForAllNewMessages = new BooleanParameter(0, true, true);
        disableSoftPtt = new BooleanParameter(0, true, false);
        // Starts hidden (show false), unlike most settings here.
        displayName = new IntParameter(0, false, DISPLAY_NAME_USERNAME);
        defaultCallee = new StringParameter(0, true, "");
        defaultCalleeType = new IntParameter(0, true, 0);
        defaultCalleeId = new IntParameter(0, true, 0);
        appSwitcher = new StringParameter(0, false, "");
        hideTabs = new BooleanParameter(0, true, false);
        requestToTalkTarget = new StringParameter(0, false, "");
        bluetoothAlwaysOn = new BooleanParameter(0, true, false);
        allowedScreenOrientations = new IntParameter(0, true, ALLOWED_SCREEN_ORIENTATION_PORTRAIT);
        lockSplitScreenSlider = new BooleanParameter(0, true, true);


        // Baseline profile; the headset profile differs from it only in toneGain, and the two
        // emergency profiles only in playCallLostTone.
        defaultSoundProfile = new SoundProfile();
        defaultSoundProfile.show = true;
        defaultSoundProfile.callVolume = new IntParameter(0, true, 25);
        defaultSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, true);
        defaultSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
        defaultSoundProfile.toneGain = new IntParameter(0, true, 100);
        defaultSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
        defaultSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
        defaultSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
        defaultSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
        defaultSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
        defaultSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
        defaultSoundProfile.playCallLostTone = new BooleanParameter(0, true, false);
        defaultSoundProfile.playBusyBonk = new BooleanParameter(0, true, false);
        defaultSoundProfile.headsetType = new IntParameter(0, true, HEADSET_TYPE_NONE);
        defaultSoundProfile.wakeLock = new BooleanParameter(0, true, true);
        defaultSoundProfile.coloredElement = new IntParameter(0, false, Configuration.EMERGENCY_CALL_VISUAL_ELEMENT_STATUS_BAR);
        defaultSoundProfile.flashVisualElement = new BooleanParameter(0, false, true);
        defaultSoundProfile.blinkLed = new BooleanParameter(0, false, true);
        defaultSoundProfile.blankScreen = new BooleanParameter(0, false, false);
        defaultSoundProfile.volumeBoost = new IntParameter(0, true, 0);

        // Identical to the default profile except that toneGain is 50 instead of 100.
        headsetSoundProfile = new SoundProfile();
        headsetSoundProfile.show = true;
        headsetSoundProfile.callVolume = new IntParameter(0, true, 25);
        headsetSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, true);
        headsetSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
        headsetSoundProfile.toneGain = new IntParameter(0, true, 50);
        headsetSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
        headsetSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
        headsetSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
        headsetSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
        headsetSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
        headsetSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
        headsetSoundProfile.playCallLostTone = new BooleanParameter(0, true, false);
        headsetSoundProfile.playBusyBonk = new BooleanParameter(0, true, false);
        headsetSoundProfile.headsetType = new IntParameter(0, true, HEADSET_TYPE_NONE);
        headsetSoundProfile.wakeLock = new BooleanParameter(0, true, true);
        headsetSoundProfile.coloredElement = new IntParameter(0, false, Configuration.EMERGENCY_CALL_VISUAL_ELEMENT_STATUS_BAR);
        headsetSoundProfile.flashVisualElement = new BooleanParameter(0, false, true);
        headsetSoundProfile.blinkLed = new BooleanParameter(0, false, true);
        headsetSoundProfile.blankScreen = new BooleanParameter(0, false, false);
        headsetSoundProfile.volumeBoost = new IntParameter(0, true, 0);

        // Identical to the default profile except that playCallLostTone is on.
        emergencyInitiatorSoundProfile = new SoundProfile();
        emergencyInitiatorSoundProfile.show = true;
        emergencyInitiatorSoundProfile.callVolume = new IntParameter(0, true, 25);
        emergencyInitiatorSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, true);
        emergencyInitiatorSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
        emergencyInitiatorSoundProfile.toneGain = new IntParameter(0, true, 100);
        emergencyInitiatorSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
        emergencyInitiatorSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
        emergencyInitiatorSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
        emergencyInitiatorSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
        emergencyInitiatorSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
        emergencyInitiatorSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
        emergencyInitiatorSoundProfile.playCallLostTone = new BooleanParameter(0, true, true);
        emergencyInitiatorSoundProfile.playBusyBonk = new BooleanParameter(0, true, false);
        emergencyInitiatorSoundProfile.headsetType = new IntParameter(0, true, HEADSET_TYPE_NONE);
        emergencyInitiatorSoundProfile.wakeLock = new BooleanParameter(0, true, true);
        emergencyInitiatorSoundProfile.coloredElement = new IntParameter(0, false, Configuration.EMERGENCY_CALL_VISUAL_ELEMENT_STATUS_BAR);
        emergencyInitiatorSoundProfile.flashVisualElement = new BooleanParameter(0, false, true);
        emergencyInitiatorSoundProfile.blinkLed = new BooleanParameter(0, false, true);
        emergencyInitiatorSoundProfile.blankScreen = new BooleanParameter(0, false, false);
        emergencyInitiatorSoundProfile.volumeBoost = new IntParameter(0, true, 0);

        // Same values as the emergency initiator profile.
        emergencyReceiverSoundProfile = new SoundProfile();
        emergencyReceiverSoundProfile.show = true;
        emergencyReceiverSoundProfile.callVolume = new IntParameter(0, true, 25);
        emergencyReceiverSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, true);
        emergencyReceiverSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
        emergencyReceiverSoundProfile.toneGain = new IntParameter(0, true, 100);
        emergencyReceiverSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
        emergencyReceiverSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
        emergencyReceiverSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
        emergencyReceiverSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
        emergencyReceiverSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
        emergencyReceiverSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
        emergencyReceiverSoundProfile.playCallLostTone = new BooleanParameter(0, true, true);
        emergencyReceiverSoundProfile.playBusyBonk = new BooleanParameter(0, true, false);
        emergencyReceiverSoundProfile.headsetType = new IntParameter(0, true, HEADSET_TYPE_NONE);
        emergencyReceiverSoundProfile.wakeLock = new BooleanParameter(0, true, true);
        emergencyReceiverSoundProfile.coloredElement = new IntParameter(0, false, Configuration.EMERGENCY_CALL_VISUAL_ELEMENT_STATUS_BAR);
        emergencyReceiverSoundProfile.flashVisualElement = new BooleanParameter(0, false, true);
        emergencyReceiverSoundProfile.blinkLed = new BooleanParameter(0, false, true);
        emergencyReceiverSoundProfile.blankScreen = new BooleanParameter(0, false, false);
        emergencyReceiverSoundProfile.volumeBoost = new IntParameter(0, true, 0);

        // Makes listUrl non-null on every new instance, so merging from a freshly built
        // Configuration always replaces this instance's listUrl.
        listUrl = "HACK";
    }

    /**
     * Five versioned emergency-call settings, all at version 0 and hidden by default; both hold
     * times start at 3000.
     */
    public static final class EmergencyCall {
        public IntParameter groupId;
        public StringParameter groupName;
        public IntParameter holdTimeStart;
        public IntParameter holdTimeCancel;
        public BooleanParameter initiateCall;

        {
            groupId = new IntParameter(0, false, 0);
            groupName = new StringParameter(0, false, "");
            holdTimeStart = new IntParameter(0, false, 3000);
            holdTimeCancel = new IntParameter(0, false, 3000);
            initiateCall = new BooleanParameter(0, false, true);
        }
    }

    /**
     * Unversioned values, copied whole by copyWithVersionCompare whenever the source has a
     * QosInfo.
     */
    public static final class QosInfo {
        public int signalingToS = 0;
        public int voiceToS = 0;
        public int jitterBufferDuration = 320;
    }

    /**
     * One complete set of audio and visual call settings; Configuration keeps four of these and
     * merges them field by field.
     */
    public static final class SoundProfile {
        public boolean show;
        public IntParameter callVolume;
        public BooleanParameter ringOnIncomingCall;
        public BooleanParameter vibrateOnIncomingCall;
        public IntParameter toneGain;
        public BooleanParameter playGrantTone;
        public BooleanParameter vibrateOnGrant;
        public BooleanParameter playTakenTone;
        public BooleanParameter playIdleTone;
        public BooleanParameter playDenyTone;
        public BooleanParameter playRevokeTone;
        public BooleanParameter playCallLostTone;
        public BooleanParameter playBusyBonk;
        public IntParameter headsetType;
        public BooleanParameter wakeLock;
        public IntParameter coloredElement;
        public BooleanParameter flashVisualElement;
        public BooleanParameter blinkLed;
        public BooleanParameter blankScreen;
        public IntParameter volumeBoost;

        /**
         * Leaves every parameter null, so each one must be set before copyWithVersionCompare is
         * called on this profile, or that call throws on the first null.
         */
        SoundProfile() {

        }

        /**
         * Deep copy: each parameter becomes a new object. orig itself must be non-null, while a
         * null parameter in orig gives version 0, show false and a default use value (0, false or
         * null).
         */
        public SoundProfile(SoundProfile orig) {
            show = orig.show;
            callVolume = new IntParameter(orig.callVolume);
            ringOnIncomingCall = new BooleanParameter(orig.ringOnIncomingCall);
            vibrateOnIncomingCall = new BooleanParameter(orig.vibrateOnIncomingCall);
            toneGain = new IntParameter(orig.toneGain);
            playGrantTone = new BooleanParameter(orig.playGrantTone);
            vibrateOnGrant = new BooleanParameter(orig.vibrateOnGrant);
            playTakenTone = new BooleanParameter(orig.playTakenTone);
            playIdleTone = new BooleanParameter(orig.playIdleTone);
            playDenyTone = new BooleanParameter(orig.playDenyTone);
            playRevokeTone = new BooleanParameter(orig.playRevokeTone);
            playCallLostTone = new BooleanParameter(orig.playCallLostTone);
            playBusyBonk = new BooleanParameter(orig.playBusyBonk);
            headsetType = new IntParameter(orig.headsetType);
            wakeLock = new BooleanParameter(orig.wakeLock);
            coloredElement = new IntParameter(orig.coloredElement);
            flashVisualElement = new BooleanParameter(orig.flashVisualElement);
            blinkLed = new BooleanParameter(orig.blinkLed);
            blankScreen = new BooleanParameter(orig.blankScreen);
            volumeBoost = new IntParameter(orig.volumeBoost);
        }

        /**
         * Prints one setting per line, with each parameter shown as "version / show / use", for
         * example "callVolume: 0 / true / 25".
         */
        @Override
        public String toString() {
            String output = "" +
                    "Show: " + show + '\n' +
                    "callVolume: " + callVolume + '\n' +
                    "ringOnIncomingCall: " + ringOnIncomingCall + '\n' +
                    "vibrateOnIncomingCall: " + vibrateOnIncomingCall + '\n' +
                    "toneGain: " + toneGain + '\n' +
                    "playGrantTone: " + playGrantTone + '\n' +
                    "vibrateOnGrant: " + vibrateOnGrant + '\n' +
                    "playTakenTone: " + playTakenTone + '\n' +
                    "playIdleTone: " + playIdleTone + '\n' +
                    "playDenyTone: " + playDenyTone + '\n' +
                    "playRevokeTone: " + playRevokeTone + '\n' +
                    "playCallLostTone: " + playCallLostTone + '\n' +
                    "playBusyBonk: " + playBusyBonk + '\n' +
                    "headsetType: " + headsetType + '\n' +
                    "wakeLock: " + wakeLock + '\n' +
                    "coloredElement: " + coloredElement + '\n' +
                    "flashVisualElement: " + flashVisualElement + '\n' +
                    "blinkLed: " + blinkLed + '\n' +
                    "blankScreen: " + blankScreen + '\n' +
                    "volumeBoost: " + volumeBoost + '\n';
            return output;
        }

        /**
         * show is always copied, while each parameter is taken only when orig's version is higher;
         * null parameters in orig are skipped, but this profile's own parameters must all be
         * non-null.
         */
        void copyWithVersionCompare(SoundProfile orig) {
            show = orig.show;
            callVolume.copyWithVersionCompare(orig.callVolume);
            ringOnIncomingCall.copyWithVersionCompare(orig.ringOnIncomingCall);
            vibrateOnIncomingCall.copyWithVersionCompare(orig.vibrateOnIncomingCall);
            toneGain.copyWithVersionCompare(orig.toneGain);
            playGrantTone.copyWithVersionCompare(orig.playGrantTone);
            vibrateOnGrant.copyWithVersionCompare(orig.vibrateOnGrant);
            playTakenTone.copyWithVersionCompare(orig.playTakenTone);
            playIdleTone.copyWithVersionCompare(orig.playIdleTone);
            playDenyTone.copyWithVersionCompare(orig.playDenyTone);
            playRevokeTone.copyWithVersionCompare(orig.playRevokeTone);
            playCallLostTone.copyWithVersionCompare(orig.playCallLostTone);
            playBusyBonk.copyWithVersionCompare(orig.playBusyBonk);
            headsetType.copyWithVersionCompare(orig.headsetType);
            wakeLock.copyWithVersionCompare(orig.wakeLock);
            coloredElement.copyWithVersionCompare(orig.coloredElement);
            flashVisualElement.copyWithVersionCompare(orig.flashVisualElement);
            blinkLed.copyWithVersionCompare(orig.blinkLed);
            blankScreen.copyWithVersionCompare(orig.blankScreen);
            volumeBoost.copyWithVersionCompare(orig.volumeBoost);
        }

    }

    /**
     * Plain, unversioned holder that copyWithVersionCompare never copies.
     */
    public static class ProvisionInfo {
        public String configUrl = null;
        public String deviceToken = null;
    }

    /**
     * Copied into a new instance, field by field, when the source has one.
     */
    public static class OauthConfig {
        public String oauthUrl = null;
        public String accessUrl = null;
        public String configUrl = null;
    }

    /**
     * Shared base for versioned settings; version is the only key a merge compares, and show
     * travels with the value.
     */
    public static class Parameter {
        public int version;
        public boolean show;

        /**
         * A null orig leaves version at 0 and show at false.
         */
        Parameter(Parameter orig) {
            if (orig != null) {
                this.version = orig.version;
                this.show = orig.show;
            }
        }

        Parameter(int version, boolean show) {
            this.version = version;
            this.show = show;
        }

        /**
         * Renders as "version / show", for example "0 / true".
         */
        @Override
        public String toString() {
            return version + " / " + show;
        }
    }

    /**
     * Versioned on/off setting whose value is held in use.
     */
    public static class BooleanParameter extends Parameter {
        public boolean use;

        /**
         * A null orig gives version 0, show false and use false.
         */
        public BooleanParameter(BooleanParameter orig) {
            super(orig);
            if (orig != null) {
                this.use = orig.use;
            }
        }

        public BooleanParameter(int version, boolean show, boolean use) {
            super(version, show);
            this.use = use;
        }

        @Override
        public String toString() {
            return super.toString() + " / " + use;
        }

        /**
         * All three fields move together and only on a strictly higher version: at version 2, an
         * orig at 3 is taken, an orig at 2 is ignored, and a null orig changes nothing.
         */
        void copyWithVersionCompare(BooleanParameter orig) {
            if (orig != null) {
                if (orig.version > version) {
                    version = orig.version;
                    show = orig.show;
                    use = orig.use;
                }
            }
        }
    }

    /**
     * Versioned integer setting; what use means depends on the setting, for example one of the
     * constant codes above.
     */
    public static class IntParameter extends Parameter {
        public int use;

        /**
         * Copy constructor.
         * @param orig
         *  The object will be copied
         */
        public IntParameter(IntParameter orig) {
            // A null orig gives version 0, show false and use 0.
            super(orig);
            if (orig != null) {
                this.use = orig.use;
            }
        }

        public IntParameter(int version, boolean show, int use) {
            super(version, show);
            this.use = use;
        }

        @Override
        public String toString() {
            return super.toString() + " / " + use;
        }

        /**
         * Same rule as the boolean form: at version 1 with use 25, an orig at version 4 with use
         * 40 sets use to 40; an orig at version 1 leaves 25.
         */
        void copyWithVersionCompare(IntParameter orig) {
            if (orig != null) {
                if (orig.version > version) {
                    version = orig.version;
                    show = orig.show;
                    use = orig.use;
                }
            }
        }
    }

    /**
     * Versioned text setting; the defaults set here are empty strings, not null.
     */
    public static class StringParameter extends Parameter {
        public String use;

        /**
         * Copy constructor.
         * @param orig
         *  The object will be copied
         */
        public StringParameter(StringParameter orig) {
            // A null orig gives version 0, show false and use null.
            super(orig);
            if (orig != null) {
                this.use = orig.use;
            }
        }

        public StringParameter(int version, boolean show, String use) {
            super(version, show);
            this.use = use;
        }

        @Override
        public String toString() {
            return super.toString() + " / " + use;
        }

        /**
         * Copies the String reference, so both parameters then point to the same immutable string.
         */
        void copyWithVersionCompare(StringParameter orig) {
            if (orig != null) {
                if (orig.version > version) {
                    version = orig.version;
                    show = orig.show;
                    use = orig.use;
                }
            }
        }
    }

    /**
     * All defaults come from the instance initializer, which runs before this body.
     */
    public Configuration() {
    }


    /**
     * orig must be non-null. Unversioned fields are overwritten outright, and each Parameter is
     * merged by version. Nested objects are either rebuilt, created on demand or cleared, as
     * described at each step. The order of steps does not matter, because no step reads a value
     * written by another.
     */
    public void copyWithVersionCompare(Configuration orig) {
        encoding = orig.encoding;
        username = orig.username;
        userId = orig.userId;
        password = orig.password;
        firstname = orig.firstname;
        lastname = orig.lastname;
        departmentId = orig.departmentId;
        department = orig.department;
        customer = orig.customer;
        userToken = orig.userToken;
        serverName = orig.serverName;
        serverNameB = orig.serverNameB;
        serverPort = orig.serverPort;
        serverUrl = orig.serverUrl;
        // A null source leaves the existing value, so it is never wiped.
        if (orig.listUrl != null) {
            listUrl = orig.listUrl;
        }
        configUrl = orig.configUrl;
        customTileUrl = orig.customTileUrl;
        mapViewUrl = orig.mapViewUrl;
        protocolVersion = orig.protocolVersion;
        configUpdaterVersion = orig.configUpdaterVersion;
        globalToken = orig.globalToken;
        certificate = orig.certificate;
        certBundle = orig.certBundle;
        // orig's arrays must hold at least 22 and 7 entries, and this instance's arrays must too,
        // or System.arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(orig.featureKeys, 0, featureKeys, 0, 22);
        System.arraycopy(orig.featureKeyInts, 0, featureKeyInts, 0, 7);
        // Only oauthConfig is rebuilt rather than updated in place, so no OauthConfig object is
        // shared with orig.
        if (orig.oauthConfig != null) {
            oauthConfig = new OauthConfig();
            oauthConfig.oauthUrl = orig.oauthConfig.oauthUrl;
            oauthConfig.accessUrl = orig.oauthConfig.accessUrl;
            oauthConfig.configUrl = orig.oauthConfig.configUrl;
        }

        showAppOnPtt.copyWithVersionCompare(orig.showAppOnPtt);
        startOnPowerUp.copyWithVersionCompare(orig.startOnPowerUp);
        foregroundAppOnFlip.copyWithVersionCompare(orig.foregroundAppOnFlip);
        closeOnFlip.copyWithVersionCompare(orig.closeOnFlip);
        hideTabsInCall.copyWithVersionCompare(orig.hideTabsInCall);
        wholeScreenAsPtt.copyWithVersionCompare(orig.wholeScreenAsPtt);
        startCallWithSpeaker.copyWithVersionCompare(orig.startCallWithSpeaker);
        allowBluetooth.copyWithVersionCompare(orig.allowBluetooth);
        activateDndInSilentMode.copyWithVersionCompare(orig.activateDndInSilentMode);
        activateDndInVibrateMode.copyWithVersionCompare(orig.activateDndInVibrateMode);
        alertCallRingTime.copyWithVersionCompare(orig.alertCallRingTime);
        missedCallEndlessAlert.copyWithVersionCompare(orig.missedCallEndlessAlert);
        callPriority.copyWithVersionCompare(orig.callPriority);
        foregroundAppOnIncomingCall.copyWithVersionCompare(orig.foregroundAppOnIncomingCall);
        pttToggle.copyWithVersionCompare(orig.pttToggle);
        enableSurveillanceCall.copyWithVersionCompare(orig.enableSurveillanceCall);
        surveillanceCallBrightness.copyWithVersionCompare(orig.surveillanceCallBrightness);
        newMessageAlert.copyWithVersionCompare(orig.newMessageAlert);
        newMessageAlertTime.copyWithVersionCompare(orig.newMessageAlertTime);
        notifyForAllMissedCalls.copyWithVersionCompare(orig.notifyForAllMissedCalls);
        notifyForAllNewMessages.copyWithVersionCompare(orig.notifyForAllNewMessages);
        disableSoftPtt.copyWithVersionCompare(orig.disableSoftPtt);
        displayName.copyWithVersionCompare(orig.displayName);
        defaultCallee.copyWithVersionCompare(orig.defaultCallee);
        defaultCalleeType.copyWithVersionCompare(orig.defaultCalleeType);
        defaultCalleeId.copyWithVersionCompare(orig.defaultCalleeId);
        appSwitcher.copyWithVersionCompare(orig.appSwitcher);
        hideTabs.copyWithVersionCompare(orig.hideTabs);
        requestToTalkTarget.copyWithVersionCompare(orig.requestToTalkTarget);
        bluetoothAlwaysOn.copyWithVersionCompare(orig.bluetoothAlwaysOn);
        allowedScreenOrientations.copyWithVersionCompare(orig.allowedScreenOrientations);
        lockSplitScreenSlider.copyWithVersionCompare(orig.lockSplitScreenSlider);

        // Uses a new array, so changing orig's array later does not affect this one; the strings
        // themselves are shared.
        if (orig.messageTemplates != null) {
            int len = orig.messageTemplates.length;
            messageTemplates = new String[len];
            System.arraycopy(orig.messageTemplates, 0, messageTemplates, 0, len);
        }
        // Unlike oauthConfig and qosInfo, a missing block in orig clears this one, which happens
        // in the else branch.
        if (orig.emergencyCall != null) {
            if (emergencyCall == null) {
                emergencyCall = new EmergencyCall();
            }
            // Only groupId is re-created here; the other four fields are non-null after
            // EmergencyCall's own initializer, so the calls below need them to have stayed set.
            if (emergencyCall.groupId == null) {
                emergencyCall.groupId = new IntParameter(0, false, 0);
            }
            emergencyCall.groupId.copyWithVersionCompare(orig.emergencyCall.groupId);
            emergencyCall.groupName.copyWithVersionCompare(orig.emergencyCall.groupName);
            emergencyCall.holdTimeStart.copyWithVersionCompare(orig.emergencyCall.holdTimeStart);
            emergencyCall.holdTimeCancel.copyWithVersionCompare(orig.emergencyCall.holdTimeCancel);
            emergencyCall.initiateCall.copyWithVersionCompare(orig.emergencyCall.initiateCall);
        } else {
            // Clears the block, so afterwards emergencyCall must be null-checked before use.
            emergencyCall = null;
        }
        // The values are copied into the existing QosInfo when there is one, so any holder of that
        // object sees the new values.
        if (orig.qosInfo != null) {
            if (qosInfo == null) {
                qosInfo = new QosInfo();
            }
            qosInfo.signalingToS = orig.qosInfo.signalingToS;
            qosInfo.voiceToS = orig.qosInfo.voiceToS;
            qosInfo.jitterBufferDuration = orig.qosInfo.jitterBufferDuration;
        }
        // Overwritten even when orig's value is null.
        platformUserTunables = orig.platformUserTunables;

        // Each profile keeps its own objects and takes only the newer parameters from orig's
        // matching profile; orig's profiles must be non-null.
        defaultSoundProfile.copyWithVersionCompare(orig.defaultSoundProfile);
        headsetSoundProfile.copyWithVersionCompare(orig.headsetSoundProfile);
        emergencyInitiatorSoundProfile.copyWithVersionCompare(orig.emergencyInitiatorSoundProfile);
        emergencyReceiverSoundProfile.copyWithVersionCompare(orig.emergencyReceiverSoundProfile);
    }

    /**
     * Same as isValid(false, false): checks only the login and server fields.
     */
    public boolean isValid() {
        return isValid(false, false);
    }

    /**
     * Same as isValid(checkTokens, false): the user id is never checked on this path.
     */
    public boolean isValid(boolean checkTokens) {
        return isValid(checkTokens, false);
    }

    /**
     * Checks that the login and server fields are set, optionally also the
     * user id and both tokens.
     */
    public boolean isValid(boolean checkTokens, boolean checkUserId) {
        // Checks run in order and the first failure returns false. For example, with username "u",
        // a server name, serverPort 0 and a serverUrl set, the result is false at the port check;
        // with userId 0 it fails only when checkUserId is true.
        if (checkUserId && userId == 0) {
            return false;
        } else if (username == null || username.length() == 0) {
            return false;
        } else if (serverName == null || serverName.length() == 0) {
            return false;
        } else if (serverPort == 0) {
            return false;
        } else if (serverUrl == null || serverUrl.length() == 0) {
            return false;
        }

        if (checkTokens) {
            // Zero and negative values both fail. For example, globalToken 5 with userToken 0
            // returns false.
            if (globalToken <= 0 || userToken <= 0) {
                return false;
            }
        }

        // Reached only when every required field is set and, when asked for, both tokens are
        // positive.
        return true;
    }

}
