// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.monitor.util.contract;

import com.infoteria.fenratra.iframework.res.ResourceManager;
import com.infoteria.fenratra.iframework.res.ResourceNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ContractUtil {
	private ContractUtil() {}

	/** Reads user, password and contract_id from the host home's conf/contract.properties. */
	public static ContractInformation getContractInformation() throws IOException {
		File file = ResourceManager.home("conf/contract.properties");
		if (!file.isFile()) throw new ResourceNotFoundException("contract information not found: " + file);
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		return new ContractInformation(p.getProperty("user"), p.getProperty("password"), p.getProperty("contract_id"));
	}
}
