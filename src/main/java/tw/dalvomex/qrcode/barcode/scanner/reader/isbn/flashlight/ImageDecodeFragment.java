/*
 * Decodes a barcode from the part of the window inside a centered crop box, while a loaded image
 * is shown behind it. loadImagePath loads a downsampled bitmap, onCreate computes the crop box
 * from the display size, and onCreateView shows the image, sizes the mask to the box and wires the
 * buttons. A decode tap screenshots the window, cuts out the box and runs decodeBitmap on a worker
 * thread, which converts the pixels to a YUV plane and tries several ZXing readers in turn. The
 * worker posts a success or failure code to decodeHandler, which opens DecoderResultFragment or
 * shows an alert.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

public class ImageDecodeFragment extends Fragment   {

	
	private View rootView;

	/**
	 * When true, onResume swaps this fragment for DecoderFragment. onCreateView clears it after
	 * setting up the views.
	 */
	private boolean showFallback;
	
	/**
	 * Holds whatever loadImagePath was given, even when loading then fails.
	 */
	private String imagePath = "";
	
	private FragmentActivity host;
	private Context context;

	/**
	 * Cleared in onCreate. When set, onCreateView wires only the close button.
	 */
	private boolean skipViewSetup;
	/**
	 * Bitmap from loadScaledBitmap, shown in the ImageScale view. It is null if loading failed or
	 * was never tried.
	 */
	private Bitmap loadedBitmap;

	/**
	 * Crop box in window pixels, with left and top inclusive and right and bottom exclusive.
	 * onCreate computes it, and both the mask and the decode tap use it.
	 */
	int cropLeft = 0; 
	int cropRight = 0; 
	int cropTop = 0; 
	int cropBottom = 0;
	
    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the
     * fragment. The worker posts code 90000 with the Result, or 90001 with null, and both are
     * handled on that thread.
     */
    private Handler decodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // decode succeeded
                case 90000:
                    if(host!=null) {
	                    // A null Result, or one ResultParser cannot parse, ends the success case
	                    // with nothing shown.
	                    if (msg.obj == null ) 
	                    	break;
	                		ParsedResult parsedResult = ResultParser.parseResult((Result) msg.obj);
	                		if (parsedResult == null) 
	                			break;	
	                		
	                		// Hides the crop mask before this fragment is replaced by the result
	                		// screen.
	                		ImageMask imageMask = (ImageMask) rootView.findViewById(R.id.imageMask);
	                        if(imageMask!=null) {
	                        	imageMask.setVisibility(View.INVISIBLE);
	                        }

	                		
	                		DecoderResultFragment fragment = new DecoderResultFragment();

	                        fragment.setResultData((Result) msg.obj, parsedResult,true,null);	                		
	                		FragmentTransaction transaction = host.getSupportFragmentManager().beginTransaction();
	                		// Replaces whatever occupies frameLayout, this fragment included,
	                		// under the shared TAG_FRAGMENT tag.
	                		transaction.replace(R.id.frameLayout, fragment, "TAG_FRAGMENT");
	                		transaction.commit();                    	
                    }
                    break;
                // decode failed
                case 90001: {
			        // Not cancelable, so only the close button dismisses the alert.
			        AlertDialog.Builder dialog = new AlertDialog.Builder(host);
			        dialog.setMessage(host.getResources().getString(R.string.msg_image_decode_fail));
			        dialog.setIcon(android.R.drawable.ic_dialog_alert);
			        dialog.setCancelable(false);
			        dialog.setPositiveButton(host.getResources().getString(R.string.btn_close), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog.dismiss();
			            }
			        });
			        	// Skips showing the dialog once the host is finishing.
			        	if(host.isFinishing()) return;
			        	dialog.show();		                                        
		        break;
            }
            default:break;
	        }
        }
    };
    
    private View.OnClickListener decodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        	// The crop box stays all zero until onCreate computes it, so a tap before that takes this
        	// failure path.
        	if (cropLeft >= cropRight || cropTop >= cropBottom) {
            	Message.obtain(decodeHandler, 90001, null).sendToTarget();
        		return;
			}
        	// Takes a screenshot of the whole window; the crop box is then cut out of it.
        	View rootView = host.getWindow().getDecorView().getRootView();
        	
        	// The drawing cache is turned on only for this capture of the whole view tree.
        	rootView.setDrawingCacheEnabled(true);
        	
        	Bitmap screenBitmap=null;
        	try {
        		// The cache is copied so the pixels outlive disabling it on the next line. A
        		// failed copy leaves screenBitmap null and takes the failure path.
        		screenBitmap = Bitmap.createBitmap(rootView.getDrawingCache());
			} catch (Exception e) {
			}
        	rootView.setDrawingCacheEnabled(false);
			    		
        	if (screenBitmap== null) {
            	Message.obtain(decodeHandler, 90001, null).sendToTarget();
        		return;
			}
        	
    		int sw = screenBitmap.getWidth();
    		int sh = screenBitmap.getHeight();
    		// The box is sized from the display, but the capture can be smaller than that. For
    		// example, a cropBottom of 1446 against a 1400-pixel-high screenshot fails here
    		// instead of making createBitmap throw.
    		if (cropRight > sw || cropBottom > sh ) {
            	Message.obtain(decodeHandler, 90001, null).sendToTarget();
        		return;
			}
    		
    		// On a 1080x1920 display the box is 108..972 by 474..1446, which gives an 864x972
    		// crop.
    		final Bitmap cropped = Bitmap.createBitmap(screenBitmap,cropLeft,cropTop,cropRight - cropLeft, cropBottom - cropTop);
    		
            // Decoding runs off the UI thread, and results come back only as decodeHandler
            // messages.
            new Thread(new Runnable() {
    			
    			@Override
    			public void run() {
    		    	try{
                        Result decodeResult = decodeBitmap(cropped);
                        if(decodeResult!=null) {
                        	Log.v("QrScanTool", "Image Decode success");
                        	if(decodeHandler==null) return;
                        	Message.obtain(decodeHandler, 90000, decodeResult).sendToTarget();
                        }else {
                        	Message.obtain(decodeHandler, 90001, null).sendToTarget();
                        }
                	}catch(Exception e){
                		e.printStackTrace();
                	}
    			}
    		}).start(); 			
    		
        }
    };
    

	/**
	 * Inside MainFragmentActivity, it resets screen mode and controls to 0 and shows the home
	 * fragment. Otherwise it opens MainActivity and finishes the host.
	 */
	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (host instanceof MainFragmentActivity) {
				MainFragmentActivity mainFragmentActivity = (MainFragmentActivity) host;
	            mainFragmentActivity.setScreenMode(0);
				mainFragmentActivity.showHomeFragment();
				mainFragmentActivity.updateControls(0);
			} else {
				Intent intent = new Intent(host, MainActivity.class);
				host.startActivity(intent);
				host.finish();
			}				
		}
	};	
    
    
    /**
     * Tries every format group, with UTF-8 text and TRY_HARDER. Returns null when the reader
     * throws NotFoundException; any other exception reaches the caller.
     */
    private Result decodeMultiFormat(PlanarYUVLuminanceSource source) {

		if (source==null) return null;
		
		Result result = null;

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		
		// EnumSet merges the groups, so a format listed in more than one group appears once.
		Collection<BarcodeFormat> decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
		decodeFormats.addAll(BarcodeFormats.PRODUCT_FORMATS);
		decodeFormats.addAll(BarcodeFormats.INDUSTRIAL_FORMATS);
		decodeFormats.addAll(BarcodeFormats.QR_CODE_FORMATS);
		decodeFormats.addAll(BarcodeFormats.ONE_D_FORMATS);
		decodeFormats.addAll(BarcodeFormats.DATA_MATRIX_FORMATS);	
		decodeFormats.addAll(BarcodeFormats.AZTEC_FORMATS);
		decodeFormats.addAll(BarcodeFormats.PDF417_FORMATS);	
		
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);		
		
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		
		MultiFormatReader reader = new MultiFormatReader();
		
		reader.setHints(hints);
		try {
			// decodeWithState uses the hints set just above instead of taking them per call.
			result = reader.decodeWithState(bitmap);
		} catch (NotFoundException notFound) {
			// Clears reader state after a miss. The result stays null.
			reader.reset();
		}

		return result;

	} 
	
    /**
     * Same hints as decodeMultiFormat, but the source is wrapped in GlobalHistogramBinarizer instead of
     * HybridBinarizer.
     */
    private Result decodeMultiFormatGlobal(PlanarYUVLuminanceSource source) {

		if (source==null) return null;
		
		Result result = null;

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		
		Collection<BarcodeFormat> decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
		decodeFormats.addAll(BarcodeFormats.PRODUCT_FORMATS);
		decodeFormats.addAll(BarcodeFormats.INDUSTRIAL_FORMATS);
		decodeFormats.addAll(BarcodeFormats.QR_CODE_FORMATS);
		decodeFormats.addAll(BarcodeFormats.ONE_D_FORMATS);
		decodeFormats.addAll(BarcodeFormats.DATA_MATRIX_FORMATS);	
		decodeFormats.addAll(BarcodeFormats.AZTEC_FORMATS);
		decodeFormats.addAll(BarcodeFormats.PDF417_FORMATS);	
		
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);		
		
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		
		BinaryBitmap bitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));
		
		MultiFormatReader reader = new MultiFormatReader();
		
		reader.setHints(hints);
		try {
			result = reader.decodeWithState(bitmap);
		} catch (NotFoundException notFound) {
			reader.reset();
		}

		return result;
	}
    
    /**
     * Tries QRCodeReader on the HybridBinarizer wrapper of source with UTF-8 and TRY_HARDER. Any
     * exception there triggers a second attempt with QRCodeMultiReader and no hints on the same
     * bitmap. If that also throws, null is returned.
     */
    private Result decodeQrHybrid(PlanarYUVLuminanceSource source) {

        if (source == null) return null; 

        Result result = null;
        BinaryBitmap qrCodeBitmap = new BinaryBitmap(new HybridBinarizer(source));

        try {
        	
            QRCodeReader qrCodeReader = new QRCodeReader();
            
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);                        	
            result = qrCodeReader.decode(qrCodeBitmap,hints);
        } catch (Exception e) {
        	// fall back to a second reader
        	try {
				result = new QRCodeMultiReader().decode(qrCodeBitmap);
			} catch (Exception ex) {
			}
		}

        return result;
    }

    /**
     * Same as decodeQrHybrid, but the source is wrapped in GlobalHistogramBinarizer.
     */
    private Result decodeQrGlobal(PlanarYUVLuminanceSource source) {

        if (source == null) return null; 

        Result result = null;
        BinaryBitmap qrCodeBitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));

        try {
        	
            QRCodeReader qrCodeReader = new QRCodeReader();
            
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);                        	
            result = qrCodeReader.decode(qrCodeBitmap,hints);
        } catch (Exception e) {
        	// fall back to a second reader
        	try {
				result = new QRCodeMultiReader().decode(qrCodeBitmap);
			} catch (Exception ex) {
			}
		}

        return result;
    }
    
	// RGB to YUV420 with interleaved V/U samples after the Y plane
	private static void convertRgbToYuv(byte[] yuv, int[] rgba, int width, int height) {
		// The Y plane fills the first frameSize bytes, and the V/U pairs start right after it.
		final int frameSize = width * height;

		int yIndex = 0;
		int uvIndex = frameSize;

		int rgbIndex = 0;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {

				// getPixels fills packed color ints, so red is bits 16-23, green bits 8-15 and
				// blue bits 0-7.
				int R = (rgba[rgbIndex] & 0xff0000) >> 16;
				int G = (rgba[rgbIndex] & 0xff00) >> 8;
				int B = (rgba[rgbIndex] & 0xff);

				rgbIndex++;

				// Fixed-point weights, shifted right by 8 and then offset. White (255,255,255)
				// gives Y 235, U 128 and V 128; black gives Y 16.
				int Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
				int U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
				int V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

				// Clamping keeps each value within 0..255 before the narrowing byte cast.
				Y = Math.max(0, Math.min(Y, 255));
				U = Math.max(0, Math.min(U, 255));
				V = Math.max(0, Math.min(V, 255));

				yuv[yIndex++] = (byte) Y;
				
				// Writes one V/U pair per 2x2 block, taken from its top-left pixel. With even
				// width and height this writes width*height/2 bytes, exactly filling an array of
				// width*height*3/2.
				if (j % 2 == 0 && i % 2 == 0) {
					yuv[uvIndex++] = (byte) V;
					yuv[uvIndex++] = (byte) U;
				}
			}
		}
	}    
    
	/**
	 * Recycles the bitmap, so the caller must not use it afterwards. width and height are the
	 * plane's, which may be a pixel more than the bitmap's; that extra row or column stays black.
	 */
	public static void bitmapToYuv(byte[] yuv, int width, int height, Bitmap bitmap){
		int[] abgr = new int[width * height];
		// The stride is the plane width, so each bitmap row starts a plane row. Pixels beyond the
		// bitmap stay 0 and convert to Y 16.
		bitmap.getPixels(abgr, 0, width, 0, 0, bitmap.getWidth(), bitmap.getHeight());
		convertRgbToYuv(yuv, abgr, width, height);
		bitmap.recycle();
	}
	
	/**
	 * Tries the decoders in a fixed order and keeps the first non-null result. First the rotated
	 * plane as QR (GlobalHistogramBinarizer wrapper, then HybridBinarizer). Then the plane as is with all formats (same
	 * two wrappers). Last the inverted plane with all formats, GlobalHistogramBinarizer wrapper only.
	 */
	private Result decodeBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// Odd sizes are rounded up so the 2x2 chroma sampling divides evenly. For example, 301x200
		// becomes 302x200, giving dataSize 60400 and a 90600-byte array.
		int dataWidth = (width % 2 == 0) ? width : width + 1;
		int dataHeight = (height % 2 == 0) ? height : height + 1;

		int dataSize = dataWidth * dataHeight;

		byte[] data = new byte[dataSize * 3 / 2];
		// The rotated and inverted copies fill only their luminance bytes. Their chroma part stays
		// zero, and PlanarYUVLuminanceSource reads only luminance.
		byte[] rotatedData = new byte[data.length];
		byte[] invertedData = new byte[data.length];

		bitmapToYuv(data, dataWidth, dataHeight, bitmap);

		Result decodeResult = null;
		// rotate the luminance plane by 90 degrees
		for (int y = 0; y < dataHeight; y++) {
			for (int x = 0; x < dataWidth; x++) {
				rotatedData[x * dataHeight + dataHeight - y - 1] = data[x
						+ y * dataWidth];
			}
		}

		for (int i = 0; i < dataSize; i++) {
			invertedData[i] = data[i];
			// Flips each luminance byte, so 0x10 becomes 0xEF and a light-on-dark code becomes
			// dark-on-light.
			invertedData[i] = (byte) (invertedData[i] ^ (byte) (255));
		}

		// Width and height are swapped to match the rotated layout. The crop covers the whole
		// plane, with no horizontal flip.
		PlanarYUVLuminanceSource rotatedSource = new PlanarYUVLuminanceSource(rotatedData, dataHeight, dataWidth, 0,
				0, dataHeight, dataWidth, false);

        decodeResult = decodeQrGlobal(rotatedSource);
        if(decodeResult==null) decodeResult = decodeQrHybrid(rotatedSource);
		
		if (decodeResult == null) {
			PlanarYUVLuminanceSource normalSource = new PlanarYUVLuminanceSource(data, dataWidth, dataHeight,
					0, 0, dataWidth, dataHeight, false);
	        decodeResult = decodeMultiFormatGlobal(normalSource);
	        if(decodeResult==null) decodeResult = decodeMultiFormat(normalSource);			
		}

		if (decodeResult == null) {
			PlanarYUVLuminanceSource invertedSource = new PlanarYUVLuminanceSource(invertedData, dataWidth, dataHeight,
					0, 0, dataWidth, dataHeight, false);
	        decodeResult = decodeMultiFormatGlobal(invertedSource);
		}

		return decodeResult;
	}

    /**
     * Reads the bounds first, then picks the smallest inSampleSize of 1, 2, 4 or 8 that brings the
     * pixel count under 8800000. A 4000x3000 image has 12,000,000 pixels, and halved to 2000x1500
     * it has 3,000,000, so inSampleSize is 2. Images still too large at 8 return null.
     */
    private Bitmap loadScaledBitmap(String imagePath) {
    	
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds=true;
    	// An undecodable file leaves outWidth and outHeight at -1. Their product of 1 picks
    	// inSampleSize 1, and the full decode then returns null.
    	BitmapFactory.decodeFile(imagePath, options); 
    	
    	int originWidth = options.outWidth;
    	int originHeight = options.outHeight;
    	
    	int inSampleSize = 8;

    	if (originWidth * originHeight < 8800000) {
			inSampleSize = 1;
		} else if ((originWidth / 2) * (originHeight / 2) < 8800000) {
			inSampleSize = 2;
		} else if ((originWidth / 4) * (originHeight / 4) < 8800000) {
			inSampleSize = 4;
		} else if ((originWidth / 8) * (originHeight / 8) < 8800000) {
			inSampleSize = 8;
		} else {
			return null;
		}

    	if (inSampleSize == 1) {
 		   // At full size the file is decoded with default options.
 		   return BitmapFactory.decodeFile(imagePath);	
		}
    	
    	options.inJustDecodeBounds=false;
    	options.inSampleSize = inSampleSize;
    	return BitmapFactory.decodeFile(imagePath, options);    	
    }	    
    
    @Override
    public void onResume() {
        super.onResume();
        // Replaces this fragment in frameLayout with DecoderFragment under the same tag.
        if(showFallback) {
        	DecoderFragment decoderFragment = new DecoderFragment();
			FragmentTransaction transaction = host.getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.frameLayout, decoderFragment, "TAG_FRAGMENT");
			transaction.commit();        	
        }
    }  
    
    /**
     * Returns false for a null or empty path, a missing file, or an image that is too large or
     * fails to decode. It must run before onCreateView for the image to be shown.
     */
    public boolean loadImagePath(String imagePath) {
    	
		this.imagePath = imagePath;
		
		if (this.imagePath == null || this.imagePath.equals("")) {
			return false;
		}
		
		File imageFile = new File(this.imagePath);
		if (!imageFile.exists()) {
			return false;
		}

        loadedBitmap = loadScaledBitmap(imageFile.getAbsolutePath());
        if(loadedBitmap==null) return false;
        
        return true;
    }
  
	
	/**
	 * Uses the context as host, or getActivity() when the context is not a FragmentActivity. The menu is
	 * hidden while this fragment is attached to MainFragmentActivity.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		if (context instanceof FragmentActivity) {
			host = (FragmentActivity) context;
		}			
		
		if (host == null && getActivity() != null && getActivity() instanceof FragmentActivity) {
			host = getActivity();
		}	
		
		if (host instanceof MainFragmentActivity) {
			MainFragmentActivity mainFragmentActivity = (MainFragmentActivity) host;
			mainFragmentActivity.setMenuVisible(false);
		}				
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// host comes from onAttach, which the fragment lifecycle runs before onCreate.
		Point size = new Point();
		WindowManager win = (WindowManager) host.getSystemService(Context.WINDOW_SERVICE);
		win.getDefaultDisplay().getSize(size);
		
		int screenWidth = size.x;
		int screenHeight = size.y;
		
		int frameWidth;
		int frameHeight;
		// Portrait 1080x1920 gives an 864x972 frame, so the box runs 108..972 across and 474..1446
		// down. Landscape swaps the ratios, and a square display uses the whole screen.
		if(screenWidth>screenHeight) {
			frameWidth = screenHeight * 90 / 100;
		  	frameHeight = screenHeight * 80 / 100;
		}else if(screenHeight>screenWidth){
			frameWidth = screenWidth * 80 / 100;
		  	frameHeight = screenWidth * 90 / 100;
		}else {
			frameWidth = screenWidth;
		  	frameHeight = screenHeight;
		}
		
		// Integer halving puts any odd leftover pixel on the right or bottom side.
		cropLeft = (screenWidth - frameWidth) / 2; 
		cropRight = cropLeft + frameWidth; 
		cropTop = (screenHeight  - frameHeight) / 2; 
		cropBottom = cropTop + frameHeight; 
		
		// onCreateView sets up the mask, image and decode button unless skipViewSetup is set.
		skipViewSetup = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			rootView = inflater.inflate(R.layout.decoder_image_fragment,container, false);

			if(!skipViewSetup) {
					ImageMask mask = (ImageMask) rootView.findViewById(R.id.imageMask);
					if(mask!=null) {
						// Uses the same box as the decode tap, so the mask outlines exactly the
						// region that is decoded.
						mask.setMaskBounds(cropLeft, cropTop, cropRight, cropBottom);
					}
		
					ImageScale scale = (ImageScale) rootView.findViewById(R.id.imageScale);
					if(scale!=null) {
						// The ImageScale gets an image and the host activity only when a bitmap
						// was loaded.
						if(loadedBitmap!=null) {
							scale.setImageBitmap(loadedBitmap);
							scale.setActivity(host);
						}
					}
	
					Button button = (Button) rootView.findViewById(R.id.btnDecode);
					if (button != null) {
						button.setOnClickListener(decodeClickListener);
					}	
					
					showFallback = false;
			}										
			
			// The close button is wired whatever the value of skipViewSetup.
			Button button = (Button) rootView.findViewById(R.id.btnClose);
			if (button != null) {
				button.setOnClickListener(closeClickListener);
			}				
			
			return rootView;
		}	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
