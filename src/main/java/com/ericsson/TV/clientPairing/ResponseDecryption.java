/*
 * Checks and decodes responses whose body uses the companion content encoding and carries a
 * signature header, using the Pairing from the HTTP context. The signature is verified against the
 * body length before the body is read. On success, the decoded bytes replace the entity and the
 * original content type is kept. Any other response passes through unchanged.
 */
package com.ericsson.TV.clientPairing;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HttpContext;

public class ResponseDecryption implements HttpResponseInterceptor
{
	/**
	 * The header holds hex. Its first four bytes are read as the sequence and the next four as the
	 * length. The length must equal the received body length, and the signature recomputed from
	 * those two values must equal the whole decoded header.
	 */
	private boolean verifySignature(Header header, Pairing pairing, int len)
	{
		String hashStr = header.getValue();
		if(hashStr != null)
		{
			byte [] hashData = CompanionUtils.hexStringToBytes(hashStr);
			int seq = CompanionUtils.ReadInt(hashData,  0);
			int length = CompanionUtils.ReadInt(hashData,  4);
			if(length != len)
				return false;
			byte [] signature = pairing.getSignature(seq, length);
			if(Arrays.equals(hashData, signature))
			{
				// Adopting the box's sequence means the next request continues from it: after seq
				// 8, the next getSequence returns 11.
				pairing.InitSequence(seq);
				return true;
			}
		}
		return false;
	}
	
	public void process(HttpResponse response, HttpContext context) throws HttpException, IOException 
	{
		Pairing pairing = (Pairing)context.getAttribute( "Pairing" );
		HttpEntity entity = response.getEntity();
		 
		if(entity != null) 
		{
			Header contentEncoding = entity.getContentEncoding();
			if(contentEncoding!=null && contentEncoding.getValue().equals("x-mediaroom-companion-encoding")) 
			{
				Header signaturHeader = response.getFirstHeader("x-mediaroom-companion-signature");
				if(signaturHeader != null)
				{
					int inLen = (int)entity.getContentLength();
					
					// A failed check throws before the body is decoded, so the entity is never
					// replaced with decoded content.
					if(!verifySignature(signaturHeader, pairing, inLen))
					{
						throw new HttpException("Failed to verify signature");
					}
					InputStream in = entity.getContent();
				
					byte [] outData = pairing.getEncoder().Decode(in, inLen);
					ByteArrayEntity decodedEntity = new ByteArrayEntity(outData);
					decodedEntity.setContentType(entity.getContentType());
					response.setEntity(decodedEntity);

				}
			}
		}
	}	
}
