package com.ericsson.MediaFirstUC.net;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The UDPSocket class is a JNI-friendly wrapper around java.net.DatagramSocket.
 * Received data and receive errors are delivered either to the registered
 * UdpEventsListener instances or, when none are registered, to the native
 * notification holder.
 */
public class UDPSocket implements Runnable {
	public static final int BIND_FLAGS_NONE = 0;
	public static final int BIND_FLAGS_WITH_RECEIVE_THREAD = (1 << 0);

	// size of the data receiving buffer
	static final int MaxDatagramPacketSize = 1472;
	
	private final String TAG = "UDPSocket";

	// Notification holder
	private Object notificationHolder;
	
	// Underlying datagram socket instance
	DatagramSocket datagramSocket;
	
	// Local and remote address
	private SocketAddress localSocketAddress;
	private SocketAddress remoteSocketAddress;

	private InetAddress localAddress;
	private String remoteHostAddress;
	
    // Local and remote port
    private int localPortNumber = 0;
    private int remotePortNumber = 0;
    
    // Should we use Ipv6 or Ipv4
    private boolean useIPv6 = false;
    
    // Receiver thread
    private Thread receiverThread = null;
    
	// UdpEvents listener list
    private List<UdpEventsListener> udpEventsListeners = new CopyOnWriteArrayList<UdpEventsListener>();
    
    // last local port that was used
    private int lastLocalPort = 0;
    
    private boolean multicastBound = false;

	/**
	 * Protected constructor of the UDPSocket wrapper class.
	 * This constructor should never be directly called by
	 * the user and is reserved for JNI instantiation purpose.
	 *
	 * @param native_notification_handler the native object
	 * pointer or any object that helps the user identify
	 * the instance.
	 */

	UDPSocket(Object native_notification_handler) throws UnknownHostException {
		// The local address is resolved once, here, with useIPv6 still false, so it is always
		// chosen from IPv4 addresses unless none qualify; later binds reuse this value.
		localAddress = Utilities.getLocalNetworkAddress(useIPv6);
		this.notificationHolder = native_notification_handler;
	}

	/**
	 * Protected constructor of the UDPSocket wrapper class.
	 * This constructor should never be directly called by
	 * the user and is reserved for JNI instantiation purpose.
	 *
	 * @param remoteHostAddress Remote address.
	 * @param remotePortNumber Remote port.
	 */    
    UDPSocket(String remoteHostAddress, int remotePortNumber) throws UnknownHostException {
    	
    	// Delegates with a null notification holder, so instances built this way pass null to the
    	// native callbacks unless listeners are registered.
    	this(null);
    	
    	try {
    		
            this.remotePortNumber = remotePortNumber;
            this.remoteHostAddress = remoteHostAddress;
    		// InetSocketAddress resolves the host name here; a failure is only logged, leaving
    		// remoteSocketAddress null while the host and port fields stay set.
    		remoteSocketAddress = new InetSocketAddress(this.remoteHostAddress, this.remotePortNumber);
    	} catch (Exception e) {
            logMessage(TAG, "Exception: " + e.getMessage());
    	}
    }
    
    void logMessage(String tag, String error) {
    	try {
    		Log.e(tag, error);
    	} catch (Exception e) {
    		// Logging failures are ignored
    	}
    }
    
    public String getLocalBoundAddress() {
    	
    	if (datagramSocket != null) {
    		
	    	try {
	    		
	    		// A multicast bind reports the group address without the port; a unicast bind
	    		// reports the cached local address instead.
	    		return multicastBound ? ((InetSocketAddress)localSocketAddress).getAddress().getHostAddress() : localAddress.getHostAddress();
	    		
	    	} catch (Exception e) {
	            logMessage(TAG, "getLocalAddress() threw exception: " + e.getMessage());
	    	}
    	}
    	
    	return null;
    }    

    public InetAddress getLocalAddress() {
    	return localAddress;
    }
    
