package at.lcm.x2c.scope;

import at.lcm.x2c.communicator.IScopeRemote;

/**
 * Remote scope as IRmiCommunicator.getScope() returns it; the members are those of IScopeRemote
 * (implemented by ScopeRemote).
 */
public interface IRmiScope extends IScopeRemote {
}
