package com.elnoto.platform.application;

/**
 * Which agent this program is. The concrete answers come from AgentTypeImpl.
 */
public abstract class AgentType {

	/**
	 * Subclasses answer all three. Nothing here stops an agent from answering true to both or
	 * neither.
	 */
	protected abstract boolean _isRA();

	protected abstract boolean _isCA();

	protected abstract String _getAgentName();
}
