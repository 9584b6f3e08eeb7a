/*
 * Immutable pair, built by UpdateInfoService from the update file, holding the version string and
 * the download address.
 */
package com.norvarex.eleek;

/**
 * 服务器上的版本信息
 */
public class UpdateInfo {

	private String version;
	private String url;

	public UpdateInfo(String version, String url) {
		this.version = version;
		this.url = url;
	}

	public String getVersion() {
		return version;
	}

	public String getUrl() {
		return url;
	}
}
