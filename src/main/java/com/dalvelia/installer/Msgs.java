/*
 * Writes fixed ASCII-art banners to standard output: a title at startup, and a failure or success
 * banner at the end of each run. The class holds no state, and each method only prints lines.
 * Installer prints the title before parsing any arguments and prints the closing banner from its
 * exit helpers.
 */
package com.dalvelia.installer;

public class Msgs {


    /**
     * This is the first output of every run, so it also appears above the "-?" usage text and
     * above any init error.
     */
    public static final void printTitle() {

        System.out.println();
        System.out.println("   ___       ___");
        System.out.println("   \\  \\     /  /__ ____  _   _   _    ____  ____  ____  ");
        System.out.println("    \\  \\   /  /_ _/ ___|| | | | / \\  |  _ \\|  _ \\/ ___| ");
        System.out.println("     \\  \\_/  / | |\\___ \\| | | |/ _ \\ | |_) | |_) \\___ \\ ");
        System.out.println("      \\     /  | | ___) | |_| / ___ \\|  __/|  __/ ___) |");
        System.out.println("       \\___/  |___|____/ \\___/_/   \\_\\_|   |_|   |____/ ");
        System.out.println();
        System.out.println("           ___ _   _ ____ _____  _    _     _     _____ ____  ");
        System.out.println("          |_ _| \\ | / ___|_   _|/ \\  | |   | |   | ____|  _ \\ ");
        System.out.println("           | ||  \\| \\___ \\ | | / _ \\ | |   | |   |  _| | |_) |");
        System.out.println("           | || |\\  |___) || |/ ___ \\| |___| |___| |___|  _ < ");
        System.out.println("          |___|_| \\_|____/ |_/_/   \\_\\_____|_____|_____|_| \\_\\");
        System.out.println();

        System.out.println("___________________________________________________________________");
        System.out.println("\\_________________________________________________________________/");
        System.out.println();

        System.out.println();
    }

    /**
     * exitError prints this banner after ProcessManager has been shut down, then prints the error
     * message and any stack trace. The leading blank lines separate it from the task output above.
     */
    public static final void printFailed() {

        System.out.println();
        System.out.println();
        System.out.println(" _____ _    ___ _     _____ ____");
        System.out.println("|  ___/ \\  |_ _| |   | ____|  _ \\ ");
        System.out.println("| |_ / _ \\  | || |   |  _| | | | |");
        System.out.println("|  _/ ___ \\ | || |___| |___| |_| |");
        System.out.println("|_|/_/   \\_\\___|_____|_____|____/ ");
        System.out.println();

        System.out.println();
    }

    /**
     * exitSuccess prints this banner before the optional install summary. The blank lines before
     * it separate it from the last task's output.
     */
    public static final void printSuccess() {

        System.out.println();
        System.out.println();
        System.out.println(" ____  _   _  ____ ____ _____ ____ ____");
        System.out.println("/ ___|| | | |/ ___/ ___| ____/ ___/ ___|");
        System.out.println("\\___ \\| | | | |  | |   |  _| \\___ \\___ \\ ");
        System.out.println(" ___) | |_| | |__| |___| |___ ___) |__) |");
        System.out.println("|____/ \\___/ \\____\\____|_____|____/____/ ");
        System.out.println();

        System.out.println();
    }

}
