package dev.ralvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The game's jobs, each through the MIDlet as MicroEmulator's headless host starts it. What the
 * player sees is read by painting into an image: one character a cell (H head, B body, F food,
 * . empty), a line a row, and a last line T while the start text shows.
 */
public class SnakeTest
{
    /** Generous: a result that has not come by then is a fault, not a slow machine. */
    private static final long DEADLINE = 20000L;

    /** Up, down, left and right: the arrow and the digit that steer each. The reverse is at index ^ 1. */
    private static final int[][] KEYS = {{-1, Canvas.KEY_NUM2}, {-2, Canvas.KEY_NUM8}, {-3, Canvas.KEY_NUM4}, {-4, Canvas.KEY_NUM6}};
    private static final int[][] STEPS = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
    private static final int RIGHT = 3;

    private MIDlet midlet;
    private DisplayAccess display;
    private SnakeCanvas canvas;
    private int columns;
    private int rows;
    private int boardLeft;
    private int boardTop;

    @Before
    public void start() throws Exception
    {
        // START THE MIDLET AS THE HOST DOES
        Headless.main(new String[] {"--appclassloader", "system", "dev.ralvatec.Main"});

        // WAIT FOR startApp TO SHOW THE CANVAS
        this.midlet = this.waitFor("the MIDlet", () ->
        {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            boolean shown = access != null && access.midlet instanceof Main && access.getDisplayAccess() != null
                    && access.getDisplayAccess().getCurrent() instanceof SnakeCanvas;
            return shown ? access.midlet : null;
        });
        this.display = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
        this.canvas = (SnakeCanvas)this.display.getCurrent();

        // THE BOARD: 8 PX A CELL, 20 PX OF MARGINS, CENTRED
        this.columns = (this.canvas.getWidth() - 20) / 8;
        this.rows = (this.canvas.getHeight() - 20) / 8;
        this.boardLeft = (this.canvas.getWidth() - this.columns * 8) / 2;
        this.boardTop = (this.canvas.getHeight() - this.rows * 8) / 2;
    }

    @After
    public void exit() throws Exception
    {
        // LEAVE NO GAME LOOP RUNNING FOR THE NEXT TEST
        if (MIDletBridge.getMIDletContext(this.midlet) != null)
        {
            this.display.commandAction(this.exitCommand(), this.canvas);
        }
        this.waitFor("the game loop to end", () -> this.loop() == null);
    }

    @Test
    public void startShowsTheBoardAndNothingMovesBeforeAKey() throws Exception
    {
        String start = this.picture();
        assertTrue(start, this.isStartPicture(start));

        // SEVERAL TICKS GO BY WITH NO KEY
        long end = System.currentTimeMillis() + 1000L;
        while (System.currentTimeMillis() < end)
        {
            assertEquals(start, this.picture());
        }
    }

    @Test
    public void anyKeyStartsWithoutTurningAndTheSnakeWrapsPastTheRightEdge() throws Exception
    {
        // 8 WOULD TURN DOWN IF IT DID NOT ONLY START THE GAME
        this.display.keyPressed(Canvas.KEY_NUM8);

        this.waitForPicture(p -> this.isMoving(p, RIGHT) && this.cell(p, 'H').x < 2);
    }

    @Test
    public void arrowsAndDigitsTurnOntoTheOtherAxisOnly() throws Exception
    {
        this.display.keyPressed(Canvas.KEY_NUM5);

        // DOWN, LEFT, UP, RIGHT WITH THE DIGITS, THEN WITH THE ARROWS
        int[] turns = {1, 2, 0, RIGHT};
        for (int i = 0; i < 8; i++)
        {
            int direction = turns[i % 4];
            int key = i < 4 ? 1 : 0;
            this.display.keyPressed(KEYS[direction][key]);

            // THE REVERSE, FIRE, THE SOFT KEYS AND 5 CHANGE NOTHING
            int[] ignored = {KEYS[direction ^ 1][0], KEYS[direction ^ 1][1], -5, -6, -7, Canvas.KEY_NUM5};
            for (int j = 0; j < ignored.length; j++)
            {
                this.display.keyPressed(ignored[j]);
            }

            this.waitForPicture(p -> this.isMoving(p, direction));
        }

        // UP, THEN LEFT BEFORE THE NEXT STEP: THE SNAKE GOES UP, NOT BACK INTO ITSELF
        this.display.keyPressed(KEYS[0][0]);
        this.display.keyPressed(KEYS[2][0]);
        this.waitForPicture(p -> !p.endsWith("T") && this.at(p, this.cell(p, 'H').x, this.cell(p, 'H').y + 1) == 'B');
    }

