/*
 * Holds one pairing between this client and a set-top box: the tablet id, the companion key, the
 * box's socket address and the encoding, plus its target id, name, tags and a request sequence
 * counter. A pairing is built in one of three ways: from a decoded pairing code (DecodeInput then
 * createPairing(PairInfo)), from the box's XML reply, or by Load from a stream written by Save.
 * The HTTP interceptors fetch it from the request context. They take a sequence number for each
 * request body, and they sign and encode or decode bodies through its encoder.
 */
package com.ericsson.TV.clientPairing;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Pairing
{
	private final byte[] deviceId;
	private final byte[] deviceKey;
	private final InetSocketAddress targetIPAddr;
	private final URI deviceURI;
	private int encoding;
	/**
	 * Seed for the next sequence number. getSequence advances it before returning, so the first
	 * value handed out is 3. A verified reply or InitSequence can reset it.
	 */
	private int sequence = 1;
	private String targetId;
	private String targetName;
	private EntityEncoder encoder;
	/**
	 * Volatile so a state set on one thread is seen by other threads without locking. New pairings
	 * start Tentative.
	 */
	private volatile ReadyState readyState = ReadyState.Tentative;
	private boolean isInHome;
	private String stbTags;
	
	private final static byte[] pairingId = {-116, -20, -86, -25, 53, -16, -118, 72, -85, 57, -55, -92, 5, 71, 69, -97};
	
	public static class PairInfo
	{
		public byte[] companionKey;
		public InetSocketAddress targetIPAddr;
		public int encoding;
		public String tabletId;
		public String targetId;
		public String targetName;
		public boolean isInHome;
	}
	
	public enum ReadyState
	{
		Tentative,
		WaitingReply,
		NotReady,
		Ready
	}


	/**
	 * Builds the http URI of the box's /companion path from its numeric host address and port. It
	 * also builds an encoder bound to the id, key and encoding given here, so a later setEncoding
	 * changes only the stored value and the enc query parameter, not this encoder.
	 */
	private Pairing( byte[] deviceId, byte[] deviceKey, InetSocketAddress targetIPAddr, int encoding, boolean isInHome ) throws URISyntaxException
	{
		this.deviceId = deviceId;
		this.deviceKey = deviceKey;
		this.targetIPAddr = targetIPAddr;
		this.encoding = encoding;
		deviceURI = new URI( "http", null, this.targetIPAddr.getAddress().getHostAddress(), this.targetIPAddr.getPort(), "/companion", null, null );
		encoder = new EntityEncoder(this.deviceId, this.deviceKey, this.encoding);
		this.isInHome = isInHome;
	}
	
	/**
	 * Turns decoded pairing-code fields into a Pairing, converting the tablet id string to bytes
	 * first. If that conversion or the URI construction throws IllegalArgumentException or
	 * URISyntaxException, the stack trace is printed and null is returned.
	 */
	public static Pairing createPairing(PairInfo pairInfo)
	{
		Pairing pairing = null;
		try
		{
			byte[] deviceId = CompanionUtils.GuidStringToBytes(pairInfo.tabletId);
			pairing = new Pairing( deviceId, pairInfo.companionKey, pairInfo.targetIPAddr, pairInfo.encoding, pairInfo.isInHome );
			pairing.targetName = pairInfo.targetName;
			pairing.targetId = pairInfo.targetId;
		} 
		catch ( URISyntaxException e1 )
		{
			e1.printStackTrace();
		} catch (IllegalArgumentException e) 
		{
			e.printStackTrace();
		}
	
		return pairing;
	}
	
	/**
	 * Reads the box's XML reply to the end of the document. It takes usn and name from a response
	 * tag, and cid, key, seq and tags from a device tag. If a tag repeats, the last one wins, and
	 * a missing attribute yields null.
	 */
	public static Pairing createPairing(Pairing unpairedDevice, XmlPullParser xml) throws IOException, XmlPullParserException
	{
		String usn = "", name = "", cid = "", key = "", seq = "", tags = "";
		while ( true )
		{
			int type;
			type = xml.next();
			if ( type == XmlPullParser.END_DOCUMENT )
			{
				break;
			}
			else if ( type == XmlPullParser.START_TAG )
			{
				String tagName = xml.getName();

				if ( tagName.equals( "response" ) )
				{
					usn = xml.getAttributeValue( null, "usn" );
					name = xml.getAttributeValue( null, "name" );
				}
				else if ( tagName.equals( "device" ) )
				{
					cid = xml.getAttributeValue( null, "cid" );
					key = xml.getAttributeValue( null, "key" );
					seq = xml.getAttributeValue( null, "seq" );
					tags = xml.getAttributeValue( null, "tags" );	
				}
			}
		}

		//	Extract Pairing ID				
		Pairing pairing = null;
		try
		{

			byte[] deviceId = CompanionUtils.GuidStringToBytes( cid );
			byte[] deviceKey = CompanionUtils.hexStringToBytes(key);
			// Address, encoding and in-home flag come from the unpaired device. Only identity,
			// key, sequence, name and tags come from the reply.
			pairing = new Pairing(deviceId, deviceKey, unpairedDevice.targetIPAddr, unpairedDevice.encoding, unpairedDevice.isInHome);
			// seq is hexadecimal, so "1A" gives 26. A null or non-hex value throws
			// NumberFormatException, which is not caught here.
			pairing.sequence = Integer.valueOf(seq, 16);			
			pairing.targetId = usn;
			pairing.targetName = name;
			pairing.stbTags = tags;
		}
		catch ( URISyntaxException e )
		{
			e.printStackTrace();
		}		
		return pairing;
	}
	
	public void InitSequence(int sequence)
	{
		this.sequence = sequence;
	}

	public URI getURI()
	{
		return deviceURI;
	}

	public byte[] getTabletId()
	{
		return deviceId;
	}
	
	public String getTargetId()
	{
		return targetId;
	}
	
	public String getTargetName()
	{
		return targetName;
	}
	
	public void setTargetName(String name)
	{
		targetName = name;
	}
	
	public byte[] getCompanionKey()
	{
		return deviceKey;
	}
	
	public int getEncoding()
	{
		return encoding;
	}
	
	public void setEncoding(int encoding)
	{
		this.encoding = encoding;
	}
	
	public ReadyState getReadyState()
	{
		return readyState;
	}	
	
	public void setReadyState(ReadyState state)
	{
		readyState = state;
	}
	
	public boolean getIsInHome()
	{
		return isInHome; //this parameter indicates if STB is INHome or not
	}
	
	/**
	 * Each call changes state, so take it once per request and reuse the value. Starting from 4 it
	 * returns 7; the next call returns 9. The result is always odd.
	 */
	public int getSequence()
	{
		// Forces the sequence to be odd, then advances it by two.
	    sequence |= 1;
	    sequence += 2;
	    return sequence;
	 	
	}
	
	public void setSequence(int val)
	{
		sequence = val;
	}
	
	public String getSTBTags()
	{
		return stbTags;
	}
	
	public void setSTBTags(String tags)
	{
		stbTags = tags;
	}
	
	public EntityEncoder getEncoder()
	{
		return encoder;
	}
	
	/**
	 * Signs the tablet id, the box IP address, the sequence and the length. A request and the
	 * check of its reply must pass the same seq and len for the results to match.
	 */
	public byte[] getSignature(int seq, int len)
	{
		return encoder.getSignature(getTabletId(), targetIPAddr.getAddress(), seq, len);
	}
	
	
	/**
	 * Writes id, key and address as length-prefixed byte blocks, then port, encoding and the
	 * in-home flag, in the order that Load reads them.
	 */
	public void Save( ObjectOutputStream oos) throws IOException
	{
		oos.writeInt(deviceId.length);
		oos.write(deviceId);
		
		oos.writeInt(deviceKey.length);
		oos.write(deviceKey);
		
		byte [] targetAddr = targetIPAddr.getAddress().getAddress();
		oos.writeInt(targetAddr.length);
		oos.write(targetAddr);
		
		oos.writeInt(targetIPAddr.getPort());
		
		oos.writeInt(encoding);
		
		oos.writeBoolean(isInHome);
	}
	
	/**
	 * Reads fields back in Save's order, throwing StreamCorruptedException for an id that is not
	 * 16 bytes or a key that is not 8. Target id, name and tags are not stored, so they come back
	 * null, and the sequence restarts at 1.
	 */
	public static Pairing Load(ObjectInputStream ois) throws IOException, URISyntaxException
	{
		int len = ois.readInt();
		if(len != 16)
			throw new StreamCorruptedException("device Id len error");
		
		byte [] deviceId = new byte[len];
		ois.readFully(deviceId);
		
		len = ois.readInt();
		if(len != 8)
			throw new StreamCorruptedException("device key len error");
		
		byte [] deviceKey = new byte[len];
		ois.readFully(deviceKey);
		
		len = ois.readInt();	
		byte [] targetAddr = new byte[len];
		ois.readFully(targetAddr);
		// getByAddress accepts only 4- or 16-byte arrays and throws UnknownHostException for any
		// other length.
		InetAddress addr = InetAddress.getByAddress(targetAddr);
		int port = ois.readInt();
		InetSocketAddress targetIPAddr = new InetSocketAddress(addr, port);
		
		int encoding = ois.readInt();
		
		boolean isInHome = ois.readBoolean();
		return new Pairing( deviceId, deviceKey, targetIPAddr, encoding, isInHome);
	}
	
	/**
	 * Parses a pairing code made of two base-25 letter groups separated by Z, ignoring case. A
	 * null, empty or wrongly split code returns a PairInfo whose key and address are null.
	 */
	public static PairInfo DecodeInput(String pairingCode)
	{
		PairInfo pairInfo = new PairInfo();
		pairInfo.companionKey = null;
		pairInfo.targetIPAddr = null;
		if(pairingCode == null || pairingCode.equals(""))
			return pairInfo;
		
		String [] splitted = pairingCode.toUpperCase().split("Z");
		if(splitted.length != 2)
			return pairInfo;
		
		long addr = DecodeBase25(splitted[0]);
		long key = DecodeBase25(splitted[1]);
		
		//Decode key
		byte [] lowKey = new byte[8];
		// Only the low 32 bits of the decoded key are used, written twice to fill the 8-byte
		// companion key.
		CompanionUtils.CopyInt((int)key, lowKey, 0);
		CompanionUtils.CopyInt((int)key, lowKey, 4);
		pairInfo.companionKey = lowKey;
		
		//Decode address
		int port = (int)(addr & 0x0000ffff);
		byte [] tmpAddr = new byte[4];
		int ip = (int)(addr >> 16);
		CompanionUtils.CopyInt(ip,  tmpAddr, 0);
		try
		{
			pairInfo.targetIPAddr = new InetSocketAddress(InetAddress.getByAddress(tmpAddr), port);
		}
		catch(UnknownHostException ex)
		{
			pairInfo.targetIPAddr = null;
		}
		
		return pairInfo;
	}
	
	/**
	 * Reads letters A to Y as digits 0 to 24, most significant first, so "BC" is 1*25+2=27. Any
	 * other character is skipped without moving the place value, and a null or empty string gives
	 * 0.
	 */
	private static long DecodeBase25(String valStr)
	{
		long rval = 0;
		if(valStr == null || valStr.equals(""))
			return rval;
		
		long base = 1;		
		for(int i = valStr.length() - 1; i >= 0; i--)
        {
            char cur =valStr.charAt(i);
            if(cur >= 'A' && cur < 'Z')
            {
                int val = (int)cur - (int)'A';
                rval += (base * val);
                base *= 25;
            }
        }
		return rval;
	}
};
