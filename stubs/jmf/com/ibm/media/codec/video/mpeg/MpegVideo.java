/*
 * Stand-in for JMF's MPEG-1 video decoder. The JMF jar on Maven Central holds that class, but it
 * loads the native libraries jmutil and jmmpegv of JMF's native performance pack when it loads,
 * and fails without them. On the commands' classpath this stand-in comes before the jar: it
 * declares the same formats (MPEG video in, YUV out) so that Setup -u can register it again; it
 * does no decoding, and open refuses, as JMF's does when its library is missing.
 */
package com.ibm.media.codec.video.mpeg;

import javax.media.Format;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

import stubs.NativePackCodec;

public class MpegVideo extends NativePackCodec {

	public MpegVideo() {
		super(new Format[] { new VideoFormat(VideoFormat.MPEG) }, new Format[] { new YUVFormat() });
	}

	public String getName() {
		return "MPEG-1 Video Decoder (native performance pack, not present)";
	}
}