    @Test
    public void eatingGrowsTheSnakeByOneAndPlacesNewFood() throws Exception
    {
        this.display.keyPressed(Canvas.KEY_NUM5);
        GridPoint head = this.cell(this.waitForPicture(p -> this.isMoving(p, RIGHT)), 'H');

        // THE FOOD IS PLACED AT RANDOM: PUT IT THREE CELLS AHEAD OF THE HEAD
        int x = (head.x + 3) % this.columns;
        ((GridPoint)this.field("food").get(this.canvas)).setPosition(x, head.y);
        String before = this.picture();
        assertEquals(before, 'F', this.at(before, x, head.y));
        int length = this.count(before, 'H') + this.count(before, 'B');

        // THE NEW FOOD SHOWS ONCE IT IS PLACED OFF THE SNAKE
        this.waitForPicture(p -> this.count(p, 'H') + this.count(p, 'B') == length + 1
                && this.count(p, 'F') == 1 && this.at(p, x, head.y) != 'F');
    }

    @Test
    public void foodTakesTheOnlyFreeCellInTheLastColumnAndRowNeverTheHead() throws Exception
    {
        // EVERY CELL IS TAKEN BUT THE BOTTOM RIGHT ONE; THE HEAD IS AT (0,0)
        Stack snake = new Stack();
        for (int y = 0; y < this.rows; y++)
        {
            for (int x = 0; x < this.columns; x++)
            {
                if (x < this.columns - 1 || y < this.rows - 1)
                {
                    snake.addElement(new GridPoint(x, y));
                }
            }
        }
        this.field("snake").set(this.canvas, snake);

        // PLACE THE FOOD AGAIN AND AGAIN ON A THREAD OF ITS OWN: A PLACEMENT THAT NEVER ENDS TIMES OUT
        Method placeFood = SnakeCanvas.class.getDeclaredMethod("placeFood");
        placeFood.setAccessible(true);
        GridPoint food = (GridPoint)this.field("food").get(this.canvas);
        FutureTask<String> placing = new FutureTask<String>(() ->
        {
            String misplaced = "";
            for (int i = 0; i < 50; i++)
            {
                placeFood.invoke(this.canvas);
                if (food.x != this.columns - 1 || food.y != this.rows - 1)
                {
                    misplaced += " (" + food.x + "," + food.y + ")";
                }
            }
            return misplaced;
        });
        Thread thread = new Thread(placing);
        thread.setDaemon(true);
        thread.start();

        assertEquals("food placed off the free cell at", "", placing.get(DEADLINE, TimeUnit.MILLISECONDS));
    }

    @Test
    public void runningIntoItselfResetsTheBoardAndWaitsForAKey() throws Exception
    {
        // GROWING NEEDS FOOD, WHICH IS PLACED AT RANDOM: ARRANGE A SNAKE WHOSE NEXT STEP RIGHT HITS (1,0)
        int[][] cells = {{0, 0}, {0, 1}, {1, 1}, {1, 0}, {2, 0}};

        // A PAINT MEETS THE RESET: IT READS THE LAST SEGMENT ONCE THE LOOP WAITS FOR IT OR THE SNAKE IS RESET
        Thread loop = this.waitFor("the game loop", () -> this.loop());
        Thread painter = Thread.currentThread();
        Stack snake = new Stack()
        {
            public Object elementAt(int i)
            {
                long end = System.currentTimeMillis() + DEADLINE;
                while (Thread.currentThread() == painter && i == cells.length - 1 && this.elementCount > 3
                        && ManagementFactory.getThreadMXBean().getThreadInfo(loop.getId()).getLockOwnerId() != painter.getId()
                        && System.currentTimeMillis() < end)
                {
                    Thread.yield();
                }
                return super.elementAt(i);
            }
        };
        for (int i = 0; i < cells.length; i++)
        {
            snake.addElement(new GridPoint(cells[i][0], cells[i][1]));
        }
        this.field("snake").set(this.canvas, snake);

        this.display.keyPressed(Canvas.KEY_NUM5);
        this.canvas.paint(Image.createImage(this.canvas.getWidth(), this.canvas.getHeight()).getGraphics());

        this.waitForPicture(p -> this.isStartPicture(p));
    }

    @Test
    public void exitStopsTheGameLoopAndDestroysTheMIDlet() throws Exception
    {
        Thread loop = this.waitFor("the game loop", () -> this.loop());

        this.display.commandAction(this.exitCommand(), this.canvas);

        loop.join(DEADLINE);
        assertFalse("the game loop still runs", loop.isAlive());
        this.waitFor("notifyDestroyed", () -> MIDletBridge.getMIDletContext(this.midlet) == null);
    }

    @Test
    public void aPauseAndResumeKeepOneGameLoopAndTheHostsDestroyStopsIt() throws Exception
    {
        Thread loop = this.waitFor("the game loop", () -> this.loop());

        // THE HOST PAUSES AND RESUMES THE MIDLET, THEN DESTROYS IT
        MIDletAccess access = MIDletBridge.getMIDletAccess(this.midlet);
        access.pauseApp();
        access.startApp();
        access.destroyApp(true);

        loop.join(DEADLINE);
        assertFalse("the game loop still runs", loop.isAlive());
    }

