package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Animation;
import unnamed.Effect;

/**
 * Основная игровая сцена.
 * Поле 6x6: ход игрока, появление существ, отрисовка игрового поля
 * и обработка состояний (ход, перемещение, новый раунд, конец игры, пауза).
 */
public final class GameScene extends Screen
{
    /**
     * Static, so it is shared by all GameScene instances; the constructor resets it to 1.
     */
    private static int state;              // Текущее состояние игры
    private static int previousState;      // Предыдущее состояние (для паузы/возврата)
    
    // Параметры декоративных элементов анимации на фоне
    private Effect sun;              // Анимированное солнце
    private int slideX;              // Координата X для слайдера
    private int phase;               // Фаза анимации слайдера
    private int cartIndex;           // Индекс текущей машинки
    private Effect[] carts;          // Анимированные машинки
    private long lastCartTime;       // Время последнего запуска машинки
    private int cartDelay;           // Задержка между запусками машинок
    private int flyX, flyY;          // Координаты анимированной "мухи"
    private int flySpeed;            // Скорость мухи по горизонтали
    private int flyDrop;             // Ускорение падения мухи
    private int flyInterval;         // Интервал анимации мухи
    private Effect flyer;            // Анимированный спрайт мухи
    private long lastFlyTime;        // Время последнего сброса мухи
    
    public static Image[] images;    // Картинки фона
    private static byte[] imageIndices = {0,1,2,3,4,5,6,7,8,9,10,11,12}; // Индексы загружаемых кадров
    public Animation[] animations;   // Все спрайты и анимации из игрового атласа
    /**
     * Every index read from animations in this class (6, 7 to 9, 31 to 34) is in this list.
     */
    private static int[] animationIds = {6,7,8,9,31,32,33,34}; // Идентификаторы используемых анимаций
    private Actor[][] board;         // Двумерный массив игрового поля (все клетки/ячейки)
    private TimedSprite player;      // Спрайт игрока
    public int score;                // Текущий счёт пользователя
    private int pendingCount = 0;    // Кол-во ожидаемых существ для спавна
    private int pendingBase = 3;     // Число существ, добавляемых в начале каждого следующего раунда
    private int[] lastDir;           // Предыдущее направление движения игрока
    private int[] dir;               // Текущее направление движения игрока
    private int stepsLeft = 0;       // Оставшиеся шаги для прокладки пути
    private boolean pathStarted;     // Флаг: путь игрока уже начат
    public int moveCounter;          // Радиус взрыва / число оставшихся клеток спирали
    public int roundCount;           // Номер текущего раунда
    private long lastHazardTime;     // Время последней установки эффекта на существо
    private Effect hazardSprite;     // Эффект, устанавливаемый на случайное существо
    private int spiralX;             // X позиция для спиральной очистки
    private int spiralY;             // Y позиция для спиральной очистки
    private int spiralStep;          // Текущий шаг спирали
    private int spiralLength;        // Длина стороны спирали
    private int spiralDir;           // Направление спирали (0-влево, 1-вверх, 2-вправо, 3-вниз)
    
    public static int loadingProgress; // Ход загрузки ресурсов, от 0 до 100
    
    public GameScene(GameCanvas gameCanvas)
    {
        super(gameCanvas);
        complete = false;
        paused = false;
        roundCount = 0;
        Actor.game = this;   // Устанавливаем ссылку на сцену для всех ячеек игрового поля
        // State 1 makes the first update load resources, place 10 creatures and move on to state
        // 5.
        state = 1;          // Начальная загрузка
        int i;

        // Создаём игровое поле 6x6
        board = new Actor[6][6];
        for (i = 0; i < board.length; i++)
        {
            for (int j = 0; j < board[i].length; j++)
                board[i][j] = new Actor(i, j);
        }

        // Размещаем игрока на левом верхнем углу
        player = new TimedSprite(0, 0);
        board[0][0].attach(player);

        // Инициализируем анимации (муха, машинки и т.д.)
        flyX = 80;
        flyY = -60;
        flySpeed = 4;
        flyDrop = 8;
        lastDir = new int[2];
        dir = new int[2];
        score = 0;
        slideX = 150;
        phase = 0;
        cartIndex = 0;
        loadingProgress = 0;
    }

