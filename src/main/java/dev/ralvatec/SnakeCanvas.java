package dev.ralvatec;

import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Snake application Canvas.
 */
public final class SnakeCanvas extends Canvas implements Runnable
{
    /**
     * Fields initialise in declaration order, so each layout value below relies on the ones above
     * it. The size is read once, at construction. Example: width 240 gives 27 columns, boardWidth
     * 216 and boardLeft 12.
     */
    private int width = this.getWidth();
    private int height = this.getHeight();

    private int columns = (width - 20) / 8; // 20 FOR BOARD MARGINS.
    private int rows = (height - 20) / 8;

    private int boardWidth = columns << 3;  // 3 IS 2^3 = 8. THAT THE SNAKE WIDE.
    private int boardHeight = rows << 3;

    private int boardLeft = (width - boardWidth) / 2;
    private int boardTop = (height - boardHeight) / 2;

    /** (0,0) is top left. */
    private Stack snake = new Stack();

    /**
     * Unit step with exactly one nonzero axis. keyPressed changes it in place and reset replaces
     * it.
     */
    private GridPoint direction = new GridPoint(1, 0);

    /**
     * The direction of the last step. keyPressed takes no turn against it, so two turns within one
     * tick cannot reverse the snake onto itself.
     */
    private GridPoint lastDirection = new GridPoint(1, 0);

    /** Random number generator. Used to place food. */
    private Random random = new Random();

    /** Food is placed on this GridPoint. */
    private GridPoint food = new GridPoint(0, 0);

    public boolean running = true;

    private boolean started = false;

    public SnakeCanvas()
    {
        this.reset();
    }

    /**
     * Reset the canvas state to beginning state. This will be called when game starts or snake collides with itself.
     */
    private void reset()
    {
        // RESET THE SNAKE POSITION
        this.snake.removeAllElements();
        // Index 0 is the head and the last element is the tail. paint and run rely on this order.
        // The head starts at (2,0).
        this.snake.addElement(new GridPoint(2, 0));
        this.snake.addElement(new GridPoint(1, 0));
        this.snake.addElement(new GridPoint(0, 0));

        // SNAKE IS GOING RIGHT
        this.direction = new GridPoint(1, 0);
        this.lastDirection = new GridPoint(1, 0);

        // PLACE FOOD
        this.placeFood();

        // WAIT FOR START SIGNAL
        this.started = false;
    }

    /**
     * Render all snake graphics.
     * @param graphics Graphics context.
     */
    public final synchronized void paint(Graphics graphics)
    {
        // CLEAR BACKGROUND
        graphics.setColor(0x141517);
        graphics.fillRect(
                0,
                0,
                this.width,
                this.height
        );

        // DRAW BOARD
        graphics.setColor(0x5C5F66);
        graphics.drawRect(
                this.boardLeft,
                this.boardTop,
                this.boardWidth,
                this.boardHeight);

        // DRAW FOOD
        graphics.setColor(0xFF6B6B);
        // Shifting by 3 multiplies a grid coordinate by the 8-pixel cell size.
        graphics.fillRect(
                this.boardLeft + (this.food.x << 3),
                this.boardTop + (this.food.y << 3),
                8,
                8
        );

        // DRAW SNAKE
        for (int i = 0; i < this.snake.size(); i++)
        {
            // CHOOSE DIFFERENT COLOR FOR SNAKE HEAD.
            if (i == 0)
            {
                graphics.setColor(0x94D82D);
            }
            else
            {
                graphics.setColor(0x5C7CFA);
            }

            GridPoint snakePoint = (GridPoint)this.snake.elementAt(i);

            graphics.fillRect(
                    this.boardLeft + (snakePoint.x << 3),
                    this.boardTop + (snakePoint.y << 3),
                    8,
                    8);
        }

        // PRINT START TEXT
        if (!this.started)
        {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.setColor(0x5C5F66);
            graphics.drawString("PRESS ANY BUTTON TO START", boardLeft + boardWidth / 2, boardTop + boardHeight / 2, Graphics.BOTTOM|Graphics.HCENTER);
        }

    }

    /**
     * Check user input and changing snake's direction.
     * @param keyCode pressed key code.
     */
    protected final synchronized void keyPressed(int keyCode)
    {
        // Check whether the game already running
        if (!this.started)
        {
            // If not running... Press anything should start
            this.started = true;

            // The key that starts the game does not also turn the snake.
            return;
        }

        // Don't do anything when the keyCode isn't in the range
        if (keyCode <= -5 || keyCode >= 58)
        {
            // Only codes -4..57 get through. That covers -1..-4 and the digit keys 48..57.
            return;
        }

        switch (keyCode)
        {
            // A turn is accepted only onto the other axis, so pressing the current direction or
            // its reverse changes nothing. Nor does a turn back against the last step, which two
            // turns within one tick would otherwise make.
            case -1:
            case Canvas.KEY_NUM2:
                // Chek current press keyCode is not opposite for current direction
                if (this.direction.y != -1
                && this.direction.y != 1
                && this.lastDirection.y != 1)
                {
                    // UP
                    this.direction.setPosition(0, -1);
                }
                // If opposite keyCode ignore and don't update current direction

                break;
            case -3:
            case Canvas.KEY_NUM4:
                // Chek current press keyCode is not opposite for current direction
                if (this.direction.x != -1
                && this.direction.x != 1
                && this.lastDirection.x != 1)
                {
                    // LEFT
                    this.direction.setPosition(-1, 0);
                }
                // If opposite keyCode ignore and don't update current direction

                break;

            case -4:
            case Canvas.KEY_NUM6:
                // Chek current press keyCode is not opposite for current direction
                if (this.direction.x != -1
                && this.direction.x != 1
                && this.lastDirection.x != -1)
                {
                    // RIGTH
                    this.direction.setPosition(1, 0);
                }
                // If opposite keyCode ignore and don't update current direction

                break;

            case -2:
            case Canvas.KEY_NUM8:
                // Chek current press keyCode is not opposite for current direction
                if (this.direction.y != -1
                && this.direction.y != 1
                && this.lastDirection.y != -1)
                {
                    // DOWN
                    this.direction.setPosition(0, 1);
                }
                // If opposite keyCode ignore and don't update current direction

                break;
        }
    }

