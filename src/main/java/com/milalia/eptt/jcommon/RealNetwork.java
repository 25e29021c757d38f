/*
 * Implements ConnectionManager over java.net sockets. The socket factories return RealHttpSocket,
 * RealUdpSocket and RealTcpSocket objects built with this instance, and platform queries (network
 * type, signal strength, lower-layer state, resend boost) are forwarded to a registered Observer.
 * Hostname resolution runs on its own thread and reports one chosen address to the registered
 * NetworkListener. Platform events arrive through networkChanged, lowerLayerDown and lowerLayerUp
 * and are passed on to that listener. The free methods have empty bodies, so released sockets and
 * packets are not pooled.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.DebugLog;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import javax.net.ssl.SSLSocketFactory;

public final class RealNetwork implements ConnectionManager {

    /**
     * Callbacks the embedding platform supplies. Socket classes reach it through getObserver; for
     * example, RealTcpSocket reports TCP_CONNECT_FAILURE through error.
     */
    public interface Observer {
        int getNetworkType();
        int getSignalStrength();
        void error(Error error);
        Object acquireWakeLock();
        void releaseWakeLock(Object lock);
        boolean isLowerLayerUp(boolean fullyCheck); // Is it possible to create a udp or tcp socket or send data over the socket
        int getInitialResendTimeoutBoost();
        SSLSocketFactory getSSLSocketFactory();
     }

    public enum Error { UDP_BIND_FAILURE, TCP_CONNECT_FAILURE, INET_ADDR_FAILURE, NETWORK_INTERFACE_FAILURE };

    /**
     * Null until registerObserver is called. The getters below fall back to fixed defaults when it
     * is null, but isLowerLayerUp does not check it.
     */
    private Observer observer = null;
    public void registerObserver(Observer observer) {
        this.observer = observer;
    }
    Observer getObserver() {
        return observer;
    }

    private NetworkListener          listener = null;
    @Override
    public void registerListener(NetworkListener listener) {
        this.listener = listener;
    }


    @Override
    public HttpSocket createHttpSocket() {
        return new RealHttpSocket(this);
    }

    public void freeHttpSocket(HttpSocket socket) {
    }

    @Override
    public UdpSocket createUdpSocket() {
        return new RealUdpSocket(this);
    }
    @Override
    public void freeUdpSocket(UdpSocket socket) {
    }

    @Override
    public TcpSocket createTcpSocket() {
        return new RealTcpSocket(this);
    }
    @Override
    public void freeTcpSocket(TcpSocket socket) {
    }

    @Override
    public Packet allocatePacket() {
        return new Packet();
    }
    @Override
    public void freePacket(Packet packet) {
    }


    /**
     * Needs registerObserver to have been called first, because there is no fallback value here.
     */
    @Override
    public boolean isLowerLayerUp(boolean fullyCheck) {
        return observer.isLowerLayerUp(fullyCheck);
    }


    public int getInitialResendTimeoutBoost() {
        if (observer != null) return observer.getInitialResendTimeoutBoost();
        return 0;
    }


    /**
     * Written by the resolver thread: it is cleared at the start of each resolution and set only
     * just before an IPv6 result is handed to the listener.
     */
    private boolean signalingSocketUsingIPv6 = false;
    @Override
    public boolean resolveHostname(final TcpSocket socket, final String host) {
        // With no listener nothing could receive the result, so no thread starts and false is
        // returned. Otherwise true is returned at once and the answer comes later through
        // onHttpResult.
        if(listener == null) return false;

        new Thread(new Runnable() {
                public void run() {
                    signalingSocketUsingIPv6 = false;
                    boolean hostIsIPv6 = false;
                    byte[] hostIp = null;

                    try {
                        // Use getAllByName() first to get and log all the possible IPs
                        InetAddress[] ipAddresses = InetAddress.getAllByName(host);
                        if (ipAddresses != null) {
                            for (InetAddress ipAddress : ipAddresses) {
                                DebugLog.debug1(8, "RN: IP Address: ", ipAddress.getHostAddress() );
                            }

                            // Pick the single IP address to use
                            InetAddress ipAddress = null;
                            // One address is used as is. Two of one family, or three or more, are
                            // left to getByName. One IPv4 plus one IPv6 picks the IPv6 address
                            // unless it embeds the IPv4 one.
                            if (ipAddresses.length == 1) {
                                ipAddress = ipAddresses[0];
                            } else if (ipAddresses.length == 2) {
                                InetAddress ipAddr0 = ipAddresses[0];
                                InetAddress ipAddr1 = ipAddresses[1];
                                if(((ipAddr0 instanceof Inet4Address) && (ipAddr1 instanceof Inet4Address)) ||
                                   ((ipAddr0 instanceof Inet6Address) && (ipAddr1 instanceof Inet6Address))) {
                                    DebugLog.debug0(2, "RN: InetAddress.getAllByName() returned 2 results of same type. Use getByName() to pick best one");
                                    ipAddress = InetAddress.getByName(host);
                                } else {
                                    Inet4Address inet4Addr;
                                    Inet6Address inet6Addr;
                                    if(ipAddresses[0] instanceof Inet4Address) {
                                        inet4Addr = (Inet4Address)ipAddresses[0];
                                        inet6Addr = (Inet6Address)ipAddresses[1];
                                        ipAddress = inet6Addr;
                                    } else {
                                        inet4Addr = (Inet4Address)ipAddresses[1];
                                        inet6Addr = (Inet6Address)ipAddresses[0];
                                        ipAddress = inet6Addr;
                                    }
                                    byte[] ipv4Bytes = inet4Addr.getAddress();
                                    byte[] ipv6Bytes = inet6Addr.getAddress();
                                    boolean areTheSame = true;
                                    for(int ndx = 0; ndx < 4 && areTheSame; ndx++) {
                                        if(ipv4Bytes[ndx] != ipv6Bytes[12 + ndx])
                                            areTheSame = false;
                                    }
                                    if(areTheSame) {
                                        DebugLog.debug0(2, "RN: IPv6 address seems to be constructed from IPv4 address. Prefer IPv4");
                                        ipAddress = inet4Addr;
                                    } else {
                                        DebugLog.debug0(2, "RN: IPv6 and IPv4 addresses differ. Prefer IPv6");
                                    }
                                }
                            } else {
                                DebugLog.debug2(2, "RN: InetAddress.getAllByName() returned ", ipAddresses.length, ", results. Use getByName() to pick best one");
                                ipAddress = InetAddress.getByName(host);
                            }


                            hostIp = ipAddress.getAddress();
                            if (ipAddress instanceof Inet6Address) {
                                hostIsIPv6 = true;
                            }
                        }
                    } catch (Exception e) { // java.net.UnknownHostException
                    }

                    // Resolution failures are swallowed above, so the listener is still called,
                    // with type 0 and a null address. The listener is read once into a local so
                    // the check and the call see the same object.
                    final NetworkListener currentListener = listener;
                    if (currentListener != null) {
                        if(hostIsIPv6) {
                            DebugLog.debug0(8, "signaling socket is IPv6");
                            signalingSocketUsingIPv6 = true;
                        }
                        // The third argument is the family: 1 for IPv6, 0 for IPv4 or for a failed
                        // lookup.
                        currentListener.onHttpResult(socket, host, hostIsIPv6 ? 1 : 0, hostIp);
                    }
                }
            }).start();
        return true;
    }
    @Override
    public void cancelResolveHostname(String host) {
    }



    /**
     * Without an observer the type is 6, and below, signal strength is 0.
     */
    @Override
    public int getNetworkType() {
        if(observer != null) return observer.getNetworkType();
        else                 return 6;
    }
    @Override
    public int getSignalStrength() {
        if (observer != null) return observer.getSignalStrength();
        return 0;
    }

    public String [][] getDebugInfo(){
        return null;
    }

    /**
     *  Signals that the network has changed.
     */
    public void networkChanged(){
        RealUdpSocket.networkChanged();
        // Each of these three platform notifications reads the listener once and does nothing when
        // none is registered. networkChanged first calls RealUdpSocket's static networkChanged.
        final NetworkListener currentListener = listener;
        if(currentListener != null) currentListener.onClosed();
    }

    public void lowerLayerDown(final int reason) {
        final NetworkListener currentListener = listener;
        if(currentListener != null) currentListener.onNetworkChange(reason);
    }

    public void lowerLayerUp(){
        final NetworkListener currentListener = listener;
        if(currentListener != null) currentListener.onConnected();
    }


    boolean isSignalingSocketUsingIPv6() {
        return signalingSocketUsingIPv6;
    }

    /**
     * Set by the RealTcpSocket sender once a connection succeeds, to the address given to connect.
     * That address is null when connecting by host name.
     */
    private byte[] tcpSocketHostIp = null;
    void setTcpSocketHostIp(byte[] hostIp) {
        tcpSocketHostIp = hostIp;
    }

    byte[] getTcpSocketHostIp() {
        return tcpSocketHostIp;
    }
}
