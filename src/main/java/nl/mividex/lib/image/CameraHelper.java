package nl.mividex.lib.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

import java.io.InputStream;

/**
 * Bitmaps from the camera or the gallery, turned to the display orientation.
 */
public final class CameraHelper
{
    private CameraHelper()
    {
    }

    /**
     * Decodes the image the gallery returned in data.getData(); null when it cannot be read.
     */
    public static Bitmap getBitmapFromCameraData( Activity activity, Intent data )
    {
        InputStream inputStream = null;
        try
        {
            inputStream = activity.getContentResolver().openInputStream( data.getData() );
            return BitmapFactory.decodeStream( inputStream );
        }
        catch ( Exception e )
        {
            return null;
        }
        finally
        {
            Cleaner.closeIs( inputStream );
        }
    }

    public static Bitmap rotatedBitmapForDisplayOrientation( Bitmap bitmap, Activity activity )
    {
        int degrees = displayOrientation( activity );
        if ( bitmap == null || degrees == 0 )
        {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate( degrees );
        return Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true );
    }

    /**
     * Degrees the back camera's image must turn to stand upright on the current display.
     */
    static int displayOrientation( Activity activity )
    {
        if ( Camera.getNumberOfCameras() == 0 )
        {
            return 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo( 0, info );
        int displayDegrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        return ( info.orientation - displayDegrees + 360 ) % 360;
    }
}
