/*
 * Extends the JMF video format with extra encoding names for MPEG-1, MPEG-2, H.264, H.263+ and
 * MPEG-4, and for several RTP payload variants. The constants are plain encoding strings, and both
 * constructors pass their arguments unchanged to the base class.
 */
package com.garmerel.media.format;

import java.awt.Dimension;

/**
 * Identifies a video stream.  Includes additional format types.
 */
public class VideoFormat extends  javax.media.format.VideoFormat {

    public static final String MPEG1 = "mp1";
    public static final String MPEG2 = "mp2";
    public static final String H264 = "h264";
    public static final String H263P = "h26+";
    public static final String MPEG4 = "mp41";
    // following are RTP-specific types
    public static final String MPEG_PS_RTP = "mpeg-ps/rtp"; // MPEG-1 & MPEG-2 video over RTP
    public static final String MP4V_ES_RTP = "mp4v-es/rtp"; // MPEG-4 video over RTP
    public static final String _3GPP_RTP = "3gpp/rtp";	// Format identifier for 3GPP video
    /**
     * These RTP names add "/rtp" to the matching base encodings. They are the same strings
     * RTPSessionMgr maps to payload types.
     */
    public static final String MPEG4_RTP = "mp41/rtp";
    public static final String H263P_RTP = "h26+/rtp";
    public static final String H264_RTP = "h264/rtp";  
    public static final String GE_RTP = "ge/rtp"; 
    
    /**
     * Encoding-only form; size, data type and frame rate are left to the base class defaults.
     */
    public VideoFormat(String encoding) {
		super(encoding);
	}
	
	public VideoFormat(String encoding, Dimension size, int maxDataLength, Class dataType, float frameRate) {
		super(encoding, size, maxDataLength, dataType, frameRate);
	}

}