    /**
     * Returns 0 on success, 2 for a null group or an IllegalArgumentException or BindException, 1
     * for other failures and 521 if a socket already exists. The receiver thread is always started
     * here, unlike bind().
     */
    public int bindMulticast(InetAddress multicastGroupIp, int port) {
    	
        if (multicastGroupIp == null) {
	        logMessage(TAG, "Method UDPSocket::bindMulticast called with null 'multicastGroupIp' parameter");
            return 2;
        }
    	
        synchronized (this) {
        
	    	int result = 1;
	    	
	    	if (datagramSocket == null) {
	    	
		    	localPortNumber = port;
		        
		    	try {
		
		            localSocketAddress = new InetSocketAddress(multicastGroupIp, localPortNumber);
		    		// Set before the socket is created so that, if the constructor throws, the
		    		// flag stays true while datagramSocket remains null; it only matters once a
		    		// socket exists.
		    		multicastBound = true;
		            
		            datagramSocket = new MulticastSocket(localSocketAddress);
		            
		            // Joins the group on the interface owning the cached local address;
		            // getByInetAddress may return null, in which case the platform picks the
		            // interface.
		            NetworkInterface netInterface = NetworkInterface.getByInetAddress(localAddress);
		            
		            ((MulticastSocket)datagramSocket).joinGroup(localSocketAddress, netInterface);
		    		
		    		
		    		// Port 0 asks the system for an ephemeral port; the real number is read back
		    		// so getLocalPort() reports it.
		    		if (localPortNumber == 0) {
		        		localPortNumber = datagramSocket.getLocalPort();
		    		}
		    		
		    		lastLocalPort = localPortNumber;
		            
		            // Create receiver thread
		            if (receiverThread == null) {
		            	// A Thread can be started only once; close() clears receiverThread so a
		            	// later bind creates a fresh thread instead of restarting a finished one.
		            	receiverThread = new Thread(this);
		            }	
		            
		            // Start receiving
		            receiverThread.start();
		            
		            result = 0;
		    		
		    		
		    	} catch (Exception e) {
		    		
		            logMessage(TAG, "bindMulticast() Exception: " + e.getMessage());
		            
		            if (datagramSocket != null) {
		            	datagramSocket.close();
		            	datagramSocket = null;
		            	localPortNumber = 0;
		            }
		    		
		            // BindException here means the port is taken, which is reported like an
		            // invalid parameter (2).
		            result = ((e instanceof java.lang.IllegalArgumentException) || (e instanceof BindException)) ? 2 : 1;
		    	}
	    	} else {
	    		result = 521;
	    	}
	    	
	        return result;        	
        }
    }    
    
    
    /**
     * Binds a plain unicast socket to the cached local address without starting a receiver.
     * Returns 0, 1, 2 for IllegalArgumentException (for example a port outside 0..65535) or 521
     * when already bound.
     */
    private int bindInternal(int port) {

        synchronized (this) {
        	
        	int result = 0;
        	
        	if (datagramSocket == null) {
        		
        		localPortNumber = port;

	        	try {
	        		
			    	localSocketAddress = new InetSocketAddress(localAddress, localPortNumber);;
			    	datagramSocket = new DatagramSocket(localSocketAddress);
			    	multicastBound = false;
			    	
			    	if (localPortNumber == 0) {
			    		localPortNumber = datagramSocket.getLocalPort();
			    	}
			    	
			    	lastLocalPort = localPortNumber;
			    	
	        	} catch (Exception e) {
	        		
		            logMessage(TAG, "bind() Exception: " + e.getMessage());
		    		
		            result = (e instanceof java.lang.IllegalArgumentException) ? 2 : 1;
	        		
	        	}
        	} else {
        		result = 521;
        	}

        	return result;
        }
    }
    
    /**
     * Create a UDP socket on a specific port.
     * 
     * @param port The local port
     * @param flags Bitmask of bind flags. The value 0 invokes the default behavior.<br/><br/>
     * The following example shows how to invoke the default behavior.<br/>
     * bind(port, com.ericsson.MediaFirstUC.net.UDPSocket::BIND_FLAGS_NONE)
     * 
     * <table><tr><td valign="top">BIND_FLAGS_WITH_RECEIVE_THREAD</td><td>Start a receiver thread after binding</td></tr></table>	
     * 
     * @see #BIND_FLAGS_WITH_RECEIVE_THREAD
     * 
     * @return The status of the operation execution:
     <b>0:</b>   The port is bound successfully.<br/>
     <b>1:</b>   The port cannot be bound.<br/>
     <b>2:</b>   Invalid 'port' or 'flags' parameter value.<br/>
     <b>521:</b>   UDP socket is busy.<br/>
     (For other return code values, see ISocketOperationStatus documentation).
     */
    public int bind(int port, int flags) {
        
    	int result;
    	
        // Any bit other than BIND_FLAGS_WITH_RECEIVE_THREAD is rejected with 2 before anything is
        // bound; for example flags 3 gives 3 & ~1 = 2, which is nonzero.
        if ((flags & ~BIND_FLAGS_WITH_RECEIVE_THREAD) != 0) {
        	result = 2;
        } else {
        
	        synchronized (this) {
	        	
	        	result = bindInternal(port);
	        	
	        	// If starting the thread fails the socket stays bound, yet a nonzero result is
	        	// returned, so a retry of bind() would get 521.
	        	if ((result == 0) && ((flags & BIND_FLAGS_WITH_RECEIVE_THREAD) != 0)) {
	        		
	            	try {
	            		
	                    // Create receiver thread
	                    if (receiverThread == null) {
	                    	receiverThread = new Thread(this);
	                    }
	                    
	                    // Start receiving
	                    receiverThread.start();
	            		
	            	} catch (Exception e) {

			            logMessage(TAG, "bind() Exception: " + e.getMessage());
			    		
			            // A failed Thread.start() is reported as 1 unless it is an
			            // IllegalArgumentException.
			            result = (e instanceof java.lang.IllegalArgumentException) ? 2 : 1;
	            	}
	        	}
	        	
	        	return result;
	        }
        }
        
        return result;
    }

