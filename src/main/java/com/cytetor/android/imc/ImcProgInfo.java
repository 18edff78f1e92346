/*
 * Holds one program's pid, uid, name, start-time string and integer duration, all set by the
 * constructor and left public and mutable.
 */
package com.cytetor.android.imc;

public class ImcProgInfo {
    public int duration;
    public String pid = null;
    public String mUid = null;
    public String name = null;
    public String startTime = null;

    public ImcProgInfo(String pid, String uid, String name, String startTime, int duration) {
        this.pid = pid;
        this.mUid = uid;
        this.name = name;
        this.startTime = startTime;
        this.duration = duration;
    }
}
