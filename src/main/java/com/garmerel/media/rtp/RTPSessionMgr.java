/*
 * Extends the JMF RTP session manager so that, after base initialization succeeds, seven extra
 * video encodings are mapped to dynamic payload types 101 and 110 through 115. It builds plain JMF
 * VideoFormat objects from strings equal to the RTP constants in
 * com.garmerel.media.format.VideoFormat.
 */
package com.garmerel.media.rtp;

import javax.media.format.VideoFormat;
import javax.media.rtp.InvalidSessionAddressException;
import javax.media.rtp.SessionAddress;

/**
* RTP session manager that registers additional video payload formats.
 */
public class RTPSessionMgr extends com.sun.media.rtp.RTPSessionMgr {

	/**
	 * Provide custom RTP formats.
	 */
	public void initialize( SessionAddress sessAddr) throws InvalidSessionAddressException {
		try {
			// If base initialization throws, the exception is rethrown before any format is added.
			super.initialize( sessAddr);
			
			// define any custom or re-defined RTP formats..
			addFormat(new VideoFormat("ge/rtp"), 101);
			addFormat(new VideoFormat("3gpp/rtp"), 110);
			addFormat(new VideoFormat("h26+/rtp"), 111);
			addFormat(new VideoFormat("mp41/rtp"), 112);
			addFormat(new VideoFormat("mp4v-es/rtp"), 113);
			addFormat(new VideoFormat("mpeg-ps/rtp"), 114);
			addFormat(new VideoFormat("h264/rtp"), 115);
		} catch (InvalidSessionAddressException isae) {
			throw isae;
		}
	}
}
