/*
 * Adds growable storage and appending to a JMF buffer for byte, short and int data. validateData
 * makes sure the buffer can hold a requested media length plus eight bytes of padding. It uses a
 * native block when native data is preferred and otherwise a Java array of the format's type,
 * keeping existing contents when the storage grows. append copies units from another buffer of the
 * same data type after the current contents. getSize reports capacity, counting two bytes per
 * short and four per int.
 */
package com.garmerel.util;

import com.sun.media.NBA;

import javax.media.Buffer;
import javax.media.Format;

/**
* Supplements the base Buffer class to provide common utilities.
 */
public class ExtBuffer extends com.sun.media.ExtBuffer {

    /**
     * Returns the current array untouched when it is long enough, so the result may be longer than
     * numBytes. For example, if the buffer holds 100 bytes and 200 are requested, a new 200-byte
     * array is built, the first 100 bytes are copied into it, and the rest are zero.
     */
    protected byte[] ensureByteArray(int numBytes) {
        byte[] newArray;
        Object curData = getData();

        if (curData instanceof byte[]) {
            byte[] originalArray = (byte[]) curData;
            if (originalArray.length >= numBytes)
                return originalArray;

            newArray = new byte[numBytes];
            System.arraycopy(originalArray, 0, newArray, 0, originalArray.length);
        } else
            newArray = new byte[numBytes];

        setData(newArray);
        return newArray;
    }

    /**
     * offset indexes the source buffer; bytes land right after this buffer's current contents. For
     * example, with this.offset 0, length 10, numBytes 5 and a 16-byte array, the check gives 15 ≤
     * 16, so bytes go to 10..14 and length becomes 15. This buffer's data must already be a byte
     * array, as validateData sets up.
     */
    protected boolean appendByteArray(Buffer buf, int offset, int numBytes) {
        Format format = buf.getFormat();
        if (format == null || format.getDataType() != Format.byteArray)
            return false;

        Object bufData = buf.getData();
        if (!(bufData instanceof byte[]))
            return false;

        byte[] buffer = (byte[]) bufData;
        byte[] data = (byte[]) getData();
        // When the bytes do not fit, the method returns false and changes nothing.
        if ((this.offset + this.length + numBytes) > data.length)
            return false;

        System.arraycopy(buffer, offset, data, this.offset + this.length, numBytes);
        setData(data);

        this.length += numBytes;
        return true;
    }

    /**
     * Sizes the array at twice numSamples shorts. For example, numSamples 100 gives 200 shorts,
     * and existing shorts are copied to the start.
     */
    protected short[] ensureShortArray(int numSamples) {
        short[] data;
        Object curData = getData();

        if (curData instanceof short[]) {
            short[] originalArray = (short[]) curData;
            if (originalArray.length >= numSamples * 2)
                return originalArray;

            data = new short[numSamples * 2];
            System.arraycopy(originalArray, 0, data, 0, originalArray.length);
        } else
            data = new short[numSamples * 2];

        setData(data);
        return data;
    }

    protected boolean appendShortArray(Buffer buf, int offset, int numSamples) {
        Format format = buf.getFormat();
        if (format == null || format.getDataType() != Format.shortArray)
            return false;

        Object newData = buf.getData();
        if (!(newData instanceof short[]))
            return false;

        short[] newShorts = (short[]) newData;
        short[] data = (short[]) getData();
        if ((this.offset + this.length + numSamples) > data.length)
            return false;

        System.arraycopy(newShorts, offset, data, this.offset + this.length, numSamples);
        setData(data);

        this.length += numSamples;
        return true;
    }

    /**
     * Sizes the array at four times numIntegers ints, copying any existing ints to the start.
     */
    protected int[] ensureIntArray(int numIntegers) {
        int[] data;
        Object curData = getData();

        if (curData instanceof int[]) {
            int[] originalArray = (int[]) curData;
            if (originalArray.length >= numIntegers * 4)
                return originalArray;

            data = new int[numIntegers * 4];
            System.arraycopy(originalArray, 0, data, 0, originalArray.length);
        } else
            data = new int[numIntegers * 4];

        setData(data);
        return data;
    }

    protected boolean appendIntArray(Buffer buf, int offset, int numIntegers) {
        Format format = buf.getFormat();
        if (format == null || format.getDataType() != Format.intArray)
            return false;

        Object newData = buf.getData();
        if (!(newData instanceof int[]))
            return false;

        int[] newInts = (int[]) newData;
        int[] data = (int[]) getData();
        if ((this.offset + this.length + numIntegers) > data.length)
            return false;

        System.arraycopy(newInts, offset, data, this.offset + this.length, numIntegers);
        setData(data);

        this.length += numIntegers;
        return true;
    }

    /**
     * Returns null when no format is set or mediaLength is below 1.
     */
    public Object validateData(int mediaLength, boolean changeMediaLength) {
        if (format == null || mediaLength < 1)
            return null;

        // For example, a request for 100 units sizes storage for 108.
        mediaLength += 8; // pad

        Class dataType = format.getDataType();
        // The native path is taken only when the caller allows a length change and native data is
        // preferred. A smaller native block is replaced by a larger one, and copyTo keeps its
        // contents. Java array data is left alone on this path.
        if (changeMediaLength && nativePreferred) {
            if (nativeData == null) {
                nativeData = new NBA(dataType, mediaLength);
            } else if (nativeData.getSize() < mediaLength) {
                NBA holder = new NBA(dataType, mediaLength);
                nativeData.copyTo(holder);
                nativeData = holder;
            }
            return nativeData;
        }

        if (dataType == Format.byteArray)
            return ensureByteArray(mediaLength);
        else if (dataType == Format.shortArray)
            return ensureShortArray(mediaLength);
        else if (dataType == Format.intArray)
            return ensureIntArray(mediaLength);

        // Any other data type yields null and allocates nothing.
        return null;
    }

    /**
     * This buffer's format must be non-null, because its data type is read before any check.
     * numUnits counts elements of that type, not bytes.
     */
    public boolean append(Buffer buf, int offset, int numUnits) {
        boolean result = false;

        Class dataType = format.getDataType();
        Format bufFormat = buf.getFormat();
        if (bufFormat == null || dataType != bufFormat.getDataType())
            return false;

        if (dataType == Format.byteArray)
            result = appendByteArray(buf, offset, numUnits);
        else if (dataType == Format.shortArray)
            result = appendShortArray(buf, offset, numUnits);
        else if (dataType == Format.intArray)
            result = appendIntArray(buf, offset, numUnits);

        return result;
    }

    /**
     * A native block takes priority over Java array data. With no data, or data of another type,
     * the size is 0.
     */
    public int getSize() {
        if (nativeData != null)
            return nativeData.getSize();

        if (data instanceof byte[])
            return ((byte[]) data).length;

        if (data instanceof short[])
            return ((short[]) data).length * 2;

        if (data instanceof int[])
            return ((int[]) data).length * 4;

        return 0;
    }

}
