/*
 * Frames and parses a type-length-value byte format and gives the recognizer small Gson helpers.
 * Each frame is a 4-byte big-endian type, a 4-byte length and then the payload. The upload helpers
 * call encode with fixed type codes, and decode splits a buffer into Result entries by calling
 * decodeOne in a loop.
 */
package com.ericsson.MediaFirstUC.voice;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class CHNVoiceUtil {
	private static final String TAG = "CHNVoiceUtil";
	
    /**
     * decodeOne fills type, result and byteEnd; byteBegin is left at 0.
     */
    public static class Result {
        String result; // result 当前字符串结果
        int type; // 数据类型。
        int byteBegin;  // 在bytes中的起始位置，byte[byteBegin,byteEnd)。
        int byteEnd;
        
        public String toString(){
            return "type:" + Integer.toHexString(type) + " ; str :"+ result;
        }
    }
   
    // type 和 length 占的字节数。
    public static final int DATA_TYPE_SIZE = 4;
    public static final int DATA_LENGTH_SIZE = 4;
    public static final int TYPE_UPLOAD_PARAM = 0x10;
    public static final int TYPE_UPLOAD_DATA = 0x11;
    public static final int TYPE_UPLOAD_FINISH = 0x12;
    public static final int TYPE_DOWNLOAD_RESULT = 0x50;
    public static final int TYPE_DOWNLOAD_FINISH = 0x51;
 

	/**
	 * A dataLen of -1 makes encode use the whole array; getBytes uses the default charset.
	 */
	public static byte[] paramUpload(String param) {
        return encode(TYPE_UPLOAD_PARAM, param.getBytes(), -1);
    }

    public static byte[] dataUpload(byte[] bytes, int length) {
        return encode(TYPE_UPLOAD_DATA, bytes, length);
    }
    
    public static byte[] dataFinish() {
        // Gives an 8-byte frame with length 0 and no payload.
        return encode(TYPE_UPLOAD_FINISH, new byte[0], 0);
    }

    /**
     * For example encode(0x11, data, 3) returns 11 bytes: 00 00 00 11, 00 00 00 03, then
     * data[0..2]; a negative dataLen means data.length.
     */
    public static byte[] encode(int type, byte[] data, int dataLen) {
        if (dataLen < 0) {
            dataLen = data.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(dataLen + DATA_TYPE_SIZE + DATA_LENGTH_SIZE);
        // The IntBuffer view writes type at byte 0 and length at byte 4 without moving the
        // ByteBuffer's own position, so the position is set by hand before the payload goes in.
        IntBuffer ib = buffer.asIntBuffer();
        ib.put(type).put(dataLen);
        ((Buffer) buffer).position(DATA_TYPE_SIZE + DATA_LENGTH_SIZE);
        buffer.put(data, 0, dataLen);
        ((Buffer) buffer).position(0);
        // array() returns the whole backing array whatever the position is.
        return buffer.array();
    }
    
    public static ArrayList<Result> decode(byte[] data) {
        // Fewer than 8 bytes throws, while an empty tail after full frames just ends the loop.
        if (data.length < DATA_TYPE_SIZE + DATA_LENGTH_SIZE) {
            throw new RuntimeException("bytes length is :" + data.length);
        }
        ArrayList<Result> alr = new ArrayList<Result>();
        int index = 0;
        // Ends when fewer than 8 bytes remain; leftover bytes are ignored.
        while (true) {
        	Result result = decodeOne(data, index);
            if (result != null) {
                index = result.byteEnd;
                alr.add(result);
            } else {
                break;
            }
        }
        return alr;
    }
    
    private static Result decodeOne(byte[] data, int offset) {
        int dataLen = data.length - offset;
        if (dataLen < DATA_TYPE_SIZE + DATA_LENGTH_SIZE) { // 当前字符串解析不了了。
            return null;
        }
        ByteBuffer bb = ByteBuffer.wrap(data, offset, DATA_TYPE_SIZE);
        // ByteBuffer 默认是大字节序，但是定义IntBuffer的时候没有，所以这里要设置否则不同字节序的设备无法解析。
        IntBuffer ib = bb.order(ByteOrder.BIG_ENDIAN).asIntBuffer();
        offset += DATA_TYPE_SIZE;
        int type = ib.get();
        bb = ByteBuffer.wrap(data, offset, DATA_LENGTH_SIZE);
        ib = bb.order(ByteOrder.BIG_ENDIAN).asIntBuffer();
        int length = ib.get();
        offset += DATA_LENGTH_SIZE;
        String str = null;
        // A length of 0 leaves the result string null.
        if (length > 0) {
            str = new String(data, offset, length);
        }
        // For example a frame at offset 0 with length 5 ends at 13. A length longer than the bytes
        // left makes the String constructor above throw IndexOutOfBoundsException.
        offset += length;
        Result result = new Result();
        result.type = type;
        result.byteEnd = offset;
        result.result = str;
        return result;
    }
    
    /**
     * Produces JSON such as {"ui_literal":"text"}.
     */
    public static String makeUIJsonString(String uiContent) {
    	JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("ui_literal", uiContent);
		Gson gson = new Gson();
		return gson.toJson(jsonObject);
    }
    
    /**
     * Returns null and logs the reason when the object is null or has no member with that name.
     */
    public static JsonElement getJsonElement(JsonObject jsonObject, String name) {
    	if(jsonObject != null) {
    		if(jsonObject.has(name)) {
    			return jsonObject.get(name);
    		} else {
    			Log.d(TAG, "No such element [" + name + "] in jsonObject " + jsonObject);
    			return null;
    		}
    	} else {
			Log.d(TAG, "Invalid JsonObject param");
			return null;
		}
    }
}
