/**
 * The play of a stage, one tick a frame: the player walks and places bombs, bombs explode into
 * fire, enemies walk, and fire or touch kills and hurts. It also keeps the lives, the points and
 * the effects of the items in use.
 */
public class GameData {
    /**
     * The player.
     */
    public static Sprite player;
    /**
     * Holds the time since item 6 froze the enemies.
     */
    public static Sprite freezeClock = new Sprite();
    public static int lives = 2;
    /**
     * Points for enemies and for coins; BomberGame.comboCount is always their sum.
     */
    public static int enemyPoints;
    public static int coinPoints;
    public static int checkpoint;
    /**
     * Walk through soft blocks (item 9), through bombs (item 3), fire does not hurt (item 4),
     * enemies frozen (item 6), fire passes soft blocks (item 10).
     */
    public static boolean passSoftBlocks;
    public static boolean passBombs;
    public static boolean fireProof;
    public static boolean enemiesFrozen;
    public static boolean firePassesBlocks;
    private static final int[] DX = {0, 0, -1, 1};
    private static final int[] DY = {-1, 1, 0, 0};
    private static int blasts;

    /**
     * Fills TileMap.levelOffsets for every level at once: each entry is a group count followed by
     * that many kind and count pairs.
     */
    public static void loadLevel(int level) {
        TileMap.levelOffsets = new int[20];
        int p = 0;
        for (int i = 0; i < 20; i++) {
            TileMap.levelOffsets[i] = p;
            p += 1 + 2 * TileMap.levelLayout[p];
        }
    }

    /**
     * An item from the list of the level's world of five levels, each equally likely.
     */
    public static int randomItem() {
        int p = TileMap.levelStartOffsets[BomberGame.level / 5];
        return TileMap.levelIndices[p + GameCanvas.randomInt(1, TileMap.levelIndices[p])];
    }

    /**
     * Items, the door, bombs, fire and obstacles stand on the top of their cell.
     */
    public static boolean onTop(Sprite s) {
        return s.type >= 4 && s.type <= 6 || s.type == 12 || s.type == 13;
    }

    /**
     * The cell under the sprite's middle.
     */
    public static int cellOf(Sprite s) {
        int y = onTop(s) ? s.posY + (TileMap.cellHeight >> 1) : s.posY - (TileMap.cellHeight >> 1);
        return y / TileMap.cellHeight * TileMap.gridWidth + s.posX / TileMap.cellWidth;
    }

    /**
     * Items and the door show once their block is gone.
     */
    public static boolean isHidden(Sprite s) {
        return (s.type == 12 || s.type == 13) && (TileMap.cellData[cellOf(s)] & 127) != 127;
    }

    private static boolean isEnemy(Sprite s) {
        return s.type >= 1 && s.type <= 3 || s.type >= 8 && s.type <= 11 || s.type >= 14;
    }

    private static boolean isSoftBlock(int cell) {
        int code = TileMap.cellData[cell] & 127;
        return TileMap.getCellType(cell) == 0 && code > 0 && code < 127;
    }

    private static Sprite spriteAt(int cell, int type) {
        for (int i = 0; i < GameCanvas.spriteList.size(); i++) {
            Sprite s = (Sprite) GameCanvas.spriteList.elementAt(i);
            if (s.type == type && cellOf(s) == cell) {
                return s;
            }
        }
        return null;
    }

    /**
     * Walls, soft blocks, bombs and obstacles stop walkers; items 9 and 3 let the player through
     * soft blocks and bombs.
     */
    private static boolean canEnter(Sprite s, int cell) {
        boolean isPlayer = s == player;
        if ((TileMap.cellData[cell] & 127) != 127 && !(isPlayer && passSoftBlocks && isSoftBlock(cell))) {
            return false;
        }
        return spriteAt(cell, 6) == null && (isPlayer && passBombs || spriteAt(cell, 4) == null);
    }

