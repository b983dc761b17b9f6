/*
 * Runs the game as a MIDlet. The first startApp builds a SnakeCanvas, gives it an Exit command
 * with this object as listener, shows it, and runs it on a new thread as the game loop. The
 * non-null canvas field marks that setup is done. destroyApp and the Exit command both stop the
 * loop by clearing the canvas's public running flag.
 */
package dev.ralvatec;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener
{
    private Display display;
    private SnakeCanvas canvas = null;
    private Thread gameThread = null;

    public void startApp()
    {
        // A RESUME AFTER pauseApp KEEPS THE CANVAS AND ITS GAME LOOP
        if (canvas != null)
        {
            return;
        }

        // GET DISPLAY
        display = Display.getDisplay(this);

        // BUILD THE CANVAS
        canvas = new SnakeCanvas();
        Command exitCommand = new Command("Exit", Command.EXIT, 1);
        canvas.addCommand(exitCommand);
        canvas.setCommandListener(this);

        // ASSIGN TO DISPLAY
        display.setCurrent(canvas);

        // START GAME LOOP
        gameThread = new Thread(canvas);
        gameThread.start();
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean forced)
    {
        // STOP GAME LOOP
        if (canvas != null)
        {
            // The loop reads this flag once per pass, so it stops only after the current tick and
            // sleep finish.
            canvas.running = false;
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        switch (command.getCommandType())
        {
            case Command.EXIT:
                // canvas is non-null here, because the command is attached only after startApp
                // creates it.
                canvas.running = false;

                // CLEANING UP THING HERE
                System.gc();

                // DESTROY APP
                notifyDestroyed();
                break;
            default:
                System.err.println("NOT IMPLEMENTED: COMMAND " + command.getCommandType());
                break;
        }
    }
}
