/*
 * Stand-in for JMF's H.263 decoder from its native performance pack, which the JMF jar on Maven
 * Central lacks. It declares that plug-in's formats (H.263 in, YUV out) so that Setup -u can
 * register it again; it does no decoding, and open refuses, so JMF goes on to its other codecs.
 */
package com.sun.media.codec.video.vh263;

import com.sun.media.BasicCodec;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

public class NativeDecoder extends BasicCodec {

	public NativeDecoder() {
		inputFormats = new Format[] { new VideoFormat(VideoFormat.H263) };
		outputFormats = new Format[] { new YUVFormat() };
	}

	public String getName() {
		return "H.263 Decoder (native performance pack, not present)";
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