    public static void tick() {
        int ms = (int) (GameCanvas.deltaMs + GameCanvas.lagMs);
        if (enemiesFrozen) {
            freezeClock.timer += ms;
            if (freezeClock.timer >= 10000) {
                enemiesFrozen = false;
            }
        }
        if (player.showOverlay && ++player.timer >= 1000) {
            player.showOverlay = false;
        }
        movePlayer();

        Sprite[] all = new Sprite[GameCanvas.spriteList.size()];
        GameCanvas.spriteList.copyInto(all);
        for (int i = 0; i < all.length; i++) {
            Sprite s = all[i];
            if (!GameCanvas.spriteList.contains(s)) {
                continue;
            }
            if (s.type == 4) {
                s.timer += ms;
                if (s.timer >= 2000) {
                    explode(s);
                }
            } else if (s.type == 5) {
                s.timer += ms;
                if (s.timer >= 500) {
                    GameCanvas.spriteList.removeElement(s);
                } else {
                    burn(s);
                }
            } else if (isEnemy(s) && !enemiesFrozen && s.state != 2) {
                walk(s, 1);
            }
        }
        checkPlayer();
        if (BomberGame.payMode && BomberGame.level == 20) {
            practice();
        }
        TileMap.updateCamera(true);
    }

    /**
     * The player walks tile to tile while a direction key is down and places a bomb with fire.
     */
    private static void movePlayer() {
        if (player.steps == 0) {
            int dir = GameCanvas.isKeyDown(4) ? 0 : GameCanvas.isKeyDown(8) ? 1 : GameCanvas.isKeyDown(1) ? 2 : GameCanvas.isKeyDown(2) ? 3 : -1;
            if (dir >= 0 && canEnter(player, next(cellOf(player), dir))) {
                player.arg = dir;
                player.steps = TileMap.cellWidth;
            }
        }
        walk(player, BomberGame.skillLevels[2] + 1);

        if (GameCanvas.isKeyPressed(16)) {
            int cell = cellOf(player);
            if (bombCount() < BomberGame.skillLevels[0] && spriteAt(cell, 4) == null) {
                place(4, 0, cell);
            }
        }
    }

    /**
     * Moves a walker up to speed pixels along its step. An enemy at rest picks its next step:
     * on where it can, turning at random at crossings and where blocked.
     */
    private static void walk(Sprite s, int speed) {
        if (s.steps == 0 && s != player) {
            int cell = cellOf(s);
            int open = 0;
            for (int d = 0; d < 4; d++) {
                if (canEnter(s, next(cell, d))) {
                    open++;
                }
            }
            boolean ahead = canEnter(s, next(cell, s.arg));
            if (open > 0 && (!ahead || open > 2 && GameCanvas.randomInt(0, 2) == 0)) {
                do {
                    s.arg = GameCanvas.randomInt(0, 3);
                } while (!canEnter(s, next(cell, s.arg)));
                ahead = true;
            }
            if (ahead) {
                s.steps = TileMap.cellWidth;
            }
        }
        int step = Math.min(speed, s.steps);
        s.posX += DX[s.arg] * step;
        s.posY += DY[s.arg] * step;
        s.steps -= step;
    }

    /**
     * Fire covers the bomb's cell and runs skillLevels[1] cells each way. It stops at hard walls,
     * and at the first soft block or obstacle, which it clears; item 10 lets it clear every soft
     * block in its reach.
     */
    private static void explode(Sprite bomb) {
        GameCanvas.spriteList.removeElement(bomb);
        blasts++;
        int cell = cellOf(bomb);
        place(5, blasts, cell);
        for (int d = 0; d < 4; d++) {
            for (int r = 1; r <= BomberGame.skillLevels[1]; r++) {
                int c = cell + (DY[d] * TileMap.gridWidth + DX[d]) * r;
                Sprite obstacle = spriteAt(c, 6);
                if (obstacle != null) {
                    GameCanvas.spriteList.removeElement(obstacle);
                    place(5, blasts, c);
                    break;
                }
                if (isSoftBlock(c)) {
                    TileMap.markCell(c % TileMap.gridWidth, c / TileMap.gridWidth);
                    place(5, blasts, c);
                    if (firePassesBlocks) {
                        continue;
                    }
                    break;
                }
                if ((TileMap.cellData[c] & 127) != 127) {
                    break;
                }
                place(5, blasts, c);
            }
        }
    }

