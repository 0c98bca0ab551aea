/*
 * Opens a UDP port mapping on a UPnP gateway that points at this host. A ControlPoint discovers
 * devices, and each search response, notify or event callback runs update(). update looks for a
 * WANIPConnection or WANPPPConnection service and wakes any setPortMapping caller waiting for one.
 * Add and delete requests run on short-lived threads so that each call waits for a bounded time.
 * The last mapped external port is remembered so that setPortMapping and end can delete it; call
 * start before setPortMapping, and end to remove the mapping and stop discovery.
 */
package ga2.vc.client;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.ServiceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

import java.io.IOException;
import java.net.InetAddress;

public class UPnPManager implements NotifyListener, EventListener,
	SearchResponseListener {
    private ControlPoint controlPoint;
    /**
     * Service used by every port-mapping action. It is null until update finds one, and a later
     * update that finds none sets it back to null.
     */
    private Service wanIPConnectionService;
    /**
     * This host's address, sent as NewInternalClient and compared in verifyPortMapping.
     */
    private String internalClient;
    /**
     * External port of the mapping this object last created, or -1 when it holds none.
     */
    private int externalPort = -1;

    private static final int FIND_SERVICE_TIMEOUT_MILLLIS = 5000;
    private static final int PORTMAPPING_TIMEOUT_MILLIS = 8000;

    public UPnPManager() {
	// Installs NanoParser as the UPnP library's XML parser for all later parsing. The library is
	// then bound to the local host address, falling back to loopback when that address cannot be
	// resolved.
	UPnP.setXMLParser(new NanoParser());

	try {
	    internalClient = InetAddress.getLocalHost().getHostAddress();
	} catch (IOException ex) {
	    internalClient = new String("127.0.0.1");
	}
	HostInterface.setInterface(internalClient);

	controlPoint = new ControlPoint();
	controlPoint.addNotifyListener(this);
	controlPoint.addSearchResponseListener(this);
	controlPoint.addEventListener(this);
    }

    public void start() {
	controlPoint.start();
    }

    public void end() {
	if (controlPoint != null) {
	    // Only a mapping recorded in externalPort is deleted; mappings made elsewhere are left
	    // alone.
	    if (externalPort != -1)
		deletePortMapping(externalPort, "UDP");
	    controlPoint.stop();
	}
    }

    /**
     * @return mapped external port, or -1 if port mapping failed
     */
    public int setPortMapping(int internalPort, int externalPortCandidate) {
	// Waits up to 5 s for discovery; a notify from update wakes it early, and the field is checked
	// again either way.
	if (wanIPConnectionService == null) {
	    synchronized (updateMonitor) {
		try {
		    updateMonitor.wait(FIND_SERVICE_TIMEOUT_MILLLIS);
		} catch (Exception e) {
		}
	    }
	}
	if (wanIPConnectionService == null)
	    return -1;
	// Drops the previous mapping first, so this object holds at most one mapping at a time.
	if (externalPort != -1) {
	    deletePortMapping(externalPort, "UDP");
	    externalPort = -1;
	}

	int externalPort_ = externalPortCandidate;
	// 86400 seconds, one day; code 725 replaces it with 0.
	int leaseDuration = 60 * 60 * 24;

	// At most 100 requests. Each pass either returns or changes the port or the lease. Example:
	// with candidate 23456, an error code not handled below moves the next try to 23457, then
	// 23458, and so on.
	for (int i = 0; i < 100; i++) {
	    int ret = addPortMapping("", externalPort_, "UDP", internalPort,
		    internalClient, true, "[GET AMPED 2]", leaseDuration);
	    switch (ret) {
	    // -1 is what addPortMapping returns when its request thread has not finished within 8 s.
	    case -1:
		System.err.println("port mapping TIME OUT !!!");
		return -1;
	    case 0:
		// OK.
		externalPort = externalPort_;
		return externalPort;
	    // Makes one extra attempt with the external port equal to the internal port; the result of
	    // that attempt ends the loop either way.
	    case 724:
		// SAME PORT VALUES REQUIRED
		// try to add same port
		if (addPortMapping("", internalPort, "UDP", internalPort,
			internalClient, true, "[GET AMPED 2]", leaseDuration) == 0) {
		    externalPort = internalPort;
		    return externalPort;
		} else {
		    return -1;
		}
	    // The lease becomes 0 and the same external port is retried on the next pass.
	    case 725:
		// ONLY PERMANENT LEASES SUPPORTED
		leaseDuration = 0;
		break;
	    case 501:
	    case 402:
		//501:Action Failed
		//402:InvalidArgs
		return -1;
	    default:
		externalPort_++;
		break;
	    }
	}

	return -1;
    }

    private int addPortMapping(final String remoteHost, final int externalPort,
	    final String protocol, final int internalPort,
	    final String internalClient, final boolean enabled,
	    final String portMappingDescription, final int leaseDuration) {
	// Sends the request on its own thread so that getResult can limit the caller's wait.
	// isCompleted covers a notify that fires before getResult starts waiting.
	class AddPortMappingTask extends Thread {
	    Object monitor = new Object();
	    boolean isCompleted;
	    int ret = -1;

	    public void run() {
		ArgumentList argList = new ArgumentList();
		argList.add(new Argument("NewRemoteHost", remoteHost));
		argList.add(new Argument("NewExternalPort", externalPort + ""));
		argList.add(new Argument("NewProtocol", protocol));
		argList.add(new Argument("NewInternalPort", internalPort + ""));
		argList.add(new Argument("NewInternalClient", internalClient));
		argList.add(new Argument("NewEnabled", enabled ? "1" : "0"));
		argList.add(new Argument("NewPortMappingDescription",
			portMappingDescription));
		argList.add(new Argument("NewLeaseDuration", leaseDuration + ""));

		Action action = wanIPConnectionService
			.getAction("AddPortMapping");
		action.setArgumentValues(argList);

		String msg = "";
		// ret becomes 0 on success, otherwise the UPnP status code, which setPortMapping switches
		// on.
		boolean ctrlRes = action.postControlAction();
		if (ctrlRes) {
		    System.out.println("(add - no responce value)");
		    ret = 0;
		} else {
		    UPnPStatus err = action.getControlStatus();
		    msg = err.getDescription() + " ("
			    + Integer.toString(err.getCode()) + ")";
		    System.out.println(msg);
		    ret = err.getCode();
		}

		synchronized (monitor) {
		    isCompleted = true;
		    monitor.notify();
		}
	    }
	    /**
	     * Waits at most 8 s. If the request has not finished, it returns the initial -1 while the
	     * thread keeps running.
	     */
	    int getResult() {
		synchronized (monitor) {
		    if(!isCompleted){
			try {
			    monitor.wait(PORTMAPPING_TIMEOUT_MILLIS);
			} catch (InterruptedException e) {
			}
		    }
		}
		return ret;
	    }
	}
	AddPortMappingTask t = new AddPortMappingTask();
	t.start();
	return t.getResult();
    }

    /**
     * calls DeletePortMapping
     * 
     * @return true if the mapping was deleted
     */
    private boolean deletePortMapping(final int externalPort, final String protocol) {
	// Without a service there is nothing to delete. Otherwise the same thread-and-timeout pattern
	// as addPortMapping is used.
	if (wanIPConnectionService == null) {
	    return false;
	}
	class DeletePortMappingTask extends Thread {
	    Object monitor = new Object();
	    boolean isCompleted;
	    boolean ret = false;

	    public void run() {
		ArgumentList argList = new ArgumentList();
		argList.add(new Argument("NewRemoteHost", ""));
		argList.add(new Argument("NewExternalPort", "" + externalPort));
		argList.add(new Argument("NewProtocol", protocol));

		Action action = wanIPConnectionService
			.getAction("DeletePortMapping");
		action.setArgumentValues(argList);

		String msg = "";
		boolean ctrlRes = action.postControlAction();
		if (ctrlRes) {
		    ArgumentList outArgList = action.getOutputArgumentList();
		    int nArgs = outArgList.size();
		    if (nArgs == 0)
			msg = "(delete - no response value)";
		    for (int n = 0; n < nArgs; n++) {
			Argument arg = outArgList.getArgument(n);
			String name = arg.getName();
			String value = arg.getValue();
			msg += name + " = " + value;
			if (n < (nArgs - 1))
			    msg += ", ";
		    }
		    System.out.println(msg);

		    ret = true;
		} else {
		    System.out.println("error");
		    ret = false;
		}

		synchronized(monitor){
		    isCompleted = true;
		    monitor.notify();
		}
	    }

	    /**
	     * False both on an error status and when no answer arrives within 8 s.
	     */
	    boolean getResult() {
		synchronized(monitor){
		    if(!isCompleted){
			try {
			    monitor.wait(PORTMAPPING_TIMEOUT_MILLIS);
			} catch (Exception e) {} 
		    }
		}
		if (!ret) {
		    System.err.println("upnp port map delete failed..");
		}
		return ret;
	    }
	}

	DeletePortMappingTask t = new DeletePortMappingTask();
	t.start();
	boolean ret = t.getResult();
	return ret;
    }

    /**
     * retrieve actual PortMappingEntry data.
     */
    public PortMappingEntry getPortMappingEntry(int externalPort) {
	// Unlike add and delete, this runs on the caller's thread with no timeout of its own. It
	// returns null when there is no service or the action fails.
	if (wanIPConnectionService == null) {
	    return null;
	}
	ArgumentList argList = new ArgumentList();
	argList.add(new Argument("NewRemoteHost", ""));
	argList.add(new Argument("NewExternalPort", externalPort + ""));
	argList.add(new Argument("NewProtocol", "UDP"));

	Action action = wanIPConnectionService
		.getAction("GetSpecificPortMappingEntry");
	action.setArgumentValues(argList);

	boolean ctrlRes = action.postControlAction();
	if (ctrlRes) {
	    PortMappingEntry entry = new PortMappingEntry();
	    ArgumentList outArgList = action.getOutputArgumentList();
	    entry.internalPort = Integer.parseInt(outArgList.getArgument(
		    "NewInternalPort").getValue());
	    entry.internalClient = outArgList.getArgument("NewInternalClient")
		    .getValue();
	    entry.enabled = outArgList.getArgument("NewEnabled").getValue()
		    .equals("1");
	    entry.portMappingDescription = outArgList.getArgument(
		    "NewPortMappingDescription").getValue();
	    entry.leaseDuration = Integer.parseInt(outArgList.getArgument(
		    "NewLeaseDuration").getValue());

	    return entry;
	} else {
	    System.out.println("error");
	    return null;
	}
    }

    public boolean verifyPortMapping(int internalPort, int externalPort) {
	// True only when an entry exists, is enabled, targets internalPort, and names this host's own
	// address as the internal client.
	PortMappingEntry entry = getPortMappingEntry(externalPort);
	if (entry != null) {
	    if (!entry.enabled || (entry.internalPort != internalPort)
		    || !entry.internalClient.equals(internalClient)) {
		return false;
	    }
	    return true;
	} else {
	    return false;
	}
    }

    private Object updateMonitor = new Object();

    /**
     * WANIPConnection is preferred, and WANPPPConnection is used only when no WANIPConnection is
     * found.
     */
    public void update() {
	DeviceList deviceList = controlPoint.getDeviceList();

	Service service = searchService(
		"urn:schemas-upnp-org:service:WANIPConnection:1", deviceList);
	if (service == null) {
	    service = searchService(
		    "urn:schemas-upnp-org:service:WANPPPConnection:1",
		    deviceList);
	}
	wanIPConnectionService = service;

	if (wanIPConnectionService != null) {
	    synchronized (updateMonitor) {
		updateMonitor.notify();
	    }
	}
    }

    /**
     * Depth-first search: each device's own services are checked before its embedded devices, and
     * the first match wins.
     */
    private Service searchService(String serviceType, DeviceList deviceList) {
	Service service = null;

	int size = deviceList.size();
	for (int i = 0; i < size; i++) {
	    Device device = deviceList.getDevice(i);

	    service = searchService(serviceType, device.getServiceList());
	    if (service == null) {
		service = searchService(serviceType, device.getDeviceList());
	    }
	    if (service != null)
		break;
	}

	return service;
    }

    private Service searchService(String serviceType, ServiceList serviceList) {
	int size = serviceList.size();
	for (int i = 0; i < size; i++) {
	    Service service = serviceList.getService(i);
	    if (service.getServiceType().equals(serviceType)) {
		return service;
	    }
	}
	return null;
    }

    // ////////////////////////////////////////////////////
    // EventListener / NotifyListener / SearchResponseListener
    // ////////////////////////////////////////////////////

    // ---------------------------------------------------
    // EventListener
    // ---------------------------------------------------
    public void eventNotifyReceived(String uuid, long seq, String name,
	    String value) {
	// Every callback rescans the whole device list instead of reading the packet or event.
	update();
    }

    // ---------------------------------------------------
    // SearchResponseListener
    // ---------------------------------------------------
    public void deviceSearchResponseReceived(SSDPPacket packet) {
	update();
    }

    // ---------------------------------------------------
    // NotifyListener
    // ---------------------------------------------------
    public void deviceNotifyReceived(SSDPPacket packet) {
	update();
    }

    // ////////////////////////////////////////////////////
    // Main Entry Point
    // ////////////////////////////////////////////////////

    public static void main(String args[]) throws Exception {
	// Manual run that maps the STUN port to itself, prints the resulting entry, then removes the
	// mapping.
	UPnPManager manager = new UPnPManager();
	manager.start();
	
	
	int ret = manager.setPortMapping(STUNConstants.STUN_SERVER_PORT,STUNConstants.STUN_SERVER_PORT);
	System.out.println("ret="+ret);

	PortMappingEntry entry = manager.getPortMappingEntry(STUNConstants.STUN_SERVER_PORT);
	System.out.println("entry="+entry);
	
	manager.end();
	System.exit(0);
    } // end of main

    // /////////////////////////////////////////////////////////////////////////////////////////
    public static class PortMappingEntry {
	public int internalPort;
	public String internalClient;
	public boolean enabled;
	public String portMappingDescription;
	public int leaseDuration;

	public String toString() {
	    return "internalPort=" + internalPort + " internalClient="
		    + internalClient + " enabled=" + enabled
		    + " portMappingDescription=" + portMappingDescription
		    + " leaseDuration=" + leaseDuration;
	}
    }

}
