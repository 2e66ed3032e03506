package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

public final class StreamGpsReceiver extends NmeaReader
{

    /**
     * Opens the stream connection and starts the communication watchdog.
     *
     * @throws IOException if an I/O error occurs.
     */
    public final void startWatchdog() throws IOException
    {
        listener.onConnecting(sourceName);
        try
        {
            connection = (StreamConnection) Connector.open(sourceName, Connector.READ);
            inputStream = ((InputConnection) connection).openInputStream();
            receiving = true;
        }
        catch (final IOException ioex)
        {
            // Forward the error to the listener.
            listener.showError(ioex.getMessage());
        }

        // Runs even when opening failed. In that case receiving is not set here and the listener
        // has already had showError().
        super.startWatchdog();
    }
}
