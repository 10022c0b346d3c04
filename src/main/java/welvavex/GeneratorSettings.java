package welvavex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The settings of one generator difficulty, stored as XML:
 * <pre>
 * &lt;generator-settings name="Easy" min-guesses="0" max-guesses="0" min-givens="20" max-givens="35"
 *     min-bottleneck-singles="1" should-not-solve="true" unavoidable-rect="true"&gt;
 *   &lt;solvers version="1.1"&gt; ... as AbstractSolver.writeSolverList writes it ... &lt;/solvers&gt;
 *   &lt;solvers-set name="..." generate-min="1" generate-max="3"&gt;
 *     &lt;solvers version="1.1"&gt; ... the members ... &lt;/solvers&gt;
 *   &lt;/solvers-set&gt;
 * &lt;/generator-settings&gt;
 * </pre>
 * A missing attribute keeps the field's default: no name, -1 (unset) for the ranges, 0, false.
 */
public class GeneratorSettings {
    /** null: the difficulty is named after its file. */
    public String displayName;
    public int minGuesses = -1;
    public int maxGuesses = -1;
    /** Percents of the cell count, negative = unset. */
    public int minGivens = -1;
    public int maxGivens = -1;
    /** 0..10; above 0 forbids guessing. */
    public int minBottleneckSingles;
    /** When set, the solvers must fail to solve the generated grid. */
    public boolean shouldNotSolve;
    public boolean unavoidableRect;
    public AbstractSolver[] solvers;
    /** Of SolversSet, whose members are instances of solvers. */
    public ArrayList solversSets;

    /** Solvers whose solves are counted together against one min/max. */
    public static class SolversSet {
        public String displayName;
        public int _generateMin = 0;
        public int _generateMax = Integer.MAX_VALUE;
        /** Of AbstractSolver. */
        public ArrayList solvers = new ArrayList();

        public int numberOfSolve() {
            int n = 0;
            for (int i = solvers.size(); --i >= 0;)
                n += ((AbstractSolver)solvers.get(i))._numSolve;
            return n;
        }

        public boolean usedTooManyTimes() {
            return numberOfSolve() > _generateMax;
        }
    }

    public void setSolvers(AbstractSolver[] solvers) {
        this.solvers = solvers;
    }

    /**
     * The members of the sets are replaced by the equal solvers of the list, since the generator
     * counts solves on the list's instances only. A member without an equal in the list stays.
     */
    public void setSolversSets(ArrayList sets) {
        solversSets = sets;
        if (sets == null || solvers == null)
            return;
        for (Iterator it = sets.iterator(); it.hasNext();) {
            ArrayList members = ((SolversSet)it.next()).solvers;
            for (int i = members.size(); --i >= 0;) {
                Object member = members.get(i);
                for (int j = 0; j < solvers.length; j++) {
                    if (solvers[j].equals(member)) {
                        members.set(i, solvers[j]);
                        break;
                    }
                }
            }
        }
    }

