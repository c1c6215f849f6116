package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.text.format.DateFormat;

import com.google.zxing.Result;

import java.util.Date;

/**
 * One history row: the row id, the favorite flag (1 for a favorite), the alias, the result type
 * name and the display text. The header constructor makes a date header row: rawResult null, type
 * and display empty, id and favorite zero. The other constructor sets header to an empty string.
 */
public final class ScanResult 
{	
	private final Result rawResult;
	private int favorite;
	private int id;
	private boolean selected;
    private String alias;
    private String header;
	private String type;
	private String display;
	
	public String getAlias() {
		return alias;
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
	
	
	public String getHeader() {
		return header;
	}
	
    public String getDisplay() {
        return display;
    }	
    
	public int getFavorite() {
		return favorite;
	}
			
	public int getId() {
		return id;
	}
		
	public Result getRawResult() {
		return rawResult;
	}	
	
	public String getType() {
		return type;
	}	
	
	public void setAlias(String alias) {
		this.alias = alias;
	}	
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}		
	
	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}	
		
	ScanResult(String header) {
		this.rawResult = null;
		this.type = "";	
		this.display = "";
		this.header = header;		
		
       this.selected = false;
	}	 
	
	ScanResult(Result result, int id, int favorite, String alias, String type,String display, boolean selected) {
        this.rawResult = result;
        this.type = type;
        this.display = display;
        this.selected = selected;
        this.id = id;
        this.alias = alias;
        this.favorite = favorite;
        this.header = "";
    }    
}
