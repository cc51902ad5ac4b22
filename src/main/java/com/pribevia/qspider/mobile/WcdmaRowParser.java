/*
 * Pulls named radio and network values out of one WCDMA status line whose keys keep their original
 * letter case. The constructor maps each key to its regex by array index. Each parse method takes
 * the first capture for its key, converts it, and stores it in a field. A missing, unparsable or
 * out-of-range value leaves that field unchanged. parseALL runs the parsers in a fixed order, and
 * btsParser turns a packed cell id back into its parts.
 */
package com.pribevia.qspider.mobile;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class WcdmaRowParser {

    /**
     * Paired with Values by index. Lookups are case-sensitive because raw is not lowercased.
     */
    public static final String[] Keys = {
            "DLCH",
            "ULCH",
            "PLMN",
            "SD",
            "NOM",
            "LAC",
            "CELL",
            "MM",
            "GMM",
            "SM",
            "DRX",
            "RRC",
            "RSSI",
            "ASET",
            "NSET",
            "CQI",
            "BLER",
            "UL-iference",
            "TMSI",
            "PTMSI",
            "MSISDN"
    };

    /**
     * The cell pattern's "[Cell|CELL]{4}" accepts any four characters from that set, so both
     * "Cell" and "CELL" match. In the aset and nset classes, " -:" is a space-to-colon range that
     * also allows '.', so decimal Ec/Io values are captured.
     */
    public static final String[] Values = {
            "DLCH[ ]?:([ ]?[0-9]+)",
            "ULCH[ ]?:([ ]?[0-9]+)",
            "PLMN[ ]?:([ ]?[ 0-9]+)",
            "SD[ ]?:([ ]?[_A-Z]+)",
            "NOM[ ]?:([ ]?[_0-9A-Z]+)",
            "LAC/RAC[ ]?:([ ]?[/0-9]+)",
            "[Cell|CELL]{4}[ ]?:([ ]?[-0-9]+)",
            "MM[ ()/a-zA-Z]+:([ ]?[()/ 0-9a-zA-Z]+)",
            "GMM[ ()/a-zA-Z]+:([ ]?[()/ 0-9a-zA-Z]+)",
            "SM[ a-zA-Z]+:([ ]?[-0-9a-zA-Z]+)",
            "DRX[ ]?:([ ]?[-0-9]+)",
            "RRC[ ]?:([ ]?[A-Z]+)",
            "RSSI/Tx[ ]?:([ ]?[-/0-9a-zA-Z]+)",
            "ASET[ ]?:([ ]?[ -:0-9a-zA-Z]+)",
            "NSET[ ]?:([ ]?[ -:0-9a-zA-Z]+)",
            "CQI[ ]?:([ ]?[-0-9]+)",
            "BLER[ ]?:([ ]?[0-9]+)",
            "UL-iference[ ]?:([ ]?[-0-9]+)",
            "TMSI[ ]?:([ ]?[0-9a-zA-Z]+)",
            "PTMSI[ ]?:([ ]?[0-9a-zA-Z]+)",
            "MSISDN[ ]?:([ ]?[- 0-9a-zA-Z]+)"            
    };

    
    private String raw = null;
    private Map<String, String> RegularExpressions = null;	
    
    /**
     * Numeric fields are short or byte, so a value outside their range makes parsing throw; the
     * exception is swallowed and the old value is kept.
     */
    public short DLCH = 0;
    public short ULCH = 0;
    public short MCC = 0;
    public byte MNC = 0;
    public short LAC = 0;
    public String SD = new String("");
    public String NOM = new String("");
    public short RAC = 0;
    /**
     * Unlike the debug parser, this stays -999 unless a cell value with at least five parts is
     * parsed.
     */
    public int CELL = -999;
    public String CELL_STR = new String("");
    public String MM = new String("");
    public String GMM = new String("");
    public String SM = new String("");
    public short DRX = 0;
    public String RRC = new String("");
    public short RSSI = -125;
    public short Tx = -55;
    /**
     * Computed in parseASET from Tx and aset.RSCP, and cast to short.
     */
    public short Tx_Adjust = -55;
    public Set aset = new Set();
    public Set nset = new Set();
    public short CQI = 0;
    public short BLER = 0;
    public String TMSI = new String("");
    public String PTMSI = new String("");
    public String MSISDN = new String("");
    
    public Bts bts = new Bts();

    /**
     * Ec/Io is a float here, so fractional values such as -7.5 survive parsing.
     */
    public class Set {
        public short PSC = -999;
        public short RSCP = -125;
        public float EcIo = -30;
    }
    
    public class Bts {
        public short MSC_ID = -999;
        public short RNC_ID = -999;
        public short NodeB_ID = -999;
        public short Sector_ID = -999;
        public short FA_ID = -999;
        public short Reserved = -999;
    }
    
    /**
     * Keeps the query as given, so the mixed-case patterns can match it.
     */
    public WcdmaRowParser(String query) {
        raw = query;
        RegularExpressions = new HashMap<String, String>();
        for (int i = 0; i < Keys.length; i++) {
            RegularExpressions.put(Keys[i], Values[i]);
        }
    }
    
    public String getRawData() {
        return raw;
    }
    
    /**
     * Returns false for an empty line. Keeping parseRSSI before parseASET ensures that Tx_Adjust
     * uses this line's Tx.
     */
    public boolean parseALL() {
    	if (raw == null || raw.length() == 0) {
    		return false;
    	}
    	
    	parseDLCH();
    	parseULCH();
    	parsePLMN();
    	parseSD();
    	parseNOM();
    	parseLAC();
    	parseCELL();
    	parseMM();
    	parseGMM();
    	parseSM();
    	parseDRX();
    	parseRRC();
    	parseRSSI();
    	parseASET();
    	parseNSET();
    	parseCQI();
    	parseBLER();
    	parseTMSI();
    	parsePTMSI();
    	parseMSISDN();
    	
		return true;
	}  
    
    /**
     * Returns the first match's group 1, or "" when there is no match or the pattern does not
     * compile.
     */
    private String getMatchString (String type) {
    	
    	String MatchString = new String("");
    	
        try {
            Pattern p = Pattern.compile(RegularExpressions.get(type));
            Matcher m = p.matcher(raw);
            if (m.find()) {
                MatchString = m.group(1);
            }
        } catch (PatternSyntaxException e) {
        }
        return MatchString;
    }
    
    public void parseDLCH() {
        String str = getMatchString("DLCH");
        
        try {
            DLCH = Short.parseShort(str.trim());
        } catch (NumberFormatException e) {
        }
    }
    
    public void parseULCH() {
        String str = getMatchString("ULCH");
        
        try {
            ULCH = Short.parseShort(str.trim());
        } catch (NumberFormatException e) {
        }
    }
    
    /**
     * For example, "450 05" becomes "45005", giving MCC 450 and MNC 5. An MNC above 127 does not
     * fit a byte and is skipped.
     */
    public void parsePLMN() {
        String str = getMatchString("PLMN");
        
        str = str.replace(" ", "");
        
        if (str == null || str.length() < 3 || str.equals("null")) {
            return;
        }
        
        try {
            MCC = Short.parseShort(str.substring(0, 3));
            MNC = Byte.parseByte(str.substring(3));
        } catch (NumberFormatException e) {
        }
    }
    
    public void parseSD() {
        SD = getMatchString("SD");
    }
    
    /**
     * Kept as the raw captured text, including any leading space; it is not converted to a number.
     */
    public void parseNOM() {
        NOM = getMatchString("NOM");
    }

    /**
     * For example, " 1234/5" gives LAC 1234 and RAC 5. A LAC above 32767 overflows short, so
     * parsing throws and LAC is kept.
     */
    public void parseLAC() {
        String str = getMatchString("LAC").trim();
        
        String[] parsed = str.split("/");
        if (parsed == null || parsed.length == 0) {
            return;
        }
        try {
            LAC = Short.parseShort(parsed[0]);
        } catch (NumberFormatException e) {
        }
        
        if (parsed.length == 1) {
            return;
        }
        
        try {
            RAC = Short.parseShort(parsed[1]);
        } catch (NumberFormatException e) {
        }
    }

    /**
     * CELL is reset to 0 only after the five-part check passes. The fields are packed as MSC<<21 |
     * RNC<<16 | NodeB<<8 | Sector<<4, so "3-14-25-2-1" gives 7215392. A non-numeric part throws
     * out of this method.
     */
    public void parseCELL() {
    	String str = getMatchString("CELL").trim();
    	if (str.contains("(")) {
    		int pos = str.indexOf("(");
    		str = str.substring(0, pos);
    	}
    	CELL_STR = str;
    	
    	String[] parsed = str.split("-");
    	if (parsed == null || parsed.length == 0) {
    		return;
    	}
    	
        if (parsed.length < 5) 
            return;
        
        CELL = 0;
        int i;

        // MSC(7bit)
        i = Integer.parseInt(parsed[0]);
        bts.MSC_ID = (short) ( i + 201 );
        CELL |= ((i) << 21);
        
        // RNC(5bit)
        i = Integer.parseInt(parsed[1]);
        bts.RNC_ID = (short) i;
        CELL |= (i << 16);
         
        // NodeB(8bit)
        i = Integer.parseInt(parsed[2]);
        bts.NodeB_ID = (short) i;
        CELL |= ((i) << 8);
        
        // Sector ID(4bit)
        i = Integer.parseInt(parsed[3]);
        bts.Sector_ID = (short) i;
        CELL |= (i << 4);
        
        // FA ID(2bit)
        i = Integer.parseInt(parsed[4]);
        bts.FA_ID = (short) i;
        
        // Reserved(2bit)
        if( parsed.length > 5 ) {
        	i = Integer.parseInt(parsed[5]);
        	bts.Reserved = (short) i;
        } 
    }

    public void parseMM() {
        MM = getMatchString("MM");
    }

    public void parseGMM() {
        GMM = getMatchString("GMM");
    }

    public void parseSM() {
        SM = getMatchString("SM");
    }
    
    public void parseDRX() {
        String str = getMatchString("DRX");
        
        try {
            DRX = Short.parseShort(str.trim());
        } catch (NumberFormatException e) {
        }
    }

    public void parseRRC() {
        RRC = getMatchString("RRC");
    }
    
    /**
     * Splits "RSSI/Tx" on '/'. For example, "-80/10" gives RSSI -80 and Tx 10. With fewer than two
     * parts, nothing changes.
     */
    public void parseRSSI() {
        String str = getMatchString("RSSI").trim();
        
        String[] parsed = str.split("/");
        if (parsed == null || parsed.length < 2)
            return;
        try {
            RSSI = Short.parseShort(parsed[0]);
        } catch (NumberFormatException e) {
        }
        
        try {
            Tx = Short.parseShort(parsed[1]);
        } catch (NumberFormatException e) {
        }
    }
    
    /**
     * Runs of spaces, colons and letters of either case become "/". A leading separator adds an
     * empty first part, which the four-part check skips. For example, " 123 -85 -7.5" gives PSC
     * 123, RSCP -85 and EcIo -7.5.
     */
    public void parseASET() {
        String str = getMatchString("ASET");
        
        str = (str.replaceAll("[ :[A-Z][a-z]]+", "/"));
        String[] parsed = str.split("/");
        
        if (parsed == null || parsed.length < 3)
            return;
        
        int i = 0;
        
        if (parsed.length == 4) i++;
        
        try {
            aset.PSC = Short.parseShort(parsed[i++]);
        } catch (NumberFormatException e) {
        }
        
        try {
            aset.RSCP = Short.parseShort(parsed[i++]);
            if (aset.RSCP > 0)
            	aset.RSCP *= -1;
        } catch (NumberFormatException e) {
        }

        try {
            aset.EcIo = Float.parseFloat(parsed[i]);
        } catch (NumberFormatException e) {
        }
        
        // For example, Tx -10 and RSCP -85 give -20, while the Tx sentinel -999 is passed through
        // unchanged.
        if (Tx == -999)
        	Tx_Adjust = -999;
        else 
        	Tx_Adjust = (short)(75 + Tx + aset.RSCP);
        
    }

    /**
     * Same parsing as parseASET, written into nset, with no Tx_Adjust update.
     */
    public void parseNSET() {
        String str = getMatchString("NSET");
        
        str = (str.replaceAll("[ :[A-Z][a-z]]+", "/"));
        String[] parsed = str.split("/");
                
        if (parsed == null || parsed.length < 3)
            return;
        
        int i = 0;
        
        if (parsed.length == 4) i++;

        try {
        	nset.PSC = Short.parseShort(parsed[i++]);
        } catch (NumberFormatException e) {
        }

        try {
        	nset.RSCP = Short.parseShort(parsed[i++]);
        	if (nset.RSCP > 0)
        		nset.RSCP *= -1;
        } catch (NumberFormatException e) {
        }

        try {
        	nset.EcIo = Float.parseFloat(parsed[i]);
        } catch (NumberFormatException e) {
        }
    }

    public void parseCQI() {
        String str = getMatchString("CQI");
        try {
            CQI = Short.parseShort(str.trim());
        } catch (NumberFormatException e) {
        }
    }

    public void parseBLER() {
        String str = getMatchString("BLER");
        try {
            BLER = Short.parseShort(str.trim());
        } catch (NumberFormatException e) {
        }
    }

    public void parseTMSI() {
        TMSI = getMatchString("TMSI");
    }

    public void parsePTMSI() {
        PTMSI = getMatchString("PTMSI");
    }

    public void parseMSISDN() {
        MSISDN = getMatchString("MSISDN");
    }

    /**
     * Adds 201 to bits 21–27 for MSC_ID. With RNC 14, NodeB_ID takes bits 8–15 shifted left by 3,
     * ORed with bits 4–7, and Sector_ID stays -999. For example, 7215392 gives NodeB_ID 202.
     */
    private Bts btsParser(int cid) {
    	
    	Bts bts = new Bts();
		
		bts.MSC_ID = (short)((((cid) & 0xFE00000) >> 21) + 201);
		bts.RNC_ID = (short)(((cid) & 0x1F0000) >> 16);
		
		if( bts.RNC_ID == 14 ) {
			bts.NodeB_ID = (short)((((cid) & 0x0000FF00) >> 8) << 3 | (((cid) & 0xF0) >> 4));
		} else {
			bts.NodeB_ID = (short)((((cid) & 0x0000FF00) >> 8));
			bts.Sector_ID = (short)(((cid) & 0x000000F0) >> 4);
		}
		
		bts.FA_ID = (short)(((cid) & 0x0000000C) >> 2);
		
		bts.Reserved = (short)((cid) & 0x00000003);
		
		return bts;
    }
    
    /**
     * Returns a freshly decoded Bts from CELL. A CELL of -999 decodes from its two's-complement
     * bits rather than to the sentinels.
     */
    public Bts getBts() {
    	return btsParser(CELL);
    }
    
    public Bts getBts(int cid) {
    	return btsParser(cid);	
    }
}