    /**
     * Retrieves the numeric value of the local port associated with UDP socket.
     * 
     * @return The port number.
     */
    public int getLocalPort() {
        return localPortNumber;
    }
    
    /**
     * Closes the connection associated with UDP socket.
     * 
     * @return The status of the operation execution:
     <b>0:</b>   The socket is closed successfully.<br/>
     <b>522:</b> UDP socket is not available.<br/>
     (For other return code values, see ISocketOperationStatus documentation).
     */
    public int close() {
    	
    	int result = 0;
    	
    	// Closing the socket makes a blocked receive() in the receiver thread throw, which lets
    	// the thread leave its loop.
    	synchronized (this) {
        
		    if (datagramSocket != null) {
		    	
                datagramSocket.close();
                datagramSocket = null;
                localPortNumber = 0;
		    } else {
		    	
		    	result = 522;
		    }
    	}
    	
    	// Wait for the receiver thread to finish
        Thread thread;
        
        // The thread reference is taken under the lock but joined outside it, because the receiver
        // thread needs the same lock to re-check the socket; joining while holding it would
        // deadlock.
        synchronized (this) {
        	thread = receiverThread;
        	receiverThread = null;
        }
        
        if (thread != null) {
        	
            try {
                // An interrupt while waiting is ignored and close() returns without waiting
                // further.
                thread.join();
            } catch (InterruptedException e) {
            }
        }
    	
        return result;
    }
    
    /**
     * Resolve a remote address associated with the local UDP socket.
     * 
     * @param remoteAddress The remote address.
     * 
     * @return The resolved address, or null if the address is null, empty or cannot be resolved.
     */
    public InetAddress resolveRemoteAddress(String remoteAddress) {
        
    	InetAddress result = null;
    	
    	if ((remoteAddress != null) && (!remoteAddress.isEmpty())) {
	    	try {
		    	result = InetAddress.getByName(remoteAddress);
			    
	    	} catch (Exception e) {
	    		logMessage(TAG, "resolveRemoteAddress() Exception: " + e.getMessage());
	    	}
    	}
        
        return result;
    }

    /**
     * Send data using a UDP socket that is bound to a specific port. 
     * 
     * @param data The outgoing data to be sent to UDP socket.
     * 
     * @param length The length of the data to be sent.
     * 
     * @param address The destination address of the outgoing UDP packets, which can be a unicast address.
     * 
     * @param port The destination port number.
     * 
     * @return The status of the operation execution:
     <b>0:</b>   Data is successfully sent.<br/>
     <b>2:</b>   Invalid 'data', 'length', 'address' or 'port' parameter value.<br/>
     <b>522:</b> UDP socket is not available.<br/>
     <b>523:</b> An I/O error occurs.<br/>
     (For other return code values, see ISocketOperationStatus documentation).
     */
    public int send(byte[] data, int length, InetAddress address, int port) {

    	int result = 0;
    	
		if (data == null) {
	        logMessage(TAG, "Method UDPSocket::send called with null 'data' parameter");
	        result = 2;
		} else if (length <= 0) {
	        logMessage(TAG, "Method UDPSocket::send called with invalid 'length' parameter value: " + Integer.toString(length));
	        result = 2;
		} else if (length > data.length) {
	        logMessage(TAG, "Method UDPSocket::send called with invalid 'length' parameter value being bigger than data.length. data.length = " + Integer.toString(data.length) + ", and length = " + Integer.toString(length));
	        result = 2;
		} else if (address == null) {
	        logMessage(TAG, "Method UDPSocket::send called with null 'address' parameter");
	        result = 2;        	
        } else if ((port < 0) || (port > 65535)) {
	        logMessage(TAG, "Method UDPSocket::send called with invalid 'port' parameter value: " + Integer.toString(port));
	        result = 2;
		} else {
		
	        synchronized (this) {
	        
			    if (datagramSocket != null) {
			    	        		
			    	// Only the first length bytes of data are sent; the array is not copied.
			    	DatagramPacket packet = new DatagramPacket(data, 0, length, address, port);
	                
	                try {
	                    datagramSocket.send(packet);
	                    
	                } catch (Exception e) {

	        			logMessage(TAG, "send() Exception: " + e.getMessage());
	        			
	        			result = 523;
	                }
	                
	            } else {
	            	
	            	result = 522;
	            }
	            
	            return result;
	        }
        }
        
        return result;
    }

