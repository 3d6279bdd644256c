/*
 * Gathers network data through OSHI. It samples each interface's counters to get traffic rates,
 * and merges those sampled ports into the NIC ports a subclass reports. It also matches netstat
 * entries against iSCSI target endpoints to list the live connections to storage. The netstat data
 * comes from the injected NetstatInfo.
 */
package com.elnoto.v2.discovery.generic;

import com.elnoto.libraries.types.MacAddress;
import com.elnoto.libraries.utils.MathUtils;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.NetRoute;
import com.elnoto.v2.libraries.jsonobjects.NetstatItem;
import com.elnoto.v2.libraries.jsonobjects.NetworkConnection;
import com.elnoto.v2.libraries.jsonobjects.component.network.NIC;
import com.elnoto.v2.libraries.jsonobjects.component.network.Port;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Target;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.apache.log4j.Logger;

import oshi.hardware.NetworkIF;

public abstract class NetworkInfo {
    private static Logger log = Logger.getLogger(NetworkInfo.class.getName());

    /**
     * Used only by getIscsiConnections.
     */
    @Inject
    private NetstatInfo netstatInfo;

    abstract public Collection<NIC> getNetworkAdapters();

    /**
     * Returns a new empty list on each call; no routes are gathered here.
     */
    public List<NetRoute> RouteInfo() {
        List<NetRoute> retVal = new ArrayList<>();
        return retVal;
    }

    /**
     * The ports argument is the sampled data and the nics hold the ports to update. If either is
     * null, nothing happens.
     */
    public void updateNICPorts(Collection<Port> ports, Collection<NIC> nics) {
        if (nics != null && ports != null) {
            HashMap<String, Port> portMap = new HashMap<>();
            // Only ports with a MAC and a non-loopback IP are indexed by MAC string. When two
            // ports share a MAC, the later one wins.
            for (Port port : ports) {
                if (port.getMacAddr() != null
                        && port.getIpAddr() != null
                        && !port.getIpAddr().isLoopbackAddress())
                    portMap.put(port.getMacAddr().toString(), port);
            }
            for (NIC nic : nics) {
                Collection<Port> nicPorts = nic.getPorts();
                for (Port port : nicPorts) {
                    // make sure this port has a MAC
                    if (port.getMacAddr() == null)
                        continue;

                    // NIC ports with no sampled port of the same MAC are left unchanged.
                    Port sigarPort = portMap.get(port.getMacAddr().toString());
                    if (sigarPort == null)
                        continue;

                    // Traffic, MTU, name and MAC are always copied from the sampled port.
                    // Addresses are copied only when InetAddressUtils.isMinimum rejects them, so
                    // an existing value is not replaced by one it flags.
                    port.setTrafficDown(sigarPort.getTrafficDown());
                    port.setTrafficUp(sigarPort.getTrafficUp());
                    port.setTrafficDroppedDown(sigarPort.getTrafficDroppedDown());
                    port.setTrafficDroppedUp(sigarPort.getTrafficDroppedUp());
                    port.setMtu(sigarPort.getMtu());

                    if (!InetAddressUtils.isMinimum(sigarPort.getIpAddr())) {
                        port.setIpAddr(sigarPort.getIpAddrStr());
                    }

                    try {
                        InetAddress broadcastAddr = InetAddressUtils.forString(sigarPort.getBroadcastAddr());
                        if (broadcastAddr != null && !InetAddressUtils.isMinimum(broadcastAddr))
                            port.setBroadcastAddr(sigarPort.getBroadcastAddr());
                    } catch (UnknownHostException e) {
                        log.warn("Could not get Broadcast Address");
                    }

                    port.setName(sigarPort.getName());
                    port.setMacAddr(sigarPort.getMacAddr());

                    try {
                        InetAddress subnetMask = InetAddressUtils.forString(sigarPort.getSubnetMask());
                        if (subnetMask != null && !InetAddressUtils.isMinimum(subnetMask))
                            port.setSubnetMask(sigarPort.getSubnetMask());
                    } catch (UnknownHostException e) {
                        log.warn("Could not get Subnet Mask");
                    }
                    try {
                        InetAddress defaultGateway = InetAddressUtils.forString(sigarPort.getDefaultGateway());
                        if (defaultGateway != null && !InetAddressUtils.isMinimum(defaultGateway))
                            port.setDefaultGateway(sigarPort.getDefaultGateway());
                    } catch (UnknownHostException e) {
                        log.warn("Could not get Default Gateway");
                    }

                    // A link speed of -1 keeps the NIC port's current speed.
                    if (sigarPort.getLinkSpeed().longValue() != -1L) {
                        port.setLinkSpeed(sigarPort.getLinkSpeed());
                    }
                }
            }
        }
    }

