/*
 * Encodes raw video frames (YUV 4:2:0 or RGB) into H.263, H.263+ or MPEG-4 as a JMF codec plugin,
 * handing the coding to native functions in the sjmf library that identify the encoder instance by
 * peer. setInputFormat records the picture layout and setOutputFormat the encoding; open passes
 * both, with the encoder settings, to open_encoder. process codes each input frame with
 * convert_pre and copies it out with convert_post. For the RTP encodings it then hands the frame
 * out in packets of at most PACKET_SIZE bytes, one per call, each with the payload header of its
 * encoding, cut at a start code where one lies in reach, and sets the RTP marker on the last one.
 * The inner control class feeds the encoder settings into the next open.
 */
package com.garmerel.media.codec.video;

import com.garmerel.media.control.CodecEncoderControl;
import com.garmerel.media.control.Mpeg4CodecControl;
import com.garmerel.media.control.H263PCodecControl;
import com.garmerel.util.Trace;
import com.garmerel.util.control.VersionControlImpl;
import com.sun.media.BasicCodec;
import com.sun.media.ExtBuffer;

import java.awt.Dimension;

import javax.media.Buffer;
import javax.media.Control;
import javax.media.Format;
import javax.media.Owned;
import javax.media.ResourceUnavailableException;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

/**
 * A video encoder backed by the native sjmf library.
 */
public class NativeEncoder extends BasicCodec {

	/**
	 * Largest RTP packet handed out, payload header included.
	 */
	public static final int PACKET_SIZE = 1400;

	/**
	 * Output encodings; the order is that of getSupportedOutputFormats.
	 */
	private static final String[] encodings = new String[] {
		VideoFormat.H263,
		VideoFormat.H263_RTP,
		com.garmerel.media.format.VideoFormat.H263P,
		com.garmerel.media.format.VideoFormat.H263P_RTP,
		com.garmerel.media.format.VideoFormat.MPEG4,
		com.garmerel.media.format.VideoFormat.MPEG4_RTP,
		com.garmerel.media.format.VideoFormat.MP4V_ES_RTP };

	/*
	 * Static initializer loads the libraries.
	 */
	static {
		try {
			System.loadLibrary("sjmf");
		} catch (UnsatisfiedLinkError e) {
			Trace.write("Can't load necessary libraries, check java.library.path: "
					+ System.getProperty("java.library.path"));
			e.printStackTrace();
			throw new ExceptionInInitializerError(e.getMessage());
		}
	}

	// Encoder controls

	private Control[] controls = null;

	/**
	 * Set by the control adapter when a setting changes; process then closes and opens the
	 * encoder so that the next frame is coded with it.
	 */
	protected boolean needReopen = false;

	// Input format settings

	private boolean rgbInput = false;
	private int bitsPerPixel;
	private int redMask;
	private int greenMask;
	private int blueMask;
	/**
	 * For YUV: stride of Y, stride of U and V, offsets of Y, U and V. For RGB: line stride and
	 * pixel stride in array elements, then 1 when the picture is stored bottom up.
	 */
	private int[] layout = new int[6];

	// Output format settings

	private boolean rtp = false;

	// Encoder settings, fed by the control adapter

	protected float minQuality = 0.2f;
	protected float maxQuality = 0.8f;
	/**
	 * The encoder codes at least this frame rate when the input's is lower or unknown.
	 */
	protected float minFrameRate = 0f;
	protected float complexity = 0.5f;
	protected boolean errorResilience = false;
	protected boolean trellisQuantization = true;

	// Coding tools of H.263+ (annexes F, D, I, J, S; I brings T) and MPEG-4, shown by
	// H263PCodecControl and Mpeg4CodecControl

	protected boolean advancedPrediction = false;
	protected boolean unrestrictedVector = true;
	protected boolean advancedIntraCoding = true;
	protected boolean deblockingFilter = true;
	protected boolean alternateInterVLC = true;
	protected boolean fourMotionVectors = true;
	protected int profile = 0;
	protected int level = 3;

