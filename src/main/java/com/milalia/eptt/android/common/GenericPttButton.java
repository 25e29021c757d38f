package com.milalia.eptt.android.common;

/**
 * Generic interface to enable support for 3rd party hardware such as:<br/>
 * (1) PTT buttons in headsets, etc.<br/>
 * (2) Emergency buttons<br/>
 */
public interface GenericPttButton {
  /**
   * Each has method pairs with a register method. The interface does not stop a listener being
   * registered when the matching has method returns false.
   */
  boolean hasPttButton();

  /**
   * True asks the caller to filter repeated press and release events. The interface does no
   * debouncing itself.
   */
  boolean debounceEvents();

  void registerPttListener(PttListener listener);

  interface PttListener {
    void buttonPress();

    void buttonRelease();
  }

  /**
   * Does the device also have an emergency button?
   *
   * @return true or false to indicate whether or not the emergency function is available
   */
  boolean hasEmergencyButton();

  void registerEmergencyListener(EmergencyListener listener);

  interface EmergencyListener {
    void emergencyButtonPress();

    void emergencyButtonRelease();
  }

  /**
   * Whether the device can raise an emergency action by itself.
   */
  boolean hasEmergencyAction();

  void registerEmergencyActionListener(EmergencyActionListener listener);

  interface EmergencyActionListener {
    void emergencyActionFired();
  }

  /**
   * No register method for OtherEventListener is declared here. Each abstract receiver adds its
   * own.
   */
  boolean hasOtherEvents();

  interface OtherEventListener {
    /**
     * Codes passed to otherEventFired; each must stay distinct.
     */
    int OTHER_EVENT_END_CALL = 0;
    int OTHER_EVENT_MFB_PRESS = 1;
    int OTHER_EVENT_MFB_RELEASE = 2;
    int OTHER_EVENT_MFB_HOLD = 3;
    int OTHER_EVENT_MFB2_PRESS = 4;

    void otherEventFired(int event);
  }
}
