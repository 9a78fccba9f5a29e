/*
 * Stand-in for JMF's H.263 encoder from its native performance pack, which the JMF jar on Maven
 * Central lacks. It declares that plug-in's formats (YUV in, H.263 and H.263 RTP out) so that
 * Setup -u can register it again; it does no encoding, and open refuses.
 */
package com.ibm.media.codec.video.h263;

import com.sun.media.BasicCodec;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

public class NativeEncoder extends BasicCodec {

	public NativeEncoder() {
		inputFormats = new Format[] { new YUVFormat() };
		outputFormats = new Format[] { new VideoFormat(VideoFormat.H263), new VideoFormat(VideoFormat.H263_RTP) };
	}

	public String getName() {
		return "H.263 Encoder (native performance pack, not present)";
	}

	public Format[] getSupportedOutputFormats(Format in) {
		if (in != null && matches(in, inputFormats) == null)
			return new Format[0];
		return outputFormats;
	}

	public void open() throws ResourceUnavailableException {
		throw new ResourceUnavailableException("JMF's native performance pack is not present");
	}

	public int process(Buffer in, Buffer out) {
		return BUFFER_PROCESSED_FAILED;
	}
}
