/*
 * Loads the stlport_shared and nativeTest libraries and initialises test commands when
 * constructed. Callers then wait for a command handle, read its type, name, string and key values,
 * set return values and mark it completed.
 */
package ericsson.tv.cloud.client.android;

public class NativeTest {
	public NativeTest() {
		System.loadLibrary("stlport_shared");
		System.loadLibrary("nativeTest");
		InitTestCommands();
		
	}
	private native int InitTestCommands();
	public native long WaitForNextCommand();
	public native int GetCommandType(long nativePtrCommand);
	public native void CompletedCommand(long nativePtrCommand);
	public native String GetCommandName(long nativePtrCommand);
	public native String GetCommandString(long nativePtrCommand);
	public native String GetValueForKey(long nativePtrCommand, String key);
	public native void SetReturnValueForKey(long nativePtrCommand, String key, String value);
	
	
	
}
