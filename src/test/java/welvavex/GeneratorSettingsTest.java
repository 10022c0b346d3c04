package welvavex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneratorSettingsTest {

    static final String[] BUILT_INS = {
        "GeneratorSuperEasy", "GeneratorVeryEasy", "GeneratorEasy", "GeneratorMedium",
        "GeneratorHard", "GeneratorVeryHard", "GeneratorInsane",
    };

    @Test
    void builtInDifficultiesLoadWithTheirSolvers() {
        AbstractSolver[] defaults = AbstractSolver.getDefaultSolverList();
        int lastMaxGuesses = -1;
        int lastSingles = Integer.MAX_VALUE;
        for (String name : BUILT_INS) {
            GeneratorSettings settings = GeneratorSettings.getSettings(AbstractSolver.class.getResource(name + ".xml"));
            assertNotNull(settings, name);
            assertNotNull(settings.displayName, name);
            assertArrayEquals(defaults, settings.solvers, name);
            // harder levels allow more guesses and ask for fewer singles
            assertTrue(settings.maxGuesses >= lastMaxGuesses, name);
            assertTrue(settings.minBottleneckSingles <= lastSingles, name);
            lastMaxGuesses = settings.maxGuesses;
            lastSingles = settings.minBottleneckSingles;
        }
        assertTrue(lastMaxGuesses > 0);
    }

    @Test
    void saveToThenGetSettingsGivesTheSameSettings(@TempDir Path dir) throws Exception {
        AbstractSolver[] defaults = AbstractSolver.getDefaultSolverList();
        GeneratorSettings settings = new GeneratorSettings();
        settings.displayName = "Mine & \"yours\" <x>";
        settings.minGuesses = 1;
        settings.maxGuesses = 4;
        settings.minGivens = 20;
        settings.maxGivens = 35;
        settings.minBottleneckSingles = 0;
        settings.shouldNotSolve = true;
        settings.unavoidableRect = true;
        settings.setSolvers(new AbstractSolver[] {
            (AbstractSolver)defaults[0].clone(), (AbstractSolver)defaults[1].clone(), (AbstractSolver)defaults[3].clone() });
        GeneratorSettings.SolversSet set = new GeneratorSettings.SolversSet();
        set.displayName = "singles";
        set._generateMin = 2;
        set._generateMax = 9;
        // equal clones, as the Generator pane hands them over
        set.solvers.add(defaults[3].clone());
        set.solvers.add(defaults[1].clone());
        ArrayList sets = new ArrayList();
        sets.add(set);
        settings.setSolversSets(sets);
        assertSame(settings.solvers[2], set.solvers.get(0));

        File file = dir.resolve("mine.xml").toFile();
        settings.saveTo(file);
        GeneratorSettings read = GeneratorSettings.getSettings(file.toURI().toURL());

        assertNotNull(read);
        assertEquals(settings.displayName, read.displayName);
        assertEquals(1, read.minGuesses);
        assertEquals(4, read.maxGuesses);
        assertEquals(20, read.minGivens);
        assertEquals(35, read.maxGivens);
        assertEquals(0, read.minBottleneckSingles);
        assertTrue(read.shouldNotSolve);
        assertTrue(read.unavoidableRect);
        assertArrayEquals(settings.solvers, read.solvers);
        assertEquals(1, read.solversSets.size());
        GeneratorSettings.SolversSet readSet = (GeneratorSettings.SolversSet)read.solversSets.get(0);
        assertEquals("singles", readSet.displayName);
        assertEquals(2, readSet._generateMin);
        assertEquals(9, readSet._generateMax);
        // members are the list's own instances, so the generator's solve counts reach the set
        assertSame(read.solvers[2], readSet.solvers.get(0));
        assertSame(read.solvers[1], readSet.solvers.get(1));
        read.solvers[1]._numSolve = 4;
        read.solvers[2]._numSolve = 6;
        assertEquals(10, readSet.numberOfSolve());
        assertTrue(readSet.usedTooManyTimes());
    }

    @Test
    void unreadableSettingsGiveNull(@TempDir Path dir) throws Exception {
        Path notSettings = dir.resolve("solvers.xml");
        Files.writeString(notSettings, "<?xml version=\"1.0\"?><solvers version=\"1.1\"></solvers>");
        assertNull(GeneratorSettings.getSettings(notSettings.toUri().toURL()));
        Path broken = dir.resolve("broken.xml");
        Files.writeString(broken, "<generator-settings max-guesses=\"many\"></generator-settings>");
        assertNull(GeneratorSettings.getSettings(broken.toUri().toURL()));
        assertNull(GeneratorSettings.getSettings(dir.resolve("missing.xml").toUri().toURL()));
    }

    /** The program's start-up (statics, first window), then a window on grid. */
    static DocFrame frameFor(GridModel grid) throws Exception {
        if (DocFrame.getDocFrames().length == 0)
            EventQueue.invokeAndWait(WelvaVex::new);
        DocFrame doc = DocFrame.getDocFrames()[0];
        EventQueue.invokeAndWait(() -> doc.setGrid(grid));
        return doc;
    }

    @Test
    void noGuessDifficultyGeneratesAPuzzleItsSolversSolve() throws Exception {
        URL url = AbstractSolver.class.getResource("GeneratorEasy.xml");
        GridModel grid = new GridModel(9);
        grid.makeRectangularBlocks(3, 3);
        DocFrame doc = frameFor(grid);
        Prefs.put("generator-settings", url);
        try {
            DLXGenerator generator = new DLXGenerator(grid, false);
            generator.run();
            assertTrue(generator.verified);
        } finally {
            Prefs.remove("generator-settings");
        }
        assertTrue(grid.numGivens() > 0);
        assertFalse(grid.isSolved());

        AbstractSolver[] solvers = GeneratorSettings.getSettings(url).solvers;
        for (AbstractSolver solver : solvers)
            solver._doc = doc;
        // the solvers in order, restarting from the first after each deduction
        boolean moved = true;
        while (moved && !grid.isSolved()) {
            moved = false;
            for (AbstractSolver solver : solvers) {
                if (solver.isActive() && solver.deduce()) {
                    moved = true;
                    break;
                }
            }
        }
        assertTrue(grid.isSolved());
    }
}
