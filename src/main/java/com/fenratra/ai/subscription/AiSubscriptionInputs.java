/*
 * Gathers the inputs sent with register and renew requests: contract information and an external
 * id made by hashing the license key. Every failure becomes an AiProxyException, CONFIG_ERROR for
 * missing or bad configuration and SERVER_ERROR when SHA-256 is unavailable.
 */
package com.fenratra.ai.subscription;

import com.fenratra.ai.proxy.AiProxyException;
import com.infoteria.fenratra.license.LicenseException;
import com.infoteria.fenratra.license.LicenseKey;
import com.infoteria.fenratra.license.LicenseUtil;
import com.infoteria.fenratra.monitor.util.contract.ContractInformation;
import com.infoteria.fenratra.monitor.util.contract.ContractUtil;
import com.infoteria.fenratra.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class AiSubscriptionInputs {

	private AiSubscriptionInputs() {}

	static ContractInformation contract() throws AiProxyException {
		try {
			// Any exception, checked or not, is wrapped with its message.
			return ContractUtil.getContractInformation();
		} catch (Exception e) {
			throw new AiProxyException(AiProxyException.Kind.CONFIG_ERROR,
					"Failed to read contract information: " + e.getMessage(), e);
		}
	}

	static String externalId() throws AiProxyException {
		return sha256Hex(readTrimmedLicenseKey());
	}

	private static String readTrimmedLicenseKey() throws AiProxyException {
		String licenseKey = LicenseUtil.readLicenseKey();
		if (licenseKey == null) {
			throw new AiProxyException(AiProxyException.Kind.CONFIG_ERROR, "License key is not configured");
		}
		// Trimmed before validation and hashing, so surrounding whitespace does not change the
		// external id.
		licenseKey = licenseKey.trim();
		if (StringUtil.isEmpty(licenseKey)) {
			throw new AiProxyException(AiProxyException.Kind.CONFIG_ERROR, "License key is empty");
		}
		try {
			// Constructed only to validate the key; the object is discarded.
			new LicenseKey(licenseKey);
		} catch (LicenseException e) {
			throw new AiProxyException(AiProxyException.Kind.CONFIG_ERROR, "License key is invalid", e);
		}
		return licenseKey;
	}

	private static String sha256Hex(String input) throws AiProxyException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Two lowercase hex digits per byte, so the 32-byte digest gives a 64-character
				// id.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new AiProxyException(AiProxyException.Kind.SERVER_ERROR, "SHA-256 not available", e);
		}
	}
}
