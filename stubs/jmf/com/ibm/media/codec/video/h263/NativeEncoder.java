/*
 * Stand-in for JMF's H.263 encoder from its native performance pack, which the JMF jar on Maven
 * Central lacks. It declares that plug-in's formats (YUV in, H.263 and H.263 RTP out) so that
 * Setup -u can register it again; it does no encoding, and open refuses.
 */
package com.ibm.media.codec.video.h263;

import javax.media.Format;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

import stubs.NativePackCodec;

public class NativeEncoder extends NativePackCodec {

	public NativeEncoder() {
		super(new Format[] { new YUVFormat() },
				new Format[] { new VideoFormat(VideoFormat.H263), new VideoFormat(VideoFormat.H263_RTP) });
	}

	public String getName() {
		return "H.263 Encoder (native performance pack, not present)";
	}
}
