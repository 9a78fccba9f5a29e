/*
 * MPEG-4 encoder settings: profile, level and the coding tools in use.
 */
package com.garmerel.media.control;

import javax.media.Control;

/**
 * Profile and level are int settings, each set alone; the four coding tools, from four motion
 * vectors to MPEG quantization, are boolean switches, and each setter returns a value of its
 * getter's type.
 */
public interface Mpeg4Control extends Control {
    public int setProfile(int profile);
    public int getProfile();
    public int setLevel(int level);
    public int getLevel();
    public boolean set4MotionVectors(boolean fourMotionVectors);
    public boolean get4MotionVectors();
    public boolean setPBFrames(boolean pbFrames);
    public boolean getPBFrames();
    public boolean setQuarterPel(boolean quarterPel);
    public boolean getQuarterPel();
    public boolean setMpegQuantization(boolean mpegQuantization);
    public boolean getMpegQuantization();
}
