/*
 * Records a stream into an FLV file through an FlvFileWriter, either on the caller's thread or on
 * one background thread. The same executor is handed to the writer, so the writer's queued audio,
 * video and notify work and the raw FLV bytes from onFlvData run in submission order on that one
 * thread. Metadata, cue points and data frames are wrapped as InvokeMessage notifications for the
 * writer. release flushes and closes the writer, then shuts the executor down.
 */
package com.quanoria.uv.client.video;

import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.recorder.FlvFileWriter;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FlvVideo extends AbstractVideo {
	private final FlvFileWriter writer;
	/**
	 * Null in synchronous mode; otherwise a single-thread executor that is shared with the writer.
	 */
	private ExecutorService     executor = null;
	
	public FlvVideo(String path ) throws Exception {
		this( path, -1, true );
	}

	public FlvVideo(String path, int bufferSize ) throws Exception {
        this( path, bufferSize, true );
	}

	/**
	 * The writer never appends, and a bufferSize of zero or less gives it an unbuffered file
	 * stream.
	 */
	public FlvVideo(String path, int bufferSize, boolean synchronous ) throws Exception {
		this.writer   = new FlvFileWriter( path, false, bufferSize );
		this.executor = ( synchronous ) ? ( null ) : ( Executors.newSingleThreadExecutor() );

		this.writer.setExecutor( this.executor );
	}

	public FlvVideo(String path, boolean synchronous ) throws Exception {
		this( path, -1, synchronous );
	}

	/* - Implementation - */

	private synchronized void dispatch( Runnable runnable ) {
		final ExecutorService executor = this.executor;
		
		if ( executor == null ) {
			runnable.run();
		} else {
			executor.execute( runnable );
		}
	}

	@Override public void onAudioData( MediaData data ) {
		this.writer.onAudioData( data );
	}

	@Override public void onCuePoint( Object cuepoint ) {
		final String      method  = "onCuePoint";
		final InvokeMessage value = new InvokeMessage( method, cuepoint, null );

		this.writer.onNotify( value );
	}

	/**
	 * Copies already-framed FLV bytes straight into the writer's output, which gets its file
	 * header when it is first opened; write errors are dropped.
	 */
	@Override public void onFlvData( final MediaData data ) {
        dispatch( new Runnable() {
			@Override public void run() {
				try {
					final OutputStream out = writer.openOutput();
				
					data.write( out, 0, data.size() );
				} catch ( final Exception ignored ) {
					//
					// Ignore. 
				}
			}
        } );
	}

	@Override public void onMetaData( Object metadata ) {
		final String      method  = "onMetaData";
		final InvokeMessage value = new InvokeMessage( method, metadata, null );

		this.writer.onNotify( value );
	}

	@Override public void onSetDataFrame( String name, Object data ) {
		this.writer.onNotify( new InvokeMessage( name, data, null ) );
	}

	@Override public void onVideoData( MediaData data ) {
		this.writer.onVideoData( data );
	}

	public void release() {
		this.writer.release();

		if ( this.executor == null ) {
			return;
		}

        // shutdown still runs tasks already submitted, including the writer's final flush and
        // close, and only refuses new ones.
        try {
            Thread.sleep( 100 );
        } catch ( final Exception ignored ) { /* empty */ }
        
		this.executor.shutdown();
	}
}
