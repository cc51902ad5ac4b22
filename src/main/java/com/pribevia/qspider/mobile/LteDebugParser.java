package com.pribevia.qspider.mobile;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Reads a lower-cased debug text with one regex per key. A field keeps its previous or default
 * value when its key is missing or does not parse.
 */
public class LteDebugParser {
	static public final String[] Keys = {
		"earfcn",
		"band", 
		"bw", 
		"plmn", 
		"tac", 
		"cell", 
		"rsrp", 
		"rsrq", 
		"rssi",
		"rrc",
		"cqi",
		"ri",
		"sinr",
		"ca",
		"drx",
		"esmcause",
		"status",
		"substatus",
		"svc",
	};
	
	/**
	 * Matched to Keys by index, so both arrays need the same length and order. Group 1 is the
	 * value and may start with a space, hence the trim() calls.
	 */
	static public final String[] Values = {
		"earfcn[()a-z/]+:([ ]?[0-9/]+)", 
		"band[ ]?:([ ]?[0-9]+)", 
		"bw:([ ]?[0-9]+)", 
		"plmn[ ]?:([ ]?[0-9 ]+)",
		"tac[ ]?:([ ]?[0-9]+)", 
		"cell[ ]?[()a-z]+:([ ]?[-0-9()]+)", 
		"rsrp[ ]?:([ ]?[-0-9]+)", 
		"rsrq[ ]?:([ ]?[-0-9]+)", 
		"rssi[ ]?:([ ]?[-0-9]+)",
		"rrc[ ]?:([ ]?[a-z]+)",
		"cqi[ ]?:([ ]?[-0-9]+)",
		"ri[ ]?:([ ]?[-0-9]+)",
		"sinr[ ]?:([ ]?[-]?[0-9]+)",
		"ca[ ]?:([ ]?[-]?[0-9]+)",
		"drx[ ]?:([ ]?[0-9]+)",
		"esm cause[ ]?:([ ]?[0-9]+)",
		"status[ ]?:([ ]?[a-z/]+)",
		"sub status[ ]?:([ ]?[a-z]+)",
		"svc[ ]?:([ ]?[a-z/_?]+)",
	};

	
	/**
	 * Fields start at -999, -125 and -30.0 rather than 0.
	 */
	public class Set {
		public short PSC;
		public short RSCP;
		public float EcIo;
		
		public Set() {
			PSC = -999;
			RSCP = -125;
			EcIo = -30.0f;
		}
	}
	
	public class Bts {
		public short eNodeB;
		public short Sector;
		public Bts() {
			eNodeB = -999;
			Sector = -999;
		}
	}
	
	public int EARFCN_DL = 0;
	public int EARFCN_UL = 0;
	public int Band = 0;
	public int BandWidth = 0;
	public int MCC = 0;
	public int MNC = 0;
	public int TAC = 0;
	public int CELL = 0;

	public int ENodeB = 0;
	public int SectorId = 0;
	public int PCI = 0;
	
	/**
	 * Kept at these values when the key is absent or unparsable.
	 */
	public int RSRP = -125;
	public int RSRQ = -30;
	public int RSSI = -125;
	public String RRC = new String("");
	public int CQI = 0;
	public int RI = 0;
	public float SINR = 0.0f;
	public int CA;
	public int DRX;
	public int ESMCause;
	public String Status;
	public String SubStatus;
	public String Svc;
	
	public Bts bts = new Bts();
	
	
	private Map<String, String> RegularExpressions;
	private String raw;
	
	public LteDebugParser(String raw) {
		// All patterns are lowercase and match only against this lowered copy.
		this.raw = raw.toLowerCase();
		
		RegularExpressions = new HashMap<String, String>();
		
		for(int i = 0 ; i < Keys.length ; ++i) {
			RegularExpressions.put(Keys[i], Values[i]);
		}
	}
	
	public String getRawData() {
		return this.raw;
	}
	
	/**
	 * Returns false only for empty text. Otherwise it returns true even if no key matched.
	 */
	public boolean parseALL() {
		if(this.raw == null || this.raw.length() == 0)
		{
			return false;
		}
		
		parsePLMN();
		parseEARFCN();
		parseBand();
		parseBW();
		parseTAC();
		parseCELL();
		parseRSRP();
		parseRSRQ();
		parseRSSI();
		parseRRC();
		parseCQI();
		parseRI();
		parseSINR();
		parseCA();
		parseDRX();
		parseESMCause();
		parseStatus();
		parseSubStatus();
		parseSvc();
		return true;
	}
	
	private String getMatchString(String key)
	{
		String str = new String("");
		try {
			// Returns "" when there is no match or the pattern is bad, so numeric parsers fail and
			// keep their value.
			Pattern  p = Pattern.compile(this.RegularExpressions.get(key));	// 정규식에 대한 패턴풀이
			Matcher  m = p.matcher(this.raw);							// 패턴을  테스트대상문자열에 적용
			// First match anywhere wins. Patterns are not anchored, so a key can also match inside
			// a longer label.
			if(m.find()){
				str = m.group(1);
			}
		} catch(PatternSyntaxException pse) {
		}
		
		return str;
	}
	
