/*
 * Static helpers that pick a local IP address by scanning network interfaces, format an interface
 * address with its prefix length, and order two addresses. getLocalNetworkAddress prefers a
 * non-loopback, site-local address. It falls back to InetAddress.getLocalHost when the scan finds
 * nothing or fails, and throws UnknownHostException only if that fallback also fails. The other
 * two helpers catch failures themselves. They hold no state, and failures are logged through a
 * local logMessage that swallows logging errors.
 */
package com.ericsson.MediaFirstUC.net;

import android.util.Log;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;

/**
 * A set of networking tools.
 * 
 *
 */
public class Utilities {
    
    private static final String TAG = "Utilities";
        
    public static final int TRAFFICSTATS_INCOMING_REQUESTS = 1000;
    public static final int TRAFFICSTATS_OFFLINE_CONFIG = 1001;
    public static final int TRAFFICSTATS_PERFORM_CALLBACK = 1002;
    public static final int TRAFFICSTATS_RECOMMENDATIONS = 1003;
    public static final int TRAFFICSTATS_REQUIRED_FILES = 1004;
    
    private static final String p2pInterface = "p2p";
 
    private static void logMessage(String tag, String error) {
        
        try {
            Log.e(tag, error);
        }
        catch (Exception e) {
            // Logging failures are ignored
        }
    }
    
    /** Resolves local network address.  */
    public static InetAddress getLocalNetworkAddress(boolean useIPv6) throws UnknownHostException {
        
        InetAddress result = null;
        
        try {
            
            Enumeration<NetworkInterface> interfaces;
            // Any exception during the scan, such as a null enumeration here, is caught below, and
            // control goes to the getLocalHost fallback.
            interfaces = NetworkInterface.getNetworkInterfaces();
 
            // Stop at the first interface that yields a usable address
            while(interfaces.hasMoreElements() && result == null) {
            
                NetworkInterface networkInterface = interfaces.nextElement();
                
                // Skip P2P interfaces.
                if (!networkInterface.getName().contains(p2pInterface)) {
                
                    Enumeration <InetAddress> addrs = networkInterface.getInetAddresses();                            
                
	                // Within one interface, a site-local address wins at once; otherwise the first
	                // non-loopback address is kept. Once result is set the outer loop ends, so a
	                // site-local address on a later interface is never examined.
	                while (addrs.hasMoreElements()) { 
	                    
	                    InetAddress addr = addrs.nextElement();
	                    
	                    // Use Ipv4 address by default.
	                    if (!(addr instanceof Inet6Address) || useIPv6) {
		                    // When useIPv6 is true, IPv4 and IPv6 addresses compete on equal
		                    // terms, and the enumeration order decides which is seen first.
		                    if(!addr.isLoopbackAddress()) {
		                        
		                        if (addr.isSiteLocalAddress()) {
		                            result = addr;
		                            
		                            // This break leaves only the inner loop; the outer loop then
		                            // stops because result is no longer null.
		                            break;
		                        } else if (result == null) {
		                            result = addr;
		                        }
		                    }
	                    }
	                }
                }
            }
        
        } catch (Exception e) {
            logMessage(TAG, "Exception: " + e.getMessage());
        }
        
        // This is reached when no interface gave a usable address or the scan threw.
        if (result == null) {
            
            try {
                
                result = InetAddress.getLocalHost();
            
            } catch (Exception e) {
                
                logMessage(TAG, "Exception: " + e.getMessage());
                
                // Wrapping keeps the method's only checked exception as UnknownHostException,
                // whatever getLocalHost threw.
                throw new UnknownHostException("InetAddress.getLocalHost() unexpectedly threw" + e.getMessage());
            }
            
            if (result == null) {
                
                throw new UnknownHostException("InetAddress.getLocalHost() method unexpectedly returned null.");
            }
        }
        
        return result;
    }
    
    
	/** 
     * Returns address string of the interface with its prefix length.
     * For Ipv4 the prefix length is appended after '/', i.e. 203.0.113.10/24
     * For Ipv6 the prefix length in hex is appended after '%', unless the address already contains '%'.
     */
    public static String getInterfaceAddressWithPrefixLength(InetAddress address) {
        
        String result = null;
        
        // A null address, no owning interface, or no matching interface address all leave the
        // result null.
        if (address != null) {
            
            try {
                
                NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
                
                if (networkInterface != null) {
                    
                    List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                    
                    // The loop does not break, so if several entries equal the address, the last
                    // match decides the returned string.
                    for (InterfaceAddress      interfaceAddress : interfaceAddresses) {
                        
                        if (interfaceAddress.getAddress().equals(address)) {
                            
                            result = interfaceAddress.getAddress().getHostAddress();
                            
                            if (address instanceof Inet6Address) {
                                
                                // add prefix only if not present
                                if (!result.contains("%")) {
                                    
                                    // The prefix length is written in hexadecimal, so a prefix of
                                    // 64 appends "%40".
                                    result += "%" + Integer.toHexString(interfaceAddress.getNetworkPrefixLength());
                                }
                            } else {
                                
                                result += "/" + interfaceAddress.getNetworkPrefixLength();
                            }
                        }
                    }
                }
                
            } catch (Exception e) {
                
                logMessage(TAG, "Exception: " + e.getMessage());
            }
        }
        
        return result;
    }
    
    
    /** Compares two addresses. */
    public static int compareInetAddress(InetAddress lhs, InetAddress rhs) {
        
        int result = 0;
        
        if (lhs != null && rhs != null) {
                    
            // Addresses of the same family have equal byte lengths (4 or 16), so both arrays can
            // be indexed together. The first differing byte decides the order, and identical
            // addresses give 0.
            if ((lhs instanceof Inet6Address) == (rhs instanceof Inet6Address)) {
                
                byte[] lhsAddr = lhs.getAddress();
                byte[] rhsAddr = rhs.getAddress();
                
                int i;
                for (i = 0; i < lhsAddr.length; ++i) {
                    
                    if (lhsAddr[i] != rhsAddr[i]) {
                        
                        result = (lhsAddr[i] < rhsAddr[i]) ? -1 : 1;
                        break;
                    }
                }
                
            } else {
                
                // With mixed families, an IPv6 address always sorts after an IPv4 one.
                result = lhs instanceof Inet6Address ? 1 : -1;
            }
        } else {
            
            // Two nulls compare equal; otherwise null sorts before any non-null address.
            result = lhs == rhs ? 0 : (lhs != null ? 1 : -1);
        }
        
        return result;
    }
}
