/*
 * Entry point that builds this subclass of the client Main with the command-line arguments, then
 * calls start.
 */
package com.dormelio.live.academic;

public class Main extends com.dormelio.vclass.client.Main {

    public Main(final String[] args) {
        super(args);
    }

    public static void main(final String[] args) {
        new Main(args).start();
    }
}
