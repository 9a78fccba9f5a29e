package com.garmerel.media.codec.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.PlugIn;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

import org.junit.Test;

import com.garmerel.media.control.DecoderControl;
import com.garmerel.util.control.LicenseControl;
import com.garmerel.util.control.TraceControl;
import com.garmerel.util.control.VersionControl;

/**
 * Feeds NativeDecoder RTP packets (H.263+, RFC 4629) the way JMF's RTP path does: a frame's
 * packets end at the marker, and INPUT_BUFFER_NOT_CONSUMED calls again with the same input.
 */
public class NativeDecoderRtpTest {

	static final Dimension SIZE = new Dimension(176, 144);

	public static NativeDecoder open(String encoding) throws Exception {
		NativeDecoder d = new NativeDecoder();
		d.setInputFormat(new VideoFormat(encoding, SIZE, -1, Format.byteArray, 10f));
		d.setOutputFormat(new RGBFormat(SIZE, 176 * 144, Format.intArray, 10f, 32, 0xff0000, 0xff00, 0xff));
		d.open();
		return d;
	}

	/** Frames of the raw H.263 clip, split at each picture start code. */
	static List<byte[]> frames() throws Exception {
		byte[] clip = Files.readAllBytes(Paths.get("src/test/resources/video/clip.h263"));
		List<byte[]> frames = new ArrayList<byte[]>();
		int start = 0;
		for (int i = 1; i <= clip.length - 3; i++)
			if (i == clip.length - 3 || clip[i] == 0 && clip[i + 1] == 0 && (clip[i + 2] & 0xfc) == 0x80) {
				frames.add(Arrays.copyOfRange(clip, start, i == clip.length - 3 ? clip.length : i));
				start = i;
			}
		return frames;
	}

	/** Two packets a frame; the first drops the start code's two zero bytes and sets P. */
	static List<Buffer> packets(List<byte[]> frames) {
		List<Buffer> packets = new ArrayList<Buffer>();
		int seq = 65530;
		for (int f = 0; f < frames.size(); f++) {
			byte[] frame = frames.get(f);
			int half = frame.length / 2;
			packets.add(packet(seq++ & 0xffff, f, new byte[] { 4, 0 }, frame, 2, half, false));
			packets.add(packet(seq++ & 0xffff, f, new byte[] { 0, 0 }, frame, half, frame.length, true));
		}
		return packets;
	}

	static Buffer packet(int seq, int frame, byte[] header, byte[] data, int from, int to, boolean marker) {
		byte[] payload = new byte[header.length + to - from];
		System.arraycopy(header, 0, payload, 0, header.length);
		System.arraycopy(data, from, payload, header.length, to - from);
		Buffer b = new Buffer();
		b.setFormat(new VideoFormat("h26+/rtp", SIZE, -1, Format.byteArray, 10f));
		b.setData(payload);
		b.setLength(payload.length);
		b.setSequenceNumber(seq);
		b.setTimeStamp(frame * 9000);
		b.setFlags(marker ? Buffer.FLAG_RTP_MARKER : 0);
		return b;
	}

	/** Calls process as JMF does and returns the pictures given out. */
	public static List<int[]> feed(NativeDecoder d, List<Buffer> packets) {
		List<int[]> pictures = new ArrayList<int[]>();
		for (Buffer in : packets) {
			int result;
			do {
				Buffer out = new Buffer();
				result = d.process(in, out);
				if ((result & (PlugIn.BUFFER_PROCESSED_FAILED | PlugIn.OUTPUT_BUFFER_NOT_FILLED)) == 0 && out.getLength() > 0)
					pictures.add(((int[]) out.getData()).clone());
			} while ((result & PlugIn.INPUT_BUFFER_NOT_CONSUMED) != 0);
		}
		return pictures;
	}

	@Test
	public void reorderedAndLostPackets() throws Exception {
		NativeDecoder d = open("h26+/rtp");
		DecoderControl control = (DecoderControl) d.getControls()[3];
		control.setErrorResilience(true);
		List<Buffer> p = packets(frames());
		// frame 1's packets swap places with frame 0's last one; frame 2's first packet is lost
		List<int[]> pictures = feed(d, Arrays.asList(p.get(0), p.get(2), p.get(1), p.get(3), p.get(5), p.get(6), p.get(7)));
		int[] last = pictures.get(pictures.size() - 1);
		NativeDecoderTest.assertClose(0xfe0000, last[70 * 176 + 40] & 0xffffff);
		NativeDecoderTest.assertClose(0x0000fe, last[70 * 176 + 130] & 0xffffff);
		assertEquals(3, pictures.size());
		d.close();
	}

	@Test
	public void latePacketWhileWaiting() throws Exception {
		NativeDecoder d = open("h26+/rtp");
		((DecoderControl) d.getControls()[3]).setErrorResilience(true);
		List<Buffer> p = packets(frames());
		// frame 1's last packet is lost; a late copy of frame 0's last comes while frame 2's first
		// is held, and frame 2's last must still be decoded
		List<int[]> pictures = feed(d, Arrays.asList(p.get(0), p.get(1), p.get(2), p.get(4), p.get(1), p.get(5)));
		assertEquals(3, pictures.size());
		d.close();
	}

	@Test
	public void controlsAndShortBuffer() throws Exception {
		NativeDecoder d = open("h263");
		Object[] controls = d.getControls();
		byte[] error = new byte[64];
		assertEquals(0, ((LicenseControl) controls[0]).getCertificate(new byte[64], 64, error, error.length, null));
		assertTrue(new String(error, "UTF-8").contains("refused"));
		TraceControl trace = (TraceControl) controls[1];
		trace.setLevel(TraceControl.DEBUG);
		trace.setTarget(TraceControl.NONE);
		assertEquals(TraceControl.DEBUG, trace.getLevel());
		assertEquals(TraceControl.NONE, trace.getTarget());
		VersionControl version = (VersionControl) controls[2];
		assertEquals("2.0.19", version.getMajor() + "." + version.getMinor() + "." + version.getBuild());

		byte[] first = frames().get(0);
		Buffer in = new Buffer();
		in.setFormat(new VideoFormat("h263", SIZE, -1, Format.byteArray, 10f));
		in.setData(first);
		in.setLength(first.length);
		int before = feed(d, Arrays.asList(in)).get(0)[70 * 176 + 40];
		((DecoderControl) controls[3]).setBrightness(0.8f);
		int brighter = feed(d, Arrays.asList(in)).get(0)[70 * 176 + 40];
		assertNotEquals(before, brighter);
		assertTrue((brighter & 0xff00) > (before & 0xff00));

		in.setLength(3);
		Buffer out = new Buffer();
		d.process(in, out);
		assertTrue(out.isDiscard());
		d.close();
	}
}
