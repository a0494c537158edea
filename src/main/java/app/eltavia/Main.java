/*
 * Starts the console shell: it clears the screen, prints a banner, then reads one command per line
 * and dispatches it to Commands. A single Auth object is passed to every command, so login state
 * and the key list last between commands until logout or exit. The loop ends on exit or when input
 * runs out. The input reader is then closed and a farewell is printed, with an extra notice on
 * stderr in the second case.
 */
package app.eltavia;

import app.eltavia.auth.Auth;
import app.eltavia.utils.LetturaInput;

import java.util.NoSuchElementException;

public class Main {
    public static void main(String[] args) {

        // Schermata iniziale
        System.out.print("\033c");
        System.out.println("             ##                     \n" +
                "            ###                     \n" +
                "            ###                     \n" +
                "         #  ##### ##                \n" +
                "        ###   ### ###               \n" +
                "          ##   ### ###              \n" +
                "          ##   ##   ##              \n" +
                "              ###                   \n" +
                "------------------------------      \n" +
                "####+++++++++++-++++++++++#####     \n" +
                "###############-################### \n" +
                "###############-####################\n" +
                "###########+......+###########   ###\n" +
                " ##########.-+#+....+#########  ####\n" +
                " #########..-##+-+#.+######## ##### \n" +
                "  ########.....-+..+#############   \n" +
                "   #########+.....+###########      \n" +
                "     ####################           \n" +
                "       ################             \n" +
                "");

        System.out.println("");
        System.out.println(" > eltavia-desktop@1.0.0");
        System.out.println(" > built on java 25.0.1 2025-10-21 LTS");
        System.out.println("");
        System.out.println(" >> Ti diamo il benvenuto nella console locale!");
        System.out.println(" >> Usa il comando help se necessiti di aiuto\n");
        System.out.println("");

        //Variabili di utilizzo
        boolean uscita = false;
        // Set only when input ends unexpectedly, so the closing notice appears only in that case.
        boolean forced = false;

        // Created once and shared by every command for the whole session.
        Auth user = new Auth();

        //Inizio loop
        try {
            while (!uscita) {
                // The prompt shows the current username from Auth, so it reflects auth and logout
                // right away.
                System.out.print(Commands.GREEN + user.getUsername() + "@eltavia" + Commands.RESET + " ~ $ ");
                String choose = LetturaInput.nextLine();

                // Commands are matched exactly, with no trimming or case folding, so " help" or
                // "Help" falls to the default case. continue skips back to the loop test, which is
                // how exit ends the loop after setting uscita.
                switch (choose) {
                    case "help":
                        Commands.help();
                        continue;
                    case "h":
                        Commands.help();
                        continue;
                    case "auth":
                        Commands.auth(user);
                        continue;

                    case "convert":
                        Commands.convert();
                        continue;

                    case "encrypt":
                        Commands.encrypt(user);
                        continue;

                    case "decrypt":
                        Commands.decrypt(user);
                        continue;

                    case "logout":
                        Commands.logout(user);
                        continue;

                    case "sign":
                        Commands.sign(user);
                        continue;

                    case "sync":
                        Commands.sync(user);
                        continue;

                    case "verify":
                        Commands.verify();
                        continue;

                    case "clear":
                        // "\033c" is the terminal reset escape sequence, which clears the screen
                        // on terminals that support it.
                        System.out.print("\033c");
                        continue;

                    case "ping":
                        Commands.ping();
                        continue;

                    case "exit":
                        uscita = true;
                        continue;

                    default:
                        System.out.println("\n" + choose + ": comando non trovato\n");
                }
            }
        } catch (NoSuchElementException e) {
            forced = true;
            uscita = true;
        }

        // The reader is closed once, after the loop, whichever way the loop ended.
        LetturaInput.close();

        System.out.print("\033c");
        System.out.println("\n\n");
        if(forced) System.err.println(Commands.YELLOW + " Chiusura del programma richiesta con Ctrl+C" + Commands.RESET + "\n\n");
        System.out.println(" A presto!");
        System.out.println(" "+ Commands.BLUE +"Eltavia: Encryption served hot." + Commands.RESET);
        System.out.println("");
        System.out.println(" >> https://eltavia.example");
        System.out.println("\n\n");
    }
}
