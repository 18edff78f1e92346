package ericsson.tv.cloud.client.android;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {

    @Test
    public void aFailureWhileTheDownloaderInitsFailsTheStartInsteadOfEscapingIt() {
        MainActivity activity = Start.launch(null);
        // A controller whose handling of the engine's error throws.
        DownloadController controller = new DownloadController(activity, null) {
            @Override
            public boolean onError(StreamPlayer mp, int what, int extra, String errorMsg) {
                throw new IllegalStateException("error " + what);
            }
        };
        // A user must be set, or the start would not reach the engine.
        controller.setUserId("u1");
        // The engine refuses an empty owner in init; reporting it throws inside prepareAsync.
        assertFalse(controller.startDownload("m1", "", "http://127.0.0.1:9", null, "", null, null));
    }
}
