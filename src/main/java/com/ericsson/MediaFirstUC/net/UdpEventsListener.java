/*
 * Defines the callbacks UDPSocket's receiver thread calls with each received datagram, or with a
 * receive exception, plus the socket involved.
 */
package com.ericsson.MediaFirstUC.net;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Interface providing access to UdpSocket events
 *
 */
public interface UdpEventsListener {
    void onDataReceived(InetAddress address, int port, byte[] payload, int payloadLength, DatagramSocket localDatagramSocket);
    void onStatusChanged(Exception e, DatagramSocket localDatagramSocket);
}
