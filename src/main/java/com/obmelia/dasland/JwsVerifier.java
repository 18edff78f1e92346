/*
 * Checks a SafetyNet attestation result given as a JWS compact string. It validates the x5c
 * certificate chain against the device CA store and verifies an RS256 signature over header and
 * payload with the leaf certificate. It then stores the payload fields and compares the payload
 * nonce with the one set earlier. setRequestNonce must be called before verifyJws, since
 * verifyPayload reads requestNonce. Parsing and signature problems throw ParseException; a nonce
 * mismatch or false ctsProfileMatch returns false.
 */
package com.obmelia.dasland;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class JwsVerifier {

    private static final String TAG = "c";

    /**
     * Nonce sent with the attestation request; compared byte by byte with the nonce found in the
     * payload.
     */
    private byte[] requestNonce;

    private String jwsToken;
    private String apkPackageName;
    private byte[] apkCertificateDigest;
    private byte[] apkDigest;
    /**
     * These fields are filled from the decoded payload by verifyJws; of them, only payloadNonce
     * and ctsProfileMatch affect the returned result.
     */
    private byte[] payloadNonce;
    private String timestampMs;
    private boolean ctsProfileMatch;


    final void setRequestNonce(byte[] nonce) {
        this.requestNonce = nonce;
    }


    /**
     * Verifies the signature of a SafetyNet JWS result and checks its payload against the request nonce.
     */
    final boolean verifyJws(String jws) throws ParseException {
        this.jwsToken = jws;
        // split takes a regex, so the dot is escaped; "a.b.c" gives three segments. Trailing empty
        // strings are dropped, so "a.b." yields two segments and is rejected.
        String[] segments = jws.split("\\.");
        if (segments.length != 3) {
            throw new ParseException("Wrong number of jws segments", 0);
        } else {
            X509Certificate signingCertificate;
            String algorithm;
            try {
                // Flag 8 is Base64.URL_SAFE, the alphabet JWS segments are encoded with.
                String header = new String(Base64.decode(segments[0], 8), "UTF-8");
                JSONObject headerJson = new JSONObject(header);
                algorithm = headerJson.getString("alg");
                signingCertificate = parseCertificateChain(headerJson.getJSONArray("x5c"));
            } catch (ParseException e) {
                throw e;
            } catch (Exception e) {
                throw new ParseException("jws Header parsing failed", 0);
            }

            byte[] signatureBytes;
            String encodedHeader;
            String encodedPayload;
            try {
                signatureBytes = Base64.decode(segments[2], 8);
                encodedHeader = segments[0];
                encodedPayload = segments[1];

                try {
                    // Only RS256 is accepted, which matches the SHA256withRSA verifier created
                    // below.
                    if (algorithm == null || algorithm.compareTo("RS256") != 0) {
                        throw new ParseException("jws header parsing failed: Invalid signature algorithm.", 0);
                    }

                    // The signed input is the header and payload exactly as they appear in the
                    // token, not their decoded forms.
                    String signedContent = encodedHeader + "." + encodedPayload;
                    Signature signature = Signature.getInstance("SHA256withRSA");
                    signature.initVerify(signingCertificate);
                    signature.update(signedContent.getBytes("UTF-8"));
                    if (!signature.verify(signatureBytes)) {
                        throw new ParseException("Signature verification failed.", 0);
                    }
                } catch (Exception e) {
                    throw new ParseException("Signature verification failed.", 0);
                }
            } catch (ParseException e) {
                throw e;
            } catch (Exception e) {
                throw new ParseException("jws signature parsing failed", 0);
            }

            try {
                String payload = new String(Base64.decode(segments[1], 8), "UTF-8");
                JSONObject payloadJson = new JSONObject(payload);
                // The nonce value uses standard Base64 (flag 0), unlike the URL-safe segments.
                // Each getString or getBoolean throws on a missing key, which becomes a payload
                // parsing failure.
                this.payloadNonce = Base64.decode(payloadJson.getString("nonce"), 0);
                this.timestampMs = payloadJson.getString("timestampMs");
                this.apkPackageName = payloadJson.getString("apkPackageName");
                this.apkCertificateDigest = Base64.decode(payloadJson.getString("apkCertificateDigestSha256"), 0);
                this.apkDigest = Base64.decode(payloadJson.getString("apkDigestSha256"), 0);
                this.ctsProfileMatch = payloadJson.getBoolean("ctsProfileMatch");
            } catch (Exception e) {
                throw new ParseException("jws payload parsing failed", 0);
            }

            return this.verifyPayload();
        }
    }

    /**
     * Decodes each x5c entry into an X509Certificate and rejects any that is outside its validity
     * period. It then validates the whole path with PKIX against AndroidCAStore, with revocation
     * checking off. It returns the first certificate only if it lists attest.android.com as a DNS
     * subject alternative name. A null or empty array fails at once.
     */
    private static X509Certificate parseCertificateChain(JSONArray chain) throws ParseException {
        if (chain != null && chain.length() > 0) {
            LinkedList certificates = new LinkedList();

            X509Certificate leafCertificate;
            Collection alternativeNames;
            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");

                int i;
                for (i = 0; i < chain.length(); ++i) {
                    byte[] encoded = Base64.decode(chain.getString(i), 0);
                    X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
                    certificate.checkValidity();
                    certificates.add(certificate);
                }

                CertPath path = factory.generateCertPath(certificates);
                KeyStore trustStore = KeyStore.getInstance("AndroidCAStore");
                trustStore.load(null);
                PKIXBuilderParameters parameters = new PKIXBuilderParameters(trustStore, new X509CertSelector());
                parameters.setRevocationEnabled(false);
                CertPathValidator.getInstance("PKIX").validate(path, parameters);
                // The first entry is taken as the leaf whose key verifies the token signature.
                leafCertificate = (X509Certificate) certificates.getFirst();
                alternativeNames = ((X509Certificate) certificates.getFirst()).getSubjectAlternativeNames();
            } catch (Exception e) {
                throw new ParseException("Certificate chain validation failed.", 0);
            }

            boolean hostMatches = false;
            if (alternativeNames != null) {
                Iterator iterator = alternativeNames.iterator();

                while (iterator.hasNext()) {
                    // Each entry is a two-element list of an Integer name type and its value.
                    List alternativeName = (List) iterator.next();
                    // entry type 2 is a dNSName
                    if (alternativeName.size() == 2 && ((Integer) alternativeName.get(0)).intValue() == 2
                            && "attest.android.com".equals(alternativeName.get(1))) {
                        hostMatches = true;
                        break;
                    }
                }
            }

            if (!hostMatches) {
                throw new ParseException("Unable to validate sender certificate DNS name.", 0);
            } else {
                return leafCertificate;
            }
        } else {
            throw new ParseException("No certificate chain found.", 0);
        }
    }


    private boolean verifyPayload() {
        boolean noncesMatch = false;
        int i;
        if (this.payloadNonce.length == this.requestNonce.length) {
            // The loop stops at the first differing byte, so reaching the end means every byte
            // matched. For [1,2,3] against [1,2,4], it stops at i = 2 and the nonces do not match.
            // The length check first keeps the index inside requestNonce.
            for (i = 0; i < this.payloadNonce.length && this.payloadNonce[i] == this.requestNonce[i]; ++i) {
            }

            if (i == this.payloadNonce.length) {
                noncesMatch = true;
            }
        }

        return noncesMatch && this.ctsProfileMatch;
    }
}
