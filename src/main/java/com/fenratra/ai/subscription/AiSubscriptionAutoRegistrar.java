/*
 * Registers the AI subscription on demand: returns false if already registered or if no license
 * key exists after reloading the license, otherwise registers and returns true.
 */
package com.fenratra.ai.subscription;

import com.infoteria.fenratra.ai.AiAutoRegistrar;
import com.infoteria.fenratra.license.ALM;
import com.infoteria.fenratra.license.LicenseUtil;
import com.infoteria.fenratra.util.StringUtil;

public class AiSubscriptionAutoRegistrar implements AiAutoRegistrar {
	@Override
	public boolean ensureRegistered() throws Exception {
		// 미등록 시 ALM 리로드 후 등록 시도 (등록 성공 시에만 true)
		if(AiSubscriptionManager.isRegistered()) {
			return false;
		}
		ALM.reloadIfUpdated();
		if(StringUtil.isEmpty(LicenseUtil.readLicenseKey())) {
			return false;
		}
		AiSubscriptionManager.register();
		return true;
	}
}
