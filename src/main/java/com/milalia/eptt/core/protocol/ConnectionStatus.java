/*
 * Plain holder pairing an enabled flag and an integer code with a timestamp.
 */
package com.milalia.eptt.core.protocol;

import java.util.Date;

public final class ConnectionStatus {

    public Date timestamp;
    public boolean enabled;
    public int code;

}
