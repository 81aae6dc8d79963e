import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs, through VolibotRunner.main and the window it opens, run in target/work under stubs/windows,
 * with stubs/bot.exe as the bot.
 */
public class VolibotRunnerIT {
    private static final String EXE = "RitoBot_VolibotRunner.exe";
    private static final long TICK_MILLIS = 5000;

    private static JFrame frame;
    private static JButton button;
    private static JLabel status;
    private static boolean on;

    @BeforeClass
    public static void openWindow() {
        VolibotRunner.main(new String[0]);
        frame = (JFrame) Frame.getFrames()[0];
        Container panel = (Container) frame.getContentPane().getComponent(0);
        button = (JButton) panel.getComponent(0);
        status = (JLabel) panel.getComponent(1);
    }

    @Before
    public void removeExe() throws Exception {
        Files.deleteIfExists(Paths.get(EXE));
    }

    @After
    public void toggleOffAndEndBots() throws Exception {
        if (on) {
            toggle();
        }
        endBots();
    }

    @Test
    public void startOpensTheWindowTitledWithTheRunnerName() {
        assertEquals("VolibotRunner", frame.getTitle());
        assertEquals("Start Volibot", button.getText());
    }

    @Test
    public void missingExeIsReportedAndNothingStarted() throws Exception {
        toggle();
        waitFor(() -> status.getText().startsWith(EXE));
        assertEquals(EXE + " does not exist, check that VolibotRunner is in the same folder with " + EXE,
                status.getText());
        assertEquals(0, runningCopies().size());
    }

    @Test
    public void startTheBotLaunchesTheExe() throws Exception {
        startBot();
        assertEquals("Stop Volibot", button.getText());
        assertEquals("Volibot working", status.getText());
    }

    @Test
    public void keepAliveRestartsAnEndedExeAndNeverStartsASecond() throws Exception {
        String first = startBot();
        endBots();
        waitFor(() -> {
            List<String> rows = runningCopies();
            return rows.size() == 1 && !rows.contains(first);
        });
        List<String> second = runningCopies();
        Thread.sleep(TICK_MILLIS + 1000);
        assertEquals(second, runningCopies());
    }

    @Test
    public void stopEndsTheExeAndStartsItNoMore() throws Exception {
        Process console = new ProcessBuilder("bash", "-c", "exec -a cmd.exe sleep 60").start();
        startBot();
        toggle();
        assertEquals("Volibot closed", status.getText());
        assertEquals("Start Volibot", button.getText());
        waitFor(() -> runningCopies().isEmpty());
        Thread.sleep(TICK_MILLIS + 1000);
        assertEquals(0, runningCopies().size());
        assertTrue("an unrelated cmd.exe was ended", console.isAlive());
        console.destroy();
    }

    /** Puts the bot in the working folder, toggles on and returns its task list row once it runs. */
    private static String startBot() throws Exception {
        Files.copy(Paths.get("../../stubs/bot.exe"), Paths.get(EXE), StandardCopyOption.COPY_ATTRIBUTES);
        toggle();
        waitFor(() -> runningCopies().size() == 1 && status.getText().equals("Volibot working"));
        return runningCopies().get(0);
    }

    /** Ends every running copy of the exe from outside the program. */
    private static void endBots() throws Exception {
        new ProcessBuilder("taskkill", "/F", "/IM", EXE).start().waitFor();
    }

    private static void toggle() throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
        on = !on;
    }

    /** The exe's rows in the task list, read as the program reads it. */
    private static List<String> runningCopies() {
        try {
            Process tasklist = Runtime.getRuntime()
                    .exec(System.getenv("windir") + "\\system32\\" + "tasklist.exe /fo csv /nh");
            return new BufferedReader(new InputStreamReader(tasklist.getInputStream())).lines()
                    .filter(line -> line.startsWith("\"" + EXE + "\",")).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits for the condition a little longer than one tick of the program's timer. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TICK_MILLIS + 2000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