    /** The start: head at (2,0), body at (1,0) and (0,0), one food cell off the snake, start text. */
    private boolean isStartPicture(String picture)
    {
        return this.at(picture, 2, 0) == 'H' && this.at(picture, 1, 0) == 'B' && this.at(picture, 0, 0) == 'B'
                && this.count(picture, 'B') == 2 && this.count(picture, 'F') == 1 && picture.endsWith("T");
    }

    /** The game runs and the last two steps went in the direction: the body trails the head in line. */
    private boolean isMoving(String picture, int direction)
    {
        GridPoint head = this.cell(picture, 'H');
        int dx = STEPS[direction][0];
        int dy = STEPS[direction][1];
        return !picture.endsWith("T")
                && this.at(picture, head.x - dx, head.y - dy) == 'B'
                && this.at(picture, head.x - 2 * dx, head.y - 2 * dy) == 'B';
    }

    private String picture()
    {
        // PAINT AS THE HOST DOES
        int width = this.canvas.getWidth();
        int height = this.canvas.getHeight();
        Image image = Image.createImage(width, height);
        this.display.paint(image.getGraphics());
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);

        // A CELL SHOWS WHAT IS DRAWN LAST ON IT: FOOD, THEN BODY, THEN HEAD
        StringBuffer picture = new StringBuffer();
        for (int y = 0; y < this.rows; y++)
        {
            for (int x = 0; x < this.columns; x++)
            {
                int top = 0;
                for (int i = 0; i < 64; i++)
                {
                    int rgb = pixels[(this.boardTop + y * 8 + i / 8) * width + this.boardLeft + x * 8 + i % 8] & 0xFFFFFF;
                    int drawn = rgb == 0xFF6B6B ? 1 : rgb == 0x5C7CFA ? 2 : rgb == 0x94D82D ? 3 : 0;
                    top = Math.max(top, drawn);
                }
                picture.append(".FBH".charAt(top));
            }
            picture.append('\n');
        }

        // THE START TEXT: ITS COLOUR INSIDE THE BOARD'S FRAME
        for (int y = this.boardTop + 1; y < this.boardTop + this.rows * 8; y++)
        {
            for (int x = this.boardLeft + 1; x < this.boardLeft + this.columns * 8; x++)
            {
                if ((pixels[y * width + x] & 0xFFFFFF) == 0x5C5F66)
                {
                    return picture.append('T').toString();
                }
            }
        }
        return picture.toString();
    }

    /** The cell at (x, y), wrapped at the edges as the snake is. */
    private char at(String picture, int x, int y)
    {
        x = (x + this.columns) % this.columns;
        y = (y + this.rows) % this.rows;
        return picture.charAt(y * (this.columns + 1) + x);
    }

    private GridPoint cell(String picture, char what)
    {
        int i = picture.indexOf(what);
        return new GridPoint(i % (this.columns + 1), i / (this.columns + 1));
    }

    private int count(String picture, char what)
    {
        return picture.length() - picture.replace(String.valueOf(what), "").length();
    }

    private String waitForPicture(Predicate<String> seen) throws Exception
    {
        String[] last = new String[1];
        try
        {
            return this.waitFor("a picture", () ->
            {
                last[0] = this.picture();
                return seen.test(last[0]) ? last[0] : null;
            });
        }
        catch (AssertionError e)
        {
            throw new AssertionError(e.getMessage() + "; the last one:\n" + last[0]);
        }
    }

    /** Polls until the result is there (not null, not false), or fails at the deadline. */
    private <T> T waitFor(String what, Callable<T> result) throws Exception
    {
        long end = System.currentTimeMillis() + DEADLINE;
        while (true)
        {
            T value = result.call();
            if (value != null && !Boolean.FALSE.equals(value))
            {
                return value;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5L);
        }
    }

    /** The thread that runs SnakeCanvas.run, or null. */
    private Thread loop()
    {
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            for (StackTraceElement frame : thread.getStackTrace())
            {
                if (frame.getClassName().equals(SnakeCanvas.class.getName()) && frame.getMethodName().equals("run"))
                {
                    return thread;
                }
            }
        }
        return null;
    }

    /** The Exit command that the canvas registered, as the host's soft key finds it. */
    private Command exitCommand()
    {
        for (Object ui : this.display.getCurrentUI().getCommandsUI())
        {
            Command command = ((CommandUI)ui).getCommand();
            if (command.getCommandType() == Command.EXIT)
            {
                return command;
            }
        }
        throw new AssertionError("no Exit command");
    }

    /** A private field of the canvas, to arrange the board where keys can't in bounded time. */
    private Field field(String name) throws Exception
    {
        Field field = SnakeCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
