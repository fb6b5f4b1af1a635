/*
 * Writes audio, video and notification messages into an FLV file, holding them in per-type queues
 * so tags leave in timestamp order. Each callback wraps its work in a runnable that runs inline or
 * on the executor set by setExecutor, so with a single-threaded executor the queues and running
 * times are touched from one thread. Each packet is stamped by rebasing its rtime onto the first
 * packet seen, then flushQueues writes what can be interleaved while keeping packets in reserve.
 * The file and its header are created on the first write, and release drains both queues and
 * closes the file.
 */
package com.quanoria.uv.stream.recorder;

import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.amf.support.AmfContext;
import com.quanoria.uv.chunk.buffer.RtmpCodec;
import com.quanoria.uv.core.media.VideoTag;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.concurrent.Executor;

public final class FlvFileWriter implements IMediaStreamAcceptor {
    private final String         path;
    private final boolean       append;
    private final int       bufferSize;
    private final long  audioBaseTime;
	private final long  videoBaseTime;
    /**
     * rtime of the first non-empty audio or video packet; -1 until one arrives.
     */
    private long         firstTime = -1;
    /**
     * Running audio time on the output timeline; -1 until audio is first seen.
     */
    private long          audioTime = -1;
    private long         videoTime = -1;
	private OutputStream   output = null;
	private Executor       executor = null;
	private ErrorHandler    errorHandler = null;
	/**
	 * Packets waiting to be written, oldest first; flushQueues takes from the front.
	 */
	private LinkedList<Packet> audioQueue = null;
	private LinkedList<Packet> videoQueue = null;

	public static interface ErrorHandler {
		public void onException( Exception e );

		public void onMessage( String message );
	}
	
	public static class NullErrorHandler implements ErrorHandler {
		@Override public void onException( Exception e ) {
		}

		@Override public void onMessage( String message ) {
		}
	}
	
	/**
	 * A queued tag: its FLV tag type, output timestamp and either a MediaData or an InvokeMessage.
	 */
	private final class Packet {
		public final int            type;
		public final long        timestamp;
		public final Object             data;
		
		/* - */

		public Packet( int type, long timestamp, Object data ) {
			this.type      = type;
			this.timestamp = timestamp;
			this.data      = data;
		}
	}
	
	public FlvFileWriter( File file, int bufferSize ) throws Exception {
		this( file.getAbsolutePath(), false, bufferSize );
	}
	
	public FlvFileWriter( File file, boolean append, int bufferSize ) throws Exception {
		this( file.getAbsolutePath(), append, bufferSize );
	}

	public FlvFileWriter( String path, int bufferSize ) throws Exception {
		this( path, false, bufferSize );
	}

	public FlvFileWriter( String path, boolean append, int bufferSize ) throws Exception {
		this.path         = path;
	    this.append       = append;
	    this.bufferSize   = bufferSize;
	    this.errorHandler = new NullErrorHandler();
	    this.audioBaseTime = 0;
	    this.videoBaseTime = 0;
	    this.audioQueue    = new LinkedList();
	    this.videoQueue    = new LinkedList();
	}
		
	/* - Helpers - */
	
	private Packet pollQueue( LinkedList<Packet> queue ) {
		return ( queue.isEmpty() ) ? ( null ) : ( queue.removeFirst() );
	}
	
	// Writes queued packets interleaved by timestamp; when one queue is empty, half of the other is written.
	private void flushQueues( int as, int vs ) {
		int         ac = this.audioQueue.size();
		int         vc = this.videoQueue.size();
		
		if ( ac == 0 ) {
			if ( vs != 0 ) {
				vc = ( vc < 8 ) ? ( 0 ) : ( vc / 2 );
			}
			
			for ( int i = 0; i < vc; i++ ) {
				writeChunk( pollQueue( this.videoQueue ) );
			}
		} else if ( vc == 0 ) {
			if ( as != 0 ) {
				ac = ( ac < 16 ) ? ( 0 ) : ( ac / 2 );
			}
			
			for ( int i = 0; i < ac; i++ ) {
				writeChunk( pollQueue( this.audioQueue ) );
			}
		} else {
			// Stops as soon as either queue is down to its reserve, leaving the rest for a later
			// call.
			while ( ( this.audioQueue.size() > as ) && ( this.videoQueue.size() > vs ) ) {
				final Packet ap = audioQueue.getFirst();
				final Packet vp = videoQueue.getFirst();
				
				writeChunk( pollQueue( ( vp.timestamp <= ap.timestamp ) ? ( videoQueue ) : ( audioQueue ) ) );			}
		}
	}
	
