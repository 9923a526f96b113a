/*
 * Coordinates renewal of the stored proxy credentials so threads that failed with the same key
 * cause one renew call. A caller passes the key it used; after a lock-free check and a recheck
 * under a global lock, it calls the admin client's renew with contract data, the hashed license
 * key, license expiry and the stored admin key, then saves the returned credentials.
 */
package com.fenratra.ai.subscription;

import com.fenratra.ai.log.AiServiceLogger;
import com.fenratra.ai.proxy.AiProxyAdminClient;
import com.fenratra.ai.proxy.AiProxyConflictException;
import com.fenratra.ai.proxy.AiProxyDto;
import com.fenratra.ai.proxy.AiProxyException;
import com.infoteria.fenratra.license.LicenseUtil;
import com.infoteria.fenratra.monitor.util.contract.ContractInformation;

import java.io.IOException;
import java.util.Date;

public final class AiLeaseRenewer {

    private static final AiServiceLogger LOGGER = AiServiceLogger.create(AiLeaseRenewer.class);
    private static final Object RENEW_LOCK = new Object();

    private AiLeaseRenewer() {}

    /**
     * 재발급. 성공(또는 다른 스레드가 이미 갱신) → true, 실패 → false.
     * usedProxyKey: 호출자가 갱신하려는 요청에 사용한 키
     */
    public static boolean renewLease(String usedProxyKey) {
        // A null stored key never matches, so this also returns true without locking.
        if (!sameKey(AiSubscriptionStore.getProxyKey(), usedProxyKey)) {
            return true; // 다른 스레드가 이미 갱신
        }
        synchronized (RENEW_LOCK) {
            try {
                if (!sameKey(AiSubscriptionStore.getProxyKey(), usedProxyKey)) {
                    return true; // 대기 중 다른 스레드가 이미 갱신
                }
                // Without a stored admin key there is nothing to renew with, so the caller gets
                // false.
                if (!AiSubscriptionStore.isRegistered()) {
                    return false;
                }
                ContractInformation contract = AiSubscriptionInputs.contract();
                String externalId = AiSubscriptionInputs.externalId();
                Date licenseExpiresAt = LicenseUtil.getLicenseExpiryDate();
                String adminKey = AiSubscriptionStore.getAdminKey();
                AiProxyDto.RegisterResponse resp = new AiProxyAdminClient().renew(
                        contract.getUserName(), contract.getOriginalPassword(),
                        contract.getContractId(), externalId, licenseExpiresAt, adminKey);
                AiSubscriptionStore.save(resp.accountId(), resp.subscriptionId(),
                        resp.proxyKey(), resp.adminKey());
                return true;
            } catch (AiProxyConflictException e) {
                return true;
            } catch (AiProxyException e) {
                if (e.getKind() == AiProxyException.Kind.AUTH_FAILED) {
                    return true;
                }
                LOGGER.warnSystem("Lease renew failed", e);
                return false;
            } catch (IOException e) {
                LOGGER.warnSystem("Lease renew failed (I/O)", e);
                return false;
            }
        }
    }

    private static boolean sameKey(String current, String usedProxyKey) {
        // A null usedProxyKey never equals a non-null stored key.
        return current != null && current.equals(usedProxyKey);
    }
}
