/*
 * Reports this agent type as the RA kind, not the CA kind, under the fixed name "RA".
 */
package com.elnoto.platform.application;

public class AgentTypeImpl extends AgentType {
	@Override
	protected boolean _isRA() {
		return true;
	}

	@Override
	protected boolean _isCA() {
		return false;
	}

	@Override
	protected String _getAgentName() {
		return "RA";
	}
}
