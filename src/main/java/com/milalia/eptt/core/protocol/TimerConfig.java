/*
 * Public set of resend, supervision and ping timer values with their resend limits. No constructor
 * sets the fields, so each stays zero until assigned. logTimers writes all eight fields at debug
 * level 8, each as a label followed by its value, in declaration order.
 */
package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.internal.DebugLog;

public class TimerConfig {

    public int resendTimer;
    public int floorResendTimer;
    public int supervisionTimer;
    public int floorTakenPingTimer;
    public int helloResendTimer;
    public int maxResends;
    public int maxHelloResends;
    public int maxFloorResends;

    public void logTimers() {
        DebugLog.debug1(8, "resendTimer: ", resendTimer);
        DebugLog.debug1(8, "floorResendTimer: ", floorResendTimer);
        DebugLog.debug1(8, "supervisionTimer: ", supervisionTimer);
        DebugLog.debug1(8, "floorTakenPingTimer: ", floorTakenPingTimer);
        DebugLog.debug1(8, "helloResendTimer: ", helloResendTimer);
        DebugLog.debug1(8, "maxResends: ", maxResends);
        DebugLog.debug1(8, "maxHelloResends: ", maxHelloResends);
        DebugLog.debug1(8, "maxFloorResends: ", maxFloorResends);
    }

}
