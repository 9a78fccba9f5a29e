/*
 * Decodes compressed video buffers into YUV 4:2:0 or RGB frames as a JMF codec plugin, handing the
 * actual decoding to native functions in the sjmf library that identify the decoder instance by
 * peer. Format negotiation comes first: setInputFormat and setOutputFormat fill the fields that
 * open passes to open_decoder, and open refuses to run until both formats are set. process then
 * feeds each input buffer to convert_pre and, once a frame is complete, pulls the picture out with
 * convert_post, resizing the output format whenever the decoded dimensions change. For RTP input
 * it also tracks 16-bit sequence numbers, routes buffers through a reorder buffer when enabled,
 * and reports losses. The inner control class exposes the counters and forwards picture settings
 * both to the fields used on the next open and to the running native decoder.
 */
package com.garmerel.media.codec.video;

import com.garmerel.media.control.CodecDecoderControl;
import com.garmerel.util.Trace;
import com.garmerel.util.control.VersionControlImpl;
import com.sun.media.BasicCodec;
import com.sun.media.ExtBuffer;
import com.sun.media.NBA;

import java.awt.Dimension;
import java.io.UnsupportedEncodingException;

import javax.media.Buffer;
import javax.media.Control;
import javax.media.Format;
import javax.media.Owned;
import javax.media.ResourceUnavailableException;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

/**
 * A video decoder backed by the native sjmf library.
 */
public class NativeDecoder extends BasicCodec {
	
	/**
	 * Returned as-is when no input format is given; unlike the lists built by buildOutputFormats,
	 * these carry no size or layout.
	 */
	private static final Format[] defaultOutputFormats = new Format[] {
		new YUVFormat(YUVFormat.YUV_420),
		new RGBFormat() };

	/*
	 * Static initializer loads the libraries.
	 */
	static {
		// A failed load becomes ExceptionInInitializerError, so the class cannot be initialized
		// and no decoder can be created without the library.
		try {
			System.loadLibrary("sjmf");
		} catch (UnsatisfiedLinkError e) {
			Trace.write("Can't load necessary libraries, check java.library.path: "
					+ System.getProperty("java.library.path"));
			e.printStackTrace();
			throw new ExceptionInInitializerError(e.getMessage());
		}

	}
	
	// Decoder controls

	private Control[] controls = null;
	
	/**
	 * Starts true so the first process call closes and opens the decoder; open clears it, and
	 * process and reset reopen only while it is set.
	 */
	protected boolean needReopen = true;

	// Input format settings

	private boolean rtp = false;
	
	/**
	 * Byte size advertised in the input format, set by setInputFormat: a fixed value for RTP,
	 * otherwise width times height plus 8.
	 */
	private int inputBufferSize;

	/**
	 * -1 means no RTP packet has been seen since the last open; process then takes the first
	 * packet's number without checking for loss.
	 */
	protected long sequenceNumber = -1;
	/**
	 * Used only for RTP input, when error resilience is on or when buffers are still held from an
	 * earlier call; close empties it via clear().
	 */
	private PacketReorderBuffer reorderBuffer = new PacketReorderBuffer();

	/**
	 * Timestamp of the last RTP buffer; process compares it with the next one to tell a loss
	 * inside one frame from a loss across frames.
	 */
	protected long timestamp = 0;
	/**
	 * Counts every convert_post attempt, failed ones included; open resets it to zero.
	 */
	protected long frameNumber = 0;
	protected long lastKeyFrameNumber = 0;

	/**
	 * Read through the control adapter: lostPacket marks an RTP sequence gap, lostPicture a
	 * complete frame that produced no picture.
	 */
	protected boolean lostPacket = false;
	protected boolean lostPicture = false;
	
	/**
	 * Handed to open_decoder on every open and to the control adapter when getControls first runs,
	 * so settings changed through the adapter survive a reopen.
	 */
	protected boolean errorResilience = false;
	protected boolean compatibility = false;
	protected float brightness = 0.5f;
	protected float contrast = 0.5f;
	protected float saturation = 0.5f;
	protected float gamma = 0.5f;

	// Output format settings and state
	
	private boolean rgbOutput = false;
	/**
	 * Bit depth and channel masks for RGB output, computed by setOutputFormat and passed to
	 * open_decoder; for byte arrays the masks are first turned into shifted 0xff masks.
	 */
	private int outputBitsPerPixel;
	private int redMask;
	private int greenMask;
	private int blueMask;
	
	/**
	 * Output size in bytes, set by setOutputFormat and setOutputSize; pixelCount is what
	 * convert_post receives, and strideCount, in elements of the output data type, sizes newly
	 * allocated native output buffers.
	 */
	private int outputSize;
	private int strideCount;
	private int pixelCount;

	/**
	 * True when the reorder buffer holds nothing still to hand out; while false, process skips its
	 * end-of-media, discard, format and reopen checks and replays held buffers instead.
	 */
	private boolean reorderEmpty = true;

	// Plugin member variables

	public int peer = 0;
	/**
	 * Java code in this class only reads peer, outputWidth, outputHeight, gotPicture, gotKeyFrame
	 * and inputUsed; process relies on them after the native calls to decide whether a frame exists,
	 * what size it has and how many input bytes convert_pre took.
	 */
	public int outputWidth = 0;
	public int outputHeight = 0;
	public boolean gotPicture = false;
	public boolean gotKeyFrame = false;
	public int inputUsed = 0;

	// Native methods
	
