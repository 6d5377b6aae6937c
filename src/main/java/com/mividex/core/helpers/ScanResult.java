/*
 * Parses a scanned string into a numeric external id and a barcode, recognising two prefixed
 * forms. Parse errors are swallowed, and if neither a positive id nor a non-empty barcode results,
 * the whole input is kept as the barcode. A null input throws at the first prefix check.
 */
package com.mividex.core.helpers;

import java.io.Serializable;

/**
 * Parsed Scan Result
 */
public class ScanResult implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private long externalId;
	private String barCode;
	
	public ScanResult(String scanResult) {
		long externId = 0;
		String barcode = null;
		if (scanResult.startsWith("[MyOrder:")) {
    		// 9 is the length of "[MyOrder:"; e.g. "[MyOrder:42]ABC" gives id 42 and barcode
    		// "ABC", while "[MyOrder:42" gives id 42 and no barcode.
    		int index = scanResult.indexOf(']', 9);
    		try {
    			if (index >= 9) {
					externId = Long.parseLong(scanResult.substring(9, index));
					barcode = scanResult.substring(index + 1);
				}
    			else {
    				externId = Long.parseLong(scanResult.substring(9));
    			}
			} catch (Exception e) {
			}
    	}
		else if (scanResult.startsWith("http://shop.example?MyOrder=")) {
    		// 28 is the prefix length; an empty id before '&' skips parsing, so "...MyOrder=&XYZ"
    		// keeps id 0 and barcode "XYZ".
    		int index = scanResult.indexOf('&', 28);
    		try {
    			if (index >= 28) {
    				if (scanResult.substring(28, index) != null && scanResult.substring(28, index).length() > 0) {
    					externId = Long.parseLong(scanResult.substring(28, index));
    				}
    				barcode = scanResult.substring(index + 1);
				}
    			else {
    				externId = Long.parseLong(scanResult.substring(28));
    			}
			} catch (Exception e) {
			}
    	}
		
		// E.g. "[MyOrder:abc]X" fails parsing before the barcode is set, so id stays 0 and the
		// full string becomes the barcode.
		if( externId>0 || (barcode!=null && barcode.length()>0))
		{
			externalId= externId;
			barCode=barcode;
		}
		else
		{
			barCode=scanResult;
		}
	}
		
	public long getExternalId(){
		return this.externalId;
	}
	
	public String getbarCode(){
		return this.barCode;
	}
}
