/*
 * Pulls named radio and network values out of one free-text WCDMA debug line and stores them in
 * public fields. The constructor lowercases the whole line and builds a key-to-regex map from the
 * two parallel arrays. Each parse method asks getMatchString for the first capture of its key's
 * pattern, converts it, and writes the result into its fields; any value that is missing or
 * unparsable leaves the field as it was. parseALL runs every parser in a fixed order. btsParser
 * unpacks a packed cell id back into its network element numbers.
 */
package com.pribevia.qspider.mobile;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class WcdmaDebugParser {


    /**
     * Paired with ValuesLower by index in the constructor, so a key added here needs its pattern
     * at the same position there. Both "ul-iference" and "ulif" end up with the same pattern.
     */
    public static final String[] Keys = {
            "dlch",
            "ulch",
            "plmn",
            "sd",
            "nom",
            "lac",
            "cell",
            "mm",
            "gmm",
            "sm",
            "drx",
            "rrc",
            "rssi",
            "aset",
            "nset",
            "cqi",
            "bler",
            "ul-iference",
            "tmsi",
            "ptmsi",
            "msisdn",
            "w2l",
    		"ulif"
    };

    /**
     * Patterns are lowercase because raw is lowercased, and group 1 is the value, which may
     * include one leading space. In the aset and nset classes, " -:" is a range from space to
     * colon, so digits, '-', '/' and '.' are all accepted.
     */
    public static final String[] ValuesLower = {
    	    "dlch[ ]?:([ ]?[0-9]+)",
            "ulch[ ]?:([ ]?[0-9]+)",
            "plmn[ ]?:([ ]?[ 0-9]+)",
            "sd[ ]?:([ ]?[_a-z]+)",
            "nom[ ]?:([ ]?[_0-9a-z]+)",
            "lac/rac[ ]?:([ ]?[/0-9]+)",
            "cell[ ]?:([ ]?[-0-9]+)",
            "mm[ ()/a-z]+:([ ]?[()/ 0-9a-z]+)",
            "gmm[ ()/a-z]+:([ ]?[()/ 0-9a-z]+)",
            "sm[ a-z]+:([ ]?[-0-9a-z]+)",
            "drx[ ]?:([ ]?[-0-9]+)",
            "rrc[ ]?:([ ]?[a-z_?]+)",
            "rssi/tx:([ ]?[-/0-9a-z]+)",
            "aset[ ]?:([ ]?[ -:0-9a-z]+)",
            "nset[ ]?:([ ]?[ -:0-9a-z]+)",
            "cqi[ ]?:([ ]?[-0-9]+)",
            "bler[ ]?:([ ]?[0-9]+)",
            "ul-iference[ ]?:([ ]?[-0-9]+)",
            "tmsi[ ]?:([ ]?[0-9a-z]+)",
            "ptmsi[ ]?:([ ]?[0-9a-z]+)",
            "msisdn[ ]?:([ ]?[- 0-9a-z]+)",
            "w2l[ ]?:([ ]?[-0-9]+)",
            "ul-iference[ ]?:([ ]?[-0-9]+)"
    };

    /**
     * Lowercased copy of the constructor argument; every pattern runs against it.
     */
    private String raw = null;
    private Map<String, String> RegularExpressions = null;	
    
    public int DLCH = 0;
    public int ULCH = 0;
    public int MCC = 0;
    public int MNC = 0;
    public int LAC = 0;
    public String SD = new String("");
    public int NOM = 0;
    public int RAC = 0;
    /**
     * Sentinel until parseCELL runs; parseCELL then sets it to 0 first, so a short or missing cell
     * value leaves 0 rather than -999.
     */
    public int CELL = -999;
    public String CELL_STR = new String("");
    public String MM = new String("");
    public String GMM = new String("");
    public String SM = new String("");
    public int DRX = 0;
    public String RRC = new String("");
    public int RSSI = -125;
    public int Tx = -55;
    /**
     * Derived in parseASET from Tx and the active-set RSCP, so it is current only after both
     * parseRSSI and parseASET have run.
     */
    public int Tx_Adjust = -55;
    public Set aset = new Set();
    public Set nset = new Set();
    public int CQI = 0;
    public int BLER = 0;
    public String TMSI = new String("");
    public String PTMSI = new String("");
    public String MSISDN = new String("");
    public int W2L = 0;
    public int ULiference = 0;
    
    public Bts bts = new Bts();

	/**
	 * Holds one cell measurement (scrambling code, RSCP, Ec/Io) for the active or neighbour set;
	 * the negative defaults remain when nothing is parsed.
	 */
	public class Set {
		public int PSC = -999;
		public int RSCP = -125;
		public int EcIo = -30;
    }
    
	/**
	 * Network element numbers for a cell, each -999 until set by parseCELL or btsParser.
	 */
	public class Bts {
        public short MSC_ID = -999;
        public short RNC_ID = -999;
        public short NodeB_ID = -999;
        public short Sector_ID = -999;
        public short FA_ID = -999;
        public short Reserved = -999;
    }
    
	public WcdmaDebugParser(String query) {
		raw = query.toLowerCase();
		RegularExpressions = new HashMap<String, String>();
		for (int i = 0; i < Keys.length; i++) {
			RegularExpressions.put(Keys[i], ValuesLower[i]);
		}
    }
	
    public String getRawData() {
        return raw;
    }
    
	/**
	 * Returns false for an empty line without touching any field. parseRSSI must stay before
	 * parseASET, because the Tx_Adjust calculation in parseASET reads Tx.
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
    	parseW2L();
		parseULiference();
    	
		return true;
	}  
	
	/**
	 * Uses only the first match, and returns "" when there is no match or the pattern does not
	 * compile, so callers can trim and parse without null checks.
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
        String str = getMatchString("dlch");
        
        try {
            DLCH = Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
        }
    }
    
    public void parseULCH() {
        String str = getMatchString("ulch");
        
        try {
            ULCH = Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
        }
    }
    
    /**
     * Spaces are removed before the digits are split. For example, " 450 05" becomes "45005",
     * giving MCC 450 and MNC 5. With exactly three digits, parsing the MNC throws and is swallowed
     * after MCC is already set.
     */
    public void parsePLMN() {
        String str = getMatchString("plmn");
        
        str = str.replace(" ", "");
        
        if (str == null || str.length() < 3 || str.equals("null")) {
            return;
        }
        
        try {
            MCC = Integer.parseInt(str.substring(0, 3));
            MNC = Byte.parseByte(str.substring(3));
        } catch (NumberFormatException e) {
        }
    }
    
    public void parseSD() {
        SD = getMatchString("sd");
    }
    
    public void parseNOM() {
        String str = getMatchString("nom");
        
        try {
            NOM = Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
        }
    }

    /**
     * For example, " 1234/5" gives LAC 1234 and RAC 5. A lone "1234" sets only LAC.
     */
    public void parseLAC() {
        String str = getMatchString("lac").trim();
        
        String[] parsed = str.split("/");
        if (parsed == null || parsed.length == 0) {
            return;
        }
        try {
            LAC = Integer.parseInt(parsed[0]);
        } catch (NumberFormatException e) {
        }
        
        if (parsed.length == 1) {
            return;
        }
        
        try {
            RAC = Integer.parseInt(parsed[1]);
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Needs at least five dash-separated numbers and packs MSC<<21 | RNC<<16 | NodeB<<8 |
     * Sector<<4. For example, "3-14-25-2-1" gives 6291456+917504+6400+32 = 7215392 and MSC_ID 204.
     * FA and Reserved go only into bts. A non-numeric part throws NumberFormatException out of
     * this method and parseALL.
     */
    public void parseCELL() {
    	CELL = 0;

    	String str = getMatchString("cell").trim();
    	if (str.contains("(")) {
    		int pos = str.indexOf("(");
    		str = str.substring(0, pos);
    	}
    	CELL_STR = str;
    	
    	String[] parsed = str.split("-");
    	if (parsed == null || parsed.length == 0) {
    		return;
    	}
    	
    	int i;
        if (parsed.length < 5) 
            return;
        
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
        MM = getMatchString("mm");
    }

    public void parseGMM() {
        GMM = getMatchString("gmm");
    }

    public void parseSM() {
        SM = getMatchString("sm");
    }
    
    public void parseDRX() {
        String str = getMatchString("drx");
        
        try {
            DRX = Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
        }
    }

    public void parseRRC() {
        RRC = getMatchString("rrc").trim();
    }
    
    /**
     * Expects "rssi/tx" as two slash-separated numbers, for example "-80/10". With fewer than two
     * parts, neither RSSI nor Tx changes.
     */
    public void parseRSSI() {
        String str = getMatchString("rssi").trim();
        
        String[] parsed = str.split("/");
        if (parsed == null || parsed.length < 2)
            return;
        try {
            RSSI = Integer.parseInt(parsed[0]);
        } catch (NumberFormatException e) {
        }
        
        try {
            Tx = Integer.parseInt(parsed[1]);
        } catch (NumberFormatException e) {
        }
    }
    
    public void parseW2L() {
    	String str = getMatchString("w2l");
    	try {
    		W2L = Integer.parseInt(str.trim());
    	} catch (NumberFormatException e) {
    	}
    }
    
    public void parseULiference() {
    	String str = getMatchString("ulif");
    	try {
    		ULiference = Integer.parseInt(str.trim());
    	} catch (NumberFormatException e) {
    	}
    }
    
    /**
     * Runs of spaces, colons and letters become "/". For example, " 123 -85 -7" becomes
     * "/123/-85/-7", which splits into four parts with an empty first one, so i starts at 1.
     * Without the leading space there are three parts and i starts at 0. A positive RSCP such as
     * 85 is stored as -85.
     */
    public void parseASET() {
        String str = getMatchString("aset");
        
        str = (str.replaceAll("[ :[a-z]]+", "/"));
        String[] parsed = str.split("/");
        
        if (parsed == null || parsed.length < 3)
            return;
        
        int i = 0;
        
        if (parsed.length == 4) i++;
        
        try {
            aset.PSC = Integer.parseInt(parsed[i++]);
        } catch (NumberFormatException e) {
        }
        
        try {
            aset.RSCP = Integer.parseInt(parsed[i++]);
            if (aset.RSCP > 0)
            	aset.RSCP *= -1;
        } catch (NumberFormatException e) {
        }

        try {
            aset.EcIo = Integer.parseInt(parsed[i]);
        } catch (NumberFormatException e) {
        }
        
        // For example, Tx -10 and RSCP -85 give 75 - 10 - 85 = -20. The -999 Tx sentinel is passed
        // through instead of added.
        if (Tx == -999)
        	Tx_Adjust = -999;
        else 
        	Tx_Adjust = (short)(75 + Tx + aset.RSCP);
        
    }

    /**
     * Same tokenising and RSCP sign rule as parseASET, but writes nset and does not touch
     * Tx_Adjust.
     */
    public void parseNSET() {
        String str = getMatchString("nset");
        
        str = (str.replaceAll("[ :[a-z]]+", "/"));
        String[] parsed = str.split("/");
                
        if (parsed == null || parsed.length < 3)
            return;
        
        int i = 0;
        
        if (parsed.length == 4) i++;

        try {
        	nset.PSC = Integer.parseInt(parsed[i++]);
        } catch (NumberFormatException e) {
        }

        try {
        	nset.RSCP = Integer.parseInt(parsed[i++]);
        	if (nset.RSCP > 0)
        		nset.RSCP *= -1;
        } catch (NumberFormatException e) {
        }

        try {
        	nset.EcIo = Integer.parseInt(parsed[i]);
        } catch (NumberFormatException e) {
        }
    }

    public void parseCQI() {
        String str = getMatchString("cqi");
        try {
            CQI = Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
        }
    }

    public void parseBLER() {
        String str = getMatchString("bler");
        try {
            BLER = Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
        }
    }

    public void parseTMSI() {
        TMSI = getMatchString("tmsi");
    }

    public void parsePTMSI() {
        PTMSI = getMatchString("ptmsi");
    }

    public void parseMSISDN() {
        MSISDN = getMatchString("msisdn");
    }

    /**
     * Reverses the packing in parseCELL and adds 201 to the MSC bits. For example, 7215392 gives
     * MSC_ID 204 and RNC_ID 14. RNC 14 is read differently: NodeB_ID becomes (25<<3)|2 = 202, and
     * Sector_ID stays -999.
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
     * Decodes the packed CELL value into a new Bts; the bts field is left unchanged.
     */
    public Bts getBts() {
    	return btsParser(CELL);
    }
    
    public Bts getBts(int cid) {
    	return btsParser(cid);	
    }
    

}