    public final void update()
    {
        // Обновление декоративной анимации на фоне и ячеек поля
        
        if(state != 1 && state != 7)
        {
            if(lastFlyTime + flyInterval < GameCanvas.lastFrameTime)
            {
                flyX += flySpeed;
                // Возврат мухи в левую часть экрана после выхода за правую границу
                if(flyX >= 240)
                {
                    flyX = 80;
                    flyY = -60;
                    flyDrop = 8 + Midlet.nextInt() % 4;
                    lastFlyTime = GameCanvas.lastFrameTime;
                    flyInterval = 3000 + Midlet.nextInt() % 3000;
                }
                // Гравитационный спуск мухи
                if(flyDrop != 0)
                {
                    flyY += flyDrop;
                    if(flyDrop > 1)
                        flyDrop--;
                    if(flyY >= 5)
                    {
                        flyY = 5;
                        flyDrop = 0;
                    }
                }
            }

            flyer.update(GameCanvas.lastFrameTime);
            sun.update(GameCanvas.lastFrameTime);
            
            // Анимация выезда и возврата машинок
            
            switch (phase)
            {
            case 1: // Ожидание изменения фазы, переход к движению
                if (carts[cartIndex].getLoopCount() > 0)
                {
                    phase = 2;
                    carts[cartIndex].setState(1, true);
                }
                break;

            case 2: // Сдвиг вправо, смена машинки
                slideX += 5;
                if (slideX >= 240)
                {
                    phase = 3;
                    cartIndex++;
                    if (cartIndex >= carts.length)
                        cartIndex = 0;
                    carts[cartIndex].setState(1, true);
                }
                break;

            case 3: // Возврат машинки обратно, сброс фазы анимации
                // Tested before subtracting, so slideX never goes below 150.
                if ((slideX - 5) <= 150)
                {
                    slideX = 150;
                    phase = 0;
                    carts[cartIndex].setState(0, true);
                    lastCartTime = GameCanvas.lastFrameTime;
                    cartDelay = 3000 + Midlet.nextInt() % 3000;
                }
                else
                {
                    slideX -= 5;
                }
                break;
            }

            // Управление анимацией машинки
            if (phase == 0)
            {
                if (lastCartTime + cartDelay < GameCanvas.lastFrameTime)
                {
                    if (carts[cartIndex].getLoopCount() > 0)
                    {
                        lastCartTime = GameCanvas.lastFrameTime;
                        cartDelay = 3000 + Midlet.nextInt() % 3000;
                        carts[cartIndex].setState(0, true);
                    }
                    else
                    {
                        carts[cartIndex].update(GameCanvas.lastFrameTime);
                    }
                }
            }
            else
            {
                carts[cartIndex].update(GameCanvas.lastFrameTime);
            }

            // Обновление всех ячеек игрового поля
            for (int i = 0; i < board.length; i++)
            {
                // Uses board.length for both indexes, which holds only while the board is square.
                for (int j = 0; j < board.length; j++)
                    board[i][j].update();
            }
            
            // Раз в 1000 мс ставим эффект на существо в случайной подходящей клетке
            if ((GameCanvas.lastFrameTime - lastHazardTime) >= 1000)
            {
                // Считаем подходящие клетки (значение не 3 и не -1)
                int freeCells = 0;
                for (int i = 0; i < board.length; i++)
                {
                    for (int j = 0; j < board.length; j++)
                    {
                        if (board[i][j].getChildValue(0) != 3 && board[i][j].getChildValue(0) != -1)
                            freeCells++;
                    }
                }
                
                if (freeCells != 0)
                {
                    // Выбираем случайную подходящую клетку
                    int targetCell = Midlet.nextInt() % freeCells;
                    int currentCell = 0;
                    boolean spawned = false;
                    
                    // Must use the same test and the same order as the counting loop, or
                    // targetCell would map to a different cell than the one counted.
                    for (int i = 0; i < board.length && !spawned; i++)
                    {
                        for (int j = 0; j < board.length && !spawned; j++)
                        {
                            if (board[i][j].getChildValue(0) != 3 && board[i][j].getChildValue(0) != -1)
                            {
                                if (currentCell == targetCell)
                                {
                                    board[i][j].next.effect = hazardSprite;
                                    board[i][j].next.effect.setState(0, true);
                                    lastHazardTime = GameCanvas.lastFrameTime;
                                    spawned = true;
                                }
                                currentCell++;
                            }
                        }
                    }
                }
            }
            
        }

        // Смена состояний (старт игры, ход, новый раунд, завершение)
        switch (state)
        {
        case 1: // Загрузка ресурсов и начало игры
        {
            images = GameCanvas.loadImageSet(imageIndices, "/240/1");
            animations = GameCanvas.loadSprites("/240/sp1", null, animationIds);
            sun = new Effect(animations[31], 0, 0);
            flyer = new Effect(animations[32], 0, 0);
            carts = new Effect[3];
            for (int i = 0; i < carts.length; i++)
            {
                carts[i] = new Effect(animations[i + 7], 0, 0);
            }
            lastCartTime = GameCanvas.lastFrameTime;
            cartDelay = 3000 + Midlet.nextInt() % 3000;
            player.effect = new Effect(animations[6], 0, 0);
            hazardSprite = new Effect(animations[34], 0, 0);
            lastHazardTime = GameCanvas.lastFrameTime;
            previousState = state;
            cartIndex = 0;
            phase = 1;
            carts[cartIndex].setState(3, true);
            pendingCount = 10;
            placeCreatures(pendingCount, true);
            state = 5;
            break;
        }

        case 4: // Переход на новый раунд
            if (phase == 0)
            {
                previousState = state;
                for (int i = 0; i < board.length; i++)
                {
                    for (int j = 0; j < board[i].length; j++)
                        board[i][j].nextRound();
                }
                roundCount++;
                phase = 1;
                carts[cartIndex].setState(3, true);
                pendingCount = pendingBase;
                placeCreatures(pendingCount, false);
                state = 5;
            }
            break;

        case 5: // Ожидание, пока счётчик существ не обнулится
        {
            for (int i = 0; i < board.length; i++)
            {
                for (int j = 0; j < board[i].length; j++)
                {
                    if (board[i][j].next != null)
                        pendingCount += board[i][j].flyStep();
                }
            }
            // pendingCount has to reach 0 exactly; the occupied cells' flyStep() values are
            // added to it every update.
            if (pendingCount == 0)
            {
                previousState = state;
                int currentCreatureCount = 0;
                for (int i = 0; i < board.length; i++)
                {
                    for (int j = 0; j < board[i].length; j++)
                    {
                        if (board[i][j].next != null)
                            currentCreatureCount++;
                    }
                }
                // Проверка на окончание игры (поле заполнено существами)
                if (currentCreatureCount >= ((board.length * board.length) - 7))
                {
                    // Поле почти заполнено - начинаем концовку игры
                    spiralX = board.length / 2;
                    spiralY = board.length / 2;
                    spiralStep = 0;
                    spiralLength = 1;
                    spiralDir = 0;
                    moveCounter = board.length * board.length;
                    state = 6;

                    int resultScore = score;
                    
                    // Обновляем таблицу рекордов
                    for (int i = 0; i < GameCanvas.scores.length; i++)
                    {
                        if (resultScore > GameCanvas.scores[i])
                        {
                            int tmp = GameCanvas.scores[i];
                            GameCanvas.scores[i] = resultScore;
                            resultScore = tmp;
                        }
                    }
                    GameCanvas.writeScores();  // Сохранение рекордов
                }
                else
                {
                    // Поле еще не заполнено - продолжаем игру
                    pathStarted = false;
                    // Each turn allows 3 path marks plus the player's bonus steps.
                    stepsLeft = 3 + player.bonusSteps;
                    state = 2;
                }
            }
            break;
        }

        case 3: // Перемещение игрока по пути или взрыв вокруг него
        {
            // Blast: each update clears the four cells at distance moveCounter in the player's row
            // and column, then widens by one. Creatures removed here add nothing to score, and the
            // player does not move while it runs.
            if (moveCounter != 0)
            {
                if ((player.cell[0] + moveCounter) < board.length)
                {
                    board[player.cell[0] + moveCounter][player.cell[1]].next = null;
                    board[player.cell[0] + moveCounter][player.cell[1]].effect = new Effect(animations[33], 0, 0);
                }
                if ((player.cell[0] - moveCounter) >= 0)
                {
                    board[player.cell[0] - moveCounter][player.cell[1]].next = null;
                    board[player.cell[0] - moveCounter][player.cell[1]].effect = new Effect(animations[33], 0, 0);
                }
                if ((player.cell[1] + moveCounter) < board.length)
                {
                    board[player.cell[0]][player.cell[1] + moveCounter].next = null;
                    board[player.cell[0]][player.cell[1] + moveCounter].effect = new Effect(animations[33], 0, 0);
                }
                if ((player.cell[1] - moveCounter) >= 0)
                {
                    board[player.cell[0]][player.cell[1] - moveCounter].next = null;
                    board[player.cell[0]][player.cell[1] - moveCounter].effect = new Effect(animations[33], 0, 0);
                }
                moveCounter++;
                // The blast ends only once all four directions are past the edge. From (1, 4) on
                // the 6x6 board that is after radius 4.
                if ((player.cell[0] + moveCounter) >= board.length && (player.cell[0] - moveCounter) < 0 && 
                        (player.cell[1] + moveCounter) >= board.length && (player.cell[1] - moveCounter) < 0)
                {
                    player.playAnimation(1);
                    moveCounter = 0;
                }
                return;
            }

            // Плавное перемещение игрока между клетками
            byte n;
            // Cell (cx, cy) is at pixel (92 + 36 * cx, 12 + 36 * cy), e.g. cell (2, 3) at (164,
            // 120). The player moves 4 px per update along dir, so a straight step takes 9
            // updates; a remainder under one step snaps onto the target.
            if (player.pixel[0] == (92 + player.cell[0] * 36) && 
                    player.pixel[1] == (12 + player.cell[1] * 36))
            {
                n = -1;
            }
            else
            {
                if (Math.abs(player.pixel[0] - (92 + player.cell[0] * 36)) < Math.abs(4 * dir[0]))
                    player.pixel[0] = 92 + player.cell[0] * 36;
                else
                    player.pixel[0] += 4 * dir[0];
                    
                if (Math.abs(player.pixel[1] - (12 + player.cell[1] * 36)) < Math.abs(4 * dir[1]))
                    player.pixel[1] = 12 + player.cell[1] * 36;
                else
                    player.pixel[1] += 4 * dir[1];
                    
                if (player.pixel[0] == (92 + player.cell[0] * 36) && 
                        player.pixel[1] == (12 + player.cell[1] * 36))
                {
                    n = -1;
                }
                else
                    return;
            }

            // Если завершено перемещение, проверяем столкновения с существом
            if (n == -1)
            {
                // Empties the cell the player left. This runs again on the update after a blast,
                // when prevCell is unchanged.
                board[player.prevCell[0]][player.prevCell[1]].next = null;
                if (player.next != null)
                {
                    board[player.cell[0]][player.cell[1]].effect = new Effect(animations[33], 0, 0);

                    switch (player.next.getChildValue(0))
                    {
                    case 0: // Обычное существо
                        score += player.next.getPoints();
                        break;

                    case 1: // Запускает взрыв вокруг игрока
                        score += player.next.getPoints();
                        player.playAnimation(0);
                        // A non-zero moveCounter makes the next updates run the blast, and the
                        // search for the next path cell waits until it ends.
                        moveCounter = 1;
                        break;

                    case 2: // Даёт дополнительные шаги
                        score += player.next.getPoints();
                        player.bonusRounds = 5;
                        player.bonusSteps = 2;
                        break;
                    }

                    player.next = null;
                }

                // Конец пути: переход к новому раунду, иначе шаг на следующую отмеченную клетку
                if (moveCounter == 0)
                {
                    // The path ends at the board edge or at the first unmarked cell. Each mark is
                    // cleared as the player steps onto it, so no mark is used twice.
                    if (((player.cell[0] + dir[0]) < 0) || 
                            ((player.cell[0] + dir[0]) >= board.length) || 
                            ((player.cell[1] + dir[1]) < 0) || 
                            ((player.cell[1] + dir[1]) >= board.length) || 
                            !board[player.cell[0] + dir[0]][player.cell[1] + dir[1]].marked)
                    {
                        previousState = state;
                        dir[0] = 0;
                        dir[1] = 0;
                        lastDir[0] = 0;
                        lastDir[1] = 0;
                        pathStarted = false;
                        player.lastTime = GameCanvas.lastFrameTime;
                        player.delay = 3000 + Midlet.nextInt() % 3000;
                        state = 4;
                        player.playAnimation(0);
                    }
                    else
                    {
                        player.prevCell[0] = player.cell[0];
                        player.prevCell[1] = player.cell[1];
                        board[player.cell[0] + dir[0]][player.cell[1] + dir[1]].marked = false;
                        board[player.cell[0] + dir[0]][player.cell[1] + dir[1]].attach(player);
                    }
                }
            }
            break;
        }

        case 6: // Спиральная очистка поля по окончании игры
            if (moveCounter == 0)
                return;

            switch (spiralDir)
            {
            case 0: // Движение влево
                if (spiralStep < spiralLength)
                {
                    // Очищаем только если находимся в пределах поля
                    if (spiralX >= 0 && spiralY < board.length)
                    {
                        clearCell(spiralX, spiralY);
                        // This is counted even when clearCell skips the player's cell, so the
                        // 36 includes that cell.
                        moveCounter--;
                        spiralX--;
                    }
                    spiralStep++;
                }
                else
                {
                    spiralDir = 1;
                    spiralStep = 0;
                }
                break;

            case 1: // Движение вверх
                if (spiralStep < spiralLength)
                {
                    if (spiralY >= 0 && spiralX >= 0)
                    {
                        clearCell(spiralX, spiralY);
                        moveCounter--;
                        spiralY--;
                    }
                    spiralStep++;
                }
                else
                {
                    spiralDir = 2;
                    spiralStep = 0;
                    spiralLength++;
                }
                break;

            case 2: // Движение вправо
                if (spiralStep < spiralLength)
                {
                    if (spiralX < board.length && spiralY >= 0)
                    {
                        clearCell(spiralX, spiralY);
                        moveCounter--;
                        spiralX++;
                    }
                    spiralStep++;
                }
                else
                {
                    spiralDir = 3;
                    spiralStep = 0;
                }
                break;

            case 3: // Движение вниз
                if (spiralStep < spiralLength)
                {
                    if (spiralY >= 0 && spiralX >= 0)
                    {
                        clearCell(spiralX, spiralY);
                        moveCounter--;
                        spiralY++;
                    }
                    spiralStep++;
                }
                else
                {
                    // Переход к следующему витку спирали
                    spiralDir = 0;
                    spiralStep = 0;
                    spiralLength++;
                }
                break;
            }
            break;

        }

    }

