/*
 * Supplies the Options store, version 3.2.0, with defaults built once at class load; one default
 * is the load time plus fifteen days, in milliseconds.
 */
package unnamed;

public final class OptionsSettings extends RecordOptions {
  private static final String[] defaults = new String[] {
    null,
    "3.2.0",
    RecordOptions.getConnectionType(),
    "",
    "50",
    "true",
    "100",
    "100",
    "300",
    Integer.toString(0),
    "de",
    Long.toString(System.currentTimeMillis() + 1296000000L),
    Integer.toString(0),
    ""
  };

  public OptionsSettings() {
    super("Options", "3.2.0", defaults);
  }
}