	/**
	 * Frames coded since this encoder was created.
	 */
	protected long frameNumber = 0;
	/**
	 * Makes the next frame a key frame; set by fastUpdatePicture.
	 */
	protected boolean fastUpdate = false;

	/**
	 * The coded frame being handed out; frameLength is 0 when there is none and packetStart is
	 * where the next RTP packet begins.
	 */
	private byte[] frame = new byte[0];
	private int frameLength = 0;
	private int packetStart = 0;

	// Plugin member variables, written by the native side

	public int peer = 0;
	public boolean gotKeyFrame = false;
	/**
	 * The codec's configuration bytes (for MPEG-4 the VOS, VO and VOL headers), or null.
	 */
	public byte[] extraData = null;

	// Native methods

	/**
	 * layout is the array above; packetSize above 0 asks for resynchronisation points about that
	 * often.
	 */
	private synchronized native boolean open_encoder(String codec, int width, int height,
			float frameRate, boolean rgbInput, int bitsPerPixel, int redMask, int greenMask,
			int blueMask, int[] layout, int packetSize, float minQuality, float maxQuality,
			float complexity, boolean errorResilience, boolean trellisQuantization,
			boolean advancedPrediction, boolean unrestrictedVector, boolean advancedIntraCoding,
			boolean deblockingFilter, boolean alternateInterVLC, boolean fourMotionVectors);

	private synchronized native boolean close_encoder(int peer);

	/**
	 * Codes the picture found in the Java array, or at the native address, from start on;
	 * returns the size of the coded frame, 0 when none came out, or -1 on error.
	 */
	private synchronized native int convert_pre(int peer, Object inputArray,
			long addressOfNativeData, int start, int length, boolean keyFrame);

	private synchronized native boolean convert_post(int peer, byte[] outputArray);

	/**
	 * JMF Plugin constructor.
	 */
	public NativeEncoder() {
		super();

		inputFormats = new Format[] {
			new YUVFormat(YUVFormat.YUV_420),
			new RGBFormat() };

		inputFormat = null;
		outputFormat = null;
	}

	/**
	 * With no input format, the encodings alone; otherwise each encoding with the input's size
	 * and frame rate.
	 */
	public Format[] getSupportedOutputFormats(Format format) {
		if (format == null) {
			Format[] formats = new Format[encodings.length];
			for (int i = 0; i < encodings.length; i++)
				formats[i] = new VideoFormat(encodings[i]);
			return formats;
		}

		if (!(format instanceof VideoFormat) || null == matches(format, inputFormats)) {
			return new Format[0];
		}

		VideoFormat vFormat = (VideoFormat) format;
		Format[] formats = new Format[encodings.length];
		for (int i = 0; i < encodings.length; i++)
			formats[i] = new VideoFormat(encodings[i], vFormat.getSize(), Format.NOT_SPECIFIED,
					Format.byteArray, vFormat.getFrameRate());
		return formats;
	}

