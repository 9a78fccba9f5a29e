/*
 * What the stand-ins for the codecs of JMF's native performance pack share: each declares the
 * formats of the plug-in it stands for, so that Setup can register it, codes nothing, and refuses
 * to open, so JMF goes on to its other codecs.
 */
package stubs;

import com.sun.media.BasicCodec;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;

public abstract class NativePackCodec extends BasicCodec {

	protected NativePackCodec(Format[] inputs, Format[] outputs) {
		inputFormats = inputs;
		outputFormats = outputs;
	}

	public Format[] getSupportedOutputFormats(Format in) {
		if (in != null && matches(in, inputFormats) == null)
			return new Format[0];
		return outputFormats;
	}

	public void open() throws ResourceUnavailableException {
		throw new ResourceUnavailableException("JMF's native performance pack is not present");
	}

	public int process(Buffer in, Buffer out) {
		return BUFFER_PROCESSED_FAILED;
	}
}
