/*
 * Checks the program's resource bundles against the code that reads them. Keys and their fill
 * operations come from resource-keys.txt, and assertFills replays those operations through
 * ParamString to prove every placeholder gets filled. The tests cover command names, mnemonics,
 * accelerators and help pages, the cell-reference notation bundles, and the message keys of each
 * default solver, grouped by class prefix. The last test opens each named help page in HelpFrame
 * on the event thread and then disposes of the shared frame.
 */
package welvavex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;

class ResourcesTest {

    /**
     * A placeholder is an underscore followed by one or more runs of capitals or digits, each
     * closed by an underscore. So "_IDX_" and "_A_B_" each match as one token, while "_idx_" does
     * not match.
     */
    static final Pattern TOKEN = Pattern.compile("_(?:[A-Z0-9]+_)+");

    /** Key -> the replacements of its call site, in code order ("F_X_" replaceFirst, "A_X_" replaceAll). */
    static Map<String, List<String>> codeKeys() throws Exception {
        Map<String, List<String>> map = new LinkedHashMap<>();
        // The file is looked up relative to this class's package, welvavex.
        try (InputStream in = ResourcesTest.class.getResourceAsStream("resource-keys.txt")) {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                if (line.startsWith("#")) continue;
                // The first word of a line is the key and the remaining words are its operations,
                // in order. For example, "CellLabel F_ROW_ F_COLUMN_" maps CellLabel to [F_ROW_,
                // F_COLUMN_]. A repeated key takes the later line's operations but keeps its first
                // position in the map.
                List<String> parts = new ArrayList<>(Arrays.asList(line.trim().split(" ")));
                map.put(parts.remove(0), parts);
            }
        }
        return map;
    }

    /**
     * Fills text the way its code does, through ParamString, and checks every placeholder of the
     * text gets filled and none is damaged by another one's replacement.
     */
    static void assertFills(String key, String text, List<String> ops) {
        Set<String> filled = new HashSet<>();
        ParamString ps = new ParamString().append(text);
        for (String op : ops) {
            // Drops the operation letter to get the placeholder, so "A_IDX_" gives "_IDX_".
            String p = op.substring(1);
            filled.add(p);
            // "#" contains no underscore, so a filled spot can never form a new token that a later
            // operation or the final check would match.
            if (op.charAt(0) == 'A') ps.replaceAll(p, "#"); else ps.replaceFirst(p, "#");
        }
        // The expected text replaces every occurrence of each named token. A replaceFirst on a
        // token that appears twice therefore mismatches, and so does a shorter token that cuts
        // into a longer one, such as "_A_" inside "_A_B_". For example, "r_ROW_c_COLUMN_" with
        // [F_ROW_, F_COLUMN_] gives "r#c#".
        String expected = TOKEN.matcher(text).replaceAll(m -> filled.contains(m.group()) ? "#" : m.group());
        assertEquals(expected, ps.toString(), key + "=" + text);
        assertFalse(TOKEN.matcher(ps.toString()).find(), key + " keeps a placeholder its code never fills: " + text);
    }

    /**
     * Loaded once in the default locale and shared by all the tests.
     */
    static final ResourceBundle RB = ResourceBundle.getBundle("welvavex.WelvaVex");

    @Test
    void everyKeyTheCodeReadsResolvesAndGetsFilled() throws Exception {
        for (Map.Entry<String, List<String>> e : codeKeys().entrySet())
            assertFills(e.getKey(), RB.getString(e.getKey()), e.getValue());
    }

    @Test
    void eachNotationHasANameAndACellRefBundle() {
        // Each notation needs a display name in the main bundle and its own bundle
        // welvavex.<name>. getString throws MissingResourceException for either if it is absent.
        for (String n : DocFrame.CellRefNotations) {
            assertFalse(RB.getString(n).isEmpty());
            ResourceBundle nb = ResourceBundle.getBundle("welvavex." + n);
            assertFills(n + ".CellLabel", nb.getString("CellLabel"), List.of("F_ROW_", "F_COLUMN_"));
            assertFills(n + ".subgridLabel", nb.getString("subgridLabel"), List.of("F_IDX_"));
            // one character per coordinate: repeated letters would give two rows the same name
            for (String k : new String[] {"CellRows", "CellColumns"}) {
                String s = nb.getString(k);
                // The length equals the distinct count only when no character repeats.
                assertEquals(s.length(), s.chars().distinct().count(), n + "." + k);
            }
        }
        // the chain DocFrame reads labels through: coordinates from the notation, labels from WelvaVex
        ResourceBundle chained = new MyResourceBundle(ResourceBundle.getBundle("welvavex.A1"), RB);
        assertEquals("ABCDEFGHI", chained.getString("CellColumns").substring(0, 9));
        assertEquals("r_IDX_", chained.getString("rowsLabel"));
    }

    @Test
    void appCommandsAndKeyGlyphsParse() throws Exception {
        // Each command id is combined with the suffixes Name, MnemonicKey, AcceleratorKey and
        // HelpPage to form its keys.
        for (String cmd : new String[] {WelvaVex.CMD_NEW_WINDOW, WelvaVex.CMD_CLOSE_WINDOW, WelvaVex.CMD_EXIT,
                WelvaVex.CMD_PREFERENCES, WelvaVex.CMD_ABOUT, WelvaVex.CMD_HELP, WelvaVex.CMD_VISIT_WEB_SITE,
                WelvaVex.CMD_MINIMIZE_WINDOW, WelvaVex.CMD_ZOOM_WINDOW, WelvaVex.CMD_BRING_ALL_TO_FRONT}) {
            assertFalse(RB.getString(cmd + "Name").isEmpty(), cmd);
            assertNotNull(Utils.stringToKey(RB.getString(cmd + "MnemonicKey")), cmd);
            String acc = RB.getString(cmd + "AcceleratorKey");
            // An empty accelerator means the command has none. Otherwise KeyStroke.getKeyStroke
            // returns null for text it cannot parse.
            if (!acc.isEmpty()) assertNotNull(KeyStroke.getKeyStroke(acc), cmd);
            String page = RB.getString(cmd + "HelpPage");
            // The anchor is cut before the lookup, so "optionsMenu.html#prefs_keys" checks
            // help/optionsMenu.html beside HelpFrame.
            if (!page.isEmpty()) assertNotNull(HelpFrame.class.getResource("help/" + page.replaceFirst("#.*", "")), cmd);
        }
        ResourceBundle glyphs = ResourceBundle.getBundle("welvavex.KeyGlyphs");
        // getField throws NoSuchFieldException when a glyph key is not the name of a VK_ constant,
        // and that fails the test.
        for (String k : glyphs.keySet()) KeyEvent.class.getField("VK_" + k);
    }

    /** Solver class -> prefixes of the resource keys its code reads. */
    static final String SOLVER_KEYS = "FullHouseSolver:FullHouse LastDigitSolver:LastDigit "
        + "NakedSingleSolver:NakedSingle HiddenSingleSolver:HiddenSingle,ComplexHiddenSingle "
        + "InniesOutiesSolver:InniesOuties,InniesS,OutiesS SplitCagesSolver:SplitCages UniqueCombSolver:UniqueComb,UniqueOrderedComb "
        + "NakedSubSetSolver:NakedSubSet HiddenSubSetSolver:HiddenSubSet,GeneralHiddenSubSet SameSetSolver:LOLSync "
        + "TwinNonetsSolver:TwinNonets LOLSolver:LOLSolver,LOLUp,LOLC LessThanSolver:LessThan "
        + "NonConsecutiveSolver:NonConsecutive,ConsecutiveBig IntersectionSolver:Intersection,ComplexIntersection "
        + "LockedNonConsSolver:LockedNonCons ExtraGroupSolver:ExtraGroup OddCombinationsSolver:OddCombinations "
        + "MustIncludeSolver:MustInclude OutiesMinusInniesSolver:OutiesMinusInnies KillerNakedSubSetSolver:KillerNakedSubSet "
        + "ComplexHiddenSubSetSolver:ComplexHiddenSubSet ConflictingCombinationSolver:ConflictingCombination "
        + "FishyCycleSolver:FishyCycle PointingCellsSolver:PointingCells LockedCagesSolver:LockedCages "
        + "RemotePairSolver:RemotePair GeneralNakedSubSetSolver:GeneralNakedSubSet SkyscraperSolver:Skyscraper "
        + "TwoStringKiteSolver:TwoStringKite FinnedFishSolver:FinnedFish GeneralFishyCycleSolver:GeneralizedFishyCycle,FishyCycleS "
        + "TurbotFishSolver:TurbotFish EmptyRectSolver:EmptyRect XYWingSolver:XYWing XYZWingSolver:XYZWing YWingSolver:YWing "
        + "UniqueRectSolver:UniqueRect,HiddenUniqueRect BUG1Solver:BUG1 GroupedFishyCycleSolver:GroupedFishyCycle,FishyCycleS "
        + "GroupedTurbotFishSolver:GroupedTurbotFish SueDeCoqSolver:SueDeCoq "
        + "XYChainSolver:XYChain,XYLoop,X-XY,GroupedXY,KillerXY,NumStrong ALS_XZSolver:ALS_XZ OverlapsSolver:Overlaps "
        + "CageGroupingSolver:CageGrouping";

    @Test
    void eachDefaultSolverHasItsNameAndMessages() throws Exception {
        Map<String, String[]> prefixes = new HashMap<>();
        // Each entry "Class:P1,P2" maps the simple class name to its prefixes. For example,
        // HiddenSingleSolver maps to [HiddenSingle, ComplexHiddenSingle].
        for (String e : SOLVER_KEYS.split(" ")) prefixes.put(e.split(":")[0], e.split(":")[1].split(","));
        Map<String, List<String>> keys = codeKeys();
        for (AbstractSolver s : AbstractSolver.getDefaultSolverList()) {
            String cls = s.getClass().getSimpleName();
            String name = s.getName();
            // The name must be non-empty and must contain no placeholder left unfilled.
            assertFalse(name.isEmpty() || TOKEN.matcher(name).find(), cls + " name: " + name);
            String[] pfx = prefixes.get(cls);
            assertNotNull(pfx, cls + " has no entry in SOLVER_KEYS");
            int n = 0;
            for (Map.Entry<String, List<String>> e : keys.entrySet()) {
                for (String p : pfx) {
                    // The break makes a key count once even when several of the class's prefixes
                    // match it.
                    if (e.getKey().startsWith(p)) {
                        assertFills(cls + ": " + e.getKey(), RB.getString(e.getKey()), e.getValue());
                        n++;
                        break;
                    }
                }
            }
            // Each solver must match at least two keys, for example its name and a message.
            assertTrue(n >= 2, cls + " reads " + n + " keys");
        }
    }

    static final String HELP_PAGES = "designMenu.html#new_grid designMenu.html#new_cage "
        + "optionsMenu.html#preferences optionsMenu.html#prefs_general optionsMenu.html#prefs_appearance "
        + "optionsMenu.html#prefs_keys optionsMenu.html#prefs_generator solvers.html killerAdvancedSolvers.html "
        + "simpleTechniques.html#intersections killerSolvers.html#intersections killerSolvers.html#forced_cages "
        + "killerIOSolvers.html#innies jigsawTechniques.html#lol chainsTechniques.html#xy_chain "
        + "chainsTechniques.html#xy_x_chain chainsTechniques.html#grouped_xy_chain killerAdvancedSolvers.html#complex_xy_chain";

    static boolean showOnEdt(String page) throws Exception {
        boolean[] shown = new boolean[1];
        // showPage runs on the event thread. The one-element array carries its boolean result out
        // of the lambda.
        SwingUtilities.invokeAndWait(() -> shown[0] = HelpFrame.showPage(page));
        return shown[0];
    }

    @Test
    void helpFrameShowsEveryPageTheCodeNames() throws Exception {
        List<String> pages = new ArrayList<>(Arrays.asList(HELP_PAGES.split(" ")));
        // Each default solver's own help page is checked as well.
        for (AbstractSolver s : AbstractSolver.getDefaultSolverList()) pages.add(s.getHelpPage());
        for (String page : pages) {
            assertTrue(showOnEdt(page), page);
            URL shown = HelpFrame.sFrame.mPane.getPage();
            // The anchor is part of the shown URL, so "solvers.html" must end the URL exactly.
            assertTrue(shown.toString().endsWith("help/" + page), page + " shows " + shown);
            int hash = page.indexOf('#');
            if (hash >= 0) {
                try (InputStream in = shown.openStream()) {
                    String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    // The anchor must name a target in the page, as name="xy_chain" does for
                    // chainsTechniques.html#xy_chain.
                    assertTrue(html.contains("name=\"" + page.substring(hash + 1) + "\""), page);
                }
            }
        }
        // A null page falls back to help/index.html and still reports success.
        assertTrue(showOnEdt(null));
        assertTrue(HelpFrame.sFrame.mPane.getPage().toString().endsWith("help/index.html"));
        assertTrue(HelpFrame.sFrame.isVisible());
        // dialogs' Help buttons open it over their modal dialog, which must not block it
        assertEquals(java.awt.Dialog.ModalExclusionType.APPLICATION_EXCLUDE, HelpFrame.sFrame.getModalExclusionType());
        // A page with no resource behind it makes showPage return false.
        assertFalse(showOnEdt("noSuchPage.html#x"));
        // a link between pages, as the index's links are followed
        SwingUtilities.invokeAndWait(() -> {
            JEditorPane pane = HelpFrame.sFrame.mPane;
            URL wings = HelpFrame.class.getResource("help/wingsTechniques.html");
            // The assertion runs in the same event-thread task, so the pane's hyperlink listener
            // must change the page before the call returns.
            pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, wings));
            assertEquals(wings, pane.getPage());
        });
        // The shared frame is disposed on the event thread, where it was shown.
        SwingUtilities.invokeAndWait(() -> HelpFrame.sFrame.dispose());
    }
}
