/*
 * Stand-in for JMF's MPEG-1 video decoder. The JMF jar on Maven Central holds that class, but it
 * loads the native libraries jmutil and jmmpegv of JMF's native performance pack when it loads,
 * and fails without them. On the commands' classpath this stand-in comes before the jar: it
 * declares the same formats (MPEG video in, YUV out) so that Setup -u can register it again; it
 * does no decoding, and open refuses, as JMF's does when its library is missing.
 */
package com.ibm.media.codec.video.mpeg;

import com.sun.media.BasicCodec;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

public class MpegVideo extends BasicCodec {

	public MpegVideo() {
		inputFormats = new Format[] { new VideoFormat(VideoFormat.MPEG) };
		outputFormats = new Format[] { new YUVFormat() };
	}

	public String getName() {
		return "MPEG-1 Video Decoder (native performance pack, not present)";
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
