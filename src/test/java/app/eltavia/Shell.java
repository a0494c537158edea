/*
 * Test helper that runs Main.main with System.in replaced by the given text and with System.out
 * and System.err captured, and returns everything printed. A daemon thread answers the file
 * choosers one at a time in the order given. It polls every 50 ms for a showing dialog whose first
 * content component is a JFileChooser, then selects the next file, or cancels when the entry is
 * null, on the Swing event thread.
 */
package app.eltavia;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Runs the shell on typed lines, answering its file dialogs in turn (null cancels one). */
class Shell {

    static String run(String input, File... picks) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush, so output reaches the buffer as it is printed.
        PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        // The stream replacements are global to the JVM; System.in is not restored afterwards.
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        System.setOut(capture);
        System.setErr(capture);
        Thread answers = new Thread(() -> answer(picks));
        // As a daemon, a thread still waiting for a dialog that never opens does not keep the JVM
        // alive.
        answers.setDaemon(true);
        answers.start();
        try {
            Main.main(new String[0]);
        } finally {
            // out and err are restored even if the shell throws.
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static void answer(File[] picks) {
        try {
            for (File pick : picks) {
                JFileChooser chooser;
                while ((chooser = showing()) == null) Thread.sleep(50);
                JFileChooser dialog = chooser;
                // Waits until the event thread has run the selection before looking for the next
                // dialog.
                SwingUtilities.invokeAndWait(() -> {
                    if (pick == null) {
                        dialog.cancelSelection();
                    } else {
                        dialog.setSelectedFile(pick);
                        dialog.approveSelection();
                    }
                });
            }
        } catch (Exception e) {
            // This exception ends only the answering thread; the shell run continues without the
            // remaining answers.
            throw new RuntimeException(e);
        }
    }

    private static JFileChooser showing() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof JDialog dialog && dialog.getContentPane().getComponent(0) instanceof JFileChooser chooser) {
                return chooser;
            }
        }
        return null;
    }
}