	private synchronized native boolean open_decoder(String codec, boolean rgbOutput,
			int bitsPerPixel, int redMask, int greenMask, int blueMask, 
			boolean lowStdCompliance, float brightness, float contrast, 
			float saturation, float gamma);

	private synchronized native boolean close_decoder(int peer);

	protected synchronized native boolean set_extradata(int peer, byte[] extradata,
			int start, int size);
	
	/**
	 * process passes either a Java array with address 0 or a native address, then the array's
	 * capacity, the payload offset and length, and flags that are non-zero when the buffer ends a
	 * frame.
	 */
	private synchronized native boolean convert_pre(int peer, Object inputArray,
			long addressOfNativeData, int extradata, int start, int length, int flags);
	
	protected synchronized native boolean set_lowStdCompliance(int peer, boolean complianceEnabled);
	protected synchronized native boolean set_brightness(int peer, float brightness);
	protected synchronized native boolean set_contrast(int peer, float contrast);
	protected synchronized native boolean set_saturation(int peer, float saturation);
	protected synchronized native boolean set_gamma(int peer, float gamma);
	
	/**
	 * process passes either a Java array with address 0 or a null array with a native address,
	 * plus pixelCount.
	 */
	private synchronized native boolean convert_post(int peer, Object outputArray,
			long addressOfNativeData, int extradata);

	/**
	 * JMF Plugin constructor.
	 */
	public NativeDecoder() {
		super();
		
		// Accepted input encodings; matches() against this list decides what
		// getSupportedOutputFormats and setInputFormat accept.
		inputFormats = new Format[] {
			new VideoFormat(VideoFormat.H263),
			new VideoFormat(VideoFormat.H263_RTP),
			new VideoFormat("3gpp/rtp"),
			new VideoFormat("h26+"),
			new VideoFormat("h26+/rtp"),
			new VideoFormat("h264"),
			new VideoFormat("h264/rtp"),
			new VideoFormat("mp1"),
			new VideoFormat("mp2"),
			new VideoFormat(VideoFormat.MPEG),
			new VideoFormat(VideoFormat.MPEG_RTP),
			new VideoFormat("mp41"),
			new VideoFormat("mp41/rtp"),
			new VideoFormat("mp4v-es/rtp") };
		
		// Both start null so open throws until negotiation has set them.
		inputFormat = null;
		outputFormat = null;
	}

	/**
	 * Intentionally does nothing.
	 */
	public void finalize() {}

	/**
	 * Finds out which output formats would match the given input format.
	 * This method is called from getSupportedOutputFormats. 
	 * 
	 * @param format
	 *            Input format.
	 * @return Array of possible output formats.
	 */
	private Format[] buildOutputFormats(Format format) {
		// The cast assumes a VideoFormat; the list built below is also stored in the inherited
		// outputFormats field.
		VideoFormat vFormat = (VideoFormat) format;
		Dimension size = vFormat.getSize();

		// Without a size, every entry leaves size, length and line stride at -1 so a request of
		// any size can match.
		if (size == null) {
			outputFormats = new VideoFormat[] {
					new YUVFormat(null, -1, Format.byteArray,
						vFormat.getFrameRate(), YUVFormat.YUV_420, -1, -1, 0, -1, -1),

					new RGBFormat(null, -1, Format.shortArray, vFormat
						.getFrameRate(), 15, -1, -1, -1, 1, -1, 0, -1),
					new RGBFormat(null, -1, Format.shortArray, vFormat
						.getFrameRate(), 16, -1, -1, -1, 1, -1, 0, -1),
					new RGBFormat(null, -1, Format.byteArray, vFormat
						.getFrameRate(), 24, -1, -1, -1, 3, -1, 0, -1),
					new RGBFormat(null, -1, Format.intArray, vFormat
						.getFrameRate(), 32, -1, -1, -1, 1, -1, 0, -1),

					new RGBFormat(null, -1, Format.shortArray, vFormat
						.getFrameRate(), 16, 0x7c00, 0x03E0, 0x001f, 1, -1, 0, -1),
					new RGBFormat(null, -1, Format.shortArray, vFormat
						.getFrameRate(), 16, 0xf800, 0x07E0, 0x001f, 1, -1, 0, -1),
					new RGBFormat(null, -1, Format.byteArray, vFormat
						.getFrameRate(), 24, 3, 2, 1, 3, -1, 0, -1),
					new RGBFormat(null, -1, Format.intArray, vFormat
						.getFrameRate(), 32, 0xff0000, 0xff00, 0xff, 1, -1, 0, -1)
			};
		} else {
			// U and V planes are half width; e.g. 176x144 gives uvcw 88, a total length of
			// (176+88)*144 = 38016 bytes, U at 25344 and V at 25344 + 88*72 = 31680.
			int uvcw = size.width / 2;
			int offsetv = size.width * size.height + uvcw * size.height / 2;
			outputFormats = new VideoFormat[] {
					new YUVFormat(size, (size.width + uvcw) * size.height, Format.byteArray,
						vFormat.getFrameRate(), YUVFormat.YUV_420, size.width, uvcw,
						0, size.width * size.height, offsetv),

					new RGBFormat(size, size.width * size.height, Format.shortArray, vFormat
						.getFrameRate(), 15, -1, -1, -1, 1, size.width, 0, -1),
					new RGBFormat(size, size.width * size.height, Format.shortArray, vFormat
						.getFrameRate(), 16, -1, -1, -1, 1, size.width, 0, -1),
					new RGBFormat(size, size.width * size.height * 3, Format.byteArray, vFormat
						.getFrameRate(), 24, -1, -1, -1, 3, size.width * 3, 0, -1),
					new RGBFormat(size, size.width * size.height, Format.intArray, vFormat
						.getFrameRate(), 32, -1, -1, -1, 1, size.width, 0, -1),

					new RGBFormat(size, size.width * size.height, Format.shortArray, vFormat
						.getFrameRate(), 16, 0x7c00, 0x03E0, 0x001f, 1, size.width, 0, -1),
					new RGBFormat(size, size.width * size.height, Format.shortArray, vFormat
						.getFrameRate(), 16, 0xf800, 0x07E0, 0x001f, 1, size.width, 0, -1),
					new RGBFormat(size, size.width * size.height * 3, Format.byteArray, vFormat
						.getFrameRate(), 24, 3, 2, 1, 3, size.width * 3, 0, -1),
					new RGBFormat(size, size.width * size.height, Format.intArray, vFormat
						.getFrameRate(), 32, 0xff0000, 0xff00, 0xff, 1, size.width, 0, -1)
			};
		}

		return outputFormats;
	}