	private void writeChunk( final Packet packet ) {
		try {
			// Opening here means the file and its header are created with the first written tag,
			// not at construction.
			final OutputStream output = this.openOutput();
	
			switch ( packet.type ) {
				case Flv.Tag.TYPE_AUDIO:
				case Flv.Tag.TYPE_VIDEO: {
					//
					// Audio or Video
					//
					final MediaData chunk = (MediaData)packet.data;
					final int  chunkSize = chunk.size();
					
					Flv.writeTagHeader( output, packet.type, packet.timestamp, chunkSize );

					chunk.write( output, 0, chunkSize );

					Flv.writeTagTrailer( output, chunkSize );
					break;
				}
					
				case Flv.Tag.TYPE_DATA: {
					final InvokeMessage notification = (InvokeMessage)packet.data;

					// Notifications are encoded with RtmpCodec.writeRequest into a 16 KB buffer,
					// and the tag body is however many bytes it reports written.
					byte[]               bytes = new byte[ 1024*16 ];
					ByteArrayOutputStream baos = new ByteArrayOutputStream( bytes );
					RtmpCodec.writeRequest( baos, notification, new AmfContext(), null );

					final int chunkSize = baos.getWritten();
					
					Flv.writeTagHeader( output, packet.type, packet.timestamp, chunkSize );

					output.write( bytes, 0, chunkSize );

					Flv.writeTagTrailer( output, chunkSize );
				}
			}
		} catch ( final Exception exception ) {
			// Write and encode errors go to the error handler and the packet is not retried; later
			// packets are still attempted.
			this.errorHandler.onException( exception );
		}
	}
	
	private synchronized void dispatch( Runnable runnable ) {
		if ( this.executor == null ) {
			runnable.run();
		} else {
			this.executor.execute( runnable );
		}
	}
	
    /**
     * Worked values: with running time 40, rtime 23 gives 40 + 23 = 63 while rtime 100 gives 100;
     * a first packet with rtime 5000 starts from -5000 and gives 0.
     */
    private static long computeTimestamp(long timelineOffset, MediaData mediaData) {
        // An absolute timestamp is used as-is; a negative running time rebases rtime onto it;
        // otherwise an rtime above the running time is taken directly and a smaller one is
        // treated as an offset from it.
        if (mediaData.hasAbsoluteTimestamp()) {
            return mediaData.timestamp;
        }

        return timelineOffset >= 0 && mediaData.rtime > timelineOffset 
        		                 ? mediaData.rtime
        					                                    : timelineOffset + mediaData.rtime;
    }

	/* - API - */
	
	public final OutputStream openOutput() throws IOException {
		if ( this.output != null ) {
			return this.output;
		}
		
		// Opened lazily on first write; the header is written only when the file starts empty.
		final boolean writeHeader = !this.append || new File( this.path ).length() == 0;
		// With append the stream opens at the end of an existing file; otherwise the file is
		// truncated.
		final OutputStream output = new FileOutputStream( this.path, this.append ); 
		
		// A bufferSize of zero or less writes straight to the file stream.
		this.output = ( this.bufferSize <= 0 ) ? ( output ) : 
		                                              ( new BufferedOutputStream( output, this.bufferSize ) );
		
		if ( writeHeader ) {
			// The header always declares both audio and video.
			Flv.writeHeader( this.output, new Flv.Header( true, true ) );
		}
		
		return this.output;
	}

	public void setErrorHandler( ErrorHandler eh ) {
		// A null argument installs a handler that ignores everything.
		this.errorHandler = ( eh == null ) ? ( new NullErrorHandler() ) : ( eh );
	}
	
	public void setExecutor( Executor executor ) {
		// Affects only runnables dispatched after this call.
		this.executor = executor;
	}

	/* - Implementation - */

