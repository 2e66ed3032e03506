/*
 * Imports a tab-separated French route listing from the device file root into a record store, one
 * record per route step, and then adds a summary record to the route list. The first two lines are
 * skipped; step lines follow until a blank line or the summary heading, after which lines of the
 * form label : value fill the summary. Each step's instruction text is cut down by classifyTurn,
 * extractBetween with mapDirection, and extractToken before it is stored. On cancel or on any
 * throwable the half-written step store is closed and deleted, and the progress listener is told
 * how the import ended.
 */
package unnamed;

import de.zentevia.wayviewer.midlet.Wayviewer;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class FrenchRouteImporter extends RouteTextParser {
  public FrenchRouteImporter(final String storeName) {
    super(storeName);
  }

  public final void execute() throws IOException, RecordStoreException {
    Connection con = null;
    InputStream in = null;
    RecordStore store = null;
    RouteRecord summary;
    try {
      con = (StreamConnection) Connector.open(new StringBuffer("file:///").append(
          DeviceSupport.getInstance().getRootPath()).append("/").append(
          fileName).toString(), Connector.READ);
      in = ((InputConnection) con).openInputStream();
      int line = 0;
      summary = new RouteRecord();
      summary.name = storeName;
      store = RecordStore.openRecordStore(storeName, true);
      String text;
      boolean readSummary = false;
      while ((text = readLine(in)) != null && !cancelled) {
        if (line > 1) {
          if (!readSummary) {
            if (text.equals("")
                || text.equals("R\u00c9CAPITULATIF")) {
              readSummary = true;
            } else if (text.startsWith("Jour")
                || text.indexOf("Entr\u00e9e\u00a0:") >= 0
                || text.indexOf("Escale de nuit") >= 0
                || text.indexOf("V\u00e9rifiez l'heure") >= 0) {
              // day headers and notes carry no route step
            } else {
              // Fields 0, 1, 3 and 4 go into the step unchanged, 2 is the instruction, 5 and 6 are
              // latitude and longitude; a line with fewer than seven fields leaves nulls, and the
              // resulting exception lands in the catch below, which discards the whole import.
              final String parts[] = splitTabs(text);
              final String instruction[] = new String[] {
                parts[2]
              };
              // These markers and the bracketed direction go through extractToken and
              // extractBetween before classifyTurn reads the leading words, and the remaining
              // phrases only after the turn words are consumed.
              extractToken(instruction, "*Vérifier les horaires*");
              extractToken(instruction, "*Section à péage*");
              final String orientation = extractBetween(instruction, '(', ')');
              final String turn = classifyTurn(instruction);
              extractToken(instruction, "Prendre ");
              extractToken(instruction, "Rester ");
              extractToken(instruction, " rester ");
              extractToken(instruction, "À ");
              extractToken(instruction, ", prendre ");
              extractToken(instruction, "les routes locales");
              extractToken(instruction, "sur ");
              extractToken(instruction, "( )");
              // An empty coordinate field stores 0; a non-numeric one throws
              // NumberFormatException, which aborts the import through the catch.
              int latitude = 0;
              if (parts[5].length() > 0)
                  latitude = Integer.parseInt(parts[5]);
              int longitude = 0;
              if (parts[6].length() > 0)
                  longitude = Integer
                          .parseInt(parts[6]);
              final RouteStep step = new RouteStep(parts[0], parts[1], turn,
                  instruction[0], orientation, parts[3], parts[4],
                  latitude, longitude);
              System.out.println(step);
              final byte b[] = step.toBytes();
              store.addRecord(b, 0, b.length);
            }
          } else {
            // The value is the text after the first ':', trimmed, so Frais : 12 EUR gives 12 EUR.
            final String value = text.substring(text.indexOf(':') + 1).trim();
            if (text.startsWith("Distance parcourue :")) {
              // kilomètres is replaced before mètres, otherwise 12 kilomètres would turn into 12
              // kilom; 523 kilomètres gives 523 km.
              String distance = replaceFirst(value, "kilomètres", "km");
              distance = replaceFirst(distance, "mètres", "m");
              summary.drivingDistance = distance;
            } else if (text.startsWith("Durée totale du voyage :")) {
              summary.totalTravelTime = parseDuration(value);
            } else if (text.startsWith("Temps de conduite :")) {
              summary.drivingTime = parseDuration(value);
            } else if (text.startsWith("Frais :")) {
              summary.cost = value;
            }
          }
        }
        if (progress != null)
          progress.setProgress(bytesRead);
        ++line;
      }
      if (cancelled) {
        store.closeRecordStore();
        // Nulling store after closing keeps the finally block from closing it a second time.
        store = null;
        RecordStore.deleteRecordStore(storeName);
      } else {
        System.out.println(summary);
        final byte b[] = summary.toBytes();
        Wayviewer.getRouteRecordStore().addRecord(b, 0, b.length);
      }
      if (progress != null)
        progress.onImportDone(cancelled, null);
    } catch (final Throwable e) {
      e.printStackTrace();
      if (store != null) {
        store.closeRecordStore();
        store = null;
        RecordStore.deleteRecordStore(storeName);
      }
      if (progress != null)
        progress.onImportDone(true, e);
    } finally {
      if (store != null)
        store.closeRecordStore();
      if (in != null)
        in.close();
      if (con != null)
        con.close();
    }
  }

  /**
   * Leading phrases are matched first and cut from part[0] with a short code; otherwise phrases
   * are searched inside the text, longer ones before their shorter tails, so tourner à DROITE is
   * removed whole rather than leaving tourner behind. Text that matches nothing yields an empty
   * code and is left unchanged.
   */
  private String classifyTurn(final String part[]) {
    String dir;
    if (part[0].startsWith("Départ de")) {
      part[0] = part[0].substring("Départ de".length()).trim();
      dir = "S";
    } else if (part[0].startsWith("Tourner à DROITE")) {
      part[0] = part[0].substring("Tourner à DROITE".length()).trim();
      dir = "R";
    } else if (part[0].startsWith("Tourner à GAUCHE")) {
      part[0] = part[0].substring("Tourner à GAUCHE".length()).trim();
      dir = "L";
    } else if (part[0].startsWith("Continuer TOUT DROIT sur")) {
      part[0] = part[0].substring("Continuer TOUT DROIT sur".length()).trim();
      dir = "G";
    } else if (part[0].startsWith("Déboucher sur")) {
      part[0] = part[0].substring("Déboucher sur".length()).trim();
      dir = "G";
    } else if (part[0].startsWith("Le nom de la route devient")) {
      part[0] = part[0].substring("Le nom de la route devient".length()).trim();
      dir = "G";
    } else if (part[0].startsWith("Arrivée")) {
      part[0] = part[0].substring("Arrivée".length()).trim();
      dir = "Z";
    } else {
      if (part[0].indexOf("tourner à DROITE") >= 0) {
        extractToken(part, "tourner à DROITE");
        dir = "R";
      } else if (part[0].indexOf("tourner à GAUCHE") >= 0) {
        extractToken(part, "tourner à GAUCHE");
        dir = "L";
      } else if (part[0].indexOf("à DROITE") >= 0) {
        extractToken(part, "à DROITE");
        dir = "HR";
      } else if (part[0].indexOf("DROITE") >= 0) {
        extractToken(part, "DROITE");
        dir = "HR";
      } else if (part[0].indexOf("à GAUCHE") >= 0) {
        extractToken(part, "à GAUCHE");
        dir = "HL";
      } else if (part[0].indexOf("GAUCHE") >= 0) {
        extractToken(part, "GAUCHE");
        dir = "HL";
      } else if (part[0].indexOf("le nom de la route devient") >= 0) {
        extractToken(part, "le nom de la route devient");
        dir = "G";
      } else if (part[0].indexOf("en sens inverse") >= 0) {
        extractToken(part, "en sens inverse");
        dir = "I";
      } else {
        dir = "";
      }
    }
    return dir;
  }

  /**
   * Translates a lowercase French compass word exactly as written, e.g. nord-est to North-East;
   * anything else yields an empty string, which makes extractBetween keep the brackets.
   */
  public final String mapDirection(final String heading) {
    String dir;
    if (heading.equals("nord"))
      dir = "North";
    else if (heading.equals("nord-est"))
      dir = "North-East";
    else if (heading.equals("est"))
      dir = "East";
    else if (heading.equals("sud-est"))
      dir = "South-East";
    else if (heading.equals("sud"))
      dir = "South";
    else if (heading.equals("sud-ouest"))
      dir = "South-West";
    else if (heading.equals("ouest"))
      dir = "West";
    else if (heading.equals("nord-ouest"))
      dir = "North-West";
    else
      dir = "";
    return dir;
  }

  /**
   * Plural units go before singular ones, since jour inside jours would leave ds; only the first
   * occurrence of each changes, so 2 heures 15 minutes becomes 2 h 15 min.
   */
  private String parseDuration(String text) {
      text = replaceFirst(text, "jours", "d");
      text = replaceFirst(text, "jour", "d");
      text = replaceFirst(text, "heures", "h");
      text = replaceFirst(text, "heure", "h");
      text = replaceFirst(text, "minutes", "min");
      text = replaceFirst(text, "minute", "min");
      return text;
  }
}