	/**
	 * If <tt>format</tt> is null, just return the defaults.
	 * 
	 * @param format
	 *            Input format.
	 * @return Array of possible output formats.
	 */
	public Format[] getSupportedOutputFormats(Format format) {
		if (format == null) {
			return defaultOutputFormats;
		}

		// Non-video formats and encodings outside inputFormats get an empty array rather than
		// null.
		if (!(format instanceof VideoFormat)) {
			return new Format[0];
		} else {
			if (null == matches(format, inputFormats)) {
				return new Format[0];
			}
		}

		return buildOutputFormats(format);
	}

	/**
	 * This property access function needs to be implemented since this JMF
	 * object extends BasicCodec (Plugin).
	 * 
	 * @return Currently active input format.
	 */
	public Format getInputFormat() {
		return inputFormat;
	}

	/**
	 * This property access function needs to be implemented since this JMF
	 * object extends BasicCodec (Plugin).
	 * 
	 * @return Currently active output format.
	 */
	public Format getOutputFormat() {
		return outputFormat;
	}

    /**
     * Checks if input <tt>format</tt> is acceptable to this JMF object. This
     * method should be consistent with setOutputFormat().
     * 
     * @param format Input format to compare to acceptable formats.
     * @return Returns <tt>format</tt> if there is a match. Returns null
     *         otherwise.
     */
	public Format setInputFormat(Format format) {
		if (!(format instanceof VideoFormat)) {
			Trace.write(this, "error (no matches for " + format + ")");
			return null;
		} else {
			if (null == matches(format, inputFormats)) {
				Trace.write(this, "error (no matches for " + format + ")");
				return null;
			}
		}

		VideoFormat vFormat = (VideoFormat) format;

		// A missing size falls back to 352x288, so the format stored below always has a size.
		Dimension size = vFormat.getSize();
		if (size == null) {
			size = new Dimension(352, 288);
		}

		// Any encoding ending in "rtp", case ignored, is treated as packetized RTP input.
		rtp = isRtpFormat(vFormat);
		if (rtp) {
			inputBufferSize = 2056;
		} else {
			// e.g. 176x144 gives 25352 bytes; lostPacket is cleared only on this branch because
			// loss tracking applies to RTP input.
			inputBufferSize = (size == null) ? -1 : size.width * size.height + 8;
			lostPacket = false;
		}

		// The stored format is rebuilt as a byte-array format with the original encoding and frame
		// rate, and callers get this rebuilt format back, not their argument.
		inputFormat = new VideoFormat(vFormat.getEncoding(), size, inputBufferSize,
				Format.byteArray, vFormat.getFrameRate());
		return inputFormat;
	}

