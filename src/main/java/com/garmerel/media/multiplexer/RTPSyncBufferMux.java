/*
 * The RTP multiplexer (content raw.rtp) that Setup registers in place of JMF's. Like JMF's, it
 * hands each track's buffers on in step with the clock and accepts the RTP formats that JMF's RTP
 * session manager knows; it also accepts the pack's own RTP formats, which
 * com.garmerel.media.rtp.RTPSessionMgr maps to payload types when a session is initialized, often
 * only after the Processor has chosen its multiplexer.
 */
package com.garmerel.media.multiplexer;

import com.garmerel.media.format.VideoFormat;
import com.sun.media.multiplexer.RawSyncBufferMux;

import javax.media.Format;
import javax.media.protocol.ContentDescriptor;

public class RTPSyncBufferMux extends RawSyncBufferMux {

	/**
	 * The formats that RTPSessionMgr adds.
	 */
	private static final Format[] packFormats = new Format[] {
		new VideoFormat(VideoFormat.GE_RTP),
		new VideoFormat(VideoFormat._3GPP_RTP),
		new VideoFormat(VideoFormat.H263P_RTP),
		new VideoFormat(VideoFormat.MPEG4_RTP),
		new VideoFormat(VideoFormat.MP4V_ES_RTP),
		new VideoFormat(VideoFormat.MPEG_PS_RTP),
		new VideoFormat(VideoFormat.H264_RTP) };

	public RTPSyncBufferMux() {
		super();
		supported = new ContentDescriptor[] { new ContentDescriptor(ContentDescriptor.RAW_RTP) };
		monoIncrTime = true;
	}

	public String getName() {
		return "RTP Sync Buffer Multiplexer";
	}

	/**
	 * Returns null for a format that is neither JMF's RTP format nor the pack's.
	 */
	public Format setInputFormat(Format format, int trackID) {
		if (!com.sun.media.rtp.RTPSessionMgr.formatSupported(format) && matches(format, packFormats) == null) {
			return null;
		}
		return super.setInputFormat(format, trackID);
	}
}
