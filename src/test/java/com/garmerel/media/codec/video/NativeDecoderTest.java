/*
 * Checks that NativeDecoder turns H.263, MPEG-4, MPEG-1 and H.264 clips into the expected pictures
 * when a JMF Processor picks it. register moves the decoder to the head of JMF's codec list before
 * any test runs. decode drives a Processor from configured to realized to started, and gathers the
 * frames its raw output stream pushes to a transfer handler until end of media or a timeout.
 * assertRedBlue and assertClose compare the last frame with the clip's red left half and blue
 * right half. decode, waitFor and assertClose are also called from the other test classes here.
 */
package com.garmerel.media.codec.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.PlugInManager;
import javax.media.Processor;
import javax.media.control.TrackControl;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.garmerel.media.control.DecoderControl;
import com.garmerel.util.control.LicenseControl;
import com.garmerel.util.control.VersionControl;

/**
 * Decodes small clips (176x144, left half red, right half blue) through a JMF Processor with the
 * pack's NativeDecoder registered first, as Setup -i leaves it.
 */
public class NativeDecoderTest {

	@BeforeClass
	public static void register() {
		// The instance only supplies its input and output formats for the registration.
		NativeDecoder d = new NativeDecoder();
		String name = NativeDecoder.class.getName();
		PlugInManager.addPlugIn(name, d.getSupportedInputFormats(), d.getSupportedOutputFormats(null), PlugInManager.CODEC);
		Vector codecs = PlugInManager.getPlugInList(null, null, PlugInManager.CODEC);
		// Removing the name first keeps it from appearing twice once it is inserted at index 0,
		// the first place the Processor looks.
		codecs.remove(name);
		codecs.add(0, name);
		// No commit follows, so the new order is held only in this JVM's registry.
		PlugInManager.setPlugInList(codecs, PlugInManager.CODEC);
	}

	/** Runs a Processor on the clip with the given output and returns the decoded frames. */
	static List<Buffer> decode(String clip, Format output) throws Exception {
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		Processor p = Manager.createProcessor(new MediaLocator(new java.io.File("src/test/resources/video/" + clip).toURI().toURL()));
		p.configure();
		waitFor(p, Processor.Configured);
		// RAW content makes the Processor hand out decoded buffers from a push stream instead of
		// writing a container format.
		p.setContentDescriptor(new ContentDescriptor(ContentDescriptor.RAW));
		TrackControl track = p.getTrackControls()[0];
		// setFormat returns null when no codec chain reaches the requested output.
		assertTrue(track.setFormat(output) != null);
		p.realize();
		waitFor(p, Processor.Realized);
		final List<Buffer> frames = new ArrayList<Buffer>();
		final PushBufferStream stream = ((PushBufferDataSource) p.getDataOutput()).getStreams()[0];
		// The handler runs on JMF's thread; a read failure drops only that call, and each kept
		// buffer is cloned first.
		stream.setTransferHandler(s -> {
			Buffer b = new Buffer();
			try {
				s.read(b);
			} catch (java.io.IOException e) {
				return;
			}
			synchronized (frames) {
				// End of media wakes the test thread waiting in decode; empty or discarded buffers
				// are not kept.
				if (b.isEOM())
					frames.notify();
				else if (!b.isDiscard() && b.getLength() > 0)
					frames.add((Buffer) b.clone());
			}
		});
		p.getDataOutput().start();
		// The Processor starts while the lock is held, so the handler cannot reach notify until
		// wait has released the lock, and the end-of-media signal is not lost.
		synchronized (frames) {
			p.start();
			// After 20 seconds without end of media, the frames gathered so far are returned
			// anyway.
			frames.wait(20000);
		}
		// The Processor must answer for a control under VersionControl's class name.
		assertTrue(p.getControl(VersionControl.class.getName()) != null);
		p.close();
		return frames;
	}

	/**
	 * Polls every 50 ms for at most 200 rounds, about 10 seconds, then fails unless the state was
	 * reached exactly.
	 */
	public static void waitFor(Processor p, int state) throws InterruptedException {
		for (int i = 0; i < 200 && p.getState() < state; i++)
			Thread.sleep(50);
		assertEquals(state, p.getState());
	}

	/**
	 * Size and frame rate are left open; pixels are 32-bit ints with red in the high byte, as
	 * pixel and assertClose expect.
	 */
	static final RGBFormat RGB = new RGBFormat(null, -1, Format.intArray, -1, 32, 0xff0000, 0xff00, 0xff);

	/** The pixel at x, y of a 32-bit RGB frame. */
	static int pixel(Buffer frame, int x, int y) {
		// Assumes a row stride of 176 with no padding and drops the top byte; for example, (40,
		// 70) is element 70 * 176 + 40 = 12360.
		return ((int[]) frame.getData())[y * 176 + x] & 0xffffff;
	}

	static void assertRedBlue(List<Buffer> frames) {
		assertFalse(frames.isEmpty());
		// Only the last frame is checked.
		Buffer frame = frames.get(frames.size() - 1);
		assertEquals(176, ((VideoFormat) frame.getFormat()).getSize().width);
		assertEquals(144, ((VideoFormat) frame.getFormat()).getSize().height);
		// x 40 lies in the red left half and x 130 in the blue right half, both on row 70.
		assertClose(0xfe0000, pixel(frame, 40, 70));
		assertClose(0x0000fe, pixel(frame, 130, 70));
	}

	/**
	 * Each of the three colour bytes may differ by at most 23: against 0xfe0000, 0xf00a05 passes
	 * (differences 14, 10 and 5), while 0xe00000 fails on red (30).
	 */
	public static void assertClose(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 24);
	}

	@Test
	public void h263ToRgbAndYuv() throws Exception {
		assertRedBlue(decode("h263.mov", RGB));
		List<Buffer> yuv = decode("h263.mov", new YUVFormat(YUVFormat.YUV_420));
		Buffer frame = yuv.get(0);
		// YUV 4:2:0 holds a full Y plane and two quarter-size chroma planes: 25344 + 2 * 6336 =
		// 38016 bytes.
		assertEquals(176 * 144 * 3 / 2, frame.getLength());
		byte[] data = (byte[]) frame.getData();
		// red: Y 81, V 240; blue: Y 41, U 240
		assertEquals(81, data[70 * 176 + 40] & 0xff, 3);
		assertEquals(41, data[70 * 176 + 130] & 0xff, 3);
	}

	@Test
	public void mpeg4() throws Exception {
		assertRedBlue(decode("mp41.avi", RGB));
	}

	@Test
	public void mpeg1() throws Exception {
		// JMF's parser hands all 12 pictures over in one buffer; each must come out
		List<Buffer> frames = decode("mpeg1.mpv", RGB);
		assertEquals(12, frames.size());
		assertRedBlue(frames);
	}

	@Test
	public void h264() throws Exception {
		assertRedBlue(decode("h264.avi", RGB));
	}
}