	public void parseEARFCN() {
		String str = getMatchString("earfcn");
		
		// "1234/5678" gives DL 1234 and UL 5678.
		String[] tokens = str.split("/");
		if(tokens == null || tokens.length == 0) return;
		try {
			this.EARFCN_DL = Integer.parseInt(tokens[0].trim());
		} catch(NumberFormatException nfe) {
		}
		
		// Only a downlink value was present, so EARFCN_UL keeps its value.
		if(tokens.length == 1) return;
		
		try {
			this.EARFCN_UL = Integer.parseInt(tokens[1].trim());
		} catch(NumberFormatException nfe) {
		}
		
	}
	
	public void parseBand() {
		String str = getMatchString("band");
		try
		{
			this.Band = Integer.parseInt(str.trim());
		} catch(NumberFormatException nfe) {
		}
	}
	
	public void parseBW() {
		String str = getMatchString("bw");
		try
		{
			this.BandWidth = Short.parseShort(str.trim());
		} catch(NumberFormatException nfe) {
		}
	}
	
	public void parsePLMN() {
		String str = getMatchString("plmn");
		// Spaces are removed first: "123 45" becomes "12345", giving MCC 123 and MNC 45.
		str = str.replace(" ", "");
		if(str == null || str.length() < 3 || str.equals("null")) return;
		
		try
		{
			this.MCC = Integer.parseInt(str.substring(0, 3));
			this.MNC = Integer.parseInt(str.substring(3));
		} catch(NumberFormatException nfe) {
		}
	}
	
	public void parseTAC() {
		String str = getMatchString("tac");
		
		try
		{
			this.TAC = Integer.parseInt(str.trim());
		} catch(NumberFormatException nfe) {
		}
	}
	
	public void parseCELL() {
		this.CELL = 0;
		String CELL_STR = "";
		String PCI_STR = "";
		String str = getMatchString("cell");
		// Expects "enodeb-sector(pci)", such as "1234-1(56)". Without "(" the split yields fewer
		// than two tokens and CELL stays 0.
		if(str.contains("("))
		{
			int pos = str.indexOf("(");
			CELL_STR = str.substring(0, pos);
			// Drops the last character, taken to be ")".
			PCI_STR = str.substring(pos + 1, str.length() - 1);
		}
		String[] tokens = CELL_STR.split("-");
		if(tokens == null || tokens.length == 0) return;
		if(tokens.length < 2) return;
		
		try
		{
			this.ENodeB = Integer.valueOf(tokens[0].trim());
			this.SectorId = Integer.valueOf(tokens[1]);
		} catch(NumberFormatException nfe){
		}
		// Example: eNodeB 1234, sector 1 gives (1234<<8)|(1<<2)|3 = 315911. The low two bits are
		// always set.
		this.CELL = (this.ENodeB << 8) | (this.SectorId << 2);
		this.CELL |= 0x03;
		
		try {
			this.PCI = Integer.valueOf(PCI_STR);
		} catch(NumberFormatException nfe) {
		}
	}
	
	public void parseRSRP() {
		String str = getMatchString("rsrp");
		
		try
		{
			this.RSRP = Short.parseShort(str.trim());
		} catch(NumberFormatException nfe){
		}
	}
	public void parseRSRQ() {
		String str = getMatchString("rsrq");
		try
		{
			this.RSRQ = Short.parseShort(str.trim());
		} catch(NumberFormatException nfe){
		}
	}
	public void parseRSSI() {
		String str = getMatchString("rssi");
		try
		{
			this.RSSI = Short.parseShort(str.trim());
		} catch(NumberFormatException nfe) {
		}
	}
	
	public void parseRRC() {
		this.RRC = getMatchString("rrc");
	}
	
	public void parseStatus() {
		this.Status = getMatchString("status");
	}
	
	public void parseSubStatus() {
		this.SubStatus = getMatchString("substatus");
	}
	
	public void parseSvc() {
		this.Svc = getMatchString("svc");
	}
	
	public void parseCQI() {
		String str = getMatchString("cqi");
		try
		{
			this.CQI = Short.parseShort(str.trim());
		} catch(NumberFormatException nfe){
		}
	}
	
	public void parseCA() {
		String str = getMatchString("ca");
		try {
			this.CA = Integer.parseInt(str.trim());
		} catch(NumberFormatException nfe) {
		}
	}
	
	public void parseESMCause() {
		String str = getMatchString("esmcause");
		try {
			this.ESMCause = Integer.parseInt(str.trim());
		} catch(NumberFormatException nfe) {
		}
	}
	
	public void parseDRX() {
		String str = getMatchString("drx");
		try {
			this.DRX = Integer.parseInt(str.trim());
		} catch(NumberFormatException nfe) {
		}
	}
	public void parseRI() {
		String str = getMatchString("ri");
		try {
			this.RI = Integer.parseInt(str.trim());
		} catch(NumberFormatException nfe) {
		}
	}
	public void parseSINR() {
		String str = getMatchString("sinr");
		try {
			this.SINR = Float.parseFloat(str.trim());
		} catch(NumberFormatException nfe) {
		}
	}
}
