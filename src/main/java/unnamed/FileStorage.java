package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class FileStorage extends DeviceSupport {
	private static final String INBOX = "Data inbox";

	private static final String[] FC_PROPERTIES = { "fileconn.dir.photos",
			"fileconn.dir.videos", "fileconn.dir.tones", "fileconn.dir.private" };

	private static final String[] HARDCODED_PATHS = { "c:/other/",
			"c:/pictures/", "c:/sounds/", "c:/videos/" };

	/**
	 * Cached folder path without a trailing slash; stays null when no candidate could be found or
	 * created.
	 */
	private static String dataInboxPath;
	/**
	 * Set once the search has run, so a failed search is not repeated and later calls just return
	 * the cached value, possibly null.
	 */
	private static boolean checkedForDataInbox;

	/**
	 * Candidates are tried in this order: registry roots in reverse of their listing order, then
	 * each fileconn.dir property that is defined, then the fixed paths.
	 */
	public synchronized String getRootPath() {
		if (!checkedForDataInbox) {
			// Root path not initialized.
			Vector rootPaths = new Vector();
			Enumeration e = FileSystemRegistry.listRoots();
			while (e.hasMoreElements()) {
				// Inserting at index 0 reverses the registry order, so the last root listed is
				// tried first.
				rootPaths.insertElementAt(e.nextElement(), 0);
			}

			for (int i = 0; i < FC_PROPERTIES.length; ++i) {
				String prop = System.getProperty(FC_PROPERTIES[i]);
				if (prop != null) {
					if (prop.startsWith("file:///")) {
						prop = prop.substring(8);
					}
					rootPaths.addElement(prop);
				}
			}

			for (int i = 0; i < HARDCODED_PATHS.length; ++i) {
				rootPaths.addElement(HARDCODED_PATHS[i]);
			}

			// Search for an existing Data inbox folder
			e = rootPaths.elements();
			// First pass only opens for reading; an exception on one candidate is printed and the
			// loop moves on to the next.
			while (dataInboxPath == null && e.hasMoreElements()) {
				String root = (String) e.nextElement() + INBOX;
				System.out.println("Checking " + root);
				try {
					FileConnection fc = (FileConnection) Connector
							.open("file:///" + root + "/", Connector.READ);
					if (fc.isDirectory()) {
						dataInboxPath = root;
					}
					fc.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// If not found, create new "Data inbox" folder
			e = rootPaths.elements();
			// Second pass runs only if no existing folder was found; the first root where mkdir
			// succeeds wins.
			while (dataInboxPath == null && e.hasMoreElements()) {
				String root = (String) e.nextElement() + INBOX;
				System.out.println("Creating " + root);
				try {
					FileConnection fc = (FileConnection) Connector
							.open("file:///" + root + "/", Connector.WRITE);
					try {
						fc.mkdir();
						dataInboxPath = root;
					} finally {
						fc.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			checkedForDataInbox = true;
		}

		return dataInboxPath;
	}

	// Deletes the file at the given path
	public final void deleteFile(String path) throws IOException {
		FileConnection fc = (FileConnection) Connector.open("file:///" + path,
				Connector.WRITE);
		try {
			fc.delete();
		} finally {
			fc.close();
		}
	}

	public final long getFileSize(String path) throws IOException {
		FileConnection fc = (FileConnection) Connector.open("file:///" + path,
				Connector.READ);
		try {
			return fc.fileSize();
		} finally {
			fc.close();
		}
	}

	/**
	 * A trailing "/" is added, so pass the folder without one; an empty folder yields a
	 * zero-length array.
	 */
	public final String[] listFiles(String folder) throws IOException {
		FileConnection fc = (FileConnection) Connector.open("file:///" + folder
				+ "/", Connector.READ);

		Vector fileList = new Vector();
		try {
			Enumeration fileEnum = fc.list();
			while (fileEnum.hasMoreElements()) {
				fileList.addElement(fileEnum.nextElement());
			}
		} finally {
			fc.close();
		}

		String[] resultList = new String[fileList.size()];
		fileList.copyInto(resultList);

		return resultList;
	}
}