    /**
     * Sets the output format of this JMF object. if the argument is an
     * instance of VideoFormat it will be checked to see if it matches one of
     * the supported formats. If it matches one of the supported formats this
     * method will store the format in outputFormat.
     * 
     * @param format The output format to set.
     * @return Returns <tt>format</tt> if the argument is matched. Returns
     *         <tt>null</tt> otherwise.
     */
	public Format setOutputFormat(Format format) {
		if (!(format instanceof VideoFormat)) {
			Trace.write(this, "error (no matches for " + format + ")");
			return null;
		}

		// Candidates are rebuilt from the current input format, so setInputFormat must succeed
		// first; the request is accepted only if it matches one of them.
		Format[] possible = buildOutputFormats(inputFormat);

		if (null == matches(format, possible)) {
			Trace.write(this, "error (no matches for " + format + ")");
			return null;
		}

		VideoFormat vFormat = (VideoFormat) format;
		Dimension size = vFormat.getSize();

		// Without a size in the output format, fall back to the input format's size
		if (size == null
			&& inputFormat instanceof VideoFormat 
			&& null != matches(inputFormat, inputFormats)
		) {
			Dimension s = ((VideoFormat) inputFormat).getSize();
			if (s != null) {
				size = s;
			}
		}

		if (size == null) {
			size = new Dimension(352, 288);
		}

		// Output format matches, so let's build our internal structures.

		if (format instanceof YUVFormat) {

			rgbOutput = false;
			
			YUVFormat yFormat = (YUVFormat) format;

			// Only planar 4:2:0 with U stored before V is produced.
			if (yFormat.getYuvType() != YUVFormat.YUV_420) {
				Trace.write(this, "error (unsupported YUV format)");
				return null;
			}

			if (yFormat.getOffsetU() > yFormat.getOffsetV()) {
				Trace.write(this, "error (unsupported YUV component order)");
				return null;
			}

			if (size == null) {
				outputSize = strideCount = pixelCount = -1;

				outputFormat = new YUVFormat(null, -1, Format.byteArray, vFormat
					.getFrameRate(), YUVFormat.YUV_420, -1, -1, 0, -1, -1);
			} else {
				// e.g. 176x144 gives Y at 0, U at 25344, V at 25344 + 6336 = 31680, and
				// outputSize, strideCount and pixelCount all 38016.
				int strideY = size.width;
				int strideUV = strideY / 2;
				int offsetu = size.width * size.height;
				int offsetv = offsetu + offsetu / 4;

				outputSize = strideCount = pixelCount = offsetu + offsetu / 2;

				outputFormat = new YUVFormat(size, outputSize, Format.byteArray,
					vFormat.getFrameRate(), YUVFormat.YUV_420, strideY, strideUV,
					0, offsetu, offsetv);
			}

		} else if (format instanceof RGBFormat) {

			rgbOutput = true;
			
			RGBFormat rFormat = (RGBFormat) format;

			int bitsPerPixel = rFormat.getBitsPerPixel();
			Class dataType = rFormat.getDataType();
			int pixelStride = 1;
			
			// pixelStride counts array elements per pixel: 15/16-bit pixels take one short or two
			// bytes, 24-bit three bytes, 32-bit one int or four bytes; any other depth is
			// rejected.
			switch (bitsPerPixel) {
			case 15:
			case 16:
				if (dataType != Format.shortArray && dataType != Format.byteArray) {
					Trace.write(this, "error (unsupported data type)");
					return null;
				}
				if (dataType == Format.shortArray) {
					pixelStride = 1;
				} else {
					pixelStride = 2;
				}
				break;
			case 24:
				if (dataType != Format.byteArray) {
					Trace.write(this, "error (unsupported data type)");
					return null;
				}
				pixelStride = 3;
				break;
			case 32:
				if (dataType != Format.intArray && dataType != Format.byteArray) {
					Trace.write(this, "error (unsupported data type)");
					return null;
				}
				if (dataType == Format.intArray) {
					pixelStride = 1;
				} else {
					pixelStride = 4;
				}
				break;
			default:
				Trace.write(this, "error (unsupported data type)");
				return null;
			}

			// For byte arrays the RGB masks give a byte position starting at 1, turned here into a
			// shifted mask: position 3 gives 0xff << 16 = 0xff0000, 2 gives 0xff00 and 1 gives
			// 0xff.
			if (dataType == Format.byteArray) {
				int maskshift = 8;
				redMask = 0xff << (maskshift * (rFormat.getRedMask() - 1));
				greenMask = 0xff << (maskshift * (rFormat.getGreenMask() - 1));
				blueMask = 0xff << (maskshift * (rFormat.getBlueMask() - 1));
			} else {
				redMask = rFormat.getRedMask();
				greenMask = rFormat.getGreenMask();
				blueMask = rFormat.getBlueMask();
			}

			outputBitsPerPixel = bitsPerPixel;

			if (size == null) {
				outputSize = strideCount = pixelCount = -1;

				outputFormat = new RGBFormat(null, -1, dataType, vFormat.getFrameRate(),
					bitsPerPixel, rFormat.getRedMask(), rFormat.getGreenMask(), rFormat
						.getBlueMask(), pixelStride, -1, 0, -1);

			} else {
				// e.g. 24-bit bytes at 176x144: pixelCount 25344, strideCount 25344*3 = 76032 and
				// outputSize 76032 bytes; 15-bit pixels round up to 2 bytes.
				int bytesPerPixel = (bitsPerPixel + 7) / 8;

				pixelCount = size.width * size.height;
				strideCount = pixelCount * pixelStride;
				outputSize = pixelCount * bytesPerPixel;

				outputFormat = new RGBFormat(size, outputSize, dataType, vFormat
					.getFrameRate(), bitsPerPixel, rFormat.getRedMask(), rFormat
					.getGreenMask(), rFormat.getBlueMask(), pixelStride,
					size.width * pixelStride, 0, -1);
			}
		} else {
			Trace.write(this, "error (unsupported format)");
			return null;
		}

		return outputFormat;
	}

	/**
	 * Updates the corresponding member variables when the output size changes.
	 * 
	 * @param width Output width in pixels.
	 * @param height Output height in pixels.
	 * @return The new output format.
	 */
	public Format setOutputSize(int width, int height) {
		

		// Called from process when the decoder reports new dimensions; the type, masks, pixel
		// stride and frame rate of the current output format are kept and only the sizes are
		// recomputed.
		if (outputFormat instanceof YUVFormat) {

			int strideY = width;
			int strideUV = strideY / 2;
			int offsetu = width * height;
			// e.g. 176x144: U at 25344, V at 25344 + 88*72 = 31680, outputSize (176+88)*144 =
			// 38016.
			int offsetv = offsetu + strideUV * height / 2;

			outputSize = strideCount = pixelCount = (strideY + strideUV) * height;

			outputFormat = new YUVFormat(new Dimension(width, height), outputSize,
				Format.byteArray, ((VideoFormat) outputFormat).getFrameRate(),
				YUVFormat.YUV_420, strideY, strideUV, 0, offsetu, offsetv);

		} else {

			// Any output format that is not YUV is cast to RGBFormat, so setOutputFormat must have
			// stored one of the two.
			RGBFormat rFormat = (RGBFormat) outputFormat;

			int bitsPerPixel = rFormat.getBitsPerPixel();
			int bytesPerPixel = (bitsPerPixel + 7) / 8;
			int pixelStride = rFormat.getPixelStride();

			pixelCount = width * height;
			strideCount = pixelCount * pixelStride;
			outputSize = pixelCount * bytesPerPixel;

			outputFormat = new RGBFormat(new Dimension(width, height), outputSize,
				rFormat.getDataType(), ((VideoFormat) outputFormat).getFrameRate(),
				bitsPerPixel, rFormat.getRedMask(), rFormat.getGreenMask(),
				rFormat.getBlueMask(), pixelStride, width * pixelStride, 0, -1);
		}

		return outputFormat;
	}
	
