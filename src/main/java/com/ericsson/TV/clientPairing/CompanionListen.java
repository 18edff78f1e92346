package com.ericsson.TV.clientPairing;

import android.os.Handler;
import android.util.Log;

import ericsson.tv.cloud.client.android.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Receives UDP datagrams on its own thread. Each one is forwarded to the Companion message handler
 * as message 0, and message 1 follows once the receive loop ends for any reason.
 */
public class CompanionListen implements Runnable {

	private static final String TAG = "CompanionListen";
	private static final int UDP_BUFFER_SIZE = 10240;

	// main thread reference variable
	private Thread _thread = null;

	// datagram member variable (used to receive datagram from socket)
	private DatagramSocket _socket = null;
	private DatagramPacket _packet = null;
	private byte[] _buffer = new byte[UDP_BUFFER_SIZE];

	private Companion _companion = null;

	// flag to indicate within the run() the socket has been successfully
	// opened.
	// this flag could be set from outside thread. Therefore, should be
	// volatile.
	private volatile boolean _running = false;

	public CompanionListen(Companion companion) {
		_companion = companion;
	}

	public int start() {
		boolean bSuccess = false;

		try {
			_thread = new Thread(this);

			// Open the socket
			_socket = new DatagramSocket(0);

			// Open the packet using the buffer
			_packet = new DatagramPacket(_buffer, _buffer.length);

			// Reset before the thread starts, so the wait below can only end once this run of
			// run() has set the flag.
			_running = false;

			_thread.start();

			bSuccess = true;
		} catch (SocketException e) {
			Log.e(TAG,
					"Cannot open datagram socket, " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG,
					"caught exception when start CompanionListen, "
							+ e.getMessage());
		} finally {
			if (!bSuccess) {
				_socket = null;
				_packet = null;
				_thread = null;
			}
		}

		// Returns the bound local port on success, or -1 when the socket or thread could not be
		// created.
		if (bSuccess) {
			// wait for the socket has been opened by thread before return
			// the connected socket port to the caller.
			while (true) {
				if (_running) {
					break;
				}
			}

			// return the port already connected, only execute when the socket
			// has been opened. i.e. socket has been already set
			return _socket.getLocalPort();
		}

		return -1;
	}

	public void stop() {
		if (_socket != null) {
			_socket.close();
		}
	}

	public boolean isListening() {
		if (_thread != null && !_thread.isAlive())
			_thread = null;

		return (_thread != null);
	}

	public void run() {
		try {
			// set the flag to indicate the listening thread is running.
			_running = true;

			while (true) {
				// Receive data via socket
				_packet.setLength(_buffer.length);
				_socket.receive(_packet);

				Handler handler = Companion.getMsgHandler();
				// The payload is decoded with the platform default charset; anything beyond 10240
				// bytes is dropped by receive().
				handler.sendMessage(handler.obtainMessage(0,
						Companion.buildMsgForCompanion(
								_companion,
								new String(_packet.getData(), 0, _packet
										.getLength()))));
			}
		} catch (SocketException e) {
			// Closing the socket from stop() ends a blocked receive() with a SocketException; the
			// socket is already closed, so it is cleared to keep the finally block from closing it
			// again.
			_socket = null;
		} catch (Exception e) {
			Log.e(TAG,
					"listening thread receives exception " + e.getMessage());
		} finally {
			if (_socket != null) {
				_socket.close();
				_socket = null;
			}

			// Clearing this makes isListening() report false.
			_thread = null;

			// send terminated message to Companion.
			Handler handler = Companion.getMsgHandler();
			handler.sendMessage(handler.obtainMessage(1,
					Companion.buildMsgForCompanion(_companion, "")));
		}
	}

	public String getUdpAddress() {
		// Null when not listening or when MainActivity supplies no address.
		InetAddress localhost = (_socket == null) ? null
				: MainActivity.getInetAddress();
		if (localhost == null)
			return null;
		return localhost.getHostAddress() + ":"
				+ Integer.toString(_socket.getLocalPort());
	}
}
