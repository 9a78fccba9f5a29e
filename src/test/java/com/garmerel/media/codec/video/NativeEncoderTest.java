/*
 * Checks NativeEncoder both inside a JMF Processor and when called directly. roundTrip places the
 * encoder ahead of the decoder in the codec list and has a Processor decode one clip and re-encode
 * it to the named encoding. It then feeds the coded buffers to a fresh NativeDecoder from
 * NativeDecoderRtpTest and compares the last picture with the clip's colours.
 * rtpPacketsAndControls calls process by hand on a fixed noise picture. It checks packet size, RTP
 * marker bits and picture error, and the effect of the quality and fast-update settings of the
 * EncoderControl.
 */
package com.garmerel.media.codec.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.Control;
import javax.media.Format;
import javax.media.PlugIn;
import javax.media.PlugInManager;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

import org.junit.BeforeClass;
import org.junit.Test;

import com.garmerel.media.control.EncoderControl;

/**
 * Encodes small clips through a JMF Processor with the pack's decoder and encoder registered
 * first, as Setup -i leaves them, and decodes the output with NativeDecoder.
 */
public class NativeEncoderTest {

	@BeforeClass
	public static void register() {
		// The decoder is registered first, so the encoder, moved to index 0 next, ends up ahead of
		// it.
		NativeDecoderTest.register();
		NativeEncoder e = new NativeEncoder();
		String name = NativeEncoder.class.getName();
		PlugInManager.addPlugIn(name, e.getSupportedInputFormats(), e.getSupportedOutputFormats(null), PlugInManager.CODEC);
		Vector codecs = PlugInManager.getPlugInList(null, null, PlugInManager.CODEC);
		codecs.remove(name);
		codecs.add(0, name);
		PlugInManager.setPlugInList(codecs, PlugInManager.CODEC);
	}

	/** Encodes a clip of another family to the encoding and decodes the result back. */
	static void roundTrip(String encoding) throws Exception {
		// Encodings starting with mp4 are made from the H.263 clip and the others from the MPEG-4
		// clip, so each comes from a clip of another family.
		List<Buffer> coded = NativeDecoderTest.decode(encoding.startsWith("mp4") ? "h263.mov" : "mp41.avi", new VideoFormat(encoding));
		assertEquals(encoding, coded.get(0).getFormat().getEncoding().toLowerCase());
		// The first coded buffer must be a key frame for the decoder to start from it.
		assertTrue((coded.get(0).getFlags() & Buffer.FLAG_KEY_FRAME) != 0);
		NativeDecoder d = NativeDecoderRtpTest.open(encoding);
		List<int[]> pictures = NativeDecoderRtpTest.feed(d, coded);
		d.close();
		// One picture is expected for every coded buffer fed in.
		assertEquals(coded.size(), pictures.size());
		int[] last = pictures.get(pictures.size() - 1);
		NativeDecoderTest.assertClose(0xfe0000, last[70 * 176 + 40] & 0xffffff);
		NativeDecoderTest.assertClose(0x0000fe, last[70 * 176 + 130] & 0xffffff);
	}

	@Test
	public void h263() throws Exception {
		roundTrip("h263");
	}

	@Test
	public void h263PlusRtp() throws Exception {
		roundTrip("h26+/rtp");
	}

	@Test
	public void mpeg4() throws Exception {
		roundTrip("mp41");
	}

	/** Grey 2x2 blocks of random level: much detail and no colour. */
	static int[] noise() {
		// Seed 1 gives the same picture on every run.
		Random random = new Random(1);
		int[] picture = new int[176 * 144];
		for (int i = 0; i < picture.length; i++) {
			// x and y are rounded down to even: for i = 177 (x 1, y 1) both become 0, so that
			// pixel copies picture[0].
			int x = i % 176 / 2 * 2, y = i / 176 / 2 * 2;
			// Only the top-left pixel of each block draws a level, multiplied by 0x010101 to set
			// red, green and blue alike. The other three copy it, and since it always lies at a
			// lower index it is already filled.
			picture[i] = i == y * 176 + x ? random.nextInt(256) * 0x010101 : picture[y * 176 + x];
		}
		return picture;
	}

