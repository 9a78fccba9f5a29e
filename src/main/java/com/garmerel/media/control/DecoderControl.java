/*
 * Decoder settings and counters of a codec: the picture adjustments, error resilience and
 * compatibility, and the SDP parameters and extra data that configure it.
 */
package com.garmerel.media.control;

import javax.media.Control;

public interface DecoderControl extends Control {
    public boolean setParameters(String parameters);
    public boolean setExtraData(byte[] extraData, int offset, int length);
    public long getSequenceNumber();
    public long getFrameNumber();
    public long getTimestamp();
    public long getLastKeyFrameNumber();
    public boolean getLostPacket();
    public boolean getLostPicture();
    public boolean setErrorResilience(boolean newErrorResilience);
    public boolean getErrorResilience();
    public boolean setCompatibility(boolean newCompatibility);
    public boolean getCompatibility();
    public float setBrightness(float newBrightness);
    public float getBrightness();
    public float setContrast(float newContrast);
    public float getContrast();
    public float setSaturation(float newSaturation);
    public float getSaturation();
    public float setGamma(float newGamma);
    public float getGamma();
}
