package at.lcm.x2c.gui.communicator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * RMI sockets on the loopback interface only: clients connect to the loopback address whatever
 * host name a stub carries, servers listen on loopback.
 */
public class LoopbackSocketFactory extends RMISocketFactory {

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return new Socket(InetAddress.getLoopbackAddress(), port);
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
	}
}
