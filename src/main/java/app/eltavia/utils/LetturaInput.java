package app.eltavia.utils;

import java.util.Scanner;

/**
 * Lines typed on the console; at the end of input nextLine() throws NoSuchElementException.
 */
public class LetturaInput {
    private static Scanner scanner;

    public static String nextLine() {
        // Opened on first use, so a closed reader can be opened again on the current input.
        if (scanner == null) scanner = new Scanner(System.in);
        return scanner.nextLine();
    }

    public static void close() {
        // Closing the Scanner also closes System.in. The next nextLine() builds a new Scanner.
        if (scanner != null) scanner.close();
        scanner = null;
    }
}
