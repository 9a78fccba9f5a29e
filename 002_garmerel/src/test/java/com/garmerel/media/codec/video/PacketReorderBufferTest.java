package com.garmerel.media.codec.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.media.Buffer;

import org.junit.Test;

public class PacketReorderBufferTest {

	static Buffer packet(long seq) {
		Buffer b = new Buffer();
		b.setSequenceNumber(seq);
		return b;
	}

	@Test
	public void ordersAcrossWrapAndWaits() {
		PacketReorderBuffer r = new PacketReorderBuffer();
		r.a(packet(65534));
		assertEquals(65534, r.do_().getSequenceNumber());
		r.a(packet(0));
		assertNull(r.do_());
		r.a(packet(65535));
		assertEquals(65535, r.do_().getSequenceNumber());
		assertEquals(1, r.if_());
		assertEquals(0, r.do_().getSequenceNumber());
		assertEquals(0, r.if_());
	}

	@Test
	public void lostPacketReleasedAfterWindow() {
		PacketReorderBuffer r = new PacketReorderBuffer();
		r.a(packet(10));
		r.do_();
		r.a(packet(13));
		assertNull(r.do_());
		r.a(packet(12));
		assertNull(r.do_());
		r.a(packet(14));
		assertEquals(12, r.do_().getSequenceNumber());
		assertEquals(13, r.do_().getSequenceNumber());
		r.a();
		assertEquals(0, r.if_());
		assertNull(r.do_());
	}
}
