/*
 * Stand-in for JMF's H.263 decoder from its native performance pack, which the JMF jar on Maven
 * Central lacks. It declares that plug-in's formats (H.263 in, YUV out) so that Setup -u can
 * register it again; it does no decoding, and open refuses, so JMF goes on to its other codecs.
 */
package com.sun.media.codec.video.vh263;

import javax.media.Format;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

import stubs.NativePackCodec;

public class NativeDecoder extends NativePackCodec {

	public NativeDecoder() {
		super(new Format[] { new VideoFormat(VideoFormat.H263) }, new Format[] { new YUVFormat() });
	}

	public String getName() {
		return "H.263 Decoder (native performance pack, not present)";
	}
}