	@Override public void onAudioData( final MediaData data ) {
		dispatch( new Runnable() {
			@Override public void run() {
				// Empty packets are dropped before they can set firstTime.
				if ( data.size() <= 0 ) {
					return;
				}
				
				// The first packet of either type fixes firstTime and its own running time becomes
				// -rtime, so computeTimestamp gives it 0. Audio arriving after video starts from
				// -firstTime, so both streams share one zero point.
				if ( firstTime < 0 ) {
					firstTime = data.rtime;
					audioTime = -data.rtime;
				} else if ( audioTime < 0 ) {
					audioTime = -firstTime;
				}
				
				audioTime = computeTimestamp( audioTime, data );
				audioQueue.add( new Packet( Flv.Tag.TYPE_AUDIO, audioBaseTime + audioTime, data ) );

				flushQueues( 1, 1 );
			}
		} );
	}

	@Override public void onNotify( Object o ) {
		if ( !( o instanceof InvokeMessage ) ) {
			return;
		}

		dispatch( new Runnable() {
			@Override public void run() {
				// A notification joins the longer queue (audio only when strictly longer) and is
				// stamped with the later of the two running times.
				LinkedList<Packet> queue = ( audioQueue.size() > videoQueue.size() ) ? ( audioQueue ) : ( videoQueue );

				queue.add( new Packet( Flv.Tag.TYPE_DATA, Math.max( audioBaseTime + audioTime, videoBaseTime + videoTime ), o ) );

				flushQueues( 1, 1 );
			}
		} );
	}
									   
	@Override public void onVideoData( final MediaData data  ) {
		dispatch( new Runnable() {
			@Override public void run() {
				if ( data.size() <= 0 ) {
					return;
				}			
				
				if ( firstTime < 0 ) {
					firstTime = data.rtime;
					videoTime = -data.rtime;
				} else if ( videoTime < 0 ) {
					videoTime = -firstTime;
				}
				
				//
				// Skip reserved frame types and AVC keyframe packets other than
				// sequence header or NALU.
				//
				int tag   = data.tag();
				int codec = VideoTag.getCodec( tag );
				int type  = VideoTag.getFrameType( tag );
				
				// Frame types of 5 and above are dropped.
				if ( type >= 5 ) { // video reserved
					return;
				}
				if ( codec == 7 ) {
					if ( type == 1 ) {
						final byte[] tid = new byte[ 2 ];
						int       avcType;
						
						if ( data instanceof MediaDataByteArray ) {
							final MediaDataByteArray mdba = (MediaDataByteArray)data;
							
							// The packet type is the second payload byte; a byte array is read in
							// place, and other data is read through its stream.
							avcType = mdba.payload.array[ mdba.payload.offset + 1 ];
						} else {
							try {
								data.read().read( tid );
							} catch ( IOException e ) {
								// ignored
							}
							// If the read fails, tid stays zero, so the packet is kept as type 0.
							avcType = tid[ 1 ];
						}
						// Masking turns a negative byte into 128 to 255, which the check below
						// drops; only types 0 and 1 are kept.
						avcType = ( avcType &0xFF );
						
						if ( avcType > 1 ) {
							return;
						}
					}
				}

				videoTime = computeTimestamp( videoTime, data );
				videoQueue.add( new Packet( Flv.Tag.TYPE_VIDEO, videoBaseTime + videoTime, data ) );

				flushQueues( 1, 1 );
			}
		} );
	}

	@Override public void release() {
		// Nothing was ever queued, so there is no file to write and close.
		if ( this.output == null && this.audioQueue.isEmpty() && this.videoQueue.isEmpty() ) {
			return;
		}

		// Closing runs through dispatch so that it follows any work already queued on the
		// executor.
		dispatch( new Runnable() {
			@Override public void run() {
				try {
					// A zero reserve flushes every queued packet before the file is closed: the first
					// pass interleaves until one queue is empty, the second writes the rest of the other.
					FlvFileWriter.this.flushQueues( 0, 0 );
					FlvFileWriter.this.flushQueues( 0, 0 );
					FlvFileWriter.this.output.flush();
					FlvFileWriter.this.output.close();		
					// The handler's onMessage receives the file path once the file is closed.
					FlvFileWriter.this.errorHandler.onMessage( FlvFileWriter.this.path );
					// Output, executor and error handler are cleared after closing.
					FlvFileWriter.this.output       = null;
					FlvFileWriter.this.executor     = null;
					FlvFileWriter.this.errorHandler = null;
				} catch ( Exception exception ) {
					FlvFileWriter.this.errorHandler.onException( exception );
				}
			}
		} );
	}
}
