/*
 * Reads an FLV file one tag at a time and passes each tag to an IMediaStream listener as audio
 * data, video data or a decoded notify message. The constructor consumes the FLV header, so each
 * retrieve call reads one tag through Flv.readTag, which calls back into the inner processor. The
 * processor uses the listener saved by the latest retrieve call and updates the outer timestamp
 * fields, so retrieve must store the listener before reading.
 */
package com.quanoria.uv.stream.support;

import com.quanoria.io.ByteArray;
import com.quanoria.io.LimitedInputStream;
import com.quanoria.uv.amf.support.AmfContext;
import com.quanoria.uv.amf.support.ObjectCreator;
import com.quanoria.uv.chunk.buffer.RtmpCodec;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStream;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FlvFileMediaStream extends FileMediaStream implements
		IMediaStream {

	private InputStream input = null;
	
	private long currentTimestamp = 0;
	
	/**
	 * Absolute timestamp of the previous audio tag, kept to turn each audio timestamp into a
	 * delta; lastVideoTimestamp does the same for video.
	 */
	private long lastAudioTimestamp = 0;
	
	private long lastVideoTimestamp = 0;
	
	private FlvTagProcessor tagProcessor = null;

	private IListener listener = null;
	
	public FlvFileMediaStream(final File file) throws Exception {
		super(file);
		
		this.input = new FileInputStream(file);
		
		this.tagProcessor = new FlvTagProcessor();
		
		Flv.readHeader(this.input);
	}

	public FlvFileMediaStream(final String filename) throws Exception {
		this(new File(filename));
	}

	@Override
	public void release() {
		try {
			if (this.input != null) {
				this.input.close();
				this.input = null;
			}
		} catch (final IOException e) {
			// ignore
		}

		super.release();
	}

	@Override
	public boolean retrieve(final IListener listener) {
		if (this.input == null)
			return false;

		this.listener = listener;

		try {
			// readTag returning false means no tag was left, which is reported through onEnd;
			// after release the input is null and retrieve returns false without notifying.
			if (Flv.readTag(this.input, this.tagProcessor)) {
				return true;
			}

			listener.onEnd(this.currentTimestamp);

			return false;
		} catch (final Exception e) {
			listener.onException(this.currentTimestamp, e);

			return false;
		}
	}

	private final class FlvTagProcessor extends Flv.TagProcessorAdapter {

		public FlvTagProcessor() {
		}

		@Override
		public void onTag(final int tagType, final int dataSize,
				final long timestamp, final InputStream input)
				throws IOException {
			FlvFileMediaStream.this.currentTimestamp = timestamp;

			switch (tagType) {
			case Flv.Tag.TYPE_AUDIO: {
				final ByteArray payload = new ByteArray(dataSize);
				// The delta is the gap since the previous audio tag: tags at 1000 and 1023 ms give
				// the second one 23, and the first audio tag's delta equals its own timestamp
				// because the field starts at 0.
				final MediaDataByteArray data = new MediaDataByteArray(
						(int) (timestamp - FlvFileMediaStream.this.lastAudioTimestamp),
						timestamp, payload);

				// A single read is not guaranteed to fill the payload, so the payload is read
				// fully.
				new DataInputStream(input).readFully(payload.array, payload.offset, payload.length);

				FlvFileMediaStream.this.lastAudioTimestamp = timestamp;
				FlvFileMediaStream.this.listener.onAudioData(data);

				break;
			}
			case Flv.Tag.TYPE_VIDEO: {
				final ByteArray payload = new ByteArray(dataSize);
				final MediaDataByteArray data = new MediaDataByteArray(
						(int) (timestamp - FlvFileMediaStream.this.lastVideoTimestamp),
						timestamp, payload);

				new DataInputStream(input).readFully(payload.array, payload.offset, payload.length);

				FlvFileMediaStream.this.lastVideoTimestamp = timestamp;
				FlvFileMediaStream.this.listener.onVideoData(data);

				break;
			}
			case Flv.Tag.TYPE_DATA: {
				final LimitedInputStream lis = new LimitedInputStream(input,
						dataSize);

				try {
					FlvFileMediaStream.this.listener.onNotify(RtmpCodec
							.readInvoke(lis, new AmfContext(), new ObjectCreator()));
				} catch (final Exception e) {
					// ignore
				}

				// Bytes of the tag that the decoder left unread are skipped so the next readTag
				// starts at the following tag; a failed decode is dropped, not passed to
				// onException.
				final int available = lis.available();

				if (available > 0) {
					input.skip(available);
				}

				break;
			}
			default: {
				// Other tag types are skipped by their dataSize.
				final LimitedInputStream lis = new LimitedInputStream(input,
						dataSize);
				final int available = lis.available();

				if (available > 0) {
					input.skip(available);
				}
			}
			}
		}
		
	}
}