    /**
     * Send data using a UDP socket.
     * 
     * @param destHostname The destination host name.
     * 
     * @param destPort The destination host port.
     * 
     * @param data The outgoing data to be sent to UDP socket.
     * 
     * @param length The length of the data to be sent.
     * 
     * @return The status of the operation execution:
     <b>0:</b>  Data is successfully sent.<br/> 
     <b>1:</b>  Remote address cannot be resolved (see exception message).<br/>
     <b>2:</b>  Invalid 'hostName', 'port', 'data' or 'length' parameter value.<br/>
     (For other return code values, see send and ISocketOperationStatus documentation).
     */
    public int sendTo(String destHostname, int destPort, byte[] data, int length) {
        
    	int result = 0;
    	
        if (destHostname == null) {
            logMessage(TAG, "Method sendTo called with null 'hostName' parameter");
            result = 2;
        } else if ((destPort < 0) || (destPort > 65535)) {
	        logMessage(TAG, "Method UDPSocket::send called with invalid 'port' parameter value: " + Integer.toString(destPort));
	        result = 2;
        } else if (data == null) {
        	logMessage(TAG, "Method sendTo called with null 'data' parameter");
            result = 2;
	    } else if (length <= 0) {
		    logMessage(TAG, "Method sendTo called with invalid 'length' parameter value: " + Integer.toString(length));
		    result = 2;
		} else if (length > data.length) {
			logMessage(TAG, "Method sendTo called with invalid 'length' parameter value being bigger than data.length. data.length = " + Integer.toString(data.length) + ", and length = " + Integer.toString(length));
			result = 2;
	    } else {

            try {
    
            	// The host name is resolved on the calling thread and may block; only
            	// UnknownHostException is mapped to 1, and the remaining checks and status codes
            	// come from send().
            	return send(data, length, InetAddress.getByName(destHostname), destPort);
                
            } catch (UnknownHostException e) {
    
    			logMessage(TAG, "sendTo() Exception: " + e.getMessage());
    			result = 1;
            }
        }
        
        return result;
    }
    
    /**
     * Set the IP address to open a UDP socket to.
     * 
     * @param hostAddress The IP address to open a UDP socket to as a string.
     * 
     * @return The status of the operation execution:
     <b>0:</b>   The host address is set successfully.<br/>
     <b>1:</b> Exception in the implementation (see Exception message).<br/>
     <b>2:</b> Invalid 'hostAddress' parameter value.<br/>
     (For other return code values, see ISocketOperationStatus documentation).
     */
    public int setHostAddress(String hostAddress) {
        
    	int result = 0;
    	
		if ((hostAddress != null) && !TextUtils.isEmpty(hostAddress)) {
	
			try {
				this.remoteHostAddress = hostAddress;
				// The remote port set so far, initially 0, is paired with the new host.
				this.remoteSocketAddress = new InetSocketAddress(this.remoteHostAddress,
					remotePortNumber);
			} catch (Exception e) {
	            logMessage(TAG, "Exception: " + e.getMessage());
	            result = 1;
			}
		} else {
	        logMessage(TAG, "Method UDPSocket::setHostAddress called with null or empty 'hostAddress' parameter");
	        result = 2;
		}
        
        return result;
    }
    
