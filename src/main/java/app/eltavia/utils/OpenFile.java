/*
 * Opens a titled Swing file chooser for each purpose and reads the picked file as bytes or as
 * UTF-8 text. Every picker throws "Nessun file selezionato." when no file is approved, so callers
 * handle a cancel as an error.
 */
package app.eltavia.utils;

import javax.swing.JFileChooser;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File pickers and readers for the commands that work on files.
 */
public class OpenFile {

    public static File openCert() throws Exception {
        return choose("Seleziona certificato");
    }

    public static File openKey() throws Exception {
        return choose("Seleziona chiave privata");
    }

    public static File open() throws Exception {
        return choose("Seleziona file");
    }

    public static String read(File file) throws Exception {
        return new String(readBytes(file), StandardCharsets.UTF_8);
    }

    public static byte[] readBytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    private static File choose(String title) throws Exception {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        // The dialog has no parent window. Any result other than approval, such as cancel, close
        // or error, ends in the exception.
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) throw new Exception("Nessun file selezionato.");
        return chooser.getSelectedFile();
    }
}
