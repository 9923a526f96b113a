/*
 * Entry points for the subscription lifecycle against the proxy admin client. register builds the
 * request from AiSubscriptionInputs and the license expiry and persists the four returned values;
 * rotateKeys, getInfo and setAiEnabled each require a stored admin key and throw CONFIG_ERROR when
 * it is missing or empty. Only register and rotateKeys write to AiSubscriptionStore.
 */
package com.fenratra.ai.subscription;

import com.fenratra.ai.proxy.AiProxyAdminClient;
import com.fenratra.ai.proxy.AiProxyConflictException;
import com.fenratra.ai.proxy.AiProxyDto;
import com.fenratra.ai.proxy.AiProxyException;
import com.infoteria.fenratra.license.LicenseUtil;
import com.infoteria.fenratra.monitor.util.contract.ContractInformation;
import com.infoteria.fenratra.util.StringUtil;

import java.io.IOException;
import java.util.Date;

public final class AiSubscriptionManager {

	private AiSubscriptionManager() {}

	public static boolean isRegistered() throws IOException {
		return AiSubscriptionStore.isRegistered();
	}

	/**
	 * Saves whatever the response holds, overwriting any earlier entries.
	 */
	public static void register() throws AiProxyException, IOException {
		ContractInformation contract = AiSubscriptionInputs.contract();
		String subscriptionExternalId = AiSubscriptionInputs.externalId();
		Date licenseExpiresAt = LicenseUtil.getLicenseExpiryDate();

		AiProxyAdminClient client = new AiProxyAdminClient();
		AiProxyDto.RegisterResponse resp = client.register(
				contract.getUserName(),
				contract.getOriginalPassword(),
				contract.getContractId(),
				subscriptionExternalId,
				licenseExpiresAt);

		AiSubscriptionStore.save(resp.accountId(), resp.subscriptionId(), resp.proxyKey(), resp.adminKey());
	}

	/**
	 * proxy_key / admin_key 를 회전시키고 결과를 저장한다.
	 */
	public static void rotateKeys() throws AiProxyException, IOException {
		String adminKey = AiSubscriptionStore.getAdminKey();
		if(StringUtil.isEmpty(adminKey)) {
			throw new AiProxyException(AiProxyException.Kind.CONFIG_ERROR, "AI subscription is not registered");
		}
		// On a conflict response nothing is saved and the method returns normally, keeping the
		// current keys.
		try {
			AiProxyDto.RegisterResponse resp = new AiProxyAdminClient().rotate(adminKey, null, null);
			AiSubscriptionStore.save(resp.accountId(), resp.subscriptionId(), resp.proxyKey(), resp.adminKey());
		} catch(AiProxyConflictException ignore) {
			// 충돌 응답은 무시
		}
	}

	/**
	 * Read-only query authenticated with the decrypted admin key.
	 */
	public static AiProxyDto.InfoResponse getInfo() throws AiProxyException, IOException {
		String adminKey = AiSubscriptionStore.getAdminKey();
		if(StringUtil.isEmpty(adminKey)) {
			throw new AiProxyException(AiProxyException.Kind.CONFIG_ERROR, "AI subscription is not registered");
		}
		return new AiProxyAdminClient().getInfo(adminKey);
	}

	/**
	 * Changes only the remote flag; no local state is written.
	 */
	public static void setAiEnabled(boolean enabled) throws AiProxyException, IOException {
		String adminKey = AiSubscriptionStore.getAdminKey();
		if(StringUtil.isEmpty(adminKey)) {
			throw new AiProxyException(AiProxyException.Kind.CONFIG_ERROR, "AI subscription is not registered");
		}
		new AiProxyAdminClient().setAiEnabled(adminKey, enabled);
	}
}