    /**
     * Place food to one of the free position on the board.
     */
    private void placeFood()
    {
        // Coordinates come from 0..columns-1 and 0..rows-1. Draws repeat until one misses every
        // segment, the head included.
        boolean foodPlaced = false;
        // CHECK FOR COLLISION WITH FOOD
        while (!foodPlaced)
        {
            // CREATE RANDOM FOOD POSITION
            this.food.setPosition(
                    this.random.nextInt(this.columns),
                    this.random.nextInt(this.rows)
            );

            // BY DEFAULT, THERE IS NO COLLISION
            boolean collision = false;

            // CHEK COLLISION WITH SNAKE
            for (int i = 0; i < this.snake.size(); i++)
            {
                // GET SNAKE POINT
                GridPoint snakePoint = (GridPoint)this.snake.elementAt(i);

                // CHECK
                if (SnakeCanvas.samePoint(this.food, snakePoint))
                {
                    // FOOD IN SNAKE PATH. COLLISION HAPPEN
                    collision = true;
                    break;
                }
            }

            // CHEK FOR NOTHING COLLIDE WITH FOOD. FOOD CAN PLACED ON THERE
            if (!collision)
            {
                foodPlaced = true;
            }
        }
    }

    public final void run()
    {
        while (this.running)
        {
            try
            {
                // When not started, the loop still repaints and sleeps, so the start text stays
                // visible. Ticks are 166 ms, about six per second.
                // PAINT AND KEYS WAIT WHILE THE TICK CHANGES THE SNAKE
                synchronized (this)
                {
                    if (this.started) // PAUSE LOOP WHEN NOT STARTED.
                    {
                        // CALCULATE NEW HEAD POSITION
                        // THE TAIL IS MOVED IN FRONT OF THE CURRENT HEAD.
                        GridPoint currentHeadPoint = (GridPoint)this.snake.firstElement();
                        // Pop removes the tail and reuses that object as the new head, so a normal
                        // step allocates nothing and keeps the length. The old head was read first
                        // because it stays at index 0 until the insert.
                        GridPoint nextHeadPoint = (GridPoint)this.snake.pop();
                        // Adding columns or rows before % keeps the result non-negative. Example: x 0
                        // moving left gives (0 + 27 - 1) % 27 = 26, the far edge.
                        nextHeadPoint.setPosition(
                                (currentHeadPoint.x + this.columns + this.direction.x) % this.columns,
                                (currentHeadPoint.y + this.rows + this.direction.y) % this.rows
                        );
                        this.lastDirection.setPosition(this.direction.x, this.direction.y);

                        this.snake.insertElementAt(nextHeadPoint, 0);

                        // COLLISION CHECK FOR FOOD
                        if (SnakeCanvas.samePoint(nextHeadPoint, this.food))
                        {
                            // Eating inserts one more segment a further step ahead, so on this tick
                            // the snake grows by one and its head advances two cells.
                            nextHeadPoint = new GridPoint(
                                    (nextHeadPoint.x + this.columns + this.direction.x) % this.columns,
                                    (nextHeadPoint.y + this.rows + this.direction.y) % this.rows
                            );

                            this.snake.insertElementAt(nextHeadPoint, 0);

                            this.placeFood();
                        }

                        // COLLISION CHECK FOR SNAKE
                        // SKIPPING HEAD. ( i=0 ) . BECAUSE COLLISION CHECK WILL BE ONTO THE HEAD.
                        for (int i = 1; i < this.snake.size(); i++)
                        {
                            // Only the newest head is tested against the rest of the body. Any hit
                            // restores the initial state and waits for a key.
                            if (SnakeCanvas.samePoint(nextHeadPoint, (GridPoint)this.snake.elementAt(i)))
                            {
                                this.reset();
                            }
                        }
                    }
                }

                // REPAINT
                this.repaint();

                // WAIT 166ms
                Thread.sleep(166L); // 0.166s

            }
            catch (InterruptedException e)
            {
                // An interrupt only cuts this tick's sleep short; the loop continues while running
                // is true.
                e.printStackTrace();
            }
        }
    }

    /**
     * Compare two GridPoint location.
     * @param pointA first point
     * @param pointB second point
     * @return true if both position is same
     */
    private static boolean samePoint(GridPoint pointA, GridPoint pointB)
    {
        // Compares coordinates, not identity, since food and segments are separate objects.
        if (pointA.x == pointB.x
        &&  pointA.y == pointB.y)
        {
            return true;
        }

        return false;
    }

}
