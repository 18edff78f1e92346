/*
 * Static front end to the native perftrace library. A class initializer loads the library and
 * creates the single instance; Initialize opens tracing with a file name and Shutdown closes it.
 * StartEvent, EndEvent, WriteEvent and WriteString forward to the native calls only between
 * Initialize and Shutdown, and do nothing otherwise.
 */
package ericsson.tv.cloud.client.android;

import android.util.Log;

public class PerfTracer {

    private static final String      TAG        = "PerfTracer";
    private static PerfTracer        instance;
    /**
     * Becomes true only inside Initialize after instance was checked non-null, so the guarded
     * calls never dereference a null instance.
     */
    private static boolean           isReady;

    public static final int          PERFTRACE_START = 1;
    public static final int          PERFTRACE_STOP  = 2;

    public static enum PerfTrace_Events {
        PerfEvt_Unkown,
        PerfEvt_App,
        PerfEvt_Tune,
        PerfEvt_LicenseAcquire,
        PerfEvt_Bridge,
        PerfEvt_Session,
        PerfEvt_AppEvent,
        PerfEvt_MPLoadState,
        PerfEvt_MPPlayState,
        PerfEvt_WriteString,

        AppEvt_Play,
        AppEvt_Stop,
        AppEvt_Pause,
        AppEvt_SetSrc,
        DeviceType_iPad,
    };

    private native void PT_Initialize( String filename );
    private native void PT_Shutdown();
    private native void PT_StartEvent( int nEventType );
    private native void PT_EndEvent( int nEventType );
    private native void PT_WriteEvent( int nEventType, int data1, int data2 );
    private native void PT_WriteString( String writeStr, int len );

    public static void Initialize( String filename ) {
        if( !isReady && instance != null ) {
            instance.PT_Initialize( filename );
            isReady = true;
        }
    }

    public static void Shutdown() {
        if( isReady && instance != null ) {
            instance.PT_Shutdown();
            isReady = false;
        }
    }

    public static void StartEvent( int aType ) {
        if( isReady ) {
            instance.PT_StartEvent( aType );
        }
    }

    public static void EndEvent( int aType ) {
        if( isReady ) {
            instance.PT_EndEvent( aType );
        }
    }

    public static void WriteEvent( int aType, int aData1, int aData2 ) {
        if( isReady ) {
            instance.PT_WriteEvent( aType, aData1, aData2 );
        }
    }

    public static void WriteString( String writeStr ) {
        if( isReady ) {
            // Passes one more than the Java string length, so "abc" is sent with len 4.
            int len = writeStr.length() + 1;
            instance.PT_WriteString( writeStr, len );
        }
    }

    static {
        // If loading fails, the error is logged and instance stays null, so Initialize never sets
        // isReady and every tracing call stays a no-op.
        try {
            System.loadLibrary( "perftrace" );
            instance = new PerfTracer();
        } catch (UnsatisfiedLinkError e) {
            Log.v( TAG, "Not able to load library :" + e.toString() );
        }
    }

}
