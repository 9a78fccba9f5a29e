package com.garmerel.media.codec.video;

import java.util.LinkedList;

import javax.media.Buffer;

/**
 * Holds RTP packets for NativeDecoder and hands them out in RTP sequence number order.
 * A missing packet is waited for only while fewer than WINDOW packets are held; then the
 * lowest held packet goes out and the decoder reports the loss.
 */
public class PacketReorderBuffer {

	private static final int WINDOW = 3;

	private final LinkedList<Buffer> held = new LinkedList<Buffer>();
	/** Sequence number of the last packet handed out, -1 before the first. */
	private long last = -1;
	/** Set by add(); next() waits for a missing packet only on the call right after a queue. */
	private boolean queued = false;

	/**
	 * Queues a copy of the packet in sequence order; 16-bit numbers wrap after 65535.
	 */
	public synchronized void add(Buffer buffer) {
		Buffer copy = (Buffer) buffer.clone();
		int i = held.size();
		while (i > 0 && distance(held.get(i - 1).getSequenceNumber(), copy.getSequenceNumber()) > 0)
			i--;
		held.add(i, copy);
		queued = true;
	}

	/**
	 * Next packet in order, or null while the next expected one is missing. The caller
	 * calls again without queueing when packets are still held, so only a call after add()
	 * waits.
	 */
	public synchronized Buffer next() {
		boolean wait = queued;
		queued = false;
		if (held.isEmpty())
			return null;
		Buffer first = held.getFirst();
		if (wait && last != -1 && held.size() < WINDOW && distance(first.getSequenceNumber(), last) > 1)
			return null;
		last = first.getSequenceNumber();
		return held.removeFirst();
	}

	/** Number of packets still held. */
	public synchronized int size() {
		return held.size();
	}

	/** Empties the buffer and forgets the last sequence number. */
	public synchronized void clear() {
		held.clear();
		last = -1;
		queued = false;
	}

	/** Signed difference a - b of two 16-bit RTP sequence numbers. */
	private static int distance(long a, long b) {
		return (short) (a - b);
	}
}
