/*
 * Hosts the scanning screen. onResume checks the camera permission, builds the CameraManager and
 * waits for the preview surface. openCamera then opens the driver on a background thread and
 * reports back through messageHandler with what 80000 on success or 80001 on failure. On 80000,
 * initCamera creates the DecodeHandler, sizes the preview view to the camera's aspect and restores
 * the zoom. handleDecode parses each result, counts scans in SharedPreferences for a rating prompt
 * and swaps in a DecoderResultFragment. onPause shuts down the DecodeHandler and closes the
 * driver, so a later resume opens the camera again.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Collection;

import tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight.camera.CameraManager;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

public class DecoderFragment extends Fragment
		implements CaptureHost, SurfaceHolder.Callback
{
	private View rootView;
	protected FragmentActivity hostActivity;

	private HistoryCache historyCache;
	private ActivityFinishTimer finishTimer;
	protected DecodeHandler decodeHandler = null;
	protected ViewfinderView viewfinderView = null;
	protected CameraManager cameraManager = null;
	protected boolean cameraOpening;
	/**
	 * When true, the next onResume restarts the finish timer, clears this flag and returns without
	 * touching the camera.
	 */
	private boolean skipResume;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to choose between
	 * opening the camera at once or waiting for the surface callback.
	 */
	protected boolean surfaceReady = false;
	protected Collection<BarcodeFormat> decodeFormats = null;
	protected String characterSet = null;

	/**
	 * These four values are persisted under COUNT, APPCOUNT, RATEFLAG and SHOWFLAG in the
	 * "APPDATA" preferences.
	 */
	private int scanCount;
	private int appLaunchCount;
	private boolean rateDone;
	private boolean showRateDialog;

	private SeekBar zoomBar = null;
	/**
	 * The bar's 0 maps to camera zoom zoomBase, so the bar spans maxZoom - zoomBase; with maxZoom
	 * 30, zoomBase is 3, the bar runs 0..27, and progress 10 sets zoom 13.
	 */
	private int maxZoom;
	private int zoomProgress;
	private int zoomBase;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * both cases below run there and not on the opening thread.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				// camera opened
				case 80000:
					// The progress layout is hidden in both the success and the failure case.
					LinearLayout progressLayout=(LinearLayout) rootView.findViewById(R.id.progressLayout);
					if (progressLayout != null)
						progressLayout.setVisibility(View.GONE);

					// Paused while the camera was opening: it is released, and the next resume
					// opens it again.
					if (!isResumed())
					{
						cameraOpening = false;
						cameraManager.closeDriver();
						break;
					}

					SurfaceHolder h=(SurfaceHolder) msg.obj;
					// A null holder falls back to the preview view's own holder.
					if (h == null)
						h=((SurfaceView) rootView.findViewById(R.id.preview_view)).getHolder();

					initCamera(h);
					break;

				// camera failed to open
				case 80001:
					progressLayout=(LinearLayout) rootView.findViewById(R.id.progressLayout);
					if (progressLayout != null)
						progressLayout.setVisibility(View.GONE);

					cameraOpening = false;
					if (hostActivity == null)
						break;

					// The dialog is not cancelable, and its button finishes the activity, so a
					// camera that fails to open ends the screen.
					String message=hostActivity.getString(R.string.msg_nocamera);

					AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
					builder.setMessage(message);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setCancelable(false);
					builder.setPositiveButton(hostActivity.getString(R.string.btn_close),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which) {
									if (hostActivity != null)
									{
										if (hostActivity.isFinishing())
											return;
										hostActivity.finish();
									}
								}
							}
					);

					if (!hostActivity.isFinishing())
						builder.show();
					break;
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener zoomListener =
			new SeekBar.OnSeekBarChangeListener()
	{
		public void onStartTrackingTouch(SeekBar seekBar) {}
		public void onStopTrackingTouch(SeekBar seekBar) {}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if ((cameraManager == null) || (cameraManager.getCamera() == null))
				return;
			// The camera is captured now, so the queued task changes the camera that was current
			// when the bar moved.
			final Camera c=cameraManager.getCamera();
			if (progress < 0)
				return;
			// Values past the camera's limit are ignored; with maxZoom 30 and zoomBase 3, any
			// progress above 27 is dropped.
			if (zoomBase+progress > maxZoom)
				return;
			// setParameters runs off the main thread, one change at a time in the bar's order, and
			// failures are dropped. zoomProgress changes only when the zoom was applied, so
			// initCamera restores the last value that took effect.
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try {
						Camera.Parameters params=c.getParameters();
						params.setZoom(progress+zoomBase);
						c.setParameters(params);
						zoomProgress = progress;
					}catch(Exception ex) {}
				}
			});
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The keep-screen-on flag is added to the host window for as long as that window lives.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		decodeHandler = null;
		cameraOpening = false;
		surfaceReady = false;
		skipResume = false;
		zoomProgress = 0;
		zoomBase = 0;

		// onAttach runs before onCreate, so hostActivity is already set when the timer is built.
		finishTimer=new ActivityFinishTimer(hostActivity);
	}

	private void layoutPreview(int screenWidth, int screenHeight,
			int previewWidth, int previewHeight)
	{
		SurfaceView previewView = (SurfaceView) rootView.findViewById(R.id.preview_view);
		if (previewView == null)
			return;

		int prevWidth = screenWidth;
		int prevHeight = screenHeight;

		// If one side matches the screen exactly and the other is at least as large as the screen,
		// the preview size is used unchanged, even though it may overflow the screen.
		if (((screenWidth == previewWidth) && (screenHeight <= previewHeight)) ||
			((screenWidth < previewWidth) && (screenHeight == previewHeight)))
		{
			// use the preview size as is
			prevWidth = previewWidth;
			prevHeight = previewHeight;
		}
		else if (previewWidth == previewHeight)
		{
			// square preview: take the larger screen side
			if (screenWidth <= screenHeight)
			{
				prevWidth = screenHeight;
				prevHeight = screenHeight;
			}
			else
			{
				prevWidth = screenWidth;
				prevHeight = screenWidth;
			}
		}
		else if ((screenWidth == previewWidth) && (screenHeight > previewHeight))
		{
			// scale to height
			double ratio = Math.round((previewHeight / ((double) previewWidth)) * 100);
			prevHeight = screenHeight;
			prevWidth = (int) (screenHeight / (ratio/100));
		}
		else if ((screenWidth > previewWidth) && (screenHeight == previewHeight))
		{
			// scale to width
			double ratio = Math.round((previewHeight / ((double) previewWidth)) * 100);
			prevHeight = (int) (screenWidth * (ratio/100));
			prevWidth = screenWidth;
		}
		else if (screenWidth > screenHeight)
		{
			// The landscape case compares the width/height aspect of the preview with that of the
			// screen: a wider preview fills the screen height, a narrower one fills the width.
			double ratio = previewWidth / ((double) previewHeight);
			double sw = screenWidth;
			double sh = screenHeight;
			double rounded = Math.round(ratio * 100) / ((double) 100);
			if (ratio >= (sw/sh))
			{
				prevWidth = (int) (sh * rounded);
				prevHeight = screenHeight;
			}
			else
			{
				prevWidth = screenWidth;
				prevHeight = (int) (sw / rounded);
			}
		}
		else
		{
			// Portrait uses the height/width aspect; for screen 720x1440 and preview 1080x1920,
			// 1.78 < 2.0, so the view is (int)(1440/1.78)=808 wide and 1440 high, overflowing the
			// width.
			double ratio = previewHeight / ((double) previewWidth);
			double sw = screenWidth;
			double sh = screenHeight;
			double rounded = Math.round(ratio * 100) / ((double) 100);
			if (ratio >= (sh/sw))
			{
				prevWidth = screenWidth;
				prevHeight = (int) (sw * rounded);
			}
			else
			{
				prevWidth = (int) (sh / rounded);
				prevHeight = screenHeight;
			}
		}

		FrameLayout.LayoutParams lp =
				(FrameLayout.LayoutParams) previewView.getLayoutParams();
		lp.width = prevWidth;
		lp.height = prevHeight;
		previewView.setLayoutParams(lp);

		// The same chosen size is handed to the camera manager, so it matches the view's layout
		// size.
		cameraManager.setPreviewSize(prevWidth, prevHeight);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.decoder_fragment, container, false);

		return rootView;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		finishTimer.stopTask();

		if (decodeHandler != null)
		{
			// The decode handler stops the preview and waits for the decode thread before the
			// driver is closed.
			decodeHandler.quitSynchronously();
			decodeHandler = null;
		}

		if (cameraManager != null)
			cameraManager.closeDriver();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// On API 23 and later, a missing CAMERA permission replaces this fragment with
		// PermissionFragment and returns before any camera work.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			if (hostActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			{
				PermissionFragment fragment = new PermissionFragment();
				FragmentTransaction transaction = hostActivity.getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.frameLayout, fragment, "TAG_FRAGMENT");
				transaction.commit();
				return;
			}
		}

		finishTimer.restartTask();

		if (skipResume)
		{
			skipResume = false;
			return;
		}

		if (historyCache == null)
			historyCache=new HistoryCache(hostActivity);
		if (cameraManager == null)
			cameraManager=new CameraManager(hostActivity.getApplication());

		SurfaceView surfaceView=(SurfaceView) rootView.findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder=surfaceView.getHolder();
		// When the surface survived the pause, the camera opens now; otherwise surfaceCreated
		// opens it once the callback fires.
		if (surfaceReady)
			openCamera(surfaceHolder);
		else
		{
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		if (viewfinderView == null)
		{
			viewfinderView = (ViewfinderView) rootView.findViewById(R.id.viewfinder_view);
			viewfinderView.setCameraManager(cameraManager);
		}

		if (zoomBar == null)
			zoomBar=(SeekBar) rootView.findViewById(R.id.zoomBar);
		if (zoomBar != null)
			zoomBar.setOnSeekBarChangeListener(zoomListener);

		showViewfinder();
		// Reloading overwrites the in-memory counters and flags with the saved values on every
		// resume.
		loadPreferences();

		// The dialog is armed only by the first counted scan in handleDecode; scanCount equals 1
		// just once, so after "Later" this code does not arm it again.
		if (!rateDone && showRateDialog)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
			builder.setMessage(getString(R.string.r_desc));
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(false);
			// The positive button is labelled with btn_no: it records the answer and opens
			// nothing.
			builder.setPositiveButton(getString(R.string.btn_no), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					rateDone = true;
					savePreferences();
					dialog.dismiss();
				}
			});

			builder.setNegativeButton(getString(R.string.btn_later), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			// The "yes" choice opens the store listing through the market: scheme and falls back
			// to the web store page when no activity handles that scheme.
			builder.setNeutralButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					rateDone = true;
					savePreferences();
					dialog.dismiss();

					if (hostActivity == null)
						return;

					final String appId=hostActivity.getPackageName();
					final Uri u=Uri.parse("market://details?id="+appId);
					final Intent i=new Intent(Intent.ACTION_VIEW, u);
					try
					{
						hostActivity.startActivity(i);
					}catch(ActivityNotFoundException ex)
					{
						Intent in=new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+appId));
						hostActivity.startActivity(in);
					}
				}
			});

			// The flag is cleared and saved before the dialog is shown, so one arming yields at
			// most one showing.
			showRateDialog = false;
			savePreferences();
			builder.show();
		}
	}

	/**
	 * cameraOpening blocks a second concurrent open. It is cleared in initCamera on success, by
	 * message 80000 when the fragment was paused meanwhile, or by message 80001 on failure.
	 */
	protected void openCamera(final SurfaceHolder holder)
	{
		if (cameraOpening)
			return;
		cameraOpening = true;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					// Both calls run off the main thread; any exception from either one is
					// reported as 80001.
					cameraManager.openDriver(holder);
					cameraManager.initPreview(holder);

					// The holder travels as msg.obj, so case 80000 initialises the camera on the
					// same surface that was opened.
					Message msg=Message.obtain(messageHandler, 80000, holder);
					msg.sendToTarget();
				}catch(Exception ex) {
					Message msg=Message.obtain(messageHandler, 80001, null);
					msg.sendToTarget();
				}
			}
		}).start();
	}

	protected void initCamera(SurfaceHolder holder)
	{
		try
		{
			cameraOpening = false;

			// Constructing the handler starts the decode thread and the preview; onPause nulls it,
			// so each reopen builds a new one.
			if (decodeHandler == null)
				decodeHandler=new DecodeHandler(this, decodeFormats, characterSet, cameraManager);

			if ((cameraManager != null) &&
				(cameraManager.getConfigManager() != null) &&
				(cameraManager.getConfigManager().getScreenResolution() != null) &&
				(cameraManager.getConfigManager().getCameraResolution() != null))
			{
				Point screenResolution=cameraManager.getConfigManager().getScreenResolution();
				Point cameraResolution=cameraManager.getConfigManager().getCameraResolution();
				int screenWidth;
				int screenHeight;
				int previewWidth;
				int previewHeight;

				// In portrait the camera's x and y are swapped so preview sizes match the screen
				// orientation; camera 1920x1080 on screen 1080x1920 gives preview 1080x1920.
				if (screenResolution.x >= screenResolution.y)
				{
					// screen resolution indicated landscape mode
					screenWidth = screenResolution.x;
					screenHeight = screenResolution.y;
					previewWidth = cameraResolution.x;
					previewHeight = cameraResolution.y;
				} else
				{
					// screen resolution indicated portrait mode
					screenWidth = screenResolution.x;
					screenHeight = screenResolution.y;
					previewWidth = cameraResolution.y;
					previewHeight = cameraResolution.x;
				}

				layoutPreview(screenWidth, screenHeight, previewWidth, previewHeight);
			}

			if ((cameraManager != null) && (!cameraManager.isFlashSupported()))
			{
				if (hostActivity instanceof MainFragmentActivity)
					((MainFragmentActivity) hostActivity).disableFlashlight();
			}

			if (zoomBar == null)
				zoomBar = (SeekBar) rootView.findViewById(R.id.zoomBar);
			boolean set = false;
			if ((cameraManager != null) && (cameraManager.getCamera() != null))
			{
				try
				{
					Camera c = cameraManager.getCamera();
					Camera.Parameters params = c.getParameters();
					if ((params != null) && (params.isZoomSupported()))
					{
						maxZoom = params.getMaxZoom();

						// zoomBase is a tenth of maxZoom, computed once per fragment, since
						// onCreate resets it; integer division gives 0 when maxZoom is below 10,
						// so it is recomputed each time.
						if (zoomBase == 0)
							zoomBase = maxZoom / 10;

						if (zoomBar != null)
						{
							zoomBar.setMax(maxZoom - zoomBase);

							// A changed progress fires the listener set in onResume, which applies
							// the zoom; when the bar already shows the value no callback fires, so
							// the thread below applies it instead.
							if (zoomProgress != zoomBar.getProgress())
							{
								zoomBar.setProgress(zoomProgress);
								set = true;
							}
						}
						if (!set)
						{
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									try {
										params.setZoom(zoomProgress + zoomBase);
										c.setParameters(params);
									} catch (Exception ex) {
									}
								}
							}).start();
						}
					}
					else
					{
						if (zoomBar != null)
							zoomBar.setEnabled(false);
					}
				}catch(Exception ex)
				{
					if (zoomBar != null)
						zoomBar.setEnabled(false);
				}
			}
			else
			{
				if (zoomBar != null)
					zoomBar.setEnabled(false);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			String msg = hostActivity.getString(R.string.msg_nocamera);
			if (cameraManager.getCamera() == null)
				msg = hostActivity.getString(R.string.msg_nocamera);

			AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
			builder.setMessage(msg);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(false);
			builder.setPositiveButton(hostActivity.getString(R.string.btn_close),
					new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					if (hostActivity.isFinishing())
						return;
					hostActivity.finish();
				}
			}
			);

			if (!hostActivity.isFinishing())
				builder.show();
		}
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (!surfaceReady)
		{
			// The flag makes the camera open once per surface, even if the callback was added on
			// more than one resume.
			surfaceReady = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Clearing the flag makes the next onResume wait for surfaceCreated instead of opening on
		// a dead surface.
		surfaceReady = false;
	}

	@Override
	public void onAttach(Context c)
	{
		super.onAttach(c);

		// Falls back to getActivity() when the context is not a FragmentActivity.
		if (c instanceof FragmentActivity)
			hostActivity=(FragmentActivity)c;
		if (hostActivity == null)
		{
			if (getActivity() instanceof FragmentActivity)
				hostActivity=getActivity();
		}

		// A MainFragmentActivity host gets its menu shown and its selection reset each time this
		// fragment attaches.
		if (hostActivity instanceof MainFragmentActivity)
		{
			((MainFragmentActivity) hostActivity).setMenuVisible(true);
			((MainFragmentActivity) hostActivity).resetSelection();
		}
	}

	public void savePreferences()
	{
		if (hostActivity == null)
			return;
		SharedPreferences sp=hostActivity.getSharedPreferences("APPDATA",
				Context.MODE_PRIVATE);
		// commit writes the preferences synchronously before returning.
		sp.edit().putInt("COUNT", scanCount).putInt("APPCOUNT", appLaunchCount)
				.putBoolean("RATEFLAG", rateDone)
				.putBoolean("SHOWFLAG", showRateDialog).commit();
	}

	public void loadPreferences()
	{
		if (hostActivity == null)
			return;
		SharedPreferences sp=hostActivity.getSharedPreferences("APPDATA",
				Context.MODE_PRIVATE);
		// Missing keys read as 0 or false, so a first run has no counts and no pending dialog.
		scanCount = sp.getInt("COUNT", 0);
		appLaunchCount = sp.getInt("APPCOUNT", 0);
		rateDone = sp.getBoolean("RATEFLAG", false);
		showRateDialog = sp.getBoolean("SHOWFLAG", false);
	}

	protected void showViewfinder()
	{
		viewfinderView.setVisibility(View.VISIBLE);
	}

	@Override
	public ViewfinderView getViewfinderView()
	{
		return viewfinderView;
	}

	@Override
	public void handleDecode(Result rawResult, Bitmap bitmap)
	{
		// With no host, or with a result ResultParser cannot parse, restart_preview is sent
		// instead; the decode handler is in SUCCESS at that point, so restartPreview resumes
		// scanning.
		if (hostActivity == null)
		{
			Message msg=Message.obtain(decodeHandler, R.id.restart_preview);
			msg.sendToTarget();
			return;
		}

		ParsedResult parsedResult=ResultParser.parseResult(rawResult);
		if (parsedResult == null)
		{
			Message msg=Message.obtain(decodeHandler, R.id.restart_preview);
			msg.sendToTarget();
			return;
		}

		// Counts scans only until the user has answered the rating prompt. The first scan arms the
		// dialog, which onResume then shows.
		if (!rateDone)
		{
			scanCount++;
			if (scanCount == 1)
				showRateDialog = true;
			savePreferences();
		}

		DecoderResultFragment fragment = new DecoderResultFragment();
		fragment.setResultData(rawResult, parsedResult, true, bitmap);

		FragmentTransaction transaction=hostActivity.getSupportFragmentManager().beginTransaction();
		// Replacing this fragment pauses it, and onPause then releases the decode handler and the
		// camera.
		transaction.replace(R.id.frameLayout, fragment, "TAG_FRAGMENT");
		transaction.commit();
	}

	@Override
	public void onDestroy()
	{
		// finishTimer is released before the superclass call.
		finishTimer.release();
		super.onDestroy();
	}

	@Override
	public CameraManager getCameraManager()
	{
		return cameraManager;
	}

	@Override
	public Handler getHandler()
	{
		// This is null before the camera has opened and after onPause.
		return decodeHandler;
	}
}