    /**
     * Случайно размещает указанное количество существ (обычных и двух особых типов) на свободных ячейках поля.
     * @param count количество существ
     * @param randomAge флаг, передаваемый создаваемым существам
     */
    private void placeCreatures(int count, boolean randomAge)
    {
        int rand, type, cellIndex = 0, freeCells = 0;

        for (int i = 0; i < board.length; i++)
        {
            for (int j = 0; j < board.length; j++)
            {
                if (board[i][j].next == null)
                    freeCells++;
            }
        }

        // With fewer free cells than requested, nothing is placed at all.
        if (freeCells < count)
            return;

        // rand counts down over free cells only, because the && skips the decrement on occupied
        // cells.
        rand = Midlet.nextInt() % freeCells;

        while (count > 0)
        {
            int x = cellIndex % board.length;
            int y = cellIndex / board.length;
            // Cells are walked in index order, with x = cellIndex % 6 and y = cellIndex / 6,
            // wrapping past the last one. After a placement, the next pick counts from the
            // following cell, not from the start.
            if (board[y][x].next == null && rand-- == 0)
            {
                int r = Midlet.nextInt() % 5;
                int v = 0;
                // Only r == 0 makes a special creature: type below 5 gives 1, the rest give 2.
                // Otherwise v stays 0.
                if (r == 0)
                {
                    type = Midlet.nextInt() % 10;
                    v = (type < 5) ? 1 : 2;
                }
                // board[y][x] uses the same order the Actor constructor received as (i, j).
                board[y][x].attach(new FlyingItem(y, x, v, randomAge));
                count--;
                freeCells--;
                rand = Midlet.nextInt() % freeCells;
            }
            cellIndex++;
            if (cellIndex >= board.length * board.length)
                cellIndex = 0;
        }
    }

