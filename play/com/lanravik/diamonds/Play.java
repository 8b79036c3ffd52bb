package com.lanravik.diamonds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stands in for the phone's user: starts MActivity under Robolectric and plays a steps file
 * (-Dsteps=FILE): "level N" (first step: progress at level N, as a saved game), "wait MS",
 * "tap X Y", "drag X1 Y1 X2 Y2", "key CODE", in virtual-screen coordinates. After each step it
 * writes the frame to target/play/NN.png and prints the engine state and the shown menu's type.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Play extends Player {
    @Test
    public void play() throws Exception {
        // Read one line at a time, so that the steps may also come from a pipe as they are played.
        BufferedReader steps = new BufferedReader(new FileReader(System.getProperty("steps")));
        // Relative to the working directory; mkdirs does nothing when the directory already
        // exists.
        File out = new File("target/play");
        out.mkdirs();
        int n = 0;
        for (String line; (line = steps.readLine()) != null; ) {
            // Drops a # and all after it; blank or comment-only lines take no frame number.
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            // A level line restarts the activity, wherever it stands in the file.
            if (line.startsWith("level ")) {
                start(Integer.parseInt(line.substring(6).trim()));
            } else {
                // Without a level line first, the game starts with no saved game stored.
                if (activity == null) {
                    start(-1);
                }
                step(line);
            }
            n++;
            String name = String.format("%02d.png", n);
            // n still advances, so frame names keep matching step numbers even when a frame is
            // skipped.
            if (!activity.isFinishing()) {
                shoot(new File(out, name));
            }
            System.out.println(name + " " + line + " -> " + describe());
        }
        steps.close();
        // Ends the activity and waits for the engine thread before the test returns.
        stop();
    }

}
