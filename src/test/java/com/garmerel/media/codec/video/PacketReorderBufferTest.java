/*
 * Checks that PacketReorderBuffer hands packets out by 16-bit sequence number, treating 0 as
 * following 65535, and holds a packet while an earlier one may still arrive. When a number stays
 * missing, a later arrival frees what is held: with 11 lost, 13 and 12 wait until 14 comes, then
 * leave in order.
 */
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
		r.add(packet(65534));
		assertEquals(65534, r.next().getSequenceNumber());
		r.add(packet(0));
		// 0 waits because 65535, which lies between 65534 and 0 across the wrap, has not arrived.
		assertNull(r.next());
		r.add(packet(65535));
		assertEquals(65535, r.next().getSequenceNumber());
		assertEquals(1, r.size());
		assertEquals(0, r.next().getSequenceNumber());
		assertEquals(0, r.size());
	}

	@Test
	public void lostPacketReleasedAfterWindow() {
		PacketReorderBuffer r = new PacketReorderBuffer();
		r.add(packet(10));
		r.next();
		r.add(packet(13));
		assertNull(r.next());
		r.add(packet(12));
		assertNull(r.next());
		r.add(packet(14));
		assertEquals(12, r.next().getSequenceNumber());
		assertEquals(13, r.next().getSequenceNumber());
		// After clear the buffer is empty and next returns null.
		r.clear();
		assertEquals(0, r.size());
		assertNull(r.next());
	}
}
