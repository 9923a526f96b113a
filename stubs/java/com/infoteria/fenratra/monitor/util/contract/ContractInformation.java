// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.monitor.util.contract;

public class ContractInformation {
	private final String _userName;
	private final String _password;
	private final String _contractId;

	public ContractInformation(String userName, String password, String contractId) {
		_userName = userName;
		_password = password;
		_contractId = contractId;
	}

	public String getUserName() { return _userName; }
	public String getOriginalPassword() { return _password; }
	public String getContractId() { return _contractId; }
}
