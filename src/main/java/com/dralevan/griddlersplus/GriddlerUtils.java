/*
 * Static helpers for importing puzzles, handling bitmaps and views, copying and serializing data,
 * converting JSON and formatting text; the class is abstract and holds only static members, so it
 * is never instantiated. The import methods read web pages, XML or text files. They build a map
 * from solution cell keys to int arrays of shape ordinal, color and role color, pack it with
 * serializeObject (gzip over Java serialization) and insert it through the application's database.
 * deserialize and deserializeOrDefault read that format back. The sleep helpers poll a
 * Continuation between short sleeps. unescapeHtml resolves entity names through a map built from
 * HTML_ENTITIES in a static block.
 */
package com.dralevan.griddlersplus;

import unnamed.BillingProvider;
import androidx.documentfile.provider.DocumentFile;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.work.Data;
import androidx.work.Worker;

import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.functions.FirebaseFunctions;
import unnamed.AppConstants;
import unnamed.Defaults;
import com.google.common.io.ByteStreams;

// Static helpers for bitmaps, views, streams, serialization, JSON, text parsing and puzzle import.
abstract public class GriddlerUtils {
    /**
     * Log tag for every error this class writes to the log.
     */
    public static final String TAG = "f0";
    /**
     * Polled by sleepLoop before each sleep step; returning false ends the wait early, and passing
     * null instead makes the wait depend on time alone.
     */
    public interface Continuation {
        boolean canContinue();
    }
    /**
     * Splits an author string into {name, email}, where email is the text between the first '('
     * and the first ')' and stays null when they are missing or out of order; for example "Name
     * (contact)" gives {"Name", "contact"}.
     */
    static public String[] parseAuthor(String author, boolean isUser) {
        author = (author == null) ? "" : author.trim();
        // A blank author, "defaultuser" or the team's own address is replaced: non-user callers
        // get the fixed team author string, which is then split like any other, and user callers
        // get an empty name with a null email.
        if (author.isEmpty() || author.equals("defaultuser") || author.contains("team@puzzles.example")) {
            author = !isUser ? "Team (team@puzzles.example)" : "";
        }

        String name = null;
        String email = null;
        int start = author.indexOf('(');
        int end = author.indexOf(')');
        // Only the first '(' and first ')' count, so "A (b) (c)" yields name "A" and email "b"; a
        // ')' before the '(' makes the whole string the name.
        if (start >= 0 && end > start) {
            name = author.substring(0, start).trim();
            //make sure that there is always a name
            if (name.isEmpty()) {
                name = author;
            }
            email = author.substring(start+1, end);
        } else {
            name = author;
        }
        return new String[] {name, email};
    }
    /**
     * Reads a list file and downloads one or more pages per line, turning each page's embedded
     * number array into a colored puzzle saved in the database. The worker's stop flag is checked
     * before every line and every attempt, and progress is reported as a fraction of attempts
     * together with the URL being fetched.
     */
    static public void importNonogramUrls(GrApplication application, File f, Worker worker) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(f));

        StrictMode.ThreadPolicy policy;
        // permitAll lets the blocking HTTP reads below run on the calling thread without
        // StrictMode penalties; the policy stays set on that thread after this method returns.
        policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The first line has the form "from -> attempts"; a number that fails to parse keeps its
        // default (0 and 1), so "100 -> 3" followed by a line "P" fetches P100, P101 and P102.
        String temp = br.readLine().trim();
        String[] options = temp.split("\\s*->\\s*");
        int from = 0;
        try {
            from = Integer.parseInt(options[0]);
        } catch (Exception e) {}
        int attempts = 1;
        try {
            attempts = Integer.parseInt(options[1]);
        } catch (Exception e) {}
        while ((temp = br.readLine()) != null && !worker.isStopped()) {
            // Secondary progress restarts at 0 for each line, then rises by i/attempts, for
            // example 0, 0.33 and 0.67 with three attempts.
            worker.setProgressAsync(new Data.Builder().putFloat("sec_progress", 0f).build());
            for (int i = 0; i < attempts && !worker.isStopped(); i++) {
                try {
                    // The attempt number is appended as text to the line, so each line must be a
                    // URL prefix that ends where the number goes.
                    String id = temp + (from + i);
                    worker.setProgressAsync(new Data.Builder().putFloat("sec_progress", (float)i/attempts).putString("message", id).build());
                    URL url = new URL(id);
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    // User info embedded in the URL is sent as an HTTP Basic header,
                    // Base64-encoded with NO_WRAP so no line break ends up in the header value.
                    if (url.getUserInfo() != null) {
                        c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(url.getUserInfo().getBytes(), Base64.NO_WRAP));
                    }
                    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
                    //parse whole file in memory
                    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
                    String page = new String(GriddlerUtils.readStreamBytes(c.getInputStream()));

                    //-----------------------------------------------------------------------------------------------------------
                    //load puzzle name
                    //-----------------------------------------------------------------------------------------------------------
                    String searchString = "| <a class=\"lightbox\" href=\"https://static.nonograms.org/files/nonograms/";
                    // When the marker is missing, indexOf gives -1 and substring throws; the catch
                    // below logs it and moves on to the next attempt.
                    String data = page.substring(page.indexOf(searchString));
                    // 28 is the length of the quoted title prefix being searched, so nameStart
                    // points at the first character after it and the name runs up to the following
                    // "&raquo;".
                    int nameStart = data.indexOf("\" title=\"View answer &laquo;")+28;
                    final String name = capitalizeWords(data.substring(nameStart, data.indexOf("&raquo;")));

                    //-----------------------------------------------------------------------------------------------------------
                    //load array values
                    //-----------------------------------------------------------------------------------------------------------
                    String arrayStartString = "var d=";
                    // The data is a literal nested array "var d=[[...],[...]];", cut off right
                    // after its closing "]];".
                    data = page.substring(page.indexOf(arrayStartString));
                    String arrayEndString = "]];";
                    data = data.substring(0, data.indexOf(arrayEndString)+arrayEndString.length());

                    // Stripping the outer "[[" and "]];" and splitting on "],[" gives one
                    // comma-separated row per inner array, each parsed into d[j].
                    String[] values = data.substring(data.indexOf("[[")+2, data.indexOf("]];")).split("],\\[");
                    int[][] d = new int[values.length][];
                    for (int j = 0; j < values.length; j++) {
                        String[] numbers = values[j].split(",");
                        d[j] = new int[numbers.length];
                        for (int k = 0; k < numbers.length; k++) {
                            d[j][k] = Integer.parseInt(numbers[k]);
                        }
                    }

                    // Each of these rows encodes a value as a%m + b%m - c%m, with m the row's
                    // fourth entry; for example [7,5,2,4] gives 3 + 1 - 2 = 2.
                    int colorCount = d[3][0]%d[3][3]+d[3][1]%d[3][3]-d[3][2]%d[3][3];
                    int width = d[1][0]%d[1][3]+d[1][1]%d[1][3]-d[1][2]%d[1][3];
                    int height = d[2][0]%d[2][3]+d[2][1]%d[2][3]-d[2][2]%d[2][3];

                    // grid is indexed [row][column]; a cell value of 0 means blank and k ≥ 1 means
                    // colors[k-1].
                    int[][] grid = new int[height][width];
                    int[][] index = new int[height][width];

                    //determine colors
                    String[][] colors = new String[colorCount][2];
                    for (int count = 5; count < 5+colorCount; count++) {
                        // Adding 0x100 before converting to hex and dropping the leading digit
                        // zero-pads each channel; a red part of 0x0a becomes "10a" and then "0a",
                        // and the green and blue parts together become four digits, giving six hex
                        // digits for a "#rrggbb" color.
                        colors[count-5][0] = Integer.toString((d[count][0] - d[4][1]) + 0x100, 16).substring(1) + Integer.toString(((d[count][1] - d[4][0] + 0x100)<<8) + (d[count][2] - d[4][3]), 16).substring(1);
                        colors[count-5][1] = String.valueOf(d[count][3] - (d[count][0] - d[4][1]) - d[4][2]);
                    }

                    //determine grid
                    for (int x = 0; x < height; x++) {
                        for (int y = 0; y < width; y++) {
                            grid[x][y] = index[x][y] = 0;
                        }
                    }

                    // The row after the colors encodes the block count as (a%m)² + 2·(b%m) + c%m,
                    // and the next row is an origin that is subtracted from every block row.
                    int[] header = d[5+colorCount];
                    int blockCount = header[0]%header[3]*(header[0]%header[3]) + header[1]%header[3]*2 + header[2]%header[3];
                    int[] origin = d[6+colorCount];
                    for (int count = 7+colorCount; count <= 6+colorCount+blockCount; count++) {
                        // Each block row, after the origin is removed, gives a 1-based start
                        // column, a run length, a color index and a 1-based row; the run fills
                        // length cells from column start-1 of that row.
                        for (int y = d[count][0] - origin[0] - 1; y < d[count][0] - origin[0] + d[count][1] - origin[1] - 1; y++) {
                            grid[d[count][3]-origin[3]-1][y] = d[count][2]-origin[2];
                        }
                    }

                    // Only colored cells get entries, keyed by column then row, so blank cells
                    // have no key in the solution map.
                    Map<String, int[]> rgbGrid = new HashMap<String, int[]>();
                    for (int x=0; x < height; x++) {
                        for (int y = 0; y < width; y++) {
                            if (grid[x][y] > 0) {
                                rgbGrid.put(Enums.DataKey.SOLUTION.key(y, x), new int[] {ShapeOption.SQUARE.ordinal(), Color.parseColor("#"+colors[grid[x][y]-1][0]), ColorRole.MAIN_AREA.color});
                            }
                        }
                    }

                    // uniqueName adjusts the name so that re-importing the same page does not
                    // reuse an existing puzzle name.
                    String newName = application.getDatabase(false).uniqueName(name);
                    long puzzleId = application.getDatabase(false).insertPuzzleWithData(newName, width, height, null, GriddlerUtils.serializeObject(rgbGrid), Enums.SourceEnum.USER, 2, null, 0, 0, 15, 15);
                    // The inserted puzzle is loaded into a GridState and saved while marked dirty,
                    // so it also passes through GridState's own save path.
                    GridState board = new GridState(application, puzzleId, false, null);
                    board.setDirty(true);
                    board.save(false, null);
                } catch (Exception e) {
                    // Any failure, whether network, a missing marker or a bad number, is logged
                    // with the line and the remaining attempts go on.
                    Log.e(TAG, "Error: " + temp, e);
                }
            }
        }
        // The reader is closed only after the loop finishes normally; an IOException from readLine
        // skips this close.
        br.close();
    }
    /**
     * Reads one page URL per line, takes the grid size and palette from that page, then downloads
     * a digit file holding one digit per cell and stores the result as a puzzle named after the
     * URL's path. Unlike importNonogramUrls there is no per-line catch, so one bad line aborts the
     * rest of the file.
     */
    static public void importJaponskieUrls(GrApplication application, File f) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(f));
        URL url;
        String temp;
        String searchString;

        StrictMode.ThreadPolicy policy;
        policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        while ((temp = br.readLine()) != null) {
            url = new URL(temp);
            /////////////////////////////////////////////////////////////////////////////////////////////////////////////
            //parse whole file in memory
            /////////////////////////////////////////////////////////////////////////////////////////////////////////////
            String page = new String(GriddlerUtils.readStreamBytes(url.openStream()));

            //-----------------------------------------------------------------------------------------------------------
            //load grid size
            //-----------------------------------------------------------------------------------------------------------
            searchString = "Size ";
            // The size text reads "W x H" up to the closing quote of its tag, and the number
            // before 'x' is the width.
            String data = page.substring(page.indexOf(searchString)+searchString.length());
            data = data.substring(0, data.indexOf("\" />"));
            int width = Integer.parseInt(data.substring(0, data.indexOf('x')).trim());
            int height = Integer.parseInt(data.substring(data.indexOf('x')+1).trim());

            //-----------------------------------------------------------------------------------------------------------
            //load colors
            //-----------------------------------------------------------------------------------------------------------
            searchString = "<div class=\"colors\">";
            data = page.substring(page.indexOf(searchString));
            data = data.substring(0, data.indexOf("</div>"));
            // Splitting on the button prefix leaves the page text before the first button at index
            // 0; the loop then reads the pieces from 1 up to the second to last, skipping the
            // final piece.
            String[] values = data.split("<button class=\"color_button\" style=\"color:");
            Map<Integer, String> colors = new HashMap<Integer, String>();
            for (int i = 1; i < values.length-1; i++) {
                // 17 is the length of "background-color:", so the color value starts right after
                // it and ends at the next ';'.
                values[i] = values[i].substring(values[i].indexOf("background-color:")+17);
                String rgb = values[i].substring(0, values[i].indexOf(";")).trim();
                String count = values[i].substring(values[i].indexOf("bc_")+3, values[i].indexOf("\" onclick")).trim();
                // The three-digit short form is widened because Color.parseColor accepts only
                // #RRGGBB, #AARRGGBB or color names.
                if (rgb.equals("#000")) {
                    rgb = "#000000";
                }
                // The number after "bc_" is the digit that cells of this color use in the
                // downloaded digit file.
                colors.put(Integer.parseInt(count), rgb);
            }

            //-----------------------------------------------------------------------------------------------------------
            //load name
            //-----------------------------------------------------------------------------------------------------------
            String name = temp.substring(temp.indexOf("japonskie.ru/crossword/")+"japonskie.ru/crossword/".length());

            temp = "http://japonskie.ru/pics/get/" + name + ".txt";
            url = new URL(temp);
            /////////////////////////////////////////////////////////////////////////////////////////////////////////////
            //parse whole file in memory
            /////////////////////////////////////////////////////////////////////////////////////////////////////////////
            data = new String(GriddlerUtils.readStreamBytes(url.openStream()));

            Map<String, int[]> rgbGrid = new HashMap<String, int[]>();
            // Cells come in row-major order, so digit i belongs to column i%width and row i/width;
            // with width 10, digit 23 is column 3, row 2.
            for (int i = 0; i < data.length(); i++) {
                int count = Integer.parseInt(data.substring(i, i+1));
                // Digit 9 marks a blank cell and gets no entry.
                if (count == 9) {
                    continue;
                }
                try {
                    // A digit with no palette entry passes null to parseColor, which throws; only
                    // that cell is logged and skipped.
                    rgbGrid.put(Enums.DataKey.SOLUTION.key(i%width, i/width), new int[]{ShapeOption.SQUARE.ordinal(), Color.parseColor(colors.get(count)), ColorRole.MAIN_AREA.color});
                } catch (Exception e) {
                    Log.e(TAG, "Error", e);
                }
            }

            // The name is inserted as read, without the uniqueName step the other URL importer
            // uses.
            application.getDatabase(false).insertPuzzleWithData(name, width, height, null, GriddlerUtils.serializeObject(rgbGrid), Enums.SourceEnum.USER, 2, null, 0, 0, 15, 15);
        }
        br.close();
    }
    /**
     * Imports every Nonogram element under the first Nonograms element of an XML file; each has
     * name, width and height attributes and one "line" child per row holding space-separated
     * single-character cells. Any format violation throws, which ends the whole import.
     */
    static public void importNonogramXml(GrApplication application, File f) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(f);
        org.w3c.dom.Element root = document.getDocumentElement();
        // Only the first Nonograms element is used; when there is none, item(0) is null and the
        // next call throws.
        root = (org.w3c.dom.Element) root.getElementsByTagName("Nonograms").item(0);
        NodeList puzzles = root.getElementsByTagName("Nonogram");

        for (int i = 0; i < puzzles.getLength(); i++) {
            root = (org.w3c.dom.Element) puzzles.item(i);

            //-----------------------------------------------------------------------------------------------------------
            //load name
            //-----------------------------------------------------------------------------------------------------------
            String name = root.getAttribute("name");

            //-----------------------------------------------------------------------------------------------------------
            //load grid size
            //-----------------------------------------------------------------------------------------------------------
            int width = 0;
            try {
                width = Integer.parseInt(root.getAttribute("width"));
            } catch (NumberFormatException e) {
                throw new Exception("unable to load width, because it has an invalid format");
            }
            int height = 0;
            try {
                height = Integer.parseInt(root.getAttribute("height"));
            } catch (NumberFormatException e) {
                throw new Exception("unable to load height, because it has an invalid format");
            }
            NodeList lines = root.getElementsByTagName("line");
            // The row count must equal height, and each row's token count must equal width, or the
            // import stops with a message naming the problem.
            if (lines.getLength() != height) {
                throw new Exception("unable to load field values, because it has the wrong number of lines");
            }

            //-----------------------------------------------------------------------------------------------------------
            //load field values
            //-----------------------------------------------------------------------------------------------------------
            Map<String, int[]> rgbGrid = new HashMap<String, int[]>();
            for (int j = 0; j < lines.getLength(); j++) {
                root = (org.w3c.dom.Element) lines.item(j);
                String valueString = root.getTextContent();
                StringTokenizer colTokens = new StringTokenizer(valueString, " ");
                if (colTokens.countTokens() != width) {
                    throw new Exception("unable to load field values, because it has the wrong number of columns");
                }
                int k = 0;
                while (colTokens.hasMoreTokens()) {
                    String value = colTokens.nextToken();
                    // Every cell is exactly one character; "xx" or "10" is rejected.
                    if (value.length() > 1) {
                        throw new Exception("unable to load field values, because it has an invalid format");
                    }
                    // '_' stores an explicit empty shape, 'x' a black square, and any other single
                    // character leaves the cell without an entry; all of them still advance the
                    // column k.
                    if (value.charAt(0) == '_') {
                        rgbGrid.put(Enums.DataKey.SOLUTION.key(k, j), Defaults.emptyShape.toIntArray());
                    } else if (value.charAt(0) == 'x') {
                        rgbGrid.put(Enums.DataKey.SOLUTION.key(k, j), new int[]{ShapeOption.SQUARE.ordinal(), Color.BLACK, ColorRole.MAIN_AREA.color});
                    }
                    k++;
                }
            }

            //query puzzle name to check if it already exists
            Cursor cursor = application.getDatabase(false).queryPuzzles("name LIKE '%:" + name.replace("'", "''") + ",%'", null, Enums.ColumnSet.LIST_DATA);
            try {
                if (cursor.moveToFirst()) {
                    // When such a puzzle exists, its stored name replaces the parsed one for the
                    // insert.
                    name = cursor.getString(cursor.getColumnIndex("name"));
                }
            } finally {
                cursor.close();
            }

            application.getDatabase(false).insertPuzzleWithData(name, width, height, null, GriddlerUtils.serializeObject(rgbGrid), Enums.SourceEnum.USER, 2, null, 0, 0, 15, 15);
        }
    }
    /**
     * Imports a plain-text grid whose third line holds two numbers and whose fifth line onward
     * holds one row per line, with a filled cell written as " #" at offset 2*j. The puzzle is
     * named after the file.
     */
    static public void importNonogramText(final GrApplication application, File f) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(f));
        String temp;

        // The first two lines are read only to skip them.
        temp = br.readLine();
        temp = br.readLine();
        temp = br.readLine();
        // The number before the first space goes into height and the rest into width; note that
        // these names are swapped in the calls below.
        int height = Integer.parseInt(temp.substring(0, temp.indexOf(' ')).trim());
        int width = Integer.parseInt(temp.substring(temp.indexOf(' ')).trim());
        // The fourth line is skipped as well.
        temp = br.readLine();

        Map<String, int[]> rgbGrid = new HashMap<String, int[]>();
        for (int i = 0; i < width; i++) {
            temp = br.readLine();
            for (int j = 0; j < height; j++) {
                // The loop reads width lines of height cells, and cell j takes two characters; the
                // length test keeps startsWith inside lines that stop early.
                if (2*j+2 <= temp.length() && temp.startsWith(" #", 2*j)) {
                    rgbGrid.put(Enums.DataKey.SOLUTION.key(j, i), new int[]{ShapeOption.SQUARE.ordinal(), Color.BLACK, ColorRole.MAIN_AREA.color});
                }
            }
        }
        // height is passed in the width position and width in the height position, which matches
        // the loops above: height counts columns and width counts rows.
        application.getDatabase(false).insertPuzzleWithData(f.getName(), height, width, null, GriddlerUtils.serializeObject(rgbGrid), Enums.SourceEnum.USER, 2, null, 0, 0, 15, 15);

        br.close();
    }
    /**
     * Matches an ISO 8601 style period such as "P1Y2M3W4D" or "-P10D", case-insensitively: group 1
     * holds an optional sign and groups 2 to 5 hold years, months, weeks and days.
     */
    public static final Pattern DURATION_PATTERN;

    static {
        final String Year = "([-+]?[0-9]+)Y";
        final String Month = "([-+]?[0-9]+)M";
        final String Day = "([-+]?[0-9]+)D";
        final String Week = "([-+]?[0-9]+)W";
        // Each part is optional but must appear in the order Y, M, W, D, and each number may carry
        // its own sign.
        final String YMD = "(?:" + Year + ")?(?:" + Month + ")?" + "(?:" + Week + ")?" + "(?:" + Day + ")?";
        DURATION_PATTERN = Pattern.compile("([-+]?)P" + YMD, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Converts a period into an approximate day count, using 365 days per year and 30 per month;
     * for example "P1Y2M" gives 365 + 60 = 425 and "-P1W3D" gives -10.
     */
    static public int parseDurationDays(final String duration) {
        Matcher m = DURATION_PATTERN.matcher(duration);
        if (m.matches()) {
            // Group 1 always takes part in a match, possibly empty, so the overall sign is
            // negative only when it spans exactly one character and that character is '-'.
            final int factor = (m.start(1) >= 0 && m.end(1) == m.start(1) + 1 && duration.charAt(m.start(1)) == '-') ? -1 : 1;
            int yearStart = m.start(2);
            int yearEnd = m.end(2);
            int monthStart = m.start(3);
            int monthEnd = m.end(3);
            int weekStart = m.start(4);
            int weekEnd = m.end(4);
            int dayStart = m.start(5);
            int dayEnd = m.end(5);
            // ensure at least one number
            if (yearStart >= 0 || monthStart >= 0 || weekStart >= 0 || dayStart >= 0) {
                // Duration P y[#Y] m[#M] w[#W] d[#D]
                return    365 * parseScaledInt(duration, yearStart, yearEnd, factor)
                        +  30 * parseScaledInt(duration, monthStart, monthEnd, factor)
                        +   7 * parseScaledInt(duration, weekStart, weekEnd, factor)
                        +       parseScaledInt(duration, dayStart, dayEnd, factor);
            }
        }
        // Strings that do not match, and a bare "P" with no parts, both give 0.
        return 0;
    }
    /**
     * Parses s[begin, ending) as an int and multiplies it by factor, returning 0 when the group
     * did not take part in the match.
     */
    public static int parseScaledInt(final CharSequence s, final int begin, final int ending,
                                     final int factor) {
        // Matcher returns -1 for both ends of a group that did not match, which ends up here as a
        // zero contribution.
        if (begin < 0 || ending < 0) {
            return 0;
        }
        // Integer.parseInt accepts a leading '+' or '-', so a per-part sign such as "+5" or "-5"
        // is honoured before factor is applied.
        int result = Integer.parseInt(s.subSequence(begin, ending).toString());
        try {
            // With factor ±1, overflow happens only when Integer.MIN_VALUE is negated; that case
            // is logged and -1 is returned.
            result = Math.multiplyExact(result, factor);
        } catch (ArithmeticException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            result = -1;
        }
        return result;
    }
    /**
     * Creates or overwrites f and copies the whole stream into it; copyStream closes both streams
     * afterwards.
     */
    static public long copyStreamToFile(InputStream is, File f) throws IOException {
        return copyStream(is, new FileOutputStream(f));
    }
    /**
     * Looks for the largest count in [minSize, maxSize] (each bound clamped to 1..size-1) that
     * divides size + offset exactly, trying offset 0 first and then up to tolerance. For example,
     * size 12 with bounds 2..5 gives 4, and size 13 with tolerance 1 and the same bounds fails at
     * offset 0 and then gives 2, because 14 % 2 == 0.
     */
    public static int findDivisor(int size, int tolerance, int minSize, int maxSize) {
        int divisor = 0;
        //restrict downward search range to smallest needed value and restrict to be within the number of availableitems
        int maxIndex = Math.max(1, Math.min(maxSize, size-1));
        int minIndex = Math.max(1, Math.min(minSize, size-1));
        // The first offset with any divisor ends the search, so a smaller offset always wins over
        // a larger divisor at a bigger offset.
        for (int offset = 0; offset <= tolerance; offset++) {
            //downward search for zero remainder
            for (int count = maxIndex; count >= minIndex; count--) {
                if ((size + offset) % count == 0) {
                    divisor = count;
                    break;
                }
            }
            if (divisor > 0) {
                break;
            }
        }
        // With no divisor in range, size itself is returned; size 1 clamps both bounds to 1 and
        // returns 1 right away.
        if (divisor == 0) {
            divisor = size;
        }
        return divisor;
    }
    /**
     * Returns the first non-null argument, or null when every argument is null or the array itself
     * is null.
     */
    public static Object firstNonNull(Object... values) {
        if (values != null) {
            for (Object value : values)
                if (value != null)
                    return value;
        }
        return null;
    }
    /**
     * Appends the current time in milliseconds as 16 zero-padded lowercase hex digits to the base
     * name, so each call made at a different millisecond gives a distinct name.
     */
    public static String createDatabaseName() {
        return String.format(Locale.ENGLISH, "%s_%016x", "gridswan.db", System.currentTimeMillis());
    }
    // lists the fields of the nested R class with the given simple name whose names match the pattern
    public static List findResourceFields(String className, String namePattern) {
        List list = new ArrayList<>();
        for (Class resourceClass : R.class.getClasses()) {
            if (!resourceClass.getSimpleName().equals(className)) {
                continue;
            }
            for (Field field : resourceClass.getFields()) {
                // String.matches must match the whole field name, not just part of it.
                if (field.getName().matches(namePattern)) {
                    list.add(field);
                }
            }
            // Only the first nested class with that simple name is searched.
            break;
        }
        return list;
    }
    /**
     * Builds a multi-line text of the app version, the Android build fields and the maximum heap,
     * divided by 1048576 (1024 × 1024) to give whole megabytes.
     */
    public static String getDeviceInfo(PackageInfo info) {
        return String.format(Locale.ENGLISH,
                "Application.Version: %s (%d)\nVersion.Release: %s\nVersion.Incremental: %s\nVersion.Sdk_Int: %d\nBoard: %s\nBrand: %s\nDevice: %s\nFingerPrint: %s\nHost: %s\nId: %s\nHeap Size: %dMB",
                info.versionName, info.versionCode, Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL,
                Build.VERSION.SDK_INT, Build.BOARD, Build.BRAND, Build.DEVICE, Build.FINGERPRINT,
                Build.HOST, Build.ID, Runtime.getRuntime().maxMemory() / 1048576L);
    }
    /**
     * Joins the constant names of both enums with '_', for example GROUP and NAME become
     * "GROUP_NAME".
     */
    public static String buildEnumKey(Enum<?> group, Enum<?> name) {
        return String.format("%s_%s", group.name(), name.name());
    }
    /**
     * Builds the numeral greedily from the largest value down, subtracting each value while it
     * still fits; 1994 becomes M, CM, XC, IV, that is "MCMXCIV". Values outside 1 to 3999 return
     * an error text instead of throwing.
     */
    public static String toRomanNumeral(int number) {
        if (number < 1 || number > 3999) {
            return "Invalid Roman Number Value";
        }
        StringBuilder builder = new StringBuilder();
        for (; number >= 1000; number -= 1000) {
            builder.append("M");
        }
        for (; number >= 900; number -= 900) {
            builder.append("CM");
        }
        for (; number >= 500; number -= 500) {
            builder.append("D");
        }
        for (; number >= 400; number -= 400) {
            builder.append("CD");
        }
        for (; number >= 100; number -= 100) {
            builder.append("C");
        }
        for (; number >= 90; number -= 90) {
            builder.append("XC");
        }
        for (; number >= 50; number -= 50) {
            builder.append("L");
        }
        for (; number >= 40; number -= 40) {
            builder.append("XL");
        }
        for (; number >= 10; number -= 10) {
            builder.append("X");
        }
        // After the X loop, number is at most 9, so testing == 9 and, further down, == 4 is enough
        // to pick the subtractive forms.
        for (; number == 9; number -= 9) {
            builder.append("IX");
        }
        for (; number >= 5; number -= 5) {
            builder.append("V");
        }
        for (; number == 4; number -= 4) {
            builder.append("IV");
        }
        for (; number >= 1; number--) {
            builder.append("I");
        }
        return builder.toString();
    }
    /**
     * Scales the bitmap so that its longer side is at most 1280 and returns it as PNG bytes.
     */
    static public byte[] bitmapToPngBytes(Bitmap probe) {
        final int MAXIMUM_WIDTH = 1280;
        final int MAXIMUM_HEIGHT = 1280;

        int width = probe.getWidth();
        int height = probe.getHeight();
        // For 2560×1440 the ratio is about 1.78, so the size becomes 1280×720; for 2000×2000 the
        // else branch gives 1280×1280; smaller bitmaps keep their size.
        float ratio = (float)width/height;
        if (width > height) {
            if (width > MAXIMUM_WIDTH) {
                height = (int) (MAXIMUM_WIDTH/ratio);
                width = MAXIMUM_WIDTH;
            }
        } else if (height > MAXIMUM_HEIGHT) {
            width = (int) (MAXIMUM_HEIGHT*ratio);
            height = MAXIMUM_HEIGHT;
        }

        // The copy is drawn on opaque white in RGB_565, so transparent areas come out white and
        // alpha is dropped.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(Bitmap.createScaledBitmap(probe, width, height, true), 0, 0, null);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }
    /**
     * Wraps the views in a new LinearLayout that takes the first view's context; the value named
     * gravity is passed to setOrientation, so callers pass LinearLayout.HORIZONTAL or VERTICAL. No
     * views gives null.
     */
    static public LinearLayout createLinearLayout(int gravity, View... views) {
        if (views == null || views.length == 0) {
            return null;
        }

        final Context context = views[0].getContext();
        final LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(gravity);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        for (View v : views) {
            mainLayout.addView(v);
        }
        return mainLayout;
    }
    /**
     * Draws the view into an ARGB bitmap of its current size and writes it as a PNG; a view with
     * zero width or height makes createBitmap throw, which is logged and nothing is written.
     */
    static public void saveViewAsPng(View pv, File f) {
        try {
            Bitmap bm = Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            pv.draw(c);
            FileOutputStream fs = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fs);
            fs.close();
            bm.recycle();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
    /**
     * Adds a semi-transparent black line: horizontal means full width and padding thick, with
     * 2·padding margins at the left and right; otherwise it is full height and padding wide, with
     * margins at the top and bottom.
     */
    public static void addSeparator(ViewGroup colorLayout, boolean horizontal, int padding) {
        View listSeparator = new View(colorLayout.getContext());
        listSeparator.setBackgroundColor(0xAA000000);
        LinearLayout.LayoutParams params;
        if (horizontal) {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding);
            params.setMargins(2*padding, 0, 2*padding, 0);
        } else {
            params = new LinearLayout.LayoutParams(padding, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 2*padding, 0, 2*padding);
        }
        colorLayout.addView(listSeparator, params);
    }
    /**
     * Copies the whole input to the output, then closes both streams; callers must not use either
     * stream afterwards. Returns the number of bytes copied.
     */
    static public long copyStream(InputStream is, OutputStream os) throws IOException {
        long result = ByteStreams.copy(is, os);
        os.close();
        is.close();
        return result;
    }
    /**
     * A color value of 0 means no background, and the input bitmap itself is returned; otherwise a
     * new ARGB bitmap is filled with the color and the foreground is drawn over it.
     */
    static public Bitmap withBackgroundColor(Bitmap layerForeground, int backgroundColor) {
        if (backgroundColor == 0 || layerForeground == null) {
            return layerForeground;
        }
        Bitmap result = Bitmap.createBitmap(layerForeground.getWidth(), layerForeground.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(layerForeground, 0, 0, new Paint());
        return result;
    }
    /**
     * Copies the file's bytes to os and closes os as well as the file stream.
     */
    static public void copyFileToStream(File f, OutputStream os) throws IOException {
        copyStream(new FileInputStream(f), os);
    }
    /**
     * Applies adjustColorChannel to red, green and blue, and keeps alpha unchanged.
     */
    static public int adjustColorContrast(int color) {
        return Color.argb(Color.alpha(color), adjustColorChannel(Color.red(color)), adjustColorChannel(Color.green(color)), adjustColorChannel(Color.blue(color)));
    }
    /**
     * Gives a channel that contrasts with the input: 0x66 to 0x7f map to 0x00, 0x80 to 0x99 map to
     * 0xff, and everything else is inverted, so 0x20 becomes 0xdf. Mid-grey values, whose inverse
     * would look almost the same, are pushed to an extreme instead.
     */
    static public int adjustColorChannel(int channel) {
        if (isInRange(channel, 0x66, 0x7f)) {
            return 0x00;
        } else if (isInRange(channel, 0x7f, 0x99)) {
            return 0xff;
        }
        return 0xff-channel;
    }
    /**
     * Checks an inclusive range that may be given in either order, so isInRange(5, 10, 0) is true.
     */
    public static boolean isInRange(int curr, int begin, int end) {
        if (begin > end) {
            return begin >= curr && curr >= end;
        }
        return end >= curr && curr >= begin;
    }

    /**
     * True when the current configuration's night-mode bits say night mode is on.
     */
    static public boolean isDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Pairs of a character and its HTML entity name, covering quote, ampersand, less-than,
     * greater-than and every character from U+00A0 to U+00FF; the static block below builds the
     * reverse lookup from it.
     */
    static public final String[][] HTML_ENTITIES = {
            {"\"", "quot"},
            {"&", "amp"},
            {"<", "lt"},
            {">", "gt"},
            {"\u00A0", "nbsp"},
            {"\u00A1", "iexcl"},
            {"\u00A2", "cent"},
            {"\u00A3", "pound"},
            {"\u00A4", "curren"},
            {"\u00A5", "yen"},
            {"\u00A6", "brvbar"},
            {"\u00A7", "sect"},
            {"\u00A8", "uml"},
            {"\u00A9", "copy"},
            {"\u00AA", "ordf"},
            {"\u00AB", "laquo"},
            {"\u00AC", "not"},
            {"\u00AD", "shy"},
            {"\u00AE", "reg"},
            {"\u00AF", "macr"},
            {"\u00B0", "deg"},
            {"\u00B1", "plusmn"},
            {"\u00B2", "sup2"},
            {"\u00B3", "sup3"},
            {"\u00B4", "acute"},
            {"\u00B5", "micro"},
            {"\u00B6", "para"},
            {"\u00B7", "middot"},
            {"\u00B8", "cedil"},
            {"\u00B9", "sup1"},
            {"\u00BA", "ordm"},
            {"\u00BB", "raquo"},
            {"\u00BC", "frac14"},
            {"\u00BD", "frac12"},
            {"\u00BE", "frac34"},
            {"\u00BF", "iquest"},
            {"\u00C0", "Agrave"},
            {"\u00C1", "Aacute"},
            {"\u00C2", "Acirc"},
            {"\u00C3", "Atilde"},
            {"\u00C4", "Auml"},
            {"\u00C5", "Aring"},
            {"\u00C6", "AElig"},
            {"\u00C7", "Ccedil"},
            {"\u00C8", "Egrave"},
            {"\u00C9", "Eacute"},
            {"\u00CA", "Ecirc"},
            {"\u00CB", "Euml"},
            {"\u00CC", "Igrave"},
            {"\u00CD", "Iacute"},
            {"\u00CE", "Icirc"},
            {"\u00CF", "Iuml"},
            {"\u00D0", "ETH"},
            {"\u00D1", "Ntilde"},
            {"\u00D2", "Ograve"},
            {"\u00D3", "Oacute"},
            {"\u00D4", "Ocirc"},
            {"\u00D5", "Otilde"},
            {"\u00D6", "Ouml"},
            {"\u00D7", "times"},
            {"\u00D8", "Oslash"},
            {"\u00D9", "Ugrave"},
            {"\u00DA", "Uacute"},
            {"\u00DB", "Ucirc"},
            {"\u00DC", "Uuml"},
            {"\u00DD", "Yacute"},
            {"\u00DE", "THORN"},
            {"\u00DF", "szlig"},
            {"\u00E0", "agrave"},
            {"\u00E1", "aacute"},
            {"\u00E2", "acirc"},
            {"\u00E3", "atilde"},
            {"\u00E4", "auml"},
            {"\u00E5", "aring"},
            {"\u00E6", "aelig"},
            {"\u00E7", "ccedil"},
            {"\u00E8", "egrave"},
            {"\u00E9", "eacute"},
            {"\u00EA", "ecirc"},
            {"\u00EB", "euml"},
            {"\u00EC", "igrave"},
            {"\u00ED", "iacute"},
            {"\u00EE", "icirc"},
            {"\u00EF", "iuml"},
            {"\u00F0", "eth"},
            {"\u00F1", "ntilde"},
            {"\u00F2", "ograve"},
            {"\u00F3", "oacute"},
            {"\u00F4", "ocirc"},
            {"\u00F5", "otilde"},
            {"\u00F6", "ouml"},
            {"\u00F7", "divide"},
            {"\u00F8", "oslash"},
            {"\u00F9", "ugrave"},
            {"\u00FA", "uacute"},
            {"\u00FB", "ucirc"},
            {"\u00FC", "uuml"},
            {"\u00FD", "yacute"},
            {"\u00FE", "thorn"},
            {"\u00FF", "yuml"}
    };

    /**
     * Replaces named entities from HTML_ENTITIES and decimal or hex numeric references with their
     * characters, and leaves anything it cannot resolve as written. A StringWriter is created only
     * once the first entity is replaced. For example "a&amp;b" finds '&', reads "amp" up to ';',
     * writes "a" and then "&", resumes after ';' and appends "b".
     */
    static public String unescapeHtml(String input) {
        if (input == null) {
            return null;
        }
        StringWriter writer = null;
        int len = input.length();
        // i always points one past the candidate '&', and st marks where the pending literal text
        // begins.
        int i = 1;
        int st = 0;
        while (true) {
            // look for '&'
            while (i < len && input.charAt(i-1) != '&') {
                i++;
            }
            // '&' found?
            if (i >= len) {
                break;
            }
            // 'unescape'
            int j = i;
            // The entity body between '&' and ';' must be 2 to 6 characters long; "&a;" or a body
            // with no ';' within 7 characters is left unchanged and scanning resumes one character
            // later.
            while (j < len && j < i + 7 && input.charAt(j) != ';') {
                j++;
            }
            // found ';' and the distance is OK?
            if (j == len || j < i + 2 || j == i + 7) {
                // no
                i++;
                continue;
            }
            // A body starting with '#' is a numeric reference: "&#65;" parses in radix 10, and
            // "&#x41;" or "&#X41;" in radix 16.
            if (input.charAt(i) == '#') {
                // it is a numeric escape
                int k = i+1;
                int radix = 10;

                char firstChar = input.charAt(k);
                if (firstChar == 'x' || firstChar == 'X') {
                    k++;
                    radix = 16;
                }

                try {
                    int entityValue = Integer.parseInt(input.substring(k, j), radix);

                    if (writer == null) {
                        writer = new StringWriter(input.length());
                    }
                    // The literal text from st up to, but not including, the '&' is copied before
                    // the decoded character.
                    writer.append(input.substring(st, i - 1));

                    // Values above 0xFFFF are written as a surrogate pair of two chars; smaller
                    // values are written as one char.
                    if (entityValue > 0xFFFF) {
                        char[] chrs = Character.toChars(entityValue);
                        writer.write(chrs[0]);
                        writer.write(chrs[1]);
                    } else {
                        writer.write(entityValue);
                    }

                } catch (NumberFormatException ex) {
                    // A body that is not a number leaves the '&' as literal text and scanning
                    // continues from the next character.
                    i++;
                    continue;
                }
            } else {
                // it is a 'text' escape

                final CharSequence value = (CharSequence) HTML_ENTITY_TO_CHAR.get(input.substring(i, j));
                // Names are looked up case-sensitively, so "&Auml;" and "&auml;" give different
                // letters and an unknown name stays literal.
                if (value == null) {
                    i++;
                    continue;
                }

                if (writer == null) {
                    writer = new StringWriter(input.length());
                }
                writer.append(input.substring(st, i - 1));

                writer.append(value);
            }
            // skip escape
            st = j + 1;
            // Scanning restarts right after the ';', and the next search checks the character at
            // i-1, which is that ';'.
            i = st;
        }

        // When nothing was replaced the same input instance is returned; otherwise the text left
        // after the last entity is appended.
        if (writer != null) {
            writer.append(input.substring(st, len));
            return writer.toString();
        }
        return input;
    }

    /**
     * Maps each entity name to its character; it is filled by the static block below, which runs
     * after HTML_ENTITIES is set because static initializers run in source order.
     */
    public static final HashMap HTML_ENTITY_TO_CHAR = new HashMap();
    static {
        for (int i = 0; i < HTML_ENTITIES.length; i++) {
            HTML_ENTITY_TO_CHAR.put(HTML_ENTITIES[i][1].toString(), HTML_ENTITIES[i][0]);
        }
    }
    /**
     * Parses a JSON object string into nested Java maps and lists; null, empty or unparsable input
     * gives an empty HashMap, and a parse error is logged rather than thrown.
     */
    static public Map jsonToMap(final String json) {
        if (json == null || json.isEmpty()) {
            return new HashMap<>();
        }
        try {
            return jsonObjectToMap(new JSONObject(json));
        } catch (Exception e) {
            Log.e(TAG, "jsonToMap error: " + e.getMessage(), e);
        }
        return new HashMap<>();
    }
    /**
     * Converts recursively: nested objects become Maps and nested arrays become Lists, while other
     * values, including JSONObject.NULL, are kept as org.json returns them.
     */
    static public Map jsonObjectToMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = jsonObject.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = jsonObject.get(key);

            if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }
            else if (value instanceof JSONArray) {
                value = jsonToList((JSONArray) value);
            }

            map.put(key, value);
        }
        return map;
    }
    /**
     * Collects the elements of a JSON array string into a HashSet, dropping duplicates; nested
     * objects and arrays stay as JSONObject and JSONArray, and on a parse error the elements
     * collected so far are returned.
     */
    static public Set jsonToSet(final String json) {
        final Set set = new HashSet<>();
        if (json != null && !json.isEmpty()) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    set.add(array.get(i));
                }
            } catch (Exception e) {
                Log.e(TAG, "jsonToSet error: " + e.getMessage(), e);
            }
        }
        return set;
    }
    /**
     * Converts an array element by element in order, recursing into objects and arrays through
     * jsonObjectToMap and itself.
     */
    static public List jsonToList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for(int i = 0, size = array.length(); i < size; i++) {
            Object value = array.get(i);
            if(value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }
            else if(value instanceof JSONArray) {
                value = jsonToList((JSONArray) value);
            }
            list.add(value);
        }
        return list;
    }
    /**
     * Formats a byte count in powers of 1024 with at most one decimal place and grouping
     * separators; 500 gives "500", 1536 gives "1.5K", and zero or negative values give "0".
     */
    static public String formatFileSize(long sizeBytes) {
        if (sizeBytes <= 0) {
            return "0";
        }

        NumberFormat formatter = new DecimalFormat("#,##0.#");
        final String[] suffixes = new String[] {"", "K", "M", "G", "T"};
        // log base 1024 of the size, cut down to an integer, picks the suffix: 1536 gives 1.06,
        // then 1, then "K".
        int digitGroups = (int) (Math.log10(sizeBytes) / Math.log10(1024));
        return formatter.format(sizeBytes / Math.pow(1024, digitGroups)) + suffixes[digitGroups];
    }
    /**
     * Formats milliseconds as hours:minutes:seconds with at least two digits each, dropping the
     * millisecond remainder; 3723000 gives "01:02:03", and hours are not capped at 24.
     */
    static public String formatDuration(long timePlayed) {
        final long seconds = timePlayed/1000;
        return String.format(Locale.getDefault(),"%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
    /**
     * Calls the "translate" Firebase callable function with the text, the source language and the
     * target codes; Language entries are reduced to their code and other entries must be Strings.
     * It returns null when there are no targets or no functions instance; otherwise the Task
     * resolves to the returned Map, or to null when the call failed.
     */
    static public Task translateTexts(final FirebaseFunctions functions, final String value, final String fromLanguageCode, List toLanguageCodes/*Language or String*/) {
        List languageCodes = new ArrayList<>();
        for (Object language : toLanguageCodes) {
            languageCodes.add(language instanceof Language ? ((Language) language).getLanguageCode() : (String) language);
        }
        if (languageCodes.isEmpty() || functions == null) {
            return null;
        }
        final Map data = new HashMap();
        data.put("text", value);
        data.put("from", fromLanguageCode);
        data.put("to", languageCodes);

        return functions.getHttpsCallable("translate").call(data).continueWith(task ->
                task.isSuccessful() ? (Map) ((HttpsCallableResult) task.getResult()).getData() : null);
    }
    /**
     * Same as deserializeOrDefault with a null default.
     */
    static public Object deserialize(byte[] serializedObject) {
        return deserializeOrDefault(serializedObject, null);
    }
    /**
     * Reverses serializeObject by gunzipping and then reading one Java object; null input or any
     * read or class error gives def, and errors are logged.
     */
    static public Object deserializeOrDefault(byte[] serializedObject, Object def) {
        if (serializedObject == null) {
            return def;
        }
        try {
            try (ObjectInputStream is = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(serializedObject)))) {
                return is.readObject();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
        return def;
    }
    /**
     * Writes obj with Java serialization into a gzip stream in memory and returns the compressed
     * bytes; null input and any serialization failure give null.
     */
    static public byte[] serializeObject(final Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); GZIPOutputStream gzos = new GZIPOutputStream(bos)) {
                try (ObjectOutputStream out = new ObjectOutputStream(gzos)) {
                    out.writeObject(obj);
                }
                // The gzip trailer is written only on close, so the stream must be closed before
                // the buffer is read; the ObjectOutputStream close above has already done this,
                // and a second close does nothing.
                gzos.close();
                return bos.toByteArray();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to serialize object", e);
            return null;
        }
    }

    /**
     * A sheet with a text field for each hint. OK hands on the trimmed texts, and the sheet closes
     * once the answer is taken; Cancel, back and a tap outside run onCancel.
     */
    public static void askTexts(Activity activity, CharSequence title, String[] hints, Predicate<String[]> onAnswer, Runnable onCancel) {
        // The fields are the only children of this layout, added in hint order, so child i is the
        // field for hints[i] when the answers are read back.
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        for (String hint : hints) {
            EditText field = new EditText(activity);
            field.setHint(hint);
            fields.addView(field);
        }
        new BottomSheetBuilder(activity).setTitle(title).setCustomView(fields)
                .setOnCancelListener(dialog -> onCancel.run())
                .addButton(R.string.x, view -> onCancel.run())
                .addButton(R.string.ok, null, dialog -> {
                    // The texts are read when OK is tapped, not when the sheet is built.
                    String[] texts = new String[hints.length];
                    for (int i = 0; i < texts.length; i++)
                        texts[i] = ((TextView) fields.getChildAt(i)).getText().toString().trim();
                    // The predicate's result is returned to the sheet's button handler.
                    return onAnswer.test(texts);
                }).show();
    }

    /**
     * Shows the products as selectable cards, three per row, each with its price per unit and how
     * much cheaper or dearer that is than the first product; Purchase launches billing for a
     * selected card and is enabled only while a card is selected. When billing is not ready or the
     * list is empty, a message sheet is shown instead.
     */
    static public void showPurchaseDialog(final Activity activity, final BillingProvider billing, final List list, final BillingProvider.Callback purchaseUpdatedListener) {
        // The billing status message is shown when there is one; otherwise a generic unavailable
        // text is used.
        if (!billing.isReady() || list.isEmpty()) {
            final String billingError = billing.getStatusMessage();
            BottomSheetBuilder builder = new BottomSheetBuilder(activity).addMessage(!billingError.isEmpty() ? billingError : activity.getString(R.string.purchase_item_unavailable))
                    .addButton(R.string.ok)
                    .setTitle(R.string.app_title);
            builder.show();
            return;
        }

        final LinearLayout mainLayout = new LinearLayout(activity);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER);

        // Each card gets weight 1/max(n, 3), so with fewer than three products the cards do not
        // stretch to fill the row.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1/(float)Math.max(list.size(), 3));
        layoutParams.setMargins(20, 20, 20, 20);

        int currentQuantity = 1;
        try {
            // The quantity is the number after the last '_' in the product id, for example 10 for
            // an id ending in "_10"; when that fails to parse the quantity stays 1.
            currentQuantity = Integer.parseInt(((BillingProvider.Product) list.get(0)).getProductId().substring(((BillingProvider.Product) list.get(0)).getProductId().lastIndexOf("_") + 1));
        } catch (Exception e) {}
        // The first product's price per unit is the baseline every card is compared with.
        float pricePerQuantity = ((BillingProvider.Product) list.get(0)).getPrice()/currentQuantity;

        // Rows are filled with consecutive slices of three products; 7 products make rows of 3, 3
        // and 1.
        for (int i = 0; i < Math.ceil(list.size()/3.0); i++) {
            final LinearLayout coins = new LinearLayout(activity);
            for (BillingProvider.Product p : (List<BillingProvider.Product>) list.subList(3*i, Math.min(3*(i+1), list.size()))) {
                CardView cv = (CardView) activity.getLayoutInflater().inflate(R.layout.payment_gems, null);
                cv.setTag(p);
                cv.setCardBackgroundColor(ColorRole.BAR_AREA.color);
                // The inflated elevation is captured so deselected cards can be reset to it.
                final float elevation = cv.getCardElevation();

                int newQuantity = 1;
                try {
                    newQuantity = Integer.parseInt(p.getProductId().substring(p.getProductId().lastIndexOf("_") + 1));
                } catch (Exception e) {}
                ((TextView) cv.findViewById(R.id.title)).setText(p.getName());
                ((TextView) cv.findViewById(R.id.description)).setText(p.getDescription());
                ((TextView) cv.findViewById(R.id.quantity)).setText(p.getQuantityLabel());
                // With a baseline of 0.10 per unit, a product of 50 units at 4.00 gives ceil((1 -
                // 4/5) × 100) = 20, shown as 20% cheaper with a down arrow; a dearer product gives
                // a negative percentage and an up arrow, and 0 shows no line.
                int percentPricing = (int) Math.ceil((1.0 - p.getPrice()/(pricePerQuantity*newQuantity))*100.0);
                ((TextView) cv.findViewById(R.id.price)).setText(String.format("%s\n%s", activity.getString(R.string.item_each_price, p.getCurrencyCode(), p.getPrice()/(float)newQuantity), (percentPricing == 0) ? "" : activity.getString(R.string.item_percentage_cheaper, percentPricing, (percentPricing > 0) ? "\u2193" : "\u2191")));
                // Clicking resets every card in the same row, then selects the clicked card only
                // if it was not already selected, so a second click on a card deselects it.
                cv.setOnClickListener(view -> {
                    boolean prevSelected = cv.isSelected();
                    for (int i1 = 0; i1 < coins.getChildCount(); i1++) {
                        if (coins.getChildAt(i1) instanceof CardView) {
                            CardView child = (CardView) coins.getChildAt(i1);
                            child.setSelected(false);
                            child.setCardElevation(elevation);
                            child.setCardBackgroundColor(ColorRole.BAR_AREA.color);
                        }
                    }
                    if (!prevSelected) {
                        cv.setSelected(true);
                        cv.setCardElevation(elevation/2);
                        // The selected card is drawn with half the elevation and a tint made by
                        // subtracting 0x111100 from the packed bar color.
                        cv.setCardBackgroundColor(ColorRole.BAR_AREA.color-0x111100);
                    }
                });
                coins.addView(cv, layoutParams);
            }
            mainLayout.addView(coins, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        BottomSheetBuilder builder = new BottomSheetBuilder(activity)
                .setTitle(R.string.app_title)
                .setCustomView(mainLayout)
                .addButton(R.string.purchase_button, confirmButton -> {
                    // Walks every row and launches the purchase for a selected card, then stops
                    // scanning that row.
                    for (int i = 0; i < mainLayout.getChildCount(); i++) {
                        LinearLayout coins = (LinearLayout) mainLayout.getChildAt(i);
                        for (int j = 0; j < coins.getChildCount(); j++) {
                            //selected cardview
                            if (coins.getChildAt(j) instanceof CardView && coins.getChildAt(j).isSelected()) {
                                //purchase item
                                BillingProvider.Product productDetails = (BillingProvider.Product) coins.getChildAt(j).getTag();
                                billing.launchPurchase(activity, productDetails, purchaseUpdatedListener);
                                break;
                            }
                        }
                    }
                }, enabledCheck -> {
                    // Enables the purchase button only while some card in any row is selected.
                    for (int i = 0; i < mainLayout.getChildCount(); i++) {
                        LinearLayout coins = (LinearLayout) mainLayout.getChildAt(i);
                        for (int j = 0; j < coins.getChildCount(); j++) {
                            //selected cardview
                            if (coins.getChildAt(j) instanceof CardView && coins.getChildAt(j).isSelected()) {
                                return true;
                            }
                        }
                    }
                    return false;
                });
        builder.show();
    }
    /**
     * Resolves a resource name of the given type in the app's own package; the platform returns 0
     * when no such resource exists.
     */
    static public int getResourceId(final Context context, final String resourceName, String type) {
        return GriddlerUtils.getResourceIdentifier(context.getResources(), resourceName, type, context.getPackageName());
    }
    /**
     * Reads the stream to its end into memory and then closes it.
     */
    static public byte[] readStreamBytes(InputStream stream) throws IOException {
        byte[] file = ByteStreams.toByteArray(stream);
        stream.close();
        return file;
    }
    /**
     * Opens the content URI and reads all of its bytes; any failure, including a URI that cannot
     * be opened, is logged and returns null.
     */
    static public byte[] readUriBytes(ContentResolver resolver, Uri uri) {
        try {
            return readStreamBytes(resolver.openInputStream(uri));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }
    /**
     * Blurs the bitmap with RenderScript into a new bitmap of the same size and config, then
     * paints white specks over every pixel, each with a random alpha between 0 and noise × 255.
     * The input must suit RenderScript's U8_4 element, that is 8 bits per channel with four
     * channels.
     */
    static public Bitmap blurBitmap(final Context context, final Bitmap inputBitmap, float radius, float noise) {
        // Create an Intrinsic Blur Script using a Renderscript
        Bitmap bitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), inputBitmap.getConfig());
        // The input and output allocations both come from this RenderScript context.
        RenderScript renderScript = RenderScript.create(context);
        Allocation inputAllocation = Allocation.createFromBitmap(renderScript, inputBitmap);
        Allocation outputAllocation = Allocation.createFromBitmap(renderScript, bitmap);
        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

        // Set the radius of the blur: 0 < radius <= 25
        scriptIntrinsicBlur.setRadius(radius);
        scriptIntrinsicBlur.setInput(inputAllocation);
        scriptIntrinsicBlur.forEach(outputAllocation);
        // The blurred pixels are copied back into the bitmap before the context is destroyed,
        // because the allocations depend on it.
        outputAllocation.copyTo(bitmap);

        renderScript.destroy();

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        // Add noise to the blurred bitmap
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // noise is meant to lie between 0 and 1; with 0.1, each point gets an alpha
                // between 0 and about 25.
                paint.setColor(Color.argb((int) (RANDOM.nextFloat() * noise * 255), 255, 255, 255));
                canvas.drawPoint(x, y, paint);
            }
        }

        return bitmap;
    }
    /**
     * Shared random source for the blur noise.
     */
    static public final Random RANDOM = new Random();
    /**
     * Maps a puzzle id and image code to a PNG path in the images directory: code 1 is the
     * original import image, code 2 the cropped one, and any other code the plain id; for example
     * id 42 with code 2 gives "import_image_cropped_42.png".
     */
    static public File getImageFile(final long puzzleId, final int imageCode) {
        final File imageFile;
        switch (imageCode) {
            case 1: {
                imageFile = new File(AppConstants.imagesDir, String.format(Locale.ENGLISH, "import_image_original_%d.png", puzzleId));
            } break;
            case 2: {
                imageFile = new File(AppConstants.imagesDir, String.format(Locale.ENGLISH, "import_image_cropped_%d.png", puzzleId));
            } break;
            default: {
                imageFile = new File(AppConstants.imagesDir, puzzleId + ".png");
            } break;
        }
        return imageFile;
    }
    /**
     * Parent directories are created first so the file can be opened; the asset is then copied
     * over any existing file.
     */
    static public void copyAssetToFile(Context context, File file, String assetName) throws IOException {
        file.getParentFile().mkdirs();
        GriddlerUtils.copyStreamToFile(context.getAssets().open(assetName), file);
    }
    /**
     * Thin wrapper over Resources.getIdentifier, which returns 0 when nothing is found.
     */
    static public int getResourceIdentifier(Resources resources, String resourceName, String type, String packageName) {
        return resources.getIdentifier(resourceName, type, packageName);
    }
    /**
     * Renders the drawable at its intrinsic size into a new ARGB bitmap; the intrinsic width and
     * height must be positive, or createBitmap throws.
     */
    static public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
    // centers a smaller bitmap without scaling, otherwise scales to cover the target size and crops the center
    static public Bitmap scaleAndCrop(Matrix matrix, Bitmap bitmap, int width, int height, boolean scale) {
        int extraWidth = bitmap.getWidth() - width;
        int extraHeight = bitmap.getHeight() - height;
        // Without scaling, for example a 50×200 bitmap into 100×100: left is 0 and top is 50, so
        // the source is 50×100; offsetX is 25, so the strip is drawn at (25,0)–(75,100) over
        // transparent pixels.
        if (!scale && (extraWidth < 0 || extraHeight < 0)) {
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            // A bitmap larger than the target on one side is cropped from the center on that side,
            // and the smaller side stays its own size.
            int left = Math.max(0, extraWidth / 2);
            int top = Math.max(0, extraHeight / 2);
            Rect source = new Rect(left, top, Math.min(width, bitmap.getWidth()) + left,
                    Math.min(height, bitmap.getHeight()) + top);
            int offsetX = (width - source.width()) / 2;
            int offsetY = (height - source.height()) / 2;
            canvas.drawBitmap(bitmap, source, new Rect(offsetX, offsetY, width - offsetX, height - offsetY), null);
            return result;
        }
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        float targetWidth = width;
        float targetHeight = height;
        float scaleFactor;
        // A bitmap that is wider, relative to the target, is scaled to the target height, and
        // otherwise to the target width, so both sides end up at least the target size.
        if (bitmapWidth / bitmapHeight > targetWidth / targetHeight) {
            scaleFactor = targetHeight / bitmapHeight;
        } else {
            scaleFactor = targetWidth / bitmapWidth;
        }
        Matrix scaleMatrix;
        // Factors from 0.9 to 1.0 skip resampling and simply crop; the caller's matrix is changed
        // only when scaling is needed.
        if (!(scaleFactor < 0.9F) && !(scaleFactor > 1.0F)) {
            scaleMatrix = null;
        } else {
            matrix.setScale(scaleFactor, scaleFactor);
            scaleMatrix = matrix;
        }
        Bitmap scaled;
        if (scaleMatrix != null) {
            scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scaleMatrix, true);
        } else {
            scaled = bitmap;
        }
        // For 400×200 into 100×100 the factor is 0.5, the scaled size is 200×100, and the crop
        // starts at x 50, keeping the middle 100×100.
        int cropWidth = Math.max(0, scaled.getWidth() - width);
        int cropHeight = Math.max(0, scaled.getHeight() - height);
        Bitmap result = Bitmap.createBitmap(scaled, cropWidth / 2, cropHeight / 2, width, height);
        // Only an intermediate scaled copy is recycled; the caller's bitmap is never recycled
        // here.
        if (scaled != bitmap) {
            scaled.recycle();
        }
        return result;
    }
    /**
     * -1 is FrameLayout's unspecified gravity, so the child uses the default placement.
     */
    static public FrameLayout wrapWithScrollView(View childView, int backgroundColor) {
        return wrapWithScrollViewOriented(childView, -1, backgroundColor);
    }
    /**
     * Landscape gives vertical scrolling and portrait horizontal scrolling.
     */
    static public FrameLayout wrapWithScrollViewOriented(View childView, int gravity, int backgroundColor) {
        return wrapInScrollContainer(childView, childView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, gravity, backgroundColor);
    }
    /**
     * Moves childView into a new ScrollView or HorizontalScrollView with hidden scroll bars and
     * the given background color.
     */
    static public FrameLayout wrapInScrollContainer(View childView, boolean vertical, int gravity, int backgroundColor) {
        // A view can have only one parent, so it is detached first, or addView would throw.
        if (childView.getParent() != null) {
            ((ViewGroup) childView.getParent()).removeView(childView);
        }
        ViewGroup scrollView = vertical ? new ScrollView(childView.getContext()) : new HorizontalScrollView(childView.getContext());
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setBackgroundColor(backgroundColor);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayoutParams.gravity = gravity;
        scrollView.addView(childView, frameLayoutParams);
        // ScrollView and HorizontalScrollView both extend FrameLayout, so the cast always
        // succeeds.
        return (FrameLayout) scrollView;
    }
    /**
     * Distance between the first two pointers, or 0 while fewer than two are down.
     */
    static public float getPinchDistance(MotionEvent e) {
        return e.getPointerCount() < 2 ? 0
                : (float) Math.hypot(e.getX(0)-e.getX(1), e.getY(0)-e.getY(1));
    }
    /**
     * Sets enabled on every leaf view under parent, recursing through nested groups; the groups
     * themselves are never changed, and only leaves can be exempt, so listing a group in
     * exemptions does not protect its children.
     */
    static public void setEnabledRecursive(ViewGroup parent, boolean enabled, View... exemptions) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                setEnabledRecursive((ViewGroup)child, enabled, exemptions);
            } else {
                boolean exempt = false;
                if (exemptions != null) {
                    for (View exemption : exemptions) {
                        if (child == exemption) {
                            exempt = true;
                            break;
                        }
                    }
                }
                if (!exempt) {
                    child.setEnabled(enabled);
                }
            }
        }
    }
    /**
     * Title-cases the first character of the string and each character that follows a delimiter,
     * and leaves the other characters as they are; "hello wORLD" gives "Hello WORLD". A null
     * delimiter array means whitespace, and an empty array returns the string unchanged.
     */
    static public String capitalizeWordsDelimited(String str, final char[] delimiters) {
        int delimLen = (delimiters == null ? -1 : delimiters.length);
        if (str == null || str.isEmpty() || delimLen == 0) {
            return str;
        }
        int strLen = str.length();
        StringBuilder buffer = new StringBuilder(strLen);
        boolean capitalizeNext = true;
        for (int i = 0; i < strLen; i++) {
            char ch = str.charAt(i);
            if (isCharInSet(ch, delimiters)) {
                buffer.append(ch);
                capitalizeNext = true;
            } else if (capitalizeNext) {
                buffer.append(Character.toTitleCase(ch));
                capitalizeNext = false;
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }
    /**
     * Uses whitespace as the word delimiter.
     */
    static public String capitalizeWords(String str) {
        return capitalizeWordsDelimited(str, null);
    }
    /**
     * With a null set, any Character.isWhitespace character counts as a member.
     */
    static public boolean isCharInSet(char ch, final char[] chars) {
        if (chars == null) {
            return Character.isWhitespace(ch);
        }
        for (char ch2 : chars) {
            if (ch == ch2) {
                return true;
            }
        }
        return false;
    }
    /**
     * Sleeps up to msec in 100 ms steps while continuation allows; a negative msec waits only on
     * the continuation.
     */
    static public void sleepWhile(final long msec, Continuation continuation) {
        sleepLoop(msec, 100, continuation);
    }
    /**
     * Sleeps in steps of at least 10 ms, checking continuation before each one, until the total
     * reaches msec. For example, 250 ms with 100 ms steps sleeps 100, 100 and then 50. A negative
     * msec loops until continuation returns false, and a negative msec with no continuation
     * returns at once instead of blocking forever.
     */
    static public void sleepLoop(final long msec, final int timeBetweenIntervals, Continuation continuation) {
        if (continuation == null && msec < 0) {
            return;
        }
        int interval = Math.max(10, timeBetweenIntervals);
        // count grows by the full interval even when the last sleep was shorter, so the loop ends
        // once count reaches msec.
        for (int count = 0; (continuation == null || continuation.canContinue()) && (msec < 0 || count < msec); count += interval) {
            try {
                // Interruptions and other sleep exceptions are swallowed, and the loop carries on
                // with the next step.
                Thread.sleep(msec < 0 ? interval : (msec - count < 0 ? msec : Math.min(interval, msec - count)));
            } catch (Exception e) {}
        }
    }
    /**
     * Sleeps msec in 100 ms steps with no way to stop early.
     */
    static public void sleepMillis(long msec) {
        sleepWhile(msec, null);
    }
    /**
     * Repeats steps of timeBetweenIntervals until continuation returns false; with a null
     * continuation it returns at once.
     */
    static public void loopWithDelay(final int timeBetweenIntervals, Continuation continuation) {
        sleepLoop(-1, timeBetweenIntervals, continuation);
    }
    /**
     * Waits in 100 ms steps until continuation returns false.
     */
    static public void sleepForever(Continuation continuation) {
        sleepWhile(-1, continuation);
    }

    /**
     * Edges are inclusive, so rectangles that only touch along a side count as intersecting.
     */
    static public boolean rectsIntersect(final Rect rectA, final Rect rectB) {
        return rectA.left <= rectB.right && rectB.left <= rectA.right
                && rectA.top <= rectB.bottom && rectB.top <= rectA.bottom;
    }
    /**
     * Both ranges are inclusive and accept reversed edges, so points on the border count as
     * inside.
     */
    public static boolean isPointInRect(int x, int y, Rect rect) {
        return isInRange(x, rect.left, rect.right) && isInRange(y, rect.top, rect.bottom);
    }
    /**
     * Note the argument order: both x values come first, then both y values.
     */
    public static boolean isDistanceGreater(float x1, float x2, float y1, float y2, float maxDistance) {
        return Math.hypot(x1-x2, y1-y2) > maxDistance;
    }
    /**
     * A null lastOpenTime counts as time 0, so it is treated as expired for any realistic
     * expiration.
     */
    public static boolean isExpired(Long lastOpenTime, long expiration) {
        return System.currentTimeMillis()-(lastOpenTime == null ? 0 : lastOpenTime) > expiration;
    }
    /**
     * Accepts a DocumentFile or a File and checks for the 16-byte SQLite header; any other object
     * type fails the cast, which is caught and gives false, as do unreadable files.
     */
    public static boolean isSqliteFile(Context context, Object object) {
        try {
            InputStream is = null;
            if (object instanceof DocumentFile) {
                is = context.getContentResolver().openInputStream(((DocumentFile) object).getUri());
            } else {
                is = new FileInputStream((File) object);
            }
            try (InputStream stream = is) {
                //check file signature
                byte[] first16Bytes = new byte[16];
                stream.read(first16Bytes);
                // The header is "SQLite format 3" followed by a NUL byte, 16 bytes in all.
                if (Arrays.equals(first16Bytes, "SQLite format 3\0".getBytes())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return false;
    }
    /**
     * Returns the Activity behind the context, or null when there is none.
     */
    public static Activity getActivity(Context context) {
        return findActivity(context, Activity.class);
    }
    /**
     * Follows the chain of getBaseContext calls through ContextWrapper layers until it finds an
     * instance of activityClass; an Activity is itself a ContextWrapper, so it is tested before
     * being unwrapped. Reaching a context that is not a wrapper returns null.
     */
    public static Activity findActivity(final Context context, Class activityClass) {
        Context localContext = context;
        while (localContext instanceof ContextWrapper) {
            if (activityClass.isInstance(localContext)) {
                return (Activity) activityClass.cast(localContext);
            }
            localContext = ((ContextWrapper)localContext).getBaseContext();
        }
        return null;
    }
}
