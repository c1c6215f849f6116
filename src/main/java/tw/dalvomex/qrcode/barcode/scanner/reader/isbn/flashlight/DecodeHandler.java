/*
 * Drives the capture loop from the thread that constructs it. The constructor starts a
 * DecodeThread and, through startPreview, asks the camera for a preview frame and an auto-focus
 * pass. Decode results come back as decode_succeeded or decode_failed messages, and a failure
 * requests the next frame. state moves to SUCCESS on a result, back to PREVIEW on a restart and to
 * DONE in quitSynchronously. Auto-focus is re-armed only while the state is PREVIEW.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Collection;

import tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight.camera.CameraManager;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
public final class DecodeHandler extends Handler {

	private final DecodeThread decodeThread;

	private final CaptureHost captureHost;

	private final CameraManager cameraManager;

	private enum DecodeState {
		PREVIEW,
		SUCCESS,
		DONE
	}

	private DecodeState state;

	DecodeHandler(CaptureHost captureHost,
	              Collection<BarcodeFormat> decodeFormats,
	              String characterSet,
	              CameraManager cameraManager) {
		this.captureHost = captureHost;
		decodeThread = new DecodeThread(captureHost, decodeFormats, characterSet,
				new ResultPointCallback(captureHost.getViewfinderView()));
		decodeThread.start();
		// startPreview proceeds only from SUCCESS, so this value is what lets the constructor's
		// startPreview call run.
		state = DecodeState.SUCCESS;

		// Start ourselves capturing previews and decoding.
		this.cameraManager = cameraManager;
		// cameraManager must be assigned before this call, because the thread started here reads
		// it.
		startPreview();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.restart_preview:
			restartPreview();
			break;
		case R.id.decode_succeeded:
			state = DecodeState.SUCCESS;

			Bitmap barcode = null;
			Bundle bundle = message.getData();
			if (bundle != null) {
				byte[] compressedBitmap = bundle.getByteArray("barcode_bitmap");
				if (compressedBitmap != null) {
					// The bytes under "barcode_bitmap" are decoded, then copied as a mutable
					// ARGB_8888 bitmap; barcode stays null when the bundle or the array is absent.
					barcode = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
					// Mutable copy:
					barcode = barcode.copy(Bitmap.Config.ARGB_8888, true);
				}
			}

			captureHost.handleDecode((Result) message.obj, barcode);
			break;
		case R.id.decode_failed:
			// When one decode fails, start another.
			state = DecodeState.PREVIEW;
			// PREVIEW keeps the auto_focus loop going while the next frame is sent to the decode
			// thread's handler.
			cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			break;
		case R.id.return_scan_result:
			if (captureHost instanceof Activity) {
				((Activity) captureHost).setResult(Activity.RESULT_OK, (Intent) message.obj);
				((Activity) captureHost).finish();
			}
			break;
		case R.id.auto_focus:
			// When one auto focus pass finishes, start another.
			if (state == DecodeState.PREVIEW) {
				cameraManager.requestAutoFocus(this, R.id.auto_focus);
			}
			break;
		default:
			break;
		}
	}

	void restartPreview()
	{
		// Acting only from SUCCESS means a repeated restart while already in PREVIEW starts no
		// extra frame requests.
		if (state == DecodeState.SUCCESS)
		{
			state = DecodeState.PREVIEW;
			// The camera requests run on a new thread, and any exception they throw is dropped.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try {
						cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
						cameraManager.requestAutoFocus(DecodeHandler.this, R.id.auto_focus);
					}catch(Exception ex) {}
				}
			}).start();
			captureHost.getViewfinderView().clearResultBitmap();
		}
	}

	/**
	 * Same as restartPreview, except that cameraManager.startPreview runs before the first frame
	 * request.
	 */
	void startPreview()
	{
		if (state == DecodeState.SUCCESS)
		{
			state = DecodeState.PREVIEW;
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try {
						cameraManager.startPreview();
						cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
						cameraManager.requestAutoFocus(DecodeHandler.this, R.id.auto_focus);
					}catch(Exception ex) {}
				}
			}).start();
			captureHost.getViewfinderView().clearResultBitmap();
		}
	}

	public void quitSynchronously() {
		state = DecodeState.DONE;
		cameraManager.stopPreview();
		// Asks the decode thread to quit, then waits up to 500 ms for it and carries on whether or
		// not it ended.
		Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
		quit.sendToTarget();
		try {
			// Wait at most half a second
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}

		// Drop any queued up result messages
		removeMessages(R.id.decode_succeeded);
		// Removing queued results stops a late success from reaching handleDecode, or a late
		// failure from requesting a frame, after the preview has stopped.
		removeMessages(R.id.decode_failed);
	}

}
