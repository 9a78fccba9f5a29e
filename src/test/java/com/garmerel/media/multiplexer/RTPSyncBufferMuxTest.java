/*
 * Checks the pack's RTPSyncBufferMux end to end over RTP on the loopback address, and its refusal
 * of non-RTP input. register builds on the encoder test's registration and swaps JMF's RTP
 * multiplexer for the pack's. It also puts com.garmerel first among the protocol prefixes, so
 * RTPManager.newInstance yields the pack's RTPSessionMgr. sendAndReceive realizes a Processor
 * producing RTP, opens a receiving and a sending RTPManager aimed at each other, and streams for
 * three seconds. It then closes both and decodes the collected packets, returning two items: the
 * received stream's format, then the decoded pictures.
 */
package com.garmerel.media.multiplexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.PackageManager;
import javax.media.PlugInManager;
import javax.media.Processor;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.rtp.RTPManager;
import javax.media.rtp.SendStream;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.event.NewReceiveStreamEvent;

import org.junit.BeforeClass;
import org.junit.Test;

import com.garmerel.media.codec.video.NativeDecoder;
import com.garmerel.media.codec.video.NativeDecoderRtpTest;
import com.garmerel.media.codec.video.NativeDecoderTest;
import com.garmerel.media.codec.video.NativeEncoderTest;
import com.garmerel.media.rtp.RTPSessionMgr;

/**
 * Sends a clip through the pack's encoder and multiplexer to an RTPManager on 127.0.0.1 and
 * decodes what a second one receives, with the registry in memory as Setup -i leaves it.
 */
public class RTPSyncBufferMuxTest {

	@BeforeClass
	public static void register() {
		NativeEncoderTest.register();
		// JMF's own multiplexer is removed so that it cannot be chosen instead of the pack's.
		PlugInManager.removePlugIn("com.sun.media.multiplexer.RTPSyncBufferMux", PlugInManager.MULTIPLEXER);
		RTPSyncBufferMux mux = new RTPSyncBufferMux();
		PlugInManager.addPlugIn(RTPSyncBufferMux.class.getName(), new Format[0], mux.getSupportedOutputContentDescriptors(null), PlugInManager.MULTIPLEXER);
		Vector prefixes = PackageManager.getProtocolPrefixList();
		prefixes.add(0, "com.garmerel");
		PackageManager.setProtocolPrefixList(prefixes);
	}

	/**
	 * Starts at an even port near 42000, offset by the clock, so repeated runs are less likely to
	 * meet ports still in use.
	 */
	static int port = 42000 + (int) (System.nanoTime() % 1000) * 2;

	/** Sends a clip as the encoding; returns the received format and the decoded pictures. */
	static List<Object> sendAndReceive(String encoding) throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		// Each call moves on by 4: the sender takes the new port and the receiver the one 2 above,
		// and each SessionAddress also uses the next port for RTCP.
		final SessionAddress sender = new SessionAddress(local, port += 4), receiver = new SessionAddress(local, port + 2);
		final List<Object> received = new ArrayList<Object>();
		final List<Buffer> packets = new ArrayList<Buffer>();

		// realized before any session adds the pack's formats to JMF's list
		Processor p = Manager.createProcessor(new MediaLocator(new java.io.File("src/test/resources/video/"
				+ (encoding.startsWith("mp4") ? "h263.mov" : "mp41.avi")).toURI().toURL()));
		p.configure();
		NativeDecoderTest.waitFor(p, Processor.Configured);
		// RAW_RTP makes the Processor's output RTP payload buffers that a SendStream can take.
		assertNotNull(p.setContentDescriptor(new ContentDescriptor(ContentDescriptor.RAW_RTP)));
		assertNotNull(p.getTrackControls()[0].setFormat(new VideoFormat(encoding)));
		p.realize();
		NativeDecoderTest.waitFor(p, Processor.Realized);

		RTPManager rx = RTPManager.newInstance();
		assertTrue(rx instanceof RTPSessionMgr);
		// Only new streams matter; the stream's format is stored first, so it becomes item 0 of
		// the result.
		rx.addReceiveStreamListener(event -> {
			if (!(event instanceof NewReceiveStreamEvent))
				return;
			try {
				PushBufferDataSource source = (PushBufferDataSource) event.getReceiveStream().getDataSource();
				PushBufferStream stream = source.getStreams()[0];
				received.add(stream.getFormat());
				stream.setTransferHandler(s -> {
					Buffer b = new Buffer();
					try {
						s.read(b);
					} catch (java.io.IOException e) {
						return;
					}
					// The lock guards the list against the feed at the end of sendAndReceive.
					synchronized (packets) {
						if (!b.isDiscard() && b.getLength() > 0)
							packets.add((Buffer) b.clone());
					}
				});
				source.connect();
				source.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Each manager targets the other's address.
		rx.initialize(receiver);
		rx.addTarget(sender);

		RTPManager tx = RTPManager.newInstance();
		tx.initialize(sender);
		tx.addTarget(receiver);
		// Sends the first stream of the Processor's output.
		SendStream send = tx.createSendStream(p.getDataOutput(), 0);
		send.start();
		p.start();
		// Three seconds is all the time the clip gets to be sent and received.
		Thread.sleep(3000);
		p.close();
		tx.removeTargets("done");
		tx.dispose();
		rx.removeTargets("done");
		rx.dispose();

		NativeDecoder d = NativeDecoderRtpTest.open(encoding);
		synchronized (packets) {
			// The pictures become item 1 of the result.
			received.add(NativeDecoderRtpTest.feed(d, packets));
		}
		d.close();
		return received;
	}

	@Test
	public void sendAndReceiveH263PlusAndMpeg4() throws Exception {
		for (String encoding : new String[] { "h26+/rtp", "mp41/rtp" }) {
			List<Object> received = sendAndReceive(encoding);
			assertEquals(encoding, ((Format) received.get(0)).getEncoding().toLowerCase());
			List<int[]> pictures = (List<int[]>) received.get(1);
			// Three pictures must arrive, and the third is checked for red on the left and blue on
			// the right.
			assertEquals(3, pictures.size());
			NativeDecoderTest.assertClose(0xfe0000, pictures.get(2)[70 * 176 + 40] & 0xffffff);
			NativeDecoderTest.assertClose(0x0000fe, pictures.get(2)[70 * 176 + 130] & 0xffffff);
		}
	}

	@Test
	public void refusesFormatsThatAreNotRtp() {
		RTPSyncBufferMux mux = new RTPSyncBufferMux();
		mux.setNumTracks(1);
		// A non-RTP encoding gets null, while both the pack's and JMF's H.263 RTP encodings are
		// accepted.
		assertNull(mux.setInputFormat(new VideoFormat("h26+"), 0));
		assertNotNull(mux.setInputFormat(new VideoFormat("h26+/rtp"), 0));
		assertNotNull(mux.setInputFormat(new VideoFormat(VideoFormat.H263_RTP), 0));
	}
}
