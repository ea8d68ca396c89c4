/*
 * Holds, behind one shared instance, the names the SDK uses on the wire. These are the request
 * parameter names, the answer field names, the request paths relative to the server address, and
 * the field names of the registration record. Each method returns a fixed literal, so callers such
 * as BelnoVexManager and NetworkUtility fetch a name by calling the method where they use it.
 */
package com.belnovex.android;

/**
 * Parameter and path names of the push server's protocol, and the field names of the locally
 * stored registration record.
 */
public class FPConstants {
	/**
	 * Created eagerly when the class loads, so getInstance needs no lock.
	 */
	private static final FPConstants instance = new FPConstants();

	public static FPConstants getInstance() {
		return instance;
	}

	// Request parameters
	public String pak() { return "appKey"; }
	public String psk() { return "secretKey"; }
	public String pd() { return "token"; }
	public String pdt() { return "deviceType"; }
	public String pav() { return "deviceModel"; }
	public String paiv() { return "osVersion"; }
	public String pov() { return "countryCode"; }
	public String psv() { return "language"; }
	public String ptz() { return "pushEnable"; }
	public String pdc() { return "timeZone"; }
	public String pti() { return "tokenIdx"; }
	public String pa() { return "packageChanged"; }
	public String pae() { return "adEnable"; }
	public String ptg() { return "tag"; }
	public String pid() { return "identity"; }
	public String pmt() { return "msgTag"; }
	public String pmd() { return "mode"; }
	public String plc() { return "lCode"; }
	public String pci() { return "c_idx"; }
	public String pmi() { return "m_idx"; }

	// Answer fields
	public String rc() { return "code"; }
	public String rm() { return "message"; }
	public String rd() { return "data"; }
	public String rmi() { return "messageIdx"; }
	public String rtt() { return "total"; }
	public String rtl() { return "tagList"; }

	// Paths
	public String sd() { return "device/register"; }
	public String cdt() { return "device/token"; }
	public String di() { return "device/info"; }
	public String dtg() { return "device/tags"; }
	public String sta() { return "device/tag/add"; }
	public String rta() { return "device/tag/remove"; }
	public String sid() { return "device/identity"; }
	public String rid() { return "device/identity/remove"; }
	public String spe() { return "device/push"; }
	public String sae() { return "device/ad"; }
	public String bc() { return "device/badge"; }
	public String cp() { return "push/check"; }
	public String rcm() { return "campaign/read"; }
	public String ccm() { return "campaign/check"; }
	public String sia() { return "log/install"; }

	// Fields of the stored registration record, in their order
	public String xmi() { return "mi"; }
	public String xtk() { return "tk"; }
	public String xpkg() { return "pkg"; }
	public String xak() { return "ak"; }
}