	/**
	 * Accepts planar YUV 4:2:0 and 15, 16, 24 or 32-bit RGB with a size, and records its layout.
	 */
	public Format setInputFormat(Format format) {
		if (!(format instanceof VideoFormat) || null == matches(format, inputFormats)
				|| ((VideoFormat) format).getSize() == null) {
			Trace.write(this, "error (no matches for " + format + ")");
			return null;
		}

		if (format instanceof YUVFormat) {
			YUVFormat yFormat = (YUVFormat) format;
			if (yFormat.getYuvType() != YUVFormat.YUV_420 || yFormat.getDataType() != Format.byteArray) {
				Trace.write(this, "error (unsupported YUV format)");
				return null;
			}
			rgbInput = false;
			layout = new int[] { yFormat.getStrideY(), yFormat.getStrideUV(), yFormat.getOffsetY(),
					yFormat.getOffsetU(), yFormat.getOffsetV(), 0 };
		} else {
			RGBFormat rFormat = (RGBFormat) format;
			bitsPerPixel = rFormat.getBitsPerPixel();
			if (bitsPerPixel != 15 && bitsPerPixel != 16 && bitsPerPixel != 24 && bitsPerPixel != 32) {
				Trace.write(this, "error (unsupported data type)");
				return null;
			}
			// As in the decoder, byte array masks give a byte position starting at 1.
			if (rFormat.getDataType() == Format.byteArray) {
				redMask = 0xff << (8 * (rFormat.getRedMask() - 1));
				greenMask = 0xff << (8 * (rFormat.getGreenMask() - 1));
				blueMask = 0xff << (8 * (rFormat.getBlueMask() - 1));
			} else {
				redMask = rFormat.getRedMask();
				greenMask = rFormat.getGreenMask();
				blueMask = rFormat.getBlueMask();
			}
			rgbInput = true;
			layout = new int[] { rFormat.getLineStride(), rFormat.getPixelStride(), 0, 0, 0,
					rFormat.getFlipped() == Format.TRUE ? 1 : 0 };
		}

		inputFormat = format;
		return inputFormat;
	}

	/**
	 * Accepts one of the encodings; the stored format carries the input's size and frame rate.
	 */
	public Format setOutputFormat(Format format) {
		Format match = (format == null) ? null : matches(format, getSupportedOutputFormats(inputFormat));
		if (match == null) {
			Trace.write(this, "error (no matches for " + format + ")");
			return null;
		}

		rtp = match.getEncoding().toLowerCase().endsWith("rtp");
		outputFormat = match;
		return outputFormat;
	}

	/**
	 * Process method called by JMF. A frame coded for RTP is handed out over several calls, with
	 * INPUT_BUFFER_NOT_CONSUMED until its last packet.
	 */
	public int process(Buffer inputBuffer, Buffer outputBuffer) {

		if (frameLength == 0) {

			if (isEOM(inputBuffer)) {
				propagateEOM(outputBuffer);
				return BUFFER_PROCESSED_OK;
			}

			if (inputBuffer.isDiscard()) {
				outputBuffer.setDiscard(true);
				return BUFFER_PROCESSED_OK;
			}

			if (needReopen) {
				try {
					close();
					open();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Native memory is used when the upstream plug-in filled some; the preference is
			// left to the buffer's writer.
			Object inputArray = inputBuffer.getData();
			long addressOfNativeData = 0;
			if (inputBuffer instanceof ExtBuffer && ((ExtBuffer) inputBuffer).getNativeData() != null) {
				inputArray = null;
				addressOfNativeData = ((ExtBuffer) inputBuffer).getNativeData().getNativeData();
			}

			int length = convert_pre(peer, inputArray, addressOfNativeData,
				inputBuffer.getOffset(), inputBuffer.getLength(), fastUpdate);
			if (length < 0) {
				Trace.write(this, "frame #" + frameNumber + ", error in encoding");
				return BUFFER_PROCESSED_FAILED;
			}
			fastUpdate = false;
			frameNumber++;

			if (length == 0) {
				outputBuffer.setLength(0);
				return OUTPUT_BUFFER_NOT_FILLED;
			}
			if (frame.length < length) {
				frame = new byte[length];
			}
			if (!convert_post(peer, frame)) {
				Trace.write(this, "frame #" + frameNumber + ", error in post processing");
				return BUFFER_PROCESSED_FAILED;
			}
			frameLength = length;
			packetStart = 0;
		}

		int end = frameLength;
		byte[] header = new byte[0];
		int skip = 0;
		if (rtp) {
			String encoding = outputFormat.getEncoding().toLowerCase();
			if (encoding.startsWith("h263")) {
				// RFC 2190 mode A: source format, I (0 intra, 1 inter) and the temporal reference
				Dimension size = ((VideoFormat) inputFormat).getSize();
				int src = size.width == 128 ? 1 : size.width == 176 ? 2 : size.width == 352 ? 3
						: size.width == 704 ? 4 : size.width == 1408 ? 5 : 0;
				int tr = ((frame[2] & 0x03) << 6) | ((frame[3] & 0xff) >> 2);
				header = new byte[] { 0, (byte) (src << 5 | (gotKeyFrame ? 0 : 0x10)), 0, (byte) tr };
			} else if (encoding.startsWith("h26+")) {
				// RFC 4629: a packet that begins with a start code drops its two zero bytes and
				// sets P
				boolean startCode = frame[packetStart] == 0 && frame[packetStart + 1] == 0;
				header = new byte[] { (byte) (startCode ? 0x04 : 0), 0 };
				skip = startCode ? 2 : 0;
			}
			end = packetEnd(PACKET_SIZE - header.length + skip);
		}

		int length = header.length + end - packetStart - skip;
		byte[] outputArray = validateByteArraySize(outputBuffer, length);
		System.arraycopy(header, 0, outputArray, 0, header.length);
		System.arraycopy(frame, packetStart + skip, outputArray, header.length, end - packetStart - skip);

		outputBuffer.setFormat(outputFormat);
		outputBuffer.setOffset(0);
		outputBuffer.setLength(length);
		outputBuffer.setTimeStamp(inputBuffer.getTimeStamp());
		int flags = inputBuffer.getFlags() & ~(Buffer.FLAG_KEY_FRAME | Buffer.FLAG_RTP_MARKER);
		if (gotKeyFrame) {
			flags |= Buffer.FLAG_KEY_FRAME;
		}
		if (rtp && end == frameLength) {
			flags |= Buffer.FLAG_RTP_MARKER;
		}
		outputBuffer.setFlags(flags);

		packetStart = end;
		if (end < frameLength) {
			return INPUT_BUFFER_NOT_CONSUMED;
		}
		frameLength = 0;
		return BUFFER_PROCESSED_OK;
	}

	/**
	 * Where the packet from packetStart ends: the frame's end when it is in reach, else the last
	 * start or resynchronisation code in reach (16 zero bits that begin a byte, then a one bit),
	 * else the reach itself.
	 */
	private int packetEnd(int reach) {
		int limit = packetStart + reach;
		if (limit >= frameLength) {
			return frameLength;
		}
		for (int i = Math.min(limit, frameLength - 3); i > packetStart + 2; i--) {
			if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] != 0) {
				return i;
			}
		}
		return limit;
	}

