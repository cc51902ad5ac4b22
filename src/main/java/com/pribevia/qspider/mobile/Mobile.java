package com.pribevia.qspider.mobile;

/**
 * String keys for mobile measurement values, grouped by LTE_ and WCDMA_ prefixes. Most LTE values
 * match LteDebugParser.Keys; the channel and bandwidth keys differ.
 */
public class Mobile {
	public static final String NETWORK_MODE = "network_mode";
	public static final String MCC = "mcc";
	public static final String MNC = "mnc";
	public static final String CELL_ID ="cell_id";
	
	public static final String RSSI = "rssi";
	public static final String TX_POWER = "tx_power";
	public static final String CQI = "cqi";
	public static final String RRC = "rrc"; //rrc state
	
	public static final String LTE_TAC = "tac";
	public static final String LTE_DL_CH = "earfcn_downlink";
	public static final String LTE_UL_CH = "earfcn_uplink";
	public static final String LTE_BAND = "band";
	public static final String LTE_BANDWIDTH = "bandwidth";
	public static final String LTE_ASET_PCI = "pci";
	public static final String LTE_ASET_RSRP = "rsrp";
	public static final String LTE_ASET_RSRQ = "rsrq";
	public static final String LTE_SINR = "sinr";
	public static final String LTE_RI = "ri";
	public static final String LTE_ESMCause = "esmcause";
	public static final String LTE_STATUS = "status";
	public static final String LTE_SUBSTATUS = "substatus";
	public static final String LTE_CA = "ca";
	public static final String LTE_DRX = "drx";
	public static final String LTE_SVC = "svc";
	
	public static final String WCDMA_DL_CH = "downlink_channel";
	public static final String WCDMA_UL_CH = "uplink_channel";
	public static final String WCDMA_UL_INTERFERENCE = "ul_interference";
	public static final String WCDMA_ASET_PSC = "activeset_psc";
	public static final String WCDMA_ASET_RSCP = "activeset_rscp";
	public static final String WCDMA_ASET_ECIO = "activeset_ecio";
	public static final String WCDMA_NSET_PSC = "neighborset_psc";
	public static final String WCDMA_NSET_RSCP = "neighborset_rscp";
	public static final String WCDMA_NSET_ECIO = "neighborset_ecio";
	public static final String WCDMA_BLER = "bler";
	public static final String WCDMA_MMCause = "mmcause";
	public static final String WCDMA_GMMCause = "gmmcause";
	public static final String WCDMA_SMCause = "smcause";
	public static final String WCDMA_NOM = "nom";
	/**
	 * Same string as LTE_DRX, as CQI and RSSI are shared too, so one map keyed by these cannot
	 * hold both radios' values.
	 */
	public static final String WCDMA_DRX = "drx";
	public static final String WCDMA_W2L = "w2l";
	/**
	 * A different string from WCDMA_UL_INTERFERENCE. Lookups match exactly, so the two are not
	 * interchangeable.
	 */
	public static final String WCDMA_ULIF = "ul-iference";
}
