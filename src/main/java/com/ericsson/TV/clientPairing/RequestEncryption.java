/*
 * Encodes and signs the body of each outgoing request that carries an entity, using the Pairing
 * stored in the HTTP context under "Pairing". The body is replaced by the encoder's output and the
 * headers are set to match. The URI is rewritten to /companion with hash, cid, seq and enc query
 * parameters that let the box check the request. Requests without a body only gain an Accept
 * header.
 */
package com.ericsson.TV.clientPairing;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.HttpContext;

public class RequestEncryption implements HttpRequestInterceptor
{ 
	public void process( HttpRequest request, HttpContext context ) throws HttpException, IOException
	{
		request.addHeader( "Accept", "text/xml" );
		Pairing pairing = (Pairing)context.getAttribute( "Pairing" );

		if ( request instanceof HttpEntityEnclosingRequest )
		{
			HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest)request;
			HttpEntity entity = entityRequest.getEntity();

			// The content length is cast to int and passed to Encode along with the content
			// stream, which reads the original body.
			int inLen = (int)entity.getContentLength();
			byte [] outData = pairing.getEncoder().Encode(entity.getContent(), inLen);
			
			ByteArrayEntity encryptedEntity = new ByteArrayEntity( outData );
			encryptedEntity.setContentEncoding( "x-mediaroom-companion-encoding" );
			entityRequest.setEntity( encryptedEntity );

			// Content-Length is reset to the encoded size, which can differ from the original
			// body's.
			request.setHeader( "Content-Length", String.format( "%d", outData.length) );
			request.addHeader( encryptedEntity.getContentEncoding() );
			request.setHeader( "Content-Type", "application/x-www-form-urlencoded" );
			request.setHeader("Accept-Encoding", "gzip, deflate");

			// The sequence is taken once so the signature and the seq parameter carry the same
			// value. seq is written as eight uppercase hex digits, so 11 becomes 0000000B.
			int curSeq = pairing.getSequence();
			byte [] signature = pairing.getSignature(curSeq, outData.length);
			String hashString = CompanionUtils.bytesToHexString( signature, 16);			
			String cidString = CompanionUtils.BytesToGuidString( pairing.getTabletId() );
			String seqString = String.format("%08X", curSeq);
			String encodingString = "&enc=" + Integer.toString(pairing.getEncoding());
			
			// The rewritten URI keeps only the path and query. The cast requires the client to
			// pass a RequestWrapper to this interceptor.
			String query = "/companion" + "?" + "hash=" + hashString + "&" + "cid=" + cidString + "&" + "seq=" + seqString + encodingString;
			((RequestWrapper)request).setURI( URI.create( query ) );
			
		}
	}
}