	/** Calls process as JMF does until the frame is handed out, and returns the packets. */
	static List<Buffer> encode(NativeEncoder e, int[] picture, int frame) {
		Buffer in = new Buffer();
		in.setData(picture);
		in.setLength(picture.length);
		// Frames are 100,000,000 ns apart, or 0.1 s, matching the 10 fps of the input format used
		// below.
		in.setTimeStamp(frame * 100000000L);
		List<Buffer> packets = new ArrayList<Buffer>();
		int result;
		do {
			Buffer out = new Buffer();
			// While the result carries INPUT_BUFFER_NOT_CONSUMED, the same input is passed again
			// to get the frame's next packet in a fresh buffer.
			result = e.process(in, out);
			// Sequence numbers frame * 1000 + index keep a later frame's packets after an earlier
			// frame's, as long as a frame has fewer than 1000 packets.
			out.setSequenceNumber(frame * 1000 + packets.size());
			packets.add(out);
		} while ((result & PlugIn.INPUT_BUFFER_NOT_CONSUMED) != 0);
		return packets;
	}

	static int bytes(List<Buffer> packets) {
		int n = 0;
		for (Buffer b : packets)
			n += b.getLength();
		return n;
	}

	@Test
	public void rtpPacketsAndControls() throws Exception {
		Dimension size = new Dimension(176, 144);
		NativeEncoder e = new NativeEncoder();
		// The input is 176x144 ints at 10 fps, 32-bit with red high, pixel stride 1, line stride
		// 176, not flipped.
		e.setInputFormat(new RGBFormat(size, 176 * 144, Format.intArray, 10f, 32, 0xff0000, 0xff00, 0xff, 1, 176, Format.FALSE, Format.NOT_SPECIFIED));
		assertTrue(e.setOutputFormat(new VideoFormat("mp4v-es/rtp")) != null);
		// Relies on the encoder's fourth control being its EncoderControl.
		EncoderControl control = (EncoderControl) e.getControls()[3];
		control.setMaxQuality(1f);
		e.open();
		int[] source = noise();
		List<Buffer> packets = encode(e, source, 0);
		// fine holds the byte count of frame 0 at full quality, for comparison after the quality
		// is lowered.
		int fine = bytes(packets);
		packets.addAll(encode(e, source, 1));
		assertTrue(packets.size() > 4);
		for (Buffer b : packets) {
			assertTrue(b.getLength() <= NativeEncoder.PACKET_SIZE);
			// A packet ends its frame when it is the final one or the next packet carries another
			// timestamp, and exactly those packets must carry the RTP marker.
			boolean last = b == packets.get(packets.size() - 1) || packets.get(packets.indexOf(b) + 1).getTimeStamp() != b.getTimeStamp();
			assertEquals(last, (b.getFlags() & Buffer.FLAG_RTP_MARKER) != 0);
		}

		NativeDecoder d = NativeDecoderRtpTest.open("mp4v-es/rtp");
		// The decoder is handed the encoder's parameters out of band before any packet.
		assertTrue(d.applyParameters(control.getParameters()));
		List<int[]> pictures = NativeDecoderRtpTest.feed(d, packets);
		assertEquals(2, pictures.size());
		long error = 0;
		// The noise is grey, so the low (blue) byte stands for all three channels; a mean absolute
		// difference below 8 per pixel passes.
		for (int i = 0; i < source.length; i++)
			error += Math.abs((pictures.get(1)[i] & 0xff) - (source[i] & 0xff));
		assertTrue("mean error " + error / source.length, error / source.length < 8);
		d.close();

		// lower quality gives fewer bytes; a fast update makes the next frame a key frame
		control.setMaxQuality(0.2f);
		control.setMinQuality(0.1f);
		int coarse = bytes(encode(e, source, 2));
		// Frame 2 must take less than half the bytes of frame 0.
		assertTrue(fine + " > " + coarse, coarse < fine / 2);
		assertEquals(0, encode(e, source, 3).get(0).getFlags() & Buffer.FLAG_KEY_FRAME);
		control.fastUpdatePicture();
		assertTrue((encode(e, source, 4).get(0).getFlags() & Buffer.FLAG_KEY_FRAME) != 0);
		// Five frames, numbered 0 to 4, have been encoded.
		assertEquals(5, control.getFrameNumber());
		e.close();

		// Every control must build its component without throwing, even after close; the controls
		// at 3 to 5 must also return one.
		for (Object c : e.getControls())
			((Control) c).getControlComponent();
		for (int i = 3; i < 6; i++)
			assertNotNull(((Control) e.getControls()[i]).getControlComponent());
	}
}
