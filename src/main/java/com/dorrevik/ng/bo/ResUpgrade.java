/*
 * Upgrade check result: availability flag, version code and name, force flag, download url,
 * message and change log.
 */
package com.dorrevik.ng.bo;

public class ResUpgrade extends BaseBo {
	public boolean HAS_UPGRADE;
	public int VERSION_CODE;
	public String VERSION_NAME;
	public int FORCE_UPGRADE;
	public String DOWN_URL;
	public String MSG;
	public int STATUS_CODE;
	public String CHANGE_LOG;
	public String CLZ;
}
