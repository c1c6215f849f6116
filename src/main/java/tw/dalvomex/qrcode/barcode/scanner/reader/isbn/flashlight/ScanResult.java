package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.text.format.DateFormat;

import java.util.Date;

/**
 * The error constructor leaves rawResult null, text and extra empty and both sizes zero. The other
 * constructor sets error to an empty string.
 */
public final class ScanResult 
{	
	private final com.google.zxing.Result rawResult;
	private int height;
	private int width;
	private boolean selected;
    private String format;
    private String error;
	private String text;
	private String extra;
	
	public String getFormat() {
		return format;
	}	
	
	public boolean isSelected() {
		return selected;
	}	
	
	/**
	 * Formats the value from rawResult.getTimestamp() as MM/dd/yyyy. Falls back to today's date when there is
	 * no raw result or formatting throws.
	 */
	public String getDate() {
		Date date = null;
        if (rawResult != null) {
        	try {
        		return DateFormat.format("MM/dd/yyyy", new Date(rawResult.getTimestamp())).toString();
			} catch (Exception e) {
				date = new Date();
			}
		} else {
			date = new Date();
		}	
	
        return DateFormat.format("MM/dd/yyyy", date).toString();
        
	}
	
	
	public String getError() {
		return error;
	}
	
    public String getExtra() {
        return extra;
    }	
    
	public int getHeight() {
		return height;
	}
			
	public int getWidth() {
		return width;
	}
		
	public com.google.zxing.Result getRawResult() {
		return rawResult;
	}	
	
	public String getText() {
		return text;
	}	
	
	public void setFormat(String format) {
		this.format = format;
	}	
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}		
	
	public void setHeight(int height) {
		this.height = height;
	}	
		
	ScanResult(String error) {
		this.rawResult = null;
		this.text = "";	
		this.extra = "";
		this.error = error;		
		
       this.selected = false;
	}	 
	
	ScanResult(com.google.zxing.Result result, int width, int height, String format, String text,String extra, boolean selected) {
        this.rawResult = result;
        this.text = text;
        this.extra = extra;
        this.selected = selected;
        this.width = width;
        this.format = format;
        this.height = height;
        this.error = "";
    }    
}