    /**
     * Each interface is sampled twice with a one-second sleep in between, and interfaces are
     * handled one after another, so four interfaces take about four seconds.
     */
    public List<Port> getNetworkDevicesAndUsage() {
        List<Port> portList = new ArrayList<>();

        int sleepTime = 1000;
        oshi.SystemInfo systemInfo = new oshi.SystemInfo();
        for (NetworkIF netif : systemInfo.getHardware().getNetworkIFs()) {
            Port port = new Port();
            netif.updateNetworkStats();
            long t1 = System.currentTimeMillis();
            long bytesDown1 = netif.getBytesRecv();
            long bytesUp1 = netif.getBytesSent();

            InterfaceAddress address = null;
            try {
                // TODO handle multiple IP addresses
                address = netif.getNetworkInterface().getInterfaceAddresses().get(0);
            } catch (Exception e) {
                log.warn("Error getting network address information: " + e.getMessage());
            }

            if (address != null) {
                port.setIpAddr(address.getAddress());
                try {
                    port.setSubnetMask(InetAddressUtils
                            .toSubnetMask(address.getAddress(), address.getNetworkPrefixLength()).getHostAddress());
                } catch (Exception e) {
                    log.warn("Error getting subnet: " + e.getMessage());
                }
                try {
                    // getBroadcast returns null for IPv6 addresses, which makes this call throw;
                    // the catch then computes the broadcast from the address and prefix length
                    // instead.
                    port.setBroadcastAddr(address.getBroadcast().getHostAddress());
                } catch (Exception e) {
                    log.warn("Error getting interface broadcast address: " + e.getMessage());
                    try {
                        port.setBroadcastAddr(
                                InetAddressUtils.getBroadcast(address.getAddress(), address.getNetworkPrefixLength())
                                        .getHostAddress());
                    } catch (Exception e1) {
                        log.warn("Error getting subnet broadcast address: " + e1.getMessage());
                    }
                }
            }

            port.setName(netif.getDisplayName());
            try {
                port.setMacAddr(netif.getMacaddr());
            } catch (MacAddress.InvalidMacAddressFormat e) {
                log.warn("Invalid Mac Address for " + netif.getDisplayName() + ": " + netif.getMacaddr());
            }
            // The raw MAC string is always used as the identifier, even when it could not be
            // parsed as a MacAddress above.
            port.setIdentifier(netif.getMacaddr());
            port.setMtu((long) netif.getMTU());
            port.setDefaultGateway(systemInfo.getOperatingSystem().getNetworkParams().getIpv4DefaultGateway());

            port.setLinkSpeed(netif.getSpeed());

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
            }

            netif.updateNetworkStats();
            long t2 = System.currentTimeMillis();
            long bytesDown2 = netif.getBytesRecv();
            long bytesUp2 = netif.getBytesSent();
            // The byte counts before and after, plus the measured elapsed milliseconds, go to
            // changePerSecond. For example, 1,000,000 and 1,500,000 bytes over 1,002 ms.
            double timeDiffMS = t2 - t1;
            port.setTrafficDown(MathUtils.changePerSecond(bytesDown1, bytesDown2, timeDiffMS));
            port.setTrafficUp(MathUtils.changePerSecond(bytesUp1, bytesUp2, timeDiffMS));
            port.setTrafficTotalDown(bytesDown2);
            port.setTrafficTotalUp(bytesUp2);

            // Interface error counts are reported as dropped traffic.
            port.setTrafficDroppedDown(netif.getInErrors());
            port.setTrafficDroppedUp(netif.getOutErrors());
            portList.add(port);
        }
        return portList;
    }

    public Collection<NetworkConnection> getIscsiConnections(Collection<Target> targets) {
        Collection<NetworkConnection> resultItems = new ArrayList<>();
        Collection<NetstatItem> items = netstatInfo.getNetstatInfo();

        // The two lists run in parallel, one entry per target connection. An IP that cannot be
        // parsed is stored as null so the indexes stay aligned with the ports.
        List<InetAddress> ipArray = new ArrayList<>(targets.size());
        List<Integer> portArray = new ArrayList<>(targets.size());
        for (Target target : targets) {
            if (target != null && target.getConnections() != null) {
                Collection<Target.Connection> connections = target.getConnections();

                for (Target.Connection connection : connections) {
                    try {
                        ipArray.add(InetAddressUtils.forString(connection.targetIp));
                    } catch (UnknownHostException e) {
                        ipArray.add(null);
                    }
                    portArray.add(connection.targetPort);
                }
            }
        }

        // Netstat entries that lack a remote IP or port are skipped.
        for (NetstatItem item : items) {
            if (item.getNetDevIp() != null && item.getNetDevPort() != null) {
                InetAddress inetCurrent = item.getNetDevIp();
                for (int i = 0; i < ipArray.size(); i++) {
                    if (ipArray.get(i) != null && ipArray.get(i).equals(inetCurrent)) {
                        // now match port
                        if (portArray.get(i) != null && new Long(portArray.get(i).intValue()).equals(item.getNetDevPort())) {
                            // THEN WE HAVE A FULL CONNECTION
                            NetworkConnection connection = new NetworkConnection();
                            connection.setLocalAddress(item.getHostIp());
                            connection.setLocalPort(item.getHostPort());
                            connection.setRemoteAddress(item.getNetDevIp());
                            connection.setRemotePort(item.getNetDevPort());
                            connection.setStateString(item.getState());

                            resultItems.add(connection);
                            // After the first matching target, the search stops, so each netstat
                            // entry gives at most one connection.
                            break;
                        }
                    }
                }
            }
        }

        return resultItems;
    }
}
