/*
 * Loads images from URLs into ImageViews through two caches: a static in-memory bitmap cache and
 * files in a private app directory. displayImage shows memory hits at once and otherwise queues a
 * request. Loader threads take requests from a priority queue and fetch bytes through getFile,
 * which returns either the disk copy or a fresh download. They then decode the bitmap scaled to
 * the view's recorded size, cache it and post it to the view. The view's tag holds the URL it
 * currently wants, so results for a view that has since been rebound are dropped. getInstance must
 * run before any loading, because the constructor sets the shared context and prunes stale disk
 * files.
 */
package nl.mividex.lib.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

import nl.mividex.lib.R;
import nl.mividex.lib.http.utils.NetworkUtills;

public class ImageLoader
{

    /**
     * Lazily created single instance; getInstance is synchronized so concurrent first calls build
     * only one loader.
     */
    private static ImageLoader self;

    public static synchronized ImageLoader getInstance( Context context )
    {
        if ( self == null )
        {
            // The application context is stored rather than the caller's, because it ends up in a
            // static field and outlives any activity.
            self = new ImageLoader( context.getApplicationContext() );
        }
        return self;
    }

    /**
     * Shared by every caller and every loader thread; bitmaps enter it only through
     * putInCacheWhenNotNull on the loader threads.
     */
    private static BitmapLruCache cache = new BitmapLruCache();
    // files older than eight weeks are removed from the cache
    private static final long TTL_BEFORE_CHECK_FOR_CLEAN = 56L * 24 * 60 * 60 * 1000;
    // two weeks until revalidation
    private static final long TTL_BEFORE_CHECK = 14 * 24 * 60 * 60 * 1000;
    private final static String TAG = ImageLoader.class.getSimpleName();
    // whether more than one cpu is available
    private static boolean useMultiThread = false;
    /**
     * Assigned in the constructor, so the static helpers getFile and the private getBitmap depend
     * on getInstance having run first.
     */
    private static Context mContext;
    // count the threads that are running
    private static int runningThreadCount = 1;
    /**
     * URLs passed to invalidateUrl. getFile ignores their disk copy and clears the mark once it
     * starts a new download. It is synchronized because the UI thread adds entries while loader
     * threads read and remove them.
     */
    private static Set<String> markedUrls = Collections.synchronizedSet( new HashSet<String>() );
    /**
     * Chunk size, 8 KiB, used by copyStream for each read and write.
     */
    private final static int IO_BUFFER_SIZE = 1024 * 8;
    // the folders in the cache where files will be stored
    private static final String IMAGES = "images_1";

    /**
     * Read timeout in milliseconds, applied to the download connection before its input stream is
     * opened.
     */
    private final static int URL_TIMEOUT = 3000;
    private final static int INITIAL_QUEUE_CAPACITY = 100;

    /**
     * The capacity is only the initial size; the queue grows as needed, so put never blocks the
     * caller.
     */
    private final PriorityBlockingQueue<PhotoToLoad> photosPriorityQueue =
            new PriorityBlockingQueue<PhotoToLoad>( INITIAL_QUEUE_CAPACITY, new PhotoToLoadComparator() );
    /**
     * The primary loader. Its name equals this class's name, and its run loop checks that name to
     * keep running while extra loaders exit once the queue drains.
     */
    private final PhotosLoader photoLoaderThread = new PhotosLoader( ImageLoader.class.getName() );

    private ImageLoader( Context context )
    {
        // Lower the background thread priority on single-core devices
        if ( Runtime.getRuntime().availableProcessors() > 1 )
        {
            // On multi-core devices the loader runs at normal priority, and queuePhoto may start
            // extra loader threads.
            photoLoaderThread.setPriority( Thread.NORM_PRIORITY );
            useMultiThread = true;
        }
        else
        {
            photoLoaderThread.setPriority( Thread.NORM_PRIORITY - 1 );
            useMultiThread = false;
        }

        mContext = context;
        photoLoaderThread.setName( ImageLoader.class.getName() );

        // Runs once per process, because only one instance is ever built.
        pruneCache();
    }

