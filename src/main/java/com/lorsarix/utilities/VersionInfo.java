/*
 * Plain mutable holder for version and legal-text values, with a getter and setter per field and
 * no validation; setters accept any value, including null.
 */
package com.lorsarix.utilities;

public final class VersionInfo {
	
	private String minVersion = "";
	private String currentVersion = "";
	private String updateText = "";
	private String mandatoryText = "";
	/**
	 * A new instance has -1 here and empty strings elsewhere; loadVersionInfo sets every field,
	 * defaulting this one to 1, so -1 stays only on instances it did not fill.
	 */
	private int legalVersion = -1;
	private String legalText = "";
	
	public final String getMinVersion() {
		return minVersion;
	}
	public final void setMinVersion(String minVersion) {
		this.minVersion = minVersion;
	}
	public final String getCurrentVersion() {
		return currentVersion;
	}
	public final void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}
	public final String getUpdateText() {
		return updateText;
	}
	public final void setUpdateText(String updateText) {
		this.updateText = updateText;
	}
	public final String getMandatoryText() {
		return mandatoryText;
	}
	public final void setMandatoryText(String mandatoryText) {
		this.mandatoryText = mandatoryText;
	}
	public final int getLegalVersion() {
		return legalVersion;
	}
	public final void setLegalVersion(int legalVersion) {
		this.legalVersion = legalVersion;
	}
	public final String getLegalText() {
		return legalText;
	}
	public final void setLegalText(String legalText) {
		this.legalText = legalText;
	}
}