    /**
     * @return the settings read from url, or null when it cannot be read.
     */
    public static GeneratorSettings getSettings(URL url) {
        InputStream is = null;
        try {
            is = url.openStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setIgnoringComments(true);
            Element root = dbf.newDocumentBuilder().parse(is).getDocumentElement();
            if (!root.getTagName().equalsIgnoreCase("generator-settings"))
                throw new IllegalArgumentException("Expected <generator-settings> got <" + root.getTagName() + ">");
            GeneratorSettings settings = new GeneratorSettings();
            if (root.hasAttribute("name"))
                settings.displayName = root.getAttribute("name");
            settings.minGuesses = intAttr(root, "min-guesses", -1);
            settings.maxGuesses = intAttr(root, "max-guesses", -1);
            settings.minGivens = intAttr(root, "min-givens", -1);
            settings.maxGivens = intAttr(root, "max-givens", -1);
            settings.minBottleneckSingles = intAttr(root, "min-bottleneck-singles", 0);
            settings.shouldNotSolve = "true".equalsIgnoreCase(root.getAttribute("should-not-solve"));
            settings.unavoidableRect = "true".equalsIgnoreCase(root.getAttribute("unavoidable-rect"));
            ArrayList sets = new ArrayList();
            for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                if (child.getNodeName().equalsIgnoreCase("solvers")) {
                    settings.solvers = readSolvers(child);
                } else if (child.getNodeName().equalsIgnoreCase("solvers-set")) {
                    Element e = (Element)child;
                    SolversSet set = new SolversSet();
                    if (e.hasAttribute("name"))
                        set.displayName = e.getAttribute("name");
                    set._generateMin = intAttr(e, "generate-min", 0);
                    set._generateMax = intAttr(e, "generate-max", Integer.MAX_VALUE);
                    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equalsIgnoreCase("solvers")) {
                            AbstractSolver[] members = readSolvers(n);
                            for (int i = 0; i < members.length; i++)
                                set.solvers.add(members[i]);
                        }
                    }
                    sets.add(set);
                }
            }
            settings.setSolversSets(sets);
            return settings;
        } catch (Exception e) {
            System.err.println("GeneratorSettings.getSettings " + url + ": " + e);
            return null;
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException e) {
                System.err.println("GeneratorSettings.getSettings: Unable to close " + url + '\n' + e);
            }
        }
    }

    /** readSolverList logs and returns null on a bad list; that makes the whole file unreadable. */
    private static AbstractSolver[] readSolvers(Node node) {
        AbstractSolver[] list = AbstractSolver.readSolverList(node);
        if (list == null)
            throw new IllegalArgumentException("bad <solvers> list");
        return list;
    }

    private static int intAttr(Element e, String name, int defaultValue) {
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name).trim()) : defaultValue;
    }

    /**
     * Writes these settings to file as UTF-8; a failed write throws an unchecked exception.
     */
    public void saveTo(File file) {
        String NL = Utils.getSystemProperty("line.separator");
        if (NL == null) NL = "\n";
        StringBuffer buf = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(NL);
        buf.append("<generator-settings");
        if (displayName != null)
            buf.append(" name=\"").append(escape(displayName)).append('"');
        // Unset values (negative ranges, zero, false) are left out, as getSettings defaults them.
        appendAttr(buf, "min-guesses", minGuesses);
        appendAttr(buf, "max-guesses", maxGuesses);
        appendAttr(buf, "min-givens", minGivens);
        appendAttr(buf, "max-givens", maxGivens);
        if (minBottleneckSingles > 0)
            buf.append(" min-bottleneck-singles=\"").append(minBottleneckSingles).append('"');
        if (shouldNotSolve)
            buf.append(" should-not-solve=\"true\"");
        if (unavoidableRect)
            buf.append(" unavoidable-rect=\"true\"");
        buf.append('>').append(NL);
        if (solvers != null)
            AbstractSolver.writeSolverList(solvers, buf);
        if (solversSets != null) {
            for (Iterator it = solversSets.iterator(); it.hasNext();) {
                SolversSet set = (SolversSet)it.next();
                buf.append("<solvers-set");
                if (set.displayName != null)
                    buf.append(" name=\"").append(escape(set.displayName)).append('"');
                if (set._generateMin > 0)
                    buf.append(" generate-min=\"").append(set._generateMin).append('"');
                if (set._generateMax < Integer.MAX_VALUE)
                    buf.append(" generate-max=\"").append(set._generateMax).append('"');
                buf.append('>').append(NL);
                AbstractSolver.writeSolverList((AbstractSolver[])set.solvers.toArray(new AbstractSolver[set.solvers.size()]), buf);
                buf.append("</solvers-set>").append(NL);
            }
        }
        buf.append("</generator-settings>").append(NL);
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            os.write(buf.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (os != null) try {
                os.close();
            } catch (IOException e) {
                System.err.println("GeneratorSettings.saveTo: Unable to close " + file + '\n' + e);
            }
        }
    }

    private static void appendAttr(StringBuffer buf, String name, int value) {
        if (value >= 0)
            buf.append(' ').append(name).append("=\"").append(value).append('"');
    }

    /** Names are user text inside attribute values. */
    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
