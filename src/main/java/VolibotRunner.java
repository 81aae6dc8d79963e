/*
 * Keeps an external Windows executable running while the user has it switched on, and stops it on
 * request. A static initializer derives the executable's name from the location this class was
 * loaded from. A small Swing panel toggles the shared isRun flag, while a background task polls
 * tasklist every five seconds and relaunches the executable through cmd whenever the flag is set
 * and the image is absent. Stopping destroys the cmd wrapper and then force-kills the image by
 * name. The button listener and the poll task both lock VolibotRunner.class, so a toggle and a
 * launch check never interleave.
 */
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class VolibotRunner {
    private JButton btnStart;
    private JPanel pnlMain;
    private JLabel status;
    /**
     * Only the button flips this flag, and the poll task reads it under the class lock, so turning
     * it on launches nothing by itself; the next poll does.
     */
    private boolean isRun;

    private ScheduledExecutorService service;
    private static String volibotName;
    private static String volibotRunnerName;

    private static final VolibotRunner VOLIBOT_RUNNER = new VolibotRunner();

    private static ProcessBuilder volibotBuilder;
    private static Process volibotProc;

    private static final String KILL = "taskkill /F /IM ";

    static {
        try {
            /*
             * The runner name is the file name of this program's location, without its extension
             */
            String path = VolibotRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            // For example, a location of "/C:/bots/Runner1.jar" gives "Runner1", so volibotName
            // becomes "RitoBot_Runner1.exe".
            volibotRunnerName = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
            volibotName = "RitoBot_" + volibotRunnerName + ".exe";

            // "start" makes cmd launch the exe and return, so the Process kept later is the cmd
            // wrapper rather than the exe itself. The empty title keeps a name with a space from
            // being taken as the title.
            volibotBuilder = new ProcessBuilder("cmd", "/c", "start", "", volibotName);
        } catch (URISyntaxException e) {
            // If the location URI cannot be parsed, both names and the builder stay null.
            System.out.println(e.getMessage());
        }
    }

    public VolibotRunner() {
        // The UI must be built first, since the listener registration below dereferences btnStart.
        $$$setupUI$$$();
        service = Executors.newSingleThreadScheduledExecutor();

        btnStart.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                synchronized (VolibotRunner.class) {
                    isRun = !isRun;
                    // Turning on takes no action here: within five seconds the poll task launches
                    // the executable and relabels the button. Turning off before any launch only
                    // clears the flag and leaves the button text as it was.
                    if (!isRun && volibotProc != null) {
                        volibotProc.destroy();
                        volibotProc = null;
                        try {
                            // Destroying the handle ends only the cmd wrapper, so the executable
                            // itself is looked up by image name and killed separately.
                            if (getProcesses().contains(volibotName)) {
                                killProcess(volibotName);
                            }
                            VOLIBOT_RUNNER.status.setText("Volibot closed");
                        } catch (Exception exc) {
                            VOLIBOT_RUNNER.status.setText(exc.getMessage());
                        }

                        btnStart.setText("Start Volibot");
                    }
                }

            }
        });
    }

    public static void main(String[] args) {
        // The first run starts at once, and later runs follow every five seconds on the
        // scheduler's single thread.
        VOLIBOT_RUNNER.service.scheduleAtFixedRate(createTimerTask(),
                0, 5, TimeUnit.SECONDS);

        JFrame frame = new JFrame(volibotRunnerName);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(VOLIBOT_RUNNER.pnlMain);
        frame.pack();
        // Calling setSize after pack replaces the packed size with a fixed 300 by 100 pixels.
        frame.setSize(300, 100);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private static Runnable createTimerTask() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (VolibotRunner.class) {
                        // Because the process list is checked on every run, an executable that
                        // exits while isRun is true is relaunched on the next poll.
                        if (VOLIBOT_RUNNER.isRun && !getProcesses().contains(volibotName)) {
                            // The relative name resolves against the working directory, so the
                            // executable must sit in the folder the runner was started from.
                            File f = new File(volibotName);
                            if (f.exists() && !f.isDirectory()) {
                                volibotProc = volibotBuilder.start();
                                VOLIBOT_RUNNER.btnStart.setText("Stop Volibot");
                                VOLIBOT_RUNNER.status.setText("Volibot working");
                            } else {
                                VOLIBOT_RUNNER.status.setText(volibotName + " does not exist, check that VolibotRunner is in " +
                                        "the same folder with "+ volibotName);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Catching here keeps the task scheduled, because an exception escaping run
                    // would cancel every later execution of a scheduleAtFixedRate task.
                    VOLIBOT_RUNNER.status.setText(e.getMessage());
                }
            }
        };
    }

    private static ArrayList<String> getProcesses() throws IOException {
        ArrayList<String> tasksList = new ArrayList<>();

        Process tasklistProc = Runtime.getRuntime()
                .exec(System.getenv("windir") + "\\system32\\" + "tasklist.exe /fo csv /nh");

        BufferedReader input = new BufferedReader(new InputStreamReader(tasklistProc.getInputStream()));
        String line;
        // Callers test membership with contains, so image names must match exactly, including
        // letter case.
        while ((line = input.readLine()) != null) {
            /*
             * Each line is a CSV row such as:
             * "procA.exe","1234",...
             * Keep the first column without its quotes.
             */
            tasksList.add(line.substring(1, line.indexOf(',') - 1));
        }
        input.close();

        return tasksList;
    }

    /**
     * For example, "taskkill /F /IM RitoBot_My Bot.exe" split with limit 4 yields "taskkill",
     * "/F", "/IM" and "RitoBot_My Bot.exe".
     */
    private static void killProcess(String imageName) throws IOException {
        // "/F /IM" forcibly ends every process with this image name, kept as one argument.
        Runtime.getRuntime().exec((KILL + imageName).split(" ", 4));
    }

    /**
     * Places a bold start button at the top of a BorderLayout panel and a bold, centered,
     * initially empty status label at the bottom.
     */
    private void $$$setupUI$$$() {
        pnlMain = new JPanel();
        pnlMain.setLayout(new BorderLayout(0, 0));
        btnStart = new JButton();
        btnStart.setText("Start Volibot");
        Font btnStartFont = btnStart.getFont();
        btnStart.setFont(new Font(btnStartFont.getName(), Font.BOLD, btnStartFont.getSize()));
        pnlMain.add(btnStart, BorderLayout.NORTH);
        status = new JLabel();
        status.setVerticalTextPosition(SwingConstants.TOP);
        status.setHorizontalAlignment(SwingConstants.CENTER);
        Font statusFont = status.getFont();
        status.setFont(new Font(statusFont.getName(), Font.BOLD, statusFont.getSize()));
        status.setVerticalAlignment(SwingConstants.TOP);
        status.setText("");
        status.setHorizontalTextPosition(SwingConstants.CENTER);
        pnlMain.add(status, BorderLayout.SOUTH);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return pnlMain;
    }
}
