/*
 * Opens a Bluetooth serial stream for reading, either straight from a URL in sourceName or by
 * searching for one, and then hands over to the superclass's startWatchdog. Without a ':' in
 * sourceName, startWatchdog runs a device inquiry, then a serial-port service search on every
 * device found, and connects to the first service record that opens. The searching thread blocks
 * on this object's monitor while the DiscoveryListener callbacks fill devices and services and
 * wake it with notify. The agent field must be set by run before the inquiry branch uses it, and
 * close reads inquiring and serviceSearchIds to cancel whatever is still pending.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

public final class BluetoothSearch extends NmeaReader implements DiscoveryListener {
  private DiscoveryAgent agent;
  private Vector devices = new Vector();
  private Vector services = new Vector();
  /**
   * True from a started inquiry until inquiryCompleted has woken the searcher; close cancels the
   * inquiry only while this is set.
   */
  private boolean inquiring;
  private int inquiryResult;
  /**
   * One transaction id per device slot, indexed like devices; -1 marks a search that finished or
   * never started.
   */
  private int[] serviceSearchIds;
  private int[] serviceSearchErrors;
  /**
   * Cleared after a failed direct connect so repeated attempts show the error only once; a
   * successful connect sets it again.
   */
  private boolean reportErrors = true;

  public final void startWatchdog() throws IOException {
    // A ':' means sourceName is already a connection URL, so discovery is skipped entirely.
    if (sourceName.indexOf(':') != -1)
    {
      if (reportErrors)
        Messages.translate("TEXT_OPENING_CONNECTION");
      try {
        connection = (StreamConnection) Connector.open(sourceName, Connector.READ);
        inputStream = ((InputConnection) connection).openInputStream();
        receiving = true;
        reportErrors = true;
        
      } catch (IOException iex) {
        if (reportErrors) {
          listener.showError("connect: " + iex.getMessage());
          reportErrors = false;
        }
      }
    }
    else
    {
      Messages.translate("TEXT_INQUIRING");

      // Devices from any earlier search are dropped before deviceDiscovered adds new ones.
      devices.removeAllElements();
      inquiring = agent.startInquiry(DiscoveryAgent.GIAC, this);
      synchronized (this) {
        try {
          wait();
        } catch (final InterruptedException e) {
        }
      }
      inquiring = false;

      // Any inquiry outcome other than completed is reported with its numeric code and ends the
      // attempt without reaching super.startWatchdog.
      if (inquiryResult != DiscoveryListener.INQUIRY_COMPLETED) {
        listener.showError(Messages.format("TEXT_INQUIRY_ERROR", new Object[] {
            new Integer(inquiryResult)
        }));
        return;
      } else if (devices.size() == 0) {
        listener.showError(Messages.translate("TEXT_NO_DEVICE_FOUND"));
        return;
      }

      // serial port profile
      UUID[] searchUuidSet = new UUID[]{new UUID(0x1101)};

      serviceSearchIds = new int[devices.size()];
      // Each error slot stays 0 until serviceSearchCompleted stores a response code for it.
      serviceSearchErrors = new int[devices.size()];
      services.removeAllElements();

      for (int current = 0; current < devices.size(); current++) {
        RemoteDevice d = (RemoteDevice) devices.elementAt(current);
        try {
          serviceSearchIds[current] = agent.searchServices(null, searchUuidSet, d, this);
        } catch (BluetoothStateException ex) {
          // A search that could not start is marked finished with an error at once, so the wait
          // below does not depend on a callback for it.
          serviceSearchIds[current] = -1;
          serviceSearchErrors[current] = DiscoveryListener.SERVICE_SEARCH_ERROR;
        }
      }

      synchronized (this) {
        try {
          // Woken by serviceSearchCompleted once every slot holds -1; searches that never
          // started hold -1 already.
          for (int i = 0; i < serviceSearchIds.length; i++)
            while (serviceSearchIds[i] != -1)
              wait();
        } catch (final InterruptedException e) {
        }
      }

      // Each device whose search did not report completed gets its own message, but the method
      // carries on as long as some service was found.
      for (int i = 0; i < devices.size(); i++) {
        if (serviceSearchErrors[i] != DiscoveryListener.SERVICE_SEARCH_COMPLETED) {
          RemoteDevice d = (RemoteDevice) devices.elementAt(i);
          listener.showError(Messages.format("TEXT_SERVICE_SEARCH_ERROR", new Object[] {
              d.getFriendlyName(false), new Integer(serviceSearchErrors[i])
          }));
        }
      }

      if (services.size() == 0) {
        listener.showError(Messages.translate("TEXT_NO_SERVICE_FOUND"));
        return;
      }

      // Records are tried in arrival order; the first one that opens sets sourceName, the stream
      // and the destination, and the rest are skipped.
      for (Enumeration e = services.elements(); e.hasMoreElements();) {
        ServiceRecord record = (ServiceRecord) e.nextElement();
        sourceName = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        try {
          connection = (StreamConnection) Connector.open(sourceName, Connector.READ);
          inputStream = ((InputConnection) connection).openInputStream();
          receiving = true;
          listener.setDestination(sourceName);
          break;
        } catch (IOException iex) {
          listener.showError("connect: " + iex.getMessage());
        }
      }
    }
    super.startWatchdog();
  }

  public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
    try {
      btDevice.getFriendlyName(false);
    } catch (IOException e) {
       // ignore; we accept unknown devices as well
    }
    // An inquiry can report the same device more than once; the equals-based lookup keeps one
    // entry per device.
    if (devices.indexOf(btDevice) == -1)
      devices.addElement(btDevice);
  }

  public final void inquiryCompleted(int discType) {
    // Stored before notify so the waiting thread sees the result once it wakes.
    inquiryResult = discType;
    synchronized (this) {
      notify();
    }
  }

  public final void servicesDiscovered(int transId, ServiceRecord[] serviceRecord) {
    // Records from all devices go into one list, so the connection loop may try several devices in
    // turn.
    for (int i = 0; i < serviceRecord.length; i++)
      services.addElement(serviceRecord[i]);
  }

  public final void serviceSearchCompleted(int transId, int respCode) {
    int id = -1;
    int i = 0;

    // Linear search for the slot whose transaction ended; an unknown transId changes nothing but
    // still reaches the all-done check below.
    while (i < serviceSearchIds.length) {
      if (serviceSearchIds[i] == transId) {
        id = i;
        break;
      }
      i++;
    }

    if (id != -1) {
      serviceSearchIds[id] = -1;
      serviceSearchErrors[id] = respCode;
    }

    // wake the searching thread only once all searches are finished
    i = 0;
    while (i < serviceSearchIds.length) {
      if (serviceSearchIds[i] != -1)
        return;
      i++;
    }
    synchronized (this) {
      notify();
    }
  }

  public final void run() {
    try {
      // The agent is fetched before super.run so it exists when discovery needs it; without
      // Bluetooth the error is shown and run ends.
      agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
    } catch (BluetoothStateException bse) {
      listener.showError(bse.toString());
      return;
    }
    super.run();
  }

  public final void close() {
    // Not started or already closed.
    if (sentences == null)
      return;
    if (inquiring) {
      agent.cancelInquiry(this);
    }
    if (serviceSearchIds != null) {
      int i = 0;
      while (i < serviceSearchIds.length) {
        // Only positive ids are cancelled, so slots already marked -1 are left alone.
        if (serviceSearchIds[i] > 0) {
          agent.cancelServiceSearch(serviceSearchIds[i]);
        }
        i++;
      }
    }
    super.close();
  }
}
