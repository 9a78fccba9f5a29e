/*
 * Checks that ExtBuffer.append adds elements from another Buffer right after those already held,
 * for short and int data alike. Each buffer gets its format and a validateData call before the
 * first append. The same three elements are then appended twice, and the length must count six
 * elements, not bytes. Only the first six array entries are compared, since the array may be
 * larger.
 */
package com.garmerel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.media.Buffer;
import javax.media.Format;

import org.junit.Test;

public class ExtBufferTest {

	static Buffer source(Format format, Object data) {
		Buffer b = new Buffer();
		b.setFormat(format);
		b.setData(data);
		return b;
	}

	/** Two appends of shorts and of ints follow each other with no gap, and length counts elements. */
	@Test
	public void appendsTwiceInARow() {
		Format shorts = new Format("raw", Format.shortArray);
		ExtBuffer s = new ExtBuffer();
		s.setFormat(shorts);
		s.validateData(1, false);
		Buffer src = source(shorts, new short[] { 1, 2, 3 });
		assertTrue(s.append(src, 0, 3));
		assertTrue(s.append(src, 0, 3));
		assertEquals(6, s.getLength());
		assertArrayEquals(new short[] { 1, 2, 3, 1, 2, 3 }, Arrays.copyOf((short[]) s.getData(), 6));

		Format ints = new Format("raw", Format.intArray);
		ExtBuffer i = new ExtBuffer();
		i.setFormat(ints);
		i.validateData(1, false);
		Buffer isrc = source(ints, new int[] { 7, 8, 9 });
		assertTrue(i.append(isrc, 0, 3));
		assertTrue(i.append(isrc, 0, 3));
		assertEquals(6, i.getLength());
		assertArrayEquals(new int[] { 7, 8, 9, 7, 8, 9 }, Arrays.copyOf((int[]) i.getData(), 6));
	}
}
