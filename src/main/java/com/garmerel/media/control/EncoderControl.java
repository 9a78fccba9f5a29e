/*
 * Encoder settings of a codec: quality bounds, frame rate, rate control and quantization options,
 * and the stream parameters, extra data, frame count and refresh requests.
 */
package com.garmerel.media.control;

import javax.media.Control;

/**
 * Every setter returns a value of its own type and has a matching getter; the four quantization
 * options after complexity also have an is...Supported query to ask before setting them.
 */
public interface EncoderControl extends Control {
    public String getParameters();
    public byte[] getExtraData(String name);
    public long getFrameNumber();
    /**
     * fastUpdatePicture asks for a whole picture, while fastUpdateMB narrows the request by a GOB
     * and an MB argument; each returns a boolean.
     */
    public boolean fastUpdatePicture();
    public boolean fastUpdateMB(int GOB, int MB);
    /**
     * The quality bounds and complexity are floats, while rate control options such as bit rate
     * shaping and CPU load management are boolean switches.
     */
    public float setMinQuality(float q);
    public float getMinQuality();
    public float setMaxQuality(float q);
    public float getMaxQuality();
    public boolean setBitRateShaping(boolean b);
    public boolean getBitRateShaping();
    public float setMinFrameRate(float fps);
    public float getMinFrameRate();
    public boolean setCpuLoadMgt(boolean b);
    public boolean getCpuLoadMgt();
    public boolean setErrorResilience(boolean b);
    public boolean getErrorResilience();
    public boolean setKeyFrameIncremental(boolean b);
    public boolean getKeyFrameIncremental();
    public boolean setCompatibility(boolean b);
    public boolean getCompatibility();
    public float setComplexity(float q);
    public float getComplexity();
    public boolean isAdaptiveQuantizationSupported();
    public boolean setAdaptiveQuantization(boolean b);
    public boolean getAdaptiveQuantization();
    public boolean isTrellisQuantizationSupported();
    public boolean setTrellisQuantization(boolean b);
    public boolean getTrellisQuantization();
    public boolean isRateDistortionQPSupported();
    public boolean setRateDistortionQP(boolean b);
    public boolean getRateDistortionQP();
    public boolean isRateDistortionCBPSupported();
    public boolean setRateDistortionCBP(boolean b);
    public boolean getRateDistortionCBP();
}