	/**
	 * Opens this encoder. Called by JMF.
	 */
	public void open() throws ResourceUnavailableException {
		if (!opened) {
			super.open();
			if (inputFormat == null) {
				throw new ResourceUnavailableException("No input format selected");
			}
			if (outputFormat == null) {
				throw new ResourceUnavailableException("No output format selected");
			}

			VideoFormat vFormat = (VideoFormat) inputFormat;
			Dimension size = vFormat.getSize();
			float frameRate = Math.max(vFormat.getFrameRate(), minFrameRate);

			synchronized (this.getClass()) {
				if (!open_encoder(
					outputFormat.getEncoding(),
					size.width,
					size.height,
					frameRate,
					rgbInput,
					bitsPerPixel,
					redMask,
					greenMask,
					blueMask,
					layout,
					rtp ? PACKET_SIZE * 3 / 4 : 0,
					minQuality,
					maxQuality,
					complexity,
					errorResilience,
					trellisQuantization,
					advancedPrediction,
					unrestrictedVector,
					advancedIntraCoding,
					deblockingFilter,
					alternateInterVLC,
					fourMotionVectors
				)) {
					throw new ResourceUnavailableException("Couldn't open codec for " + outputFormat);
				}
			}

			frameLength = 0;
			needReopen = false;
		}
	}

	/**
	 * Closes this encoder.
	 */
	public void close() {
		if (opened) {
			frameLength = 0;
			synchronized (this.getClass()) {
				close_encoder(peer);
			}
			super.close();
		}
	}

	/**
	 * Drops the rest of a frame that is being handed out.
	 */
	public void reset() {
		frameLength = 0;
	}