    public void displayImage( final String url, final ImageView imageView, int imageStub )
    {
        if ( notEmpty( url ) )
        {
            // Read before the tag is overwritten: if the view already asked for this URL, its
            // current image stays instead of flashing the stub.
            final boolean isSameUrl = url.equals( imageView.getTag() );
            imageView.setTag( url );
            // A memory hit is shown synchronously and nothing is queued.
            if ( cache.get( url ) != null )
            {
                imageView.setImageBitmap( cache.get( url ) );
            }
            else
            {
                // A view with neither side measured defers the request to its first pre-draw pass,
                // so the loader knows what size to decode for. A view with at least one positive
                // side is queued immediately.
                if ( imageView.getWidth() <= 0 && imageView.getHeight() <= 0 )
                {
                    // wait to get know the measurement of the imageView
                    final ViewTreeObserver vto = imageView.getViewTreeObserver();

                    vto.addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener()
                    {
                        @Override
                        public boolean onPreDraw()
                        {
                            // Removed first so this listener handles only one pass.
                            imageView.getViewTreeObserver().removeOnPreDrawListener( this );

                            // The measured size goes into keyed tags, which hasDimension and the
                            // private getBitmap read later on a loader thread.
                            imageView.setTag( R.string.height_key, imageView.getMeasuredHeight() );
                            imageView.setTag( R.string.width_key, imageView.getMeasuredWidth() );

                            queuePhoto( url, imageView, 0 );

                            // Returning true lets the pending draw go ahead.
                            return true;
                        }
                    } );
                }
                else
                {
                    queuePhoto( url, imageView, 0 );
                }

                if ( !isSameUrl )
                {
                    imageView.setImageResource( imageStub );
                }
            }
        }
        else
        {
            imageView.setImageResource( imageStub );
        }
    }

    /**
     * Drops the in-memory bitmap and marks the URL, so the next fetch bypasses the disk copy and
     * downloads again.
     */
    public void invalidateUrl( final String url )
    {
        cache.remove( url );
        markedUrls.add( url );
    }

    private boolean notEmpty( final String url )
    {
        return url != null && url.length() > 0;
    }

    private void queuePhoto( String url, ImageView imageView, int priority )
    {
        // This ImageView might have been used for other images, so we clear
        // the queue of old tasks before starting.
        cleanQueue( imageView );

        final PhotoToLoad photoToLoad = new PhotoToLoad( url, imageView, priority );
        photosPriorityQueue.put( photoToLoad );

        // The primary loader is started lazily by the first request; later calls find it already
        // running.
        if ( photoLoaderThread.getState() == Thread.State.NEW )
        {
            photoLoaderThread.start();
        }

        // Uses the same class lock that PhotosLoader takes to decrement the count, so increments
        // and decrements don't interleave.
        synchronized ( ImageLoader.class )
        {
            // The count starts at 1 for the primary loader. With more than two waiting requests on
            // a multi-core device, an extra loader starts while the count is 1, 2 or 3, so the
            // count peaks at 4.
            if (photosPriorityQueue.size()>2&& useMultiThread&&runningThreadCount<=3){
                runningThreadCount++;
                new PhotosLoader("photoLoaderThread"+runningThreadCount).start();
            }
        }
    }

    /**
     * One pending request; cleanQueue matches requests by the identity of imageView.
     */
    private static final class PhotoToLoad
    {
        private String url;
        private final ImageView imageView;
        private final int priority;

        private PhotoToLoad( String url, ImageView imageView, int priority )
        {
            this.url = url;
            this.imageView = imageView;
            this.priority = priority;
        }
    }


    /**
     * Posted to the view so it runs on the UI thread; a null bitmap leaves the view's current
     * image, usually the stub, in place.
     */
    private static class BitmapDisplayer implements Runnable
    {
        private final Bitmap bitmap;
        private final ImageView imageView;

        public BitmapDisplayer( Bitmap bitmap, ImageView imageView )
        {
            this.bitmap = bitmap;
            this.imageView = imageView;
        }

        @Override
        public void run()
        {
            if ( bitmap != null )
            {
                imageView.setImageBitmap( bitmap );
            }
        }
    }

    /**
     * Returns a readable stream of the image bytes, or null on any failure. It reuses the disk
     * copy when the URL is not marked, the file is non-empty and it is either recent or not older
     * than the server copy. Otherwise it downloads to a per-thread temp file and renames that file
     * into place.
     */
    private static InputStream getFile( final String imageUrl )
    {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        File imageFile = null;

        try
        {
            final URL url = URLFactory.getURL( imageUrl );
            // openConnection does not contact the server; getLastModified or getInputStream below
            // does.
            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            // The same URL always maps to the same file name through its string hash code.
            String fileName = "" + imageUrl.hashCode();
            imageFile = new File( mContext.getDir( IMAGES, Context.MODE_PRIVATE ), fileName );
            // marked urls are always downloaded again
            if ( !markedUrls.contains( imageUrl ) &&
                 imageFile.exists() &&
                 imageFile.length() > 0 )
            {
                // This time is when the file was written or last touched.
                final long cachedFileCreatedOn = imageFile.lastModified();
                // Example: a file written ten days ago falls inside the 14-day window and is
                // returned with no network request.
                if ( cachedFileCreatedOn >= System.currentTimeMillis() - TTL_BEFORE_CHECK )
                {
                    return new BufferedInputStream( new FileInputStream( imageFile ) );
                }
                // HttpURLConnection.getLastModified returns 0 when the header is absent, so such
                // files are kept. touch restarts their 14-day window.
                if ( cachedFileCreatedOn >= urlConnection.getLastModified() )
                {
                    touch( imageFile );
                    return new BufferedInputStream( new FileInputStream( imageFile ) );
                }
                // The server copy is newer, so the old file is removed and the code falls through
                // to download.
                deleteImageFile(imageFile);
            }
            // the url is no longer marked once it is downloaded again
            markedUrls.remove( imageUrl );

            urlConnection.setReadTimeout( URL_TIMEOUT );
            inputStream = new BufferedInputStream( urlConnection.getInputStream() );
            // Each thread writes its own file and renames it into place, so concurrent loads of the
            // same url never write to a file that another thread reads.
            final File tempFile = new File( imageFile.getPath() + "." + Thread.currentThread().getId() );
            // The temp file name ends in this thread's id, so parallel downloads of one URL write
            // separate files.
            outputStream = new BufferedOutputStream( new FileOutputStream( tempFile ) );

            try
            {
                copyStream( inputStream, outputStream );
            }
            catch ( IOException e )
            {
                Log.e( TAG, "exception downloading image:" + imageUrl, e );
                // On a failed copy the partial temp file is deleted; the caller only sees null.
                inputStream.close();
                outputStream.close();
                deleteImageFile(tempFile);
                return null;
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();

            // The stream is opened before the rename. On Android's Linux file system an open file
            // stays readable after it is renamed or unlinked, so the caller gets the downloaded
            // bytes even if the rename fails.
            final InputStream savedStream = new BufferedInputStream( new FileInputStream( tempFile ) );
            // When the rename fails the temp file is removed and no disk copy is kept, so the next
            // fetch downloads again.
            if ( !tempFile.renameTo( imageFile ) )
            {
                deleteImageFile( tempFile );
            }
            return savedStream;
        }
        catch ( Exception e )
        {
            // Covers malformed URLs, connection errors and a failing touch; all of them end in the
            // null below.
            Log.e(TAG, e.getMessage());
        }
        finally
        {
            Cleaner.closeIs( inputStream );
            Cleaner.closeOs( outputStream );
        }
        return null;
    }

    private static void deleteImageFile(File imageFile) {
        if (!imageFile.delete()) {
            Log.e(TAG, "cannot delete the files from cache");
        }
    }

    /**
     * Copies until read reports end of stream, writing only the bytes each read returned.
     */
    private static void copyStream( InputStream is, OutputStream os ) throws IOException
    {
        final byte[] bytes = new byte[ IO_BUFFER_SIZE ];
        while (true)
        {
            final int count = is.read( bytes, 0, IO_BUFFER_SIZE );
            if ( count == -1 )
            {
                return;
            }
            os.write( bytes, 0, count );
        }
    }

    /**
     * Blocks on disk and network I/O and does not store its result in the memory cache. It returns
     * null for an empty URL, when offline or when the fetch fails. With both sizes positive it
     * decodes subsampled, otherwise at full size.
     */
    public Bitmap getBitmap( final String url, final int width, final int height )
    {
        if ( TextUtils.isEmpty( url ) )
        {
            return null;
        }
        Bitmap resultBitmap = cache.get( url );
        if ( resultBitmap == null )
        {
            if ( !NetworkUtills.isOnline( mContext ) )
            {
                return null;
            }

            InputStream inputStream = getFile( url );

            if ( inputStream == null )
            {
                Log.e( TAG, "cannot fetch file: " + url);
                return null;
            }
            try
            {
                if ( width > 0 && height > 0 )
                {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels,
                    // but it consumes the stream, hence the second getFile call.
                    BitmapFactory.decodeStream( inputStream, null, options );
                    inputStream.close();
                    // The second fetch normally reads the file the first call just wrote, which is
                    // fresh and no longer marked.
                    inputStream = getFile( url );
                    // Calculate inSampleSize
                    final BitmapFactory.Options options2 = new BitmapFactory.Options();
                    options2.inSampleSize = calculateInSampleSize( options, width, height );

                    // Decode bitmap with inSampleSize set
                    options2.inJustDecodeBounds = false;
                    resultBitmap = BitmapFactory.decodeStream( inputStream, null, options2 );
                }
                else
                {
                    resultBitmap = BitmapFactory.decodeStream( inputStream );
                }
                inputStream.close();
            }
            catch ( Exception e )
            {
                // Any decode or close failure is only logged; the method returns whatever bitmap
                // was assigned, or null.
                Log.e( TAG, "cannot close stream:" );
            }
        }
        return resultBitmap;
    }

    /**
     * Loader-thread variant that reads the target size from the tags set in onPreDraw instead of
     * from parameters.
     */
    private static Bitmap getBitmap( final String url, View imageView )
    {
        if ( TextUtils.isEmpty( url ) )
        {
            return null;
        }
        Bitmap resultBitmap = cache.get( url );
        if ( resultBitmap == null )
        {
            if ( !NetworkUtills.isOnline( mContext ) )
            {
                return null;
            }

            InputStream inputStream = getFile( url );

            if ( inputStream == null )
            {
                Log.e( TAG,  "cannot fetch file: " + url );
                return null;
            }
            try
            {
                // A view already measured when displayImage ran carries these tags only if an
                // earlier pre-draw pass set them; otherwise it gets the full-size decode.
                if (hasDimension( imageView)  )
                {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream( inputStream, null, options );
                    inputStream.close();
                    inputStream = getFile( url );
                    // Calculate inSampleSize
                    final BitmapFactory.Options options2 = new BitmapFactory.Options();
                    options2.inSampleSize = calculateInSampleSize( options,
                            (Integer)imageView.getTag( R.string.width_key  ),
                            (Integer)imageView.getTag( R.string.height_key ));

                    // Decode bitmap with inSampleSize set
                    options2.inJustDecodeBounds = false;
                    resultBitmap = BitmapFactory.decodeStream( inputStream, null, options2 );
                }
                else
                {
                    resultBitmap = BitmapFactory.decodeStream( inputStream );
                }
                inputStream.close();
            }
            catch ( Exception e )
            {
                Log.e( TAG,  "cannot close stream:" );
            }
        }
        return resultBitmap;
    }

    /**
     * True only when both size tags are present and both are positive.
     */
    private static boolean hasDimension( View imageView )
    {
        if(imageView!=null&&
                imageView.getTag( R.string.height_key )!=null &&
                imageView.getTag( R.string.width_key )!=null){
            return (Integer)imageView.getTag( R.string.height_key )>0
                    && (Integer)imageView.getTag( R.string.width_key )>0;
        }
        return false;
    }

    /**
     * Example: a 2000x1500 image requested at 300x200 gives halves 1000 and 750. At size 1,
     * 750>200 and 1000>300, so the size becomes 2. At 2, 375>200 and 500>300, so it becomes 4. At
     * 4, 187 is not above 200, so the result is 4 and the decode is about 500x375.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight )
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within the requested size decode at full size, with a sample size of 1.
        if ( height > reqHeight || width > reqWidth )
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ( ( halfHeight / inSampleSize ) > reqHeight
                    && ( halfWidth / inSampleSize ) > reqWidth )
            {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Inner class so each worker shares the loader's queue.
     */
    class PhotosLoader extends Thread
    {

        public PhotosLoader( String name )
        {
            super( name );
        }

        public void run()
        {
                do
                {
                    try
                    {
                        // Blocks until a request arrives.
                        final PhotoToLoad photoToLoad = photosPriorityQueue.take();
                        final Bitmap resultBitmap = getBitmap( photoToLoad.url, photoToLoad.imageView );
                        putInCacheWhenNotNull( photoToLoad.url, resultBitmap );
                        if ( photoToLoad.imageView.getTag() != null )
                        {
                            // If the view is now tagged with another URL nothing is shown, but the
                            // bitmap stays cached for later hits.
                            if ( photoToLoad.imageView.getTag().equals( photoToLoad.url ) )
                            {
                                final BitmapDisplayer bd = new BitmapDisplayer( resultBitmap, photoToLoad.imageView );
                                // The tag is checked again on the UI thread before the bitmap is
                                // applied.
                                photoToLoad.imageView.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The view may have been rebound since the check above.
                                        if ( photoToLoad.url.equals( photoToLoad.imageView.getTag() ) )
                                        {
                                            bd.run();
                                        }
                                    }
                                } );
                            }
                        }
                        else
                        {
                            // A view whose tag was cleared gets the bitmap without any URL check.
                            final BitmapDisplayer bd = new BitmapDisplayer( resultBitmap, photoToLoad.imageView );
                            photoToLoad.imageView.post( bd );
                        }
                    }
                    catch (Exception err)
                    {
                        Log.e( TAG, "failed to load image", err );
                    }
                }
                while (!Thread.interrupted()&&(getName().equalsIgnoreCase( ImageLoader.class.getName())||photosPriorityQueue.size()>1));
                // Reached on interrupt or, for an extra loader, when one request or none waits
                // after a pass. Lowering the count lets queuePhoto start another loader later.
                synchronized ( ImageLoader.class )
                {
                    runningThreadCount--;
                }
        }
    }

    /**
     * Lower priority values sort first and are taken first. Every current request uses 0, and the
     * queue promises no order among equal elements.
     */
    private static final class PhotoToLoadComparator implements Comparator<PhotoToLoad>, Serializable
    {
        private static final long serialVersionUID = -4803475871480031353L;

        @Override
        public int compare( final PhotoToLoad photo1, final PhotoToLoad photo2 )
        {
            if ( photo1.priority > photo2.priority )
            {
                return 1;
            }
            else if ( photo1.priority < photo2.priority )
            {
                return -1;
            }
            else
            {
                return 0;
            }
        }
    }

    /**
     * Removes pending requests for this exact view object. The queue's iterator walks a snapshot,
     * so removing through the queue during iteration is allowed.
     */
    private void cleanQueue( final ImageView image )
    {
        final Iterator<PhotoToLoad> iter = photosPriorityQueue.iterator();
        while ( iter.hasNext() )
        {
            final PhotoToLoad photoToLoad = iter.next();
            if ( photoToLoad.imageView == image )
            {
                photosPriorityQueue.remove( photoToLoad );
            }
        }
    }

    /**
     * Skipping null keeps failed loads out of the memory cache.
     */
    private void putInCacheWhenNotNull( String url, Bitmap bmp )
    {
        if ( bmp != null )
        {
            cache.put( url, bmp );
        }
    }

    /**
     * Deletes disk files not written or touched in the last 56 days, logging any file that cannot
     * be deleted.
     */
    private void pruneCache()
    {
        final File[] files = mContext.getDir( IMAGES, Context.MODE_PRIVATE ).listFiles( new OldCacheImagesFilter() );
        if ( files != null )
        {
            for ( final File f : files )
            {
                if ( f.lastModified() < System.currentTimeMillis() - TTL_BEFORE_CHECK_FOR_CLEAN && !f.delete() )
                {
                    Log.e( ImageLoader.class.getSimpleName(), "cannot delete the files from cache" );
                }
            }
        }
    }

    // update the time with System.currentTimeMillis()
    private static void touch( File file ) throws IOException
    {
        // Creates the file and its parent directories when missing, then stamps the current time.
        if ( !file.exists() )
        {
            final File parent = file.getParentFile();
            // Cannot create file in this directory
            if ( parent != null && ( !parent.exists() && !parent.mkdirs() ) )
            {
                throw new IOException( "Cannot create parent directories for file: " + file );
            }

            if ( !file.createNewFile() )
            {
                Log.e( TAG, "cannot create the file" );
            }
        }

        // A failure here becomes an IOException, which getFile's outer catch turns into a null
        // result.
        if ( !file.setLastModified( System.currentTimeMillis() ) )
        {
            throw new IOException( "Unable to set the last modification time for " + file );
        }
    }


    /**
     * Accepts files last modified more than 56 days ago, which is 4,838,400,000 ms; that exceeds
     * the int range, which is why the constant uses long arithmetic.
     */
    private static class OldCacheImagesFilter implements FileFilter
    {
        @Override
        public boolean accept( File file )
        {
            return file.lastModified() < System.currentTimeMillis() - TTL_BEFORE_CHECK_FOR_CLEAN;
        }
    }

}
