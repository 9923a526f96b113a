/*
 * Property file for subscription ids and keys, loaded from the CONF_NAME resource; a missing file
 * loads as empty, and getDecrypted decrypts a value using its own property name as the keyword.
 */
package com.fenratra.ai.subscription;

import com.infoteria.fenratra.iframework.res.ResourceNotFoundException;
import com.infoteria.fenratra.util.Encrypt;
import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.util.xml.PropertyFile;

import java.io.IOException;

class AiSettingsXconf extends PropertyFile {

	static final String SUBSCRIPTION_ACCOUNT_ID    = "ai.subscription.account_id";
	static final String SUBSCRIPTION_SUBSCRIPTION_ID = "ai.subscription.subscription_id";
	static final String SUBSCRIPTION_PROXY_KEY     = "ai.subscription.proxy_key";
	static final String SUBSCRIPTION_ADMIN_KEY     = "ai.subscription.admin_key";

	static final String CONF_NAME = "FLOW_SERVICE_CONF_AISETTINGS_XCONF";

	AiSettingsXconf() throws IOException {
		super(CONF_NAME);
	}

	@Override
	protected void init() throws IOException {
		try {
			super.init();
		} catch(ResourceNotFoundException ignore) {
			// 파일 미존재는 정상 상태 → 빈 상태로 시작
		}
	}

	/**
	 * Returns null for an unset or empty entry; a decryption failure becomes a RuntimeException
	 * naming the key.
	 */
	String getDecrypted(String key) {
		String value = get(key);
		if(StringUtil.isEmpty(value)) return null;
		try {
			return Encrypt.decryptText(value, key);
		} catch(Exception e) {
			throw new RuntimeException("Failed to decrypt aisettings.xconf entry: " + key, e);
		}
	}
}