	/**
	 * The SDP parameters of the stream: for MPEG-4 the profile and level and the configuration
	 * (RFC 3016), which NativeDecoder.applyParameters reads; null for the other encodings or
	 * before open.
	 */
	public String getParameters() {
		if (outputFormat == null || extraData == null || !outputFormat.getEncoding().toLowerCase().startsWith("mp4")) {
			return null;
		}
		StringBuffer parameters = new StringBuffer("profile-level-id=" + (profile << 4 | level) + ";config=");
		for (int i = 0; i < extraData.length; i++) {
			parameters.append(Character.forDigit((extraData[i] >> 4) & 0xf, 16));
			parameters.append(Character.forDigit(extraData[i] & 0xf, 16));
		}
		return parameters.append(';').toString();
	}

	/**
	 * Returns the name of this plugin. Part of JMF API.
	 */
	public String getName() {
		return "Sjmf Native Encoder";
	}

	/**
	 * Returns the controls of this encoder: licence, trace, version, the encoder adapter, and
	 * the H.263+ and MPEG-4 coding tools in use.
	 */
	public Object[] getControls() {
		if (controls == null) {
			controls = new Control[6];
			controls[0] = new com.garmerel.util.control.LicenseControlImpl();
			controls[1] = new com.garmerel.util.control.TraceControlImpl();
			controls[2] = new VersionControlImpl();
			controls[3] = new MyEncoderAdapter(this);
			controls[4] = new H263PCodecControl(this, advancedPrediction, false, false, false, unrestrictedVector, 0, 0,
					advancedIntraCoding, deblockingFilter, false, false, false, false, false, false, false,
					false, false, false, false, false, false, false, false, false, false, false,
					alternateInterVLC, advancedIntraCoding, false, false);
			controls[5] = new Mpeg4CodecControl(this, profile, level, fourMotionVectors, false, false, false, false);
		}
		return controls;
	}

	/**
	 * Passes the encoder's settings to CodecEncoderControl and feeds changes back into the
	 * encoder, which codes the next frame with them.
	 */
	public class MyEncoderAdapter extends CodecEncoderControl implements Owned {

		NativeEncoder encoder;

		public MyEncoderAdapter(NativeEncoder encoder) {
			super(encoder, encoder.minQuality, encoder.maxQuality, false, encoder.minFrameRate, false,
					encoder.errorResilience, false, false, encoder.complexity, false,
					encoder.trellisQuantization, false, false, true);
			this.encoder = encoder;
		}

		public String getParameters() {
			return encoder.getParameters();
		}

		public byte[] getExtraData(String name) {
			return encoder.extraData;
		}

		public long getFrameNumber() {
			return encoder.frameNumber;
		}

		public boolean fastUpdatePicture() {
			encoder.fastUpdate = true;
			return true;
		}

		public float setMinQuality(float q) {
			encoder.minQuality = super.setMinQuality(q);
			encoder.needReopen = true;
			return minQuality;
		}

		public float setMaxQuality(float q) {
			encoder.maxQuality = super.setMaxQuality(q);
			encoder.needReopen = true;
			return maxQuality;
		}

		public float setMinFrameRate(float fps) {
			encoder.minFrameRate = super.setMinFrameRate(fps);
			encoder.needReopen = true;
			return minFrameRate;
		}

		public float setComplexity(float q) {
			encoder.complexity = super.setComplexity(q);
			encoder.needReopen = true;
			return complexity;
		}

		public boolean setErrorResilience(boolean b) {
			encoder.errorResilience = errorResilience = b;
			encoder.needReopen = true;
			return errorResilience;
		}

		public boolean setTrellisQuantization(boolean b) {
			encoder.trellisQuantization = trellisQuantization = b;
			encoder.needReopen = true;
			return trellisQuantization;
		}

		/**
		 * Through Owned, JMF can find the encoder behind this control.
		 */
		public Object getOwner() {
			return encoder;
		}
	}
}