	/**
	 * Process method called by JMF.
	 * @param inputBuffer
	 * @param outputBuffer
	 * @return The processing result.
	 */
	public int process(Buffer inputBuffer, Buffer outputBuffer) {
		
		Trace.write(this, "process buffer ("
			+ inputBuffer.getFormat().getEncoding() + ", "
			+ inputBuffer.getLength() + " bytes, " + "#"
			+ inputBuffer.getSequenceNumber() + ", " + "ts "
			+ inputBuffer.getTimeStamp() + ", flags "
			+ inputBuffer.getFlags() + ")");
		
		Buffer buffer = inputBuffer;
		boolean lastPicture = false;
		
		// These checks run only for a fresh buffer; when process is re-entered to drain held RTP
		// buffers they are skipped.
		if (reorderEmpty) {
			
			// End of media and discarded input end the call at once with BUFFER_PROCESSED_OK,
			// after reset and without decoding; only a picture still held by the native parser
			// (MPEG-1 from a file) comes out first, and JMF then hands in the end of media again.
			if (isEOM(buffer)) {
				lastPicture = !rtp && convert_pre(peer, null, 0, 0, 0, 0, 1) && gotPicture;
				if (!lastPicture) {
					propagateEOM(outputBuffer);
					reset();
					return BUFFER_PROCESSED_OK;
				}
			}

			if (buffer.isDiscard()) {
				outputBuffer.setDiscard(true);
				reset();
				return BUFFER_PROCESSED_OK;
			}

			Format format = buffer.getFormat();

			// A format change re-runs setInputFormat, which updates rtp and inputBufferSize.
			if (format != inputFormat && !format.matches(inputFormat)) {
				setInputFormat(format);
			}

			// Buffers shorter than 4 bytes are turned into a discarded output without reaching the
			// decoder.
			if (!lastPicture && buffer.getLength() < 4) {
				outputBuffer.setDiscard(true);
				reset();
				return BUFFER_PROCESSED_OK;
			}
			
			// Reopen errors are only printed; decoding continues with whatever state the native
			// decoder has.
			if (needReopen) {
				try {
					close();
					open();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		int flags;
		// Set when a loss spans frames and an earlier picture with positive dimensions exists; it
		// then lets the code below emit output even without a marker bit or a new picture.
		boolean masResetHandleOnly = false; // Handling of RTP packet interruption

		if (rtp) {
			// Reordering of the receive queue
			
			if (errorResilience || !reorderEmpty) {
				// The incoming buffer is queued only on a fresh call; a re-entry after
				// INPUT_BUFFER_NOT_CONSUMED carries the same buffer, which must not be queued
				// twice.
				if (reorderEmpty)
					reorderBuffer.add(buffer);
				// A null from next() means nothing can be handed out yet; otherwise reorderEmpty
				// becomes true once size() returns 0.
				buffer = reorderBuffer.next();

				if (buffer == null) {
					/*
					 * Waiting for the next Buffers from 'inputFormat'. 
					 */
					outputBuffer.setOffset(0);
					outputBuffer.setLength(0);
					return OUTPUT_BUFFER_NOT_FILLED;
				} else
					reorderEmpty = (reorderBuffer.size() == 0);
			}

			// Only the RTP marker bit is kept: 0 means more packets of this frame follow, non-zero
			// means the frame is complete.
			flags = buffer.getFlags() & Buffer.FLAG_RTP_MARKER;

			if (sequenceNumber == -1) {
				sequenceNumber = buffer.getSequenceNumber();
			} else {
				long seqnow = buffer.getSequenceNumber();
				// e.g. after 65535 the next expected number is 0.
				long next = sequenceNumber + 1;

				// Counter wrap around after 65535
				if (next == 0x10000)
					next = 0;

				// e.g. last 100 then 99 gives next 101 > 99, so the packet is dropped as late by 2
				// and sequenceNumber stays 100, while 100 then 104 reports a loss of 3 and
				// decoding continues.
				if (next != seqnow) {

					lostPacket = true;

					// Unwrap around the 16-bit sequence number boundary
					if (next - seqnow >= 32768)
						seqnow += 0x10000;
					else if (seqnow - next >= 32768)
						next += 0x10000;

					// A packet older than the expected one arrived too late; discard it
					if (next > seqnow) {
						Trace.write(this, "detected misordered video packet, late by " + (next - seqnow) + " and discarded");
						outputBuffer.setOffset(0);
						outputBuffer.setLength(0);
						return OUTPUT_BUFFER_NOT_FILLED | (reorderEmpty ? 0 : INPUT_BUFFER_NOT_CONSUMED);
					}

					Trace
						.write(this, "detected loss of "
							+ (seqnow - next)
							+ " video packet(s) "
							+ ((timestamp < 0 || buffer.getTimeStamp() < 0) ? "with unknown timestamp (try to recover)" : timestamp != buffer.getTimeStamp() ? "across frames (try to recover)" : "within a single frame")
							+ ", SeqNum -> "
							+ (seqnow > 0x10000 ? seqnow - 0x10000 : seqnow));

					// The new packet's own number becomes the reference, so the next check expects
					// the number after it.
					sequenceNumber = buffer.getSequenceNumber();

					if (timestamp >= 0 && buffer.getTimeStamp() >= 0 && timestamp == buffer.getTimeStamp()) {
						// Losing package within a frame - nothing to recover
					} else {

						// When the loss crosses frames or a timestamp is unknown, convert_pre is
						// called with no data and flags 1 before this packet is decoded.
						convert_pre(peer, null, 0, 0, 0, 0, 1);

						if (gotPicture && outputWidth > 0 && outputHeight > 0)
							masResetHandleOnly = true;

					}

				} else {
					lostPacket = false;
					sequenceNumber = seqnow;
				}

			}

			timestamp = buffer.getTimeStamp();
		} else {
			// Non-RTP input has no marker bit to wait for
			flags = 1;
		}
		
		int offset = buffer.getOffset();
		int length = buffer.getLength();

		// Call convert_pre()
		
		int size = -1;
		Object inputArray = null;
		long addressOfNativeData = 0;
		
		// Native memory from an ExtBuffer is preferred; setNativePreferred(true) is called before
		// getNativeData, and the Java byte array is used only when no NBA is found.
		if (buffer instanceof ExtBuffer) {
			ExtBuffer extBuffer = (ExtBuffer) buffer;
			extBuffer.setNativePreferred(true);
			inputArray = extBuffer.getNativeData();
			if (inputArray instanceof NBA) {
				NBA nba = (NBA) inputArray;
				addressOfNativeData = nba.getNativeData();
				size = nba.getSize();
			}
		}

		if (size == -1 && !lastPicture) {
			inputArray = buffer.getData();
			// size is the capacity of the whole array, not the payload; offset and length select
			// the payload.
			size = ((byte[]) inputArray).length;
		}
		
		if (!lastPicture && !convert_pre(
			peer, 
			inputArray, 
			addressOfNativeData, 
			size, 
			offset, 
			length, 
			flags)
		) {
			// A decode error is only traced; processing goes on to check for a picture.
			Trace.write(this, "packet #" + sequenceNumber + ", error in decoding");
		}
		
		// Mid-frame packets give no output unless a cross-frame loss allows showing the earlier
		// picture and its dimensions are positive; while buffers are still held, the same input
		// comes back so that they are handed out.
		if (flags == 0) {
			if (!masResetHandleOnly) {
				outputBuffer.setOffset(0);
				outputBuffer.setLength(0);
				return OUTPUT_BUFFER_NOT_FILLED | (reorderEmpty ? 0 : INPUT_BUFFER_NOT_CONSUMED);
			} else if (outputWidth <= 0 || outputHeight <= 0) {
				outputBuffer.setOffset(0);
				outputBuffer.setLength(0);
				return OUTPUT_BUFFER_NOT_FILLED | (reorderEmpty ? 0 : INPUT_BUFFER_NOT_CONSUMED);
			}
		} else if (!gotPicture) {
			// A complete frame without a picture flushes via reset and fails, again unless a
			// cross-frame loss lets the earlier picture through.
			lostPicture = true;
			
			Trace.write(this, "packet #" + sequenceNumber + " ("
				+ length + " bytes), no frame available");
			
			if (!masResetHandleOnly) {
				reset(); // no frame available -> flush
				return BUFFER_PROCESSED_FAILED | (reorderEmpty ? 0 : INPUT_BUFFER_NOT_CONSUMED);
			} else if (outputWidth <= 0 || outputHeight <= 0) {
				reset(); // no frame available -> flush
				return BUFFER_PROCESSED_FAILED | (reorderEmpty ? 0 : INPUT_BUFFER_NOT_CONSUMED);
			}
		} else {
			lostPicture = false;
		}
		
		// Dimensions reported by the decoder override the negotiated ones.
		Dimension formatSize = ((VideoFormat) this.outputFormat).getSize();
		if (formatSize == null || formatSize.width != outputWidth
				|| formatSize.height != outputHeight) {
			setOutputSize(outputWidth, outputHeight);
		}
		
		// Call convert_post()

		if (outputBuffer.getFormat() != outputFormat || !outputBuffer.getFormat().equals(outputFormat)) {
			Trace.write(this, "mismatch: set " + outputBuffer + " from " + outputBuffer.getFormat() + " to " + outputFormat);
			outputBuffer.setFormat(outputFormat);
		}
		
		Object outputArray = null;
		long addressOfNativeDataOutputBuffer = 0;
		Class dataType = outputFormat.getDataType();

		if (outputBuffer instanceof ExtBuffer 
			&& ((ExtBuffer) outputBuffer).isNativePreferred()
		) {
			ExtBuffer extOutBuff = (ExtBuffer) outputBuffer;

			// A missing native output buffer, or one of fewer than strideCount elements, is replaced
			// with a new NBA of strideCount elements of the output data type.
			NBA nbaOutputBufer = (NBA) extOutBuff.getNativeData();
			if (nbaOutputBufer == null || nbaOutputBufer.getSize() < strideCount) {
				nbaOutputBufer = new NBA(dataType, strideCount);
				extOutBuff.setNativeData(nbaOutputBufer);
			}
			
			addressOfNativeDataOutputBuffer = nbaOutputBufer.getNativeData();

		} else if (dataType == Format.byteArray) {
			// Otherwise BasicCodec's helper supplies the output buffer's Java array of the
			// matching element type for outputSize elements.
			outputArray = validateByteArraySize(outputBuffer, outputSize);
		} else if (dataType == Format.shortArray) {
			outputArray = validateShortArraySize(outputBuffer, outputSize);
		} else if (dataType == Format.intArray) {
			outputArray = validateIntArraySize(outputBuffer, outputSize);
		} else {
			reset();
			return BUFFER_PROCESSED_FAILED;
		}

		if (!convert_post(
			peer, 
			outputArray, 
			addressOfNativeDataOutputBuffer, 
			pixelCount)
		) {
			Trace.write(this, "frame #" + frameNumber + ", error in post processing");
			// frameNumber advances even on failure, so it counts attempts rather than delivered
			// frames.
			frameNumber++;
			reset();
			return BUFFER_PROCESSED_FAILED;
		}
		
		// Set flags on output buffer

		outputBuffer.setFlags(buffer.getFlags() & ~Buffer.FLAG_EOM | Buffer.FLAG_KEY_FRAME);
		// Every delivered frame is marked as a key frame, starts at offset 0, is outputSize long
		// and keeps the input timestamp.
		outputBuffer.setOffset(0);
		outputBuffer.setLength(outputSize);
		outputBuffer.setTimeStamp(buffer.getTimeStamp());

		// Book-keeping.

		frameNumber++;
		// lastKeyFrameNumber records frameNumber after the increment, so the first frame counts as
		// 1.
		if (gotKeyFrame) {
			lastKeyFrameNumber = frameNumber;
		}
		
		// INPUT_BUFFER_NOT_CONSUMED makes JMF call process again with the same input, and that
		// call hands out the next held buffer.
		if (reorderEmpty) {
			// A file buffer that holds several pictures (MPEG-1 from JMF's parser) comes back
			// with the bytes after this picture, one picture per call.
			if (inputUsed < length) {
				buffer.setOffset(offset + inputUsed);
				buffer.setLength(length - inputUsed);
				return INPUT_BUFFER_NOT_CONSUMED;
			}
			reset();
			return BUFFER_PROCESSED_OK;
		} else {
			// Reordering process might send another buffer for us
			return INPUT_BUFFER_NOT_CONSUMED;
		}
		
	}

	/**
	 * Opens this decoder. Called by JMF.
	 */
	public void open() throws ResourceUnavailableException {
		// Does nothing when already open.
		if (!opened) {
			super.open();
			if (inputFormat == null) {
				throw new ResourceUnavailableException(
						"No input format selected");
			}
			if (outputFormat == null) {
				throw new ResourceUnavailableException(
						"No output format selected");
			}
			
			// Locking on the class serializes open_decoder and close_decoder across all instances.
			synchronized (this.getClass()) {
				if (!open_decoder(
					inputFormat.getEncoding(), 
					rgbOutput, 
					outputBitsPerPixel, 
					redMask, 
					greenMask, 
					blueMask,
					compatibility,
					brightness, 
					contrast,
					saturation,
					gamma
				)) {
					throw new ResourceUnavailableException("Couldn't open codec for " + inputFormat);
				}
			}
			
			// Counters and loss flags restart with each open, so the next RTP packet becomes the
			// new sequence reference.
			sequenceNumber = -1;
			timestamp = 0;
			lastKeyFrameNumber = 0;
			frameNumber = 0;

			lostPacket = false;
			lostPicture = false;
			needReopen = false;
		}
	}

	/**
	 * Closes this decoder.
	 */
	public void close() {
		if (opened) {
			// Reorder state is cleared first, so buffers held for a closed decoder are never
			// replayed.
			reorderEmpty = true;
			reorderBuffer.clear();
			synchronized (this.getClass()) {
				close_decoder(peer);
			}
			super.close();
		}
	}
	
	/**
	 * Reopens the decoder if a reopen is pending.
	 */
	public void reset() {
		// Because open clears needReopen, this reopens only after something sets it again; errors
		// are only printed.
		if (needReopen && opened) {
			try {
				close();
				open();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Applies parameters received through SDP onto this codec. Only MPEG-4
	 * video encodings are handled, using their 'config' field.
	 * 
	 * @param parameters
	 *            The SDP parameters string.
	 * @return boolean Returns true if applied.
	 */
	public boolean applyParameters(String parameters) {
		Format format = getInputFormat();
		if (format == null || format.getEncoding() == null) {
			Trace.write(this, "Failed to set parameters, format is null");
			return false;
		}

		String encoding = format.getEncoding().toLowerCase();

		// H.264 parameters are rejected without a trace message.
		if (encoding.startsWith("h264")) {
			return false;
		}

		/*
		 * MPEG-4 video takes its extra data from the SDP 'config' parameter.
		 */
		if (encoding.startsWith("mp41") || encoding.startsWith("mp4v-es")) {
			/* E.g. "profile-level-id=3" gives profile 0, level 3 */
			int profile = -1, level = -1;

			int pos = parameters.indexOf("profile-level-id=");
			if (pos >= 0) {
				pos += "profile-level-id=".length();
				int endPos = parameters.indexOf(';', pos);
				if (endPos > pos) {
					// The value is parsed as decimal, so a non-numeric value throws
					// NumberFormatException out of this method; a value with no ';' after it is
					// skipped.
					int value = Integer.parseInt(parameters.substring(pos, endPos));
					profile = value >> 4;
					level = value & 0xF;
				}
			}

			pos = parameters.indexOf("config=");
			if (pos >= 0) {
				pos += "config=".length();
				// Only a config value followed by ';' is applied; its text is sent prefixed with
				// "hex," rather than as decoded bytes.
				int endPos = parameters.indexOf(';', pos);
				if (endPos > pos) {
					String s = "hex," + parameters.substring(pos, endPos);
					byte[] extradata;
					try {
						extradata = s.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						extradata = s.getBytes();
					}
					if(!set_extradata(peer,extradata,0,extradata.length))Trace.write(this,"Failed to set extra data");
				}
			}

			// MPEG-4 encodings return true even when no config was found or set_extradata failed.
			return true;
		}

		Trace.write(this, "Failed to set parameters, unsupported by " + encoding);
		
		return false;
	}

	/**
	 * Sets extra data into this decoder.
	 * 
	 * @param data
	 *            Array of bytes holding the data.
	 * @param start
	 *            Starting offset in the byte array.
	 * @param size
	 *            Size of extra data.
	 * @return boolean Returns true if set.
	 */
	public boolean setExtraData(byte[] data, int start, int size) {
		return set_extradata(peer, data, start, size);
	}

	/**
	 * Returns the name of this plugin. Part of JMF API.
	 * 
	 * @return The name of this plugin.
	 */
	public String getName() {
		return "Sjmf Native Decoder";
	}

	/**
	 * Convenience method to check if a format is RTP.
	 * 
	 * @param f The format to check.
	 * @return If format is RTP.
	 */
	private boolean isRtpFormat(Format f) {
		if (f == null || f.getEncoding() == null) {
			return false;
		}

		return f.getEncoding().toLowerCase().endsWith("rtp");
	}
	
	/** 
     * Returns the controls of this decoder; the last element is the
     * decoder adapter.
     *  
     * @return Array of controls available for this JMF object. 
	 */
	public Object[] getControls() {
		// Created once; the adapter receives the settings current at that first call, and its
		// setters then write back into this decoder.
		if (controls == null) {
			controls = new Control[4];
			controls[0] = new com.garmerel.util.control.LicenseControlImpl();
			controls[1] = new com.garmerel.util.control.TraceControlImpl();
			controls[2] = new VersionControlImpl();
			controls[3] = new MyDecoderAdapter(this, errorResilience, compatibility, brightness, contrast, saturation, gamma);
		}
		return controls;
	}
	
	/**
	 * Passes the decoder and its initial settings to CodecDecoderControl's constructor and keeps
	 * the decoder to read counters from and write settings into.
	 */
	public class MyDecoderAdapter extends CodecDecoderControl implements Owned {

		NativeDecoder decoder;

		public MyDecoderAdapter(NativeDecoder decoder, boolean er, boolean comp, float bri, float cont, float sat, float gam) {
			super(decoder, er, comp, bri, cont, sat, gam, true);
			this.decoder = decoder;
		}

		public boolean setParameters(String ep) {
			return decoder.applyParameters(ep);
		}

		public boolean setExtraData(byte[] data, int start, int size) {
			return decoder.setExtraData(data, start, size);
		}

		public long getSequenceNumber() {
			return decoder.sequenceNumber;
		}

		public long getFrameNumber() {
			return decoder.frameNumber;
		}

		public long getTimestamp() {
			return decoder.timestamp;
		}

		public long getLastKeyFrameNumber() {
			return decoder.lastKeyFrameNumber;
		}

		public boolean getLostPacket() {
			return decoder.lostPacket;
		}

		public boolean getLostPicture() {
			return decoder.lostPicture;
		}

		/**
		 * Only stored; process reads it on the next RTP buffer when deciding whether to use the
		 * reorder buffer.
		 */
		public boolean setErrorResilience(boolean er) {
			decoder.errorResilience = er;

			return er;
		}

		public boolean getErrorResilience() {
			return decoder.errorResilience;
		}

		public boolean setCompatibility(boolean compliance) {
			decoder.compatibility = compliance;
			// The native result is ignored and the argument returned; the field also feeds
			// open_decoder's compliance argument on the next open.
			decoder.set_lowStdCompliance(decoder.peer, compliance);

			return compliance;
		}

		public boolean getCompatibility() {
			return decoder.compatibility;
		}

		public float setBrightness(float bri) {
			super.setBrightness(bri);

			// Use the value as stored by the base control
			decoder.brightness = this.brightness;
			decoder.set_brightness(decoder.peer, this.brightness);

			return this.brightness;
		}

		public float setContrast(float contrast) {
			super.setContrast(contrast);

			// As with brightness, the value left in the base control's field is what the decoder
			// stores and sends to the native side.
			decoder.contrast = this.contrast;
			decoder.set_contrast(decoder.peer, this.contrast);

			return this.contrast;
		}

		public float setSaturation(float saturation) {
			super.setSaturation(saturation);

			decoder.saturation = this.saturation;
			decoder.set_saturation(decoder.peer, this.saturation);

			return this.saturation;
		}

		public float setGamma(float gamma) {
			super.setGamma(gamma);

			decoder.gamma = this.gamma;
			decoder.set_gamma(decoder.peer, this.gamma);

			return this.gamma;
		}

		/**
		 * Through Owned, JMF can find the decoder behind this control.
		 */
		public Object getOwner() {
			return decoder;
		}
	}
}
