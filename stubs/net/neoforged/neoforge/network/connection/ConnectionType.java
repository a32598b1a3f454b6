// Stand-in for NeoForge's ConnectionType: whether the other end of a connection runs NeoForge.
package net.neoforged.neoforge.network.connection;

public enum ConnectionType {
	NEOFORGE,
	OTHER;
}
