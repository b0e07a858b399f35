package com.peldalix.picontacts.customcamera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	int previewLayoutWidth, previewLayoutHeight;
	private Camera mCamera;
	private SurfaceHolder mHolder;
	public CameraPreview(Context context, Camera camera)
	{
		super(context);
		mCamera = camera;
		mHolder = getHolder();
		mHolder.addCallback(this);
		if(Build.VERSION.SDK_INT < 11)
		{
			// Before API 11 a camera preview surface needs push buffers.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if (mHolder.getSurface() == null)
		{
			// preview surface does not exist
			return;
		}

		// stop preview before making changes
		try
		{
			// The preview must be stopped before its parameters change.
			mCamera.stopPreview();
		}
		catch (Exception e)
		{
			// ignore: tried to stop a non-existent preview
		}

		// set preview and picture sizes closest to the layout size
		Camera.Parameters params = mCamera.getParameters();
		// Picks the supported size nearest to previewLayoutWidth x previewLayoutHeight; both
		// fields default to 0, so unless they are set the smallest size wins.
		Camera.Size previewSize = findOptimalSize(params.getSupportedPreviewSizes(), previewLayoutWidth, previewLayoutHeight);
		params.setPreviewSize(previewSize.width, previewSize.height);
		// The picture size is matched to the chosen preview size, not to the layout.
		Camera.Size pictureSize = findOptimalSize(params.getSupportedPictureSizes(), previewSize.width, previewSize.height);
		params.setPictureSize(pictureSize.width, pictureSize.height);

		mCamera.setParameters(params);

		// start preview with new settings
		try
		{
			// Rotates the preview 90 degrees for portrait display.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		}
		catch (Exception e)
		{

		}
	}
	/**
	 * Returns the size with the least straight-line distance to width x height; e.g. for 640x480,
	 * 640x480 scores 0 and 800x600 scores 200. Ties keep the earlier entry, and an empty list
	 * returns null.
	 */
	private Camera.Size findOptimalSize(List<Camera.Size> sizes, int width, int height)
	{
		double minValue = Double.MAX_VALUE;
		Camera.Size mySize, optimalSize = null;
		for (int loopIndex = 0; loopIndex < sizes.size(); loopIndex++)
		{
			mySize = sizes.get(loopIndex);

			double result =	Math.sqrt(Math.pow(height - mySize.height, 2) + Math.pow(width - mySize.width, 2));
			if(result < minValue)
			{
				minValue = result;
				optimalSize = mySize;
			}
		}
		return optimalSize;
	}
	public void surfaceCreated(SurfaceHolder holder)
	{
		// The Surface has been created, now tell the camera where to draw the
		// preview.
		try
		{
			Camera.Parameters params = mCamera.getParameters();

			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			mCamera.setParameters(params);
		}
		catch (IOException e)
		{
		}
	}
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (mHolder.getSurface() == null)
		{
			// preview surface does not exist
			return;
		}

		// stop preview
		try
		{
			mCamera.stopPreview();
		}
		catch (Exception e)
		{
			// ignore: tried to stop a non-existent preview
		}

	}
}