    /**
     * Убирает содержимое ячейки и запускает на ней эффект (клетка игрока не трогается)
     * @param x координата x ячейки
     * @param y координата y ячейки  
     */
    private void clearCell(int x, int y)
    {
        // Не трогаем клетку, где находится игрок
        if (x == player.cell[0] && y == player.cell[1])
            return;
            
        // Indexed [x][y], matching player.cell[0] and player.cell[1] in the check above.
        board[x][y].next = null;
        
        board[x][y].effect = new Effect(animations[33], 0, 0);
    }

    public final void paint(Graphics graphics)
    {
        Image img;
        switch (state)
        {
        // In state 1 the images are not loaded yet, so only the loading progress is drawn.
        case 1:
            canvas.drawProgress(loadingProgress);
            return;

        case 3:
        case 4:
        case 2:
        case 5:
        case 6:
            // Фон
            graphics.drawImage(images[0], 0, 0, Graphics.TOP|Graphics.LEFT);
            // One strip drawn plain and again mirrored gives symmetric sides; images[2] below is
            // drawn the same way.
            graphics.drawImage(images[1], 0, 92, Graphics.TOP|Graphics.LEFT);
            img = images[1];
            graphics.drawRegion(images[1], 0, 0, img.getWidth(), img.getHeight(), 
                    Sprite.TRANS_MIRROR, 228, 92, Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(images[2], 12, 308, Graphics.TOP|Graphics.LEFT);
            img = images[2];
            graphics.drawRegion(images[2], 0, 0, img.getWidth(), img.getHeight(), 
                    Sprite.TRANS_MIRROR, 120, 308, Graphics.TOP|Graphics.LEFT);
            flyer.paint(graphics, flyX, flyY, false);
            sun.paint(graphics, 7, 0, false);
            // Во время выезда (фаза 2) машинка рисуется с флагом true
            if (phase == 2)
            {
                carts[cartIndex].paint(graphics, slideX, 90, true, 36);
            }
            else
            {
                carts[cartIndex].paint(graphics, slideX, 90, false, 36);
            }
            // 3x3 tiles of 72 px cover the 6x6 board of 36 px cells, 216 px per side.
            for (int i = 0; i < 3; i++)
            {
                for (int j = 0; j < 3; j++)
                    graphics.drawImage(images[3], 12 + 72 * j, 92 + 72 * i, Graphics.TOP|Graphics.LEFT);
            }
            for (int i = 0; i < board.length; i++)
            {
                for (int j = 0; j < board[i].length; j++)
                    board[i][j].paint(graphics);
            }
            GameCanvas.drawText(graphics, Integer.toString(score), 5, 5, Graphics.TOP|Graphics.LEFT);
            
            // Сообщение о завершении игры
            // Только после того, как спиральная очистка полностью закончилась
            if (state == 6 && moveCounter == 0)
            {
                LevelScreen.drawPanel(20, 50, 200, 80, false, graphics);
                TextRenderer.drawText(graphics, "Набрано очков:", 125, 70, 3);
                TextRenderer.drawText(graphics, score + ".", 125, 85, 3);
                TextRenderer.drawText(graphics, "Нажмите [5] для", 125, 100, 3);
                TextRenderer.drawText(graphics, "выхода в меню.", 125, 115, 3);
            }
            break;
        }
    }

    public final void handleInput()
    {
        switch (state)
        {
        case 2:
            // Выбор направления и прокладка пути игрока
            if (GameCanvas.keyAction != 0)
            {
                lastDir[0] = dir[0];
                lastDir[1] = dir[1];
                switch (GameCanvas.keyAction)
                {
                case 1:
                case 1024:
                    dir[0] = -1;
                    dir[1] = 0;
                    break;
                    
                case 2:
                case 16384:
                    dir[0] = 0;
                    dir[1] = 1;
                    break;
                    
                case 4:
                case 65536:
                    dir[0] = 1;
                    dir[1] = 0;
                    break;
                    
                case 8:
                case 4096:
                    dir[0] = 0;
                    dir[1] = -1;
                    break;
                    
                case 64:
                case 8192:
                    // Подтверждение пути: игрок начинает движение
                    if (pathStarted)
                    {
                        previousState = state;
                        player.prevCell[0] = player.cell[0];
                        player.prevCell[1] = player.cell[1];
                        board[player.cell[0] + dir[0]][player.cell[1] + dir[1]].marked = false;
                        board[player.cell[0] + dir[0]][player.cell[1] + dir[1]].attach(player);
                        player.playAnimation(1);
                        state = 3;
                    }
                    return;
                    
                case 512:
                    dir[0] = -1;
                    dir[1] = -1;
                    break;
                    
                case 2048:
                    dir[0] = -1;
                    dir[1] = 1;
                    break;
                    
                case 32768:
                    dir[0] = 1;
                    dir[1] = -1;
                    break;
                    
                case 131072:
                    dir[0] = 1;
                    dir[1] = 1;
                    break;

                default:
                    return;
                }

                // Проверка: находится ли соседняя клетка в новом направлении внутри поля
                int newX = player.cell[0] + dir[0];
                int newY = player.cell[1] + dir[1];
                boolean outOfBoard = (newX < 0) || (newX >= board.length) || (newY < 0) || (newY >= board.length);
                // True when the new direction cancels the previous one on at least one axis. It
                // lets an exact reverse reach the undo branch below even when the reversed
                // neighbour is off the board. Example: a player at x = 0 with a
                // path marked to the right can press left to take back a mark. Every other
                // off-board press still restores the previous direction.
                boolean cancelsOnAnAxis = (dir[0] + lastDir[0] == 0) || (dir[1] + lastDir[1] == 0);
                if (outOfBoard && !cancelsOnAnAxis)
                {
                    dir[0] = lastDir[0];
                    dir[1] = lastDir[1];
                }
                // Случай: нажали наоборот предыдущему — снимаем отметку с последней клетки пути
                else if (dir[0] + lastDir[0] == 0 && dir[1] + lastDir[1] == 0)
                {
                    // Marked cells always form a straight run from the player along lastDir, so
                    // the last mark is at distance 3 + bonusSteps - stepsLeft. Example: bonusSteps
                    // 0 and stepsLeft 1 means two marks, so the one at cell + 2 * lastDir is
                    // cleared.
                    board[player.cell[0] + ((3 + player.bonusSteps - stepsLeft) * lastDir[0])][player.cell[1] + ((3 + player.bonusSteps - stepsLeft) * lastDir[1])].marked = false;
                    stepsLeft++;
                    if (stepsLeft == 3 + player.bonusSteps)
                    {
                        lastDir[0] = 0;
                        lastDir[1] = 0;
                        pathStarted = false;
                    }
                    dir[0] = lastDir[0];
                    dir[1] = lastDir[1];
                }
                else if (outOfBoard)
                {
                    // Игрок пытается выйти за пределы поля
                    dir[0] = lastDir[0];
                    dir[1] = lastDir[1];
                }
                else
                {
                    int stepCount = 1;

                    // Если путь уже начат, а соседняя клетка не отмечена — сбрасываем весь путь
                    if (pathStarted && !board[player.cell[0] + dir[0]][player.cell[1] + dir[1]].marked && 
                            board[player.cell[0] + dir[0]][player.cell[1] + dir[1]].isPassable())
                    {
                        for (int i = 0; i < board.length; i++)
                        {
                            for (int j = 0; j < board[i].length; j++)
                                board[i][j].marked = false;
                        }
                        stepsLeft = 3 + player.bonusSteps;
                    }

                    // Ищем первую неотмеченную клетку в направлении движения
                    while (stepsLeft != 0 && (player.cell[0] + (stepCount * dir[0])) >= 0 && 
                            (player.cell[0] + (stepCount * dir[0])) < board.length && 
                            (player.cell[1] + (stepCount * dir[1])) >= 0 && 
                            (player.cell[1] + (stepCount * dir[1])) < board.length)
                    {
                        if (!board[player.cell[0] + (stepCount * dir[0])][player.cell[1] + (stepCount * dir[1])].isPassable())
                        {
                            // A blocked neighbour keeps the previous direction; a blocked cell
                            // further out only ends the search.
                            if (stepCount == 1)
                            {
                                dir[0] = lastDir[0];
                                dir[1] = lastDir[1];
                            }
                            break;
                        }

                        // Клетка не отмечена — отмечаем её как часть пути
                        if (!board[player.cell[0] + (stepCount * dir[0])][player.cell[1] + (stepCount * dir[1])].marked)
                        {
                            board[player.cell[0] + (stepCount * dir[0])][player.cell[1] + (stepCount * dir[1])].marked = true;
                            pathStarted = true;
                            stepsLeft--;
                            break;
                        }

                        stepCount++;
                    }
                }

                // Поворот спрайта игрока по вертикальному направлению
                if (dir[1] == 1)
                    player.mirrored = true;
                else
                {
                    if (dir[1] == -1)
                        player.mirrored = false;
                }
            }
            return;

        case 6:
            // Leaving to the menu works only after the spiral has finished, using the same keys
            // that confirm a path.
            if (moveCounter == 0 && (GameCanvas.keyAction == 64 || GameCanvas.keyAction == 8192))
            {
                complete = true;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Calls must alternate, since a second pause would store 7 as the state to return to. State 7
     * has no branch in update's switch or in paint, so nothing advances or is drawn while paused.
     */
    public final void setPaused(boolean paused)
    {
        this.paused = paused;
        if (paused)
        {
            previousState = state;
            state = 7;
        }
        else
        {
            state = previousState;
            previousState = 7;
        }
    }

    /**
     * The score, which level conditions read.
     */
    public final int getScore()
    {
        return score;
    }
}
