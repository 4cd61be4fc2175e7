/*
 * Passes a short ASCII message through a connected pipe between two threads. One thread writes it;
 * the other reads it a byte at a time and prints each byte as a character.
 */
package com.welrelix.audio.wav;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class PipeExample {
    public static void main(String[] args) throws IOException {
        final PipedOutputStream output = new PipedOutputStream();
        // Building the input from the output connects the pair before either thread starts.
        final PipedInputStream input = new PipedInputStream(output);

        Thread thread1 = new Thread(new Runnable() {
            public void run(){
                try {
                    output.write( "Hello world, pipe!".getBytes() );
                } catch (IOException e) {}
            }
        });

        Thread thread2 = new Thread(new Runnable() {
            public void run(){
                try {
                    int data = input.read();
                    // Reading ends at -1 or when read throws; any exception is dropped silently.
                    while(data != -1){
                        char data1 = (char) data;
                        System.out.print("" + data1);
                        data = input.read();
                    }
                } catch (IOException e) {}
            }
        });

        thread1.start();
        thread2.start();
    }
}
