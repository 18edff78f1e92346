/*
 * Sends provisioning requests through EntitlementRequestHandler and a
 * NativeEntitlementHandoffDelegate to a local LicenceServer. One handler covers three cases in
 * order: valid data returns the certificate bytes, empty data is refused and gives null, and after
 * transport.shutdown the request is cancelled and gives null. The server is stopped in finally
 * even when an assertion fails.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaDrm;

import com.ericsson.MediaFirstUC.player.telvinex.WidevineEntitlementHandoffDelegateImpl;
import com.obmelia.drm.agent.downloadable.custodian.android.LicenceServer;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeEntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.DRMCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class EntitlementRequestHandlerTest {

    @Test
    public void provisioningAnswersTheServersCertificateAndNothingWhenTheRequestFailsOrIsCancelled() throws Exception {
        LicenceServer server = new LicenceServer();
        try {
            NativeEntitlementHandoffDelegate transport = new NativeEntitlementHandoffDelegate(null);
            // The handoff delegate is set before any request, because the handler sends its
            // requests through this transport.
            transport.setWidevineEntitlementHandoffDelegate(new WidevineEntitlementHandoffDelegateImpl());
            EntitlementRequestHandler handler = new EntitlementRequestHandler(transport, null);
            byte[] certificate = handler.requestProvisioning(DRMCapabilities.widevineUuid, provisioning(server, "device1"));
            // ISO_8859_1 maps each byte to one char, so the comparison is byte-exact.
            assertEquals("certificate for device1", new String(certificate, StandardCharsets.ISO_8859_1));
            // The server refuses a request without its signed data (IO_ERROR).
            assertNull(handler.requestProvisioning(DRMCapabilities.widevineUuid, provisioning(server, "")));
            // After shutdown the request is cancelled (OPERATION_CANCELLED).
            transport.shutdown();
            // Shutdown comes last, because it ends the transport for every later request on this
            // handler.
            assertNull(handler.requestProvisioning(DRMCapabilities.widevineUuid, provisioning(server, "device1")));
        } finally {
            server.stop();
        }
    }

    /** The device's provisioning request, as MediaDrm makes it, for the licence server. */
    private static MediaDrm.ProvisionRequest provisioning(LicenceServer server, String data) {
        // ProvisionRequest is built by reflection and its private mData and mDefaultUrl fields are
        // set directly, in place of the request MediaDrm would create.
        MediaDrm.ProvisionRequest request = ReflectionHelpers.callConstructor(MediaDrm.ProvisionRequest.class);
        ReflectionHelpers.setField(request, "mData", data.getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setField(request, "mDefaultUrl", server.url("/provisioning?key=k1"));
        return request;
    }
}
