// Stand-in for the maker's licence check: no key exists, so it authorises no host.
package com.ai.ipu.push.server.license;

import java.util.ArrayList;
import java.util.List;

public class LicenseVertify {

	public LicenseVertify(String licPath, String appName) {
	}

	/**
	 * 授权的IP列表，始终为空
	 */
	public List<String> vertify() {
		return new ArrayList<String>();
	}
}