    /**
     * Puts a bomb or fire on the top of a cell, under the other sprites.
     */
    private static void place(int kind, int arg, int cell) {
        GameCanvas.spriteKinds[2] = kind;
        GameCanvas.newSprite(arg, true, cell % TileMap.gridWidth * TileMap.cellWidth + (TileMap.cellWidth >> 1), cell / TileMap.gridWidth * TileMap.cellHeight);
    }

    private static int next(int cell, int dir) {
        return cell + DY[dir] * TileMap.gridWidth + DX[dir];
    }

    /**
     * Fire sets off the bombs and kills the enemies in its cell; a boss takes one hit a blast.
     */
    private static void burn(Sprite fire) {
        int cell = cellOf(fire);
        for (int i = GameCanvas.spriteList.size() - 1; i >= 0; i--) {
            Sprite s = (Sprite) GameCanvas.spriteList.elementAt(i);
            if (cellOf(s) != cell) {
                continue;
            }
            if (s.type == 4) {
                s.timer = 2000;
            } else if (s.type >= 14 && s.timer != fire.arg) {
                s.timer = fire.arg;
                if (++s.hits >= s.type - 11) {
                    kill(s, 100);
                }
            } else if (isEnemy(s) && s.type < 14) {
                kill(s, 10);
            }
        }
    }

    private static void kill(Sprite s, int points) {
        GameCanvas.spriteList.removeElement(s);
        enemyPoints += points;
        BomberGame.comboCount += points;
        if (s.type != 9 && s.type != 11) {
            BomberGame.frameCounter--;
        }
    }

    /**
     * Fire (unless item 4 is in use) and enemies hurt the player; it picks up the items it
     * reaches, and the shown door clears the stage once no enemy is left, as a boss level's boss
     * does by dying.
     */
    private static void checkPlayer() {
        int cell = cellOf(player);
        boolean boss = false;
        for (int i = GameCanvas.spriteList.size() - 1; i >= 0; i--) {
            Sprite s = (Sprite) GameCanvas.spriteList.elementAt(i);
            boss |= s.type >= 14;
            if (cellOf(s) != cell || isHidden(s)) {
                continue;
            }
            if (s.type == 5 && !fireProof || isEnemy(s)) {
                hurt();
            } else if (s.type == 13) {
                GameCanvas.spriteList.removeElement(s);
                if (s.arg == 11) {
                    coinPoints += 10;
                    BomberGame.comboCount += 10;
                } else {
                    BomberGame.itemCounts[s.arg]++;
                }
            } else if (s.type == 12 && BomberGame.frameCounter == 0) {
                BomberGame.transitionStep = 2;
            }
        }
        if (BomberGame.level % 5 == 4 && !boss) {
            BomberGame.transitionStep = 2;
        }
    }

    /**
     * Protection and the shield keep the hurt off; else a life is lost, and at none left the
     * revive is offered while the player waits.
     */
    private static void hurt() {
        if (player.showOverlay) {
            return;
        }
        player.showOverlay = true;
        player.timer = 951;
        if (player.hasShield) {
            player.hasShield = false;
            return;
        }
        lives--;
        if (lives > 0) {
            BomberGame.initSmoke(1, player.posX, player.posY);
        } else {
            BomberGame.showFeeDialog(0);
        }
    }

    /**
     * The practice stage's pages: 73 after the first bomb, 74 and 75 as the first and second
     * block go, 76 once all four are gone; the stage clears when 76 is closed.
     */
    private static void practice() {
        int cleared = 0;
        for (int i = 0; i < TileMap.fixedMarkerCells.length; i++) {
            if ((TileMap.cellData[TileMap.fixedMarkerCells[i]] & 127) == 127) {
                cleared++;
            }
        }
        int page = BomberGame.pendingMenu;
        if (page == 0 && bombCount() > 0 || page == 1 && cleared >= 1 || page == 2 && cleared >= 2 || page == 3 && cleared == 4) {
            BomberGame.slideStep = page + 1;
            BomberGame.introRunning = true;
        } else if (page == 4) {
            BomberGame.transitionStep = 2;
        }
    }

    private static int bombCount() {
        int bombs = 0;
        for (int i = 0; i < GameCanvas.spriteList.size(); i++) {
            if (((Sprite) GameCanvas.spriteList.elementAt(i)).type == 4) {
                bombs++;
            }
        }
        return bombs;
    }
}