    /**
     * Set the port to open UDP socket to.
     * 
     * @param portNumber The port number.
     * 
     * @return The status of the operation execution:
    <b>0:</b>   The host port is set successfully.<br/>
    <b>1:</b>   Exception in the implementation (see Exception message).<br/>
    (For other return code values, see ISocketOperationStatus documentation).
     */
    public int setPortNumber(int portNumber) {
        
    	int result = 0;
    	
		try {
			this.remotePortNumber = portNumber;
			// A null remoteHostAddress or an out of range port makes the InetSocketAddress
			// constructor throw, which is returned as 1, though remotePortNumber has already been
			// updated.
			this.remoteSocketAddress = new InetSocketAddress(this.remoteHostAddress,
					this.remotePortNumber);

		} catch (Exception e) {
			logMessage(TAG, "setPortNumber Exception: " + e.getMessage());
			result = 1;
		}
        
        return result;
    }
    
    public void addEventListener(UdpEventsListener listener) {
    	
    	if (listener != null) {
    		// The list is also read by the receiver thread without locking; the copy-on-write list
    		// lets listeners be added or removed while it iterates.
    		udpEventsListeners.add(listener);
    	}
    }
    
    public void removeEventListener(UdpEventsListener listener) {

    	if (listener != null) {
    		udpEventsListeners.remove(listener);
    	}
    }

    /*
     * UDPSocket receiver thread implementation 
     */
    public void run() {

    	// Sized to 1472 bytes; longer datagrams are truncated by receive() to this length.
    	byte[] receiveBuffer = new byte[MaxDatagramPacketSize];
      	DatagramSocket ds;
        DatagramPacket rpkt = new DatagramPacket(receiveBuffer, receiveBuffer.length);

        do {
        	
            ds = null;

           	synchronized (this) {
        		
            	// A null or closed socket ends the loop after one pass, so the thread stops once
            	// close() has run.
            	if ((datagramSocket != null) && (!datagramSocket.isClosed())) {
            		ds = datagramSocket;
            	}
            }
            	
            if ((ds != null) && (!Thread.currentThread().isInterrupted())) {
                try {
                    // receive() shrinks the packet length to the last datagram, so it is reset
                    // before each call or a shorter datagram would limit the next one.
                    rpkt.setLength(MaxDatagramPacketSize);
                    ds.receive(rpkt);
                    	
                    if (rpkt.getLength() > 0) {
                    	
                        if (udpEventsListeners.isEmpty()) {
                        	// For a multicast bind the group address and port are reported instead
                        	// of the sender's, so listeners cannot see who sent the data.
                        	OnDataReceived(notificationHolder, rpkt.getData(), rpkt.getLength(),
                        		multicastBound ? ((InetSocketAddress)localSocketAddress).getAddress() : rpkt.getAddress(),
                        		multicastBound ? ((InetSocketAddress)localSocketAddress).getPort() : rpkt.getPort());
                        	
                        } else {
                        	// Notifies all listeners
                        	for (UdpEventsListener listener : udpEventsListeners) {
                        		listener.onDataReceived(multicastBound ? ((InetSocketAddress)localSocketAddress).getAddress() : rpkt.getAddress(),
                                		multicastBound ? ((InetSocketAddress)localSocketAddress).getPort() : rpkt.getPort(),
                        				rpkt.getData(), rpkt.getLength(), ds);
                        	}
                        }
                    }

                } catch (IOException e) {
                    // if socket is closed or has been nulled we expect the exception
                    logMessage(TAG, "Exception while listening to the socket: " + e.getMessage());
                    // Errors are reported only while the socket is still open; the exception
                    // raised by close() ends the thread quietly.
                    if (!ds.isClosed()) {
                        if (udpEventsListeners.isEmpty()) {
                        	// The native side gets only the last bound port, not the exception.
                        	OnStatusReceived(notificationHolder, lastLocalPort);
                        } else {
                        	// notifies listeners with the error
                        	for (UdpEventsListener listener : udpEventsListeners) {
                        		listener.onStatusChanged(e, ds);
                        	}
                        }
                    }
                }
            }
            else
            {
            	logMessage(TAG, "UDPSocket:run is called with null or closed datagramSocket ");
            }
        } while ((ds!= null) && (!Thread.currentThread().isInterrupted()));
        
        logMessage(TAG, "UDPSocket receiver is terminated");
    }
    
    // native callbacks from the receiver thread
    private native void OnDataReceived(Object native_notification_handler, byte[] payload, int payloadLength, InetAddress remoteAddress, int remotePort);
    private native void OnStatusReceived(Object native_notification_handler, int port);
}
