/*
 * Shows the first back-facing camera's preview on this surface. startPreview opens the camera if
 * needed and attaches it once the surface exists. surfaceCreated repeats that step when the camera
 * is already open, so the call and the surface can arrive in either order. stopPreview stops and
 * releases the camera so it can be opened again. The focus choice is stored and applied whenever a
 * camera is open.
 */
package nl.mividex.lib.image;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Live preview of the back camera. startPreview opens the camera, stopPreview releases it.
 */
public class MOCameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
    private final static String TAG = MOCameraPreview.class.getSimpleName();

    private final Activity activity;
    private Camera camera;
    private boolean continuousAutofocus;
    /**
     * This is true from surfaceCreated until surfaceDestroyed, and the preview is attached only
     * while it is true.
     */
    private boolean surfaceReady;

    public MOCameraPreview( Activity activity )
    {
        super( activity );
        this.activity = activity;
        getHolder().addCallback( this );
    }

    public Camera getCamera()
    {
        return camera;
    }

    public void setContinuousAutofocus( boolean continuousAutofocus )
    {
        this.continuousAutofocus = continuousAutofocus;
        if ( camera != null )
        {
            applyFocusMode();
        }
    }

    public void startPreview()
    {
        if ( camera == null )
        {
            try
            {
                // Camera.open throws a RuntimeException when the camera is in use or unavailable,
                // and returns null when the device has no back-facing camera.
                camera = Camera.open();
            }
            catch ( RuntimeException e )
            {
                Log.e( TAG, "cannot open the camera", e );
                return;
            }
            if ( camera == null )
            {
                return;
            }
            // Uses the same rotation as CameraHelper: for example, a sensor at 90 degrees on a
            // display turned by 0 gives 90.
            camera.setDisplayOrientation( CameraHelper.displayOrientation( activity ) );
            applyFocusMode();
        }
        // If the surface is not ready yet, the camera stays open and surfaceCreated starts the
        // preview later.
        if ( surfaceReady )
        {
            try
            {
                camera.setPreviewDisplay( getHolder() );
                camera.startPreview();
            }
            catch ( IOException e )
            {
                Log.e( TAG, "cannot start the preview", e );
            }
        }
    }

    public void stopPreview()
    {
        if ( camera != null )
        {
            camera.stopPreview();
            // Releasing the camera frees it for others, and clearing the field makes the next
            // startPreview open it again.
            camera.release();
            camera = null;
        }
    }

    private void applyFocusMode()
    {
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // If the device does not support the chosen mode, the parameters are left unchanged.
        String mode = continuousAutofocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO;
        if ( focusModes != null && focusModes.contains( mode ) )
        {
            parameters.setFocusMode( mode );
            camera.setParameters( parameters );
        }
    }

    @Override
    public void surfaceCreated( SurfaceHolder holder )
    {
        surfaceReady = true;
        if ( camera != null )
        {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
    {
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder )
    {
        // Only the flag is cleared, so a later surfaceCreated or startPreview attaches the preview
        // to the new surface.
        surfaceReady = false;
    }
}
