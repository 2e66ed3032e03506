/*
 * Returns the storage root from the system property that names the device inbox folder.
 */
package unnamed;

public final class InboxPathProvider extends FileStorage {
  public final String getRootPath() {
    return System.getProperty("com.siemens.mp.systemfolder.inbox");
  }
}
