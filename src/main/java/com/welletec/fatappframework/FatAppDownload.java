/*
 * Runs HTTP requests on background threads and reports each result to native code on the main
 * handler. startDownload wraps the request in a Download, registers it in mDownloads under an
 * integer handle and starts its thread. performDownload sends the optional headers and body, then
 * reads the response into 1024-byte slices. When the thread ends, or when cancelDownload or
 * release interrupts it, postResult posts a runnable to Lifecycle.gHandler. That runnable calls
 * downloadCompleted or downloadFailed and then releases the handle.
 */
package com.welletec.fatappframework;

import androidx.annotation.Keep;

import com.welletec.fatappframework.util.HandleMap;
import com.welletec.fatapptrunk.Lifecycle;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class FatAppDownload {

	private static final FatAppDownload gInstance = new FatAppDownload();
	/**
	 * Read once when the class loads, so it holds the app name only if FatAppProcess.asyncInit has
	 * already stored key 16553; otherwise the User-Agent starts with "null".
	 */
	private static final String gAgentPrefix = FatAppProcess.getInstance().getConfigString(16553) ;

	@Keep
	public static FatAppDownload getInstance()
	{
		return gInstance;
	}

	/**
	 * Every access to this map, including the handle release in postResult, locks the map itself.
	 */
	protected final HandleMap<Download> mDownloads = new HandleMap<>() ;

	public FatAppDownload()
	{
		// Empty
	}

	/**
	 * An unknown or already released handle finds null and does nothing; interrupt runs outside
	 * the map lock.
	 */
	@Keep
	public void cancelDownload( int handle )
	{
		Download dl ;
		synchronized( mDownloads ){
			dl = mDownloads.get(handle) ;
		}

		if( (null!=dl)){
			dl.interrupt();
		}
	}

	/**
	 * Each interrupt posts its failure result instead of removing the entry directly, and that
	 * removal takes the same lock, so the map cannot change during this iteration.
	 */
	public void release(){
		synchronized( mDownloads ){
			Iterator<Download> dit = mDownloads.values().iterator() ;
			while( dit.hasNext() ){
				Download d = dit.next() ;
				d.interrupt();
			}
		}
	}

	/**
	 * Returns 0 without registering anything when the URL is malformed. The handle is stored in dl
	 * before start, so the thread's result already carries it.
	 */
	@Keep
	public int startDownload( String url , String cookie , String method , String content_type , String content)
	{
		Download dl ;
		try {
			dl = new Download( new URL( url ) , cookie , method , content_type , content ) ;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return 0 ;
		}

		synchronized( mDownloads ){
			dl.handle = mDownloads.assign_handle( dl ) ;
		}

		dl.start();

		return dl.handle ;
	}

	private static native void downloadCompleted( int handle , int[] psliceSizes , byte[][] payload_slices ) ;
	private static native void downloadFailed( int handle ) ;

	public class Download{
		final URL mURL ;
		final String mCookie ;
		final String mMethod ;
		final String mContentType ;
		final String mContentBody ;

		/**
		 * Each read fills a fresh array of this size; only its first recorded-size bytes are data.
		 */
		static final int sliceLength = 1024 ;

		private final Object mSliceMonitor = new Object();
		final ArrayList<Integer> mSliceSizes = new ArrayList<>() ;
		final ArrayList<byte[]> mSlices = new ArrayList<>() ;

		Download( URL u , String cookie , String method , String content_type , String content ){
			mURL = u ;
			mCookie = cookie ;
			mMethod = method ;
			mContentType = content_type ;
			mContentBody = content ;
		}

		/**
		 * Non-null only while a result is still owed; whichever of onThreadExit or interrupt
		 * clears it first posts the one result, and the other then does nothing.
		 */
		Thread thread = null ;
		int handle ;

		private synchronized void onThreadExit( boolean complete ) {
			if( thread != null ){
				thread = null ;
				postResult( complete ) ;
			}
		}

		public synchronized boolean inProgress(){
			return thread != null ;
		}

		/**
		 * Clearing thread here makes the later onThreadExit of the same thread skip its post, so
		 * the native side gets exactly one failure call.
		 */
		public synchronized void interrupt(){
			if( thread != null ){
				thread.interrupt();
				thread = null ;
				postResult( false ) ;
			}
		}

		public synchronized void start(){
			// Any IOException or SecurityException leaves complete false, so the finally block
			// reports failure; a successful read reports completion.
			thread = new Thread( new Runnable() {
				boolean complete = false;

				@Override
				public void run() {
					try {
						performDownload();
						complete = true ;
					} catch ( IOException | SecurityException e) {
					}finally{
						onThreadExit(complete);
					}
				}
			} ) ;
			thread.start();
		}

		private void performDownload() throws IOException, SecurityException {
			final String ua = System.getProperty("http.agent");

			final HttpURLConnection conn = (HttpURLConnection)mURL.openConnection() ;

			conn.setRequestProperty( "User-Agent" , gAgentPrefix+"/"+ua );
			if( null != mCookie ) {
				conn.setRequestProperty("Cookie", mCookie) ;
			}
			if( null != mContentType ){
				conn.setRequestProperty( "Content-Type" , mContentType ) ;
			}
			if( null != mContentBody ){
				conn.setDoOutput(true);
				// The length is the UTF-8 byte count, not the character count: "é" counts 2 bytes,
				// so the fixed-length stream matches what write sends.
				conn.setFixedLengthStreamingMode(mContentBody.getBytes("UTF8").length);
			}
			if( null != mMethod ) {
				conn.setRequestMethod(mMethod) ;
			}

			if( null != mContentBody ){
				OutputStream out = conn.getOutputStream() ;
				try{
					out.write( mContentBody.getBytes("UTF8") );
				}catch( IOException e ){
					// Drops the connection before rethrowing; the finally block still closes the
					// stream.
					conn.disconnect() ;
					throw e ;
				}finally{
					out.close() ;
				}
			}

			// getInputStream throws for HTTP error statuses, so those arrive as failures, not as
			// completed payloads.
			InputStream in = new BufferedInputStream( conn.getInputStream() , 8192 ) ;
			try{
				// Held for the whole read so postResult never copies a list that is still growing.
				synchronized (mSliceMonitor) {
					while(true){
						byte[] slice = new byte[sliceLength];
						int bytesRead = in.read( slice ) ;
						// Example: a 2500-byte body could give sizes 1024, 1024, 452. Reads may
						// also return fewer bytes, so sizes are kept per slice.
						if (bytesRead < 0)break;

						mSliceSizes.add(bytesRead) ;
						mSlices.add(slice) ;
					}
				}
			}finally{
				in.close();
			}
		}

		/**
		 * Runs under the Download monitor but only posts; the callback and handle release happen
		 * later on the gHandler thread.
		 */
		private void postResult( final boolean complete ){
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if( complete ) {
						synchronized (mSliceMonitor) {
							int[] psliceSizes = new int[mSliceSizes.size()];
							byte[][] payload_slices = new byte[psliceSizes.length][];
							// An empty body passes two zero-length arrays to downloadCompleted.
							if (payload_slices.length > 0) {
								for (int i = 0; i < psliceSizes.length; i++) {
									psliceSizes[i] = mSliceSizes.get(i);
								}
								payload_slices = mSlices.toArray(payload_slices);
							}

							downloadCompleted(handle, psliceSizes, payload_slices);
						}
					}else{
						downloadFailed(handle) ;
					}

					// Release comes after the native callback, so the handle stays valid while
					// native code handles the result.
					synchronized( mDownloads ){
						mDownloads.release_handle(handle) ;
					}
				}
			};

			Lifecycle.gHandler.post( r ) ;

		}
	}
}
