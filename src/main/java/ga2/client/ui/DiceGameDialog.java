/*
 * Runs a dice board game inside a non-modal window that shows its own 3D event scene with a player
 * figure, an NPC, a die and cards. setStageConnector must run before anything else: it clones the
 * user data, builds the event scene, camera and canvas, maps every board space to a stage part,
 * and puts the player on the starting space. A turn goes through setUpDice, polling diceRolled
 * until a click on the NPC sets rolled, rollDice to move position, then endRollDice and
 * runAnimation step by step while face counts down. After landing, spaceEffectText and
 * getSpaceEffect react to the space type. On a card space, cardClicked is polled until a click
 * records cardPick, and getCardType and getCardDummy reveal the cards.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.data.AmpedStageData;
import ga2.data.DiceGameData;
import ga2.data.UserData;
import ga2.gfx.Camerawork;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.ItemModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.PlayerEmotionEvent;
import ga2.stage.ui.StageCanvas;

import raldelin.geom.Camera;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Window;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Clock;

public class DiceGameDialog extends Window {

    DiceGameData data;
    StageConnector con;
    StageConnector.EventScene con2;
    StageCanvas canvas;
    PlayerViewModel player, npc;
    ItemModel dice;
    /**
     * Stage parts indexed by board space; filled by setStageConnector and read for every step
     * target.
     */
    AmpedStageData.StageParts[] stagep;
    UserData ud;

    /**
     * Only 6 or 8 through setDiceMax; it also picks the die model file dice6 or dice8.
     */
    int diceMax = 6;
    int cardMax = 3;
    byte cardType;

    /**
     * Face rolled; runAnimation then decrements it once per step, so during movement it holds the
     * steps still to take.
     */
    int face;
    /**
     * Starts true so mouse clicks and diceRolled do nothing until setUpDice clears it; a click on
     * the NPC sets it back.
     */
    boolean rolled = true;
    /**
     * Set while the pointer is over the NPC, so the hover emotion plays once per entry rather than
     * on every move event.
     */
    boolean entered = false;
    /**
     * True while cards are laid out and no pick has been made yet.
     */
    boolean cardOK = false;
    int cardPick;

    ItemModel[] cardG;

    int position;
    /**
     * Space before the last roll; also walks forward in runAnimation when a roll wraps to space 0.
     */
    int prevposition = 0;

    /**
     * Only reads the game data and sizes the window; the scene itself comes from
     * setStageConnector. position_ must be a valid index into data.spaces.
     */
    public DiceGameDialog(int id, int position_) {
        data = GameSetting.getSetting().dicegame[id];
        stagep = new AmpedStageData.StageParts[data.spaces.length];
        position = position_;
        prevposition = position;
        bnd.set(-350, -470, 700, 700);
        cardG = new ItemModel[cardMax];
        setModal(false);
    }

    /**
     * Other values are ignored and the previous maximum stays.
     */
    public void setDiceMax(int max) {
        if (max == 6 || max == 8) diceMax = max;
    }

    @Override
    public void paint(KWTGraphics g) {
        // Post effects are switched off and the event stage is updated before every paint, so the
        // canvas shows the current scene.
        con2.getStage().scene.enablePostEffect(false);
        con2.updateStage();
        super.paint(g);
    }

    public void setUpDice() {
        // The die is created only once; spaceEffectText sets it to null so that the next turn
        // makes a new one.
        if (dice == null) {
            dice = con2.getStage().addItem(-4.8f, 0.8f, -4.6f, 2.3f, "/efx/sugoroku/dice/dice" + diceMax + ".scm", "", 0, 0, 0, 0);
        }
        // Once any cards have been laid out, all three models are removed from the stage here.
        if (cardG[0] != null) {
            for (int i = 0; i < cardG.length; i++) con2.getStage().removeModel(cardG[i]);
        }
        rolled = false;
    }

    /**
     * The face is one more than KMath.rndi(diceMax). Returns the new position after roll.
     */
    public int rollDice() {
        stopEmotion(player);
        face = KMath.rndi(diceMax) + 1;
        roll();
        return position;
    }

    /**
     * Forces the face instead of drawing it, and creates the die itself because setUpDice may not
     * have run. The value is not checked against diceMax.
     */
    public int rollDice(int set) {
        if (dice == null) {
            dice = con2.getStage().addItem(-4.8f, 0.8f, -4.6f, 2.3f, "/efx/sugoroku/dice/dice" + diceMax + ".scm", "", 0, 0, 0, 0);
        }
        stopEmotion(player);
        face = set;
        roll();
        return position;
    }

    public void roll() {
        if (cardG[0] != null) {
            for (int i = 0; i < cardG.length; i++) con2.getStage().removeModel(cardG[i]);
        }
        // The die script is chosen by name from the face.
        dice.startScript("dice" + face);
        timewait(200);
        emotion(npc, 14);
        prevposition = position;
        // A roll past the end does not carry the rest over. With 20 spaces, position 17 and face
        // 5, the sum is 22, so position becomes 0 and prevposition stays 17.
        position += face;
        if (position >= data.spaces.length) {
            position = 0;
        }
    }

    /**
     * Polled while waiting for the NPC click. Before the roll, prevposition equals position, so an
     * idle player gets emotion -22 after a 1 s wait; otherwise an idle NPC turns and plays emotion
     * 11. Returns rolled.
     */
    public boolean diceRolled() {
        if (!rolled) {
            if (!player.isEmotionRunning() && prevposition == position) {
                timewait(1000);
                emotion(player, -22);
            } else if (!npc.isEmotionRunning()) {
                npc.setToDir(3.14f);
                emotion(npc, 11);
            }
        }
        return rolled;
    }

    /**
     * True once a card is picked, and also whenever no cards are on offer.
     */
    public boolean cardClicked() {
        return (!cardOK);
    }

    @Override
    public boolean processMouseEvent(MouseEvent e) {
        AmpedModel model = findModel(e.getX(), e.getY());
        switch (e.getID()) {
            // A press on the NPC while waiting starts the roll. A press on one of the laid-out
            // cards records its index and closes the pick.
            case 501: // mouse pressed
                if (!rolled && model == npc) {
                    stopEmotion(npc);
                    npc.setToDir(2.18f);
                    rolled = true;
                }
                if (cardOK) {
                    for (int i = 0; i < cardG.length; i++) {
                        if (cardG[i] == model) {
                            cardOK = false;
                            cardPick = i;
                        }
                    }
                }
                break;
            // entered is cleared only when the pointer leaves the NPC, so the greeting emotion 1
            // can play again on the next entry.
            case 503: // mouse moved
                if (!rolled) {
                    if (!entered && model == npc && !npc.isEmotionRunning()) {
                        emotion(npc, 1);
                        entered = true;
                    } else {
                        if (model != npc) {
                            entered = false;
                        }
                    }
                }
                break;
        }
        // Every event still goes on to the window's own handling.
        return super.processMouseEvent(e);
    }

    /**
     * Scratch objects reused by findModel on every call instead of allocating.
     */
    final Vector3D v3_1 = new Vector3D();
    final Vector3D v3_2 = new Vector3D();
    final Vector3D v3_3 = new Vector3D();
    final Matrix m_1 = new Matrix();
    Rect3D r_1 = new Rect3D();

    /**
     * Casts a ray from the camera through the pointer and returns the model whose transformed
     * bounding box it meets nearest, or null. Screen x maps to -1..1 from left to right and y to
     * 1..-1 from top to bottom. On the 700-wide canvas, x=350 gives 0, the centre.
     */
    AmpedModel findModel(float x, float y) {
        Camera camera = con2.getCamera();
        Vector3D ray = camera.getEyeVector(x / ((StageCanvas) canvas).bnd.w * 2 - 1,
                y / ((StageCanvas) canvas).bnd.h * -2 + 1, v3_2, m_1).scale(5);
        Vector3D eye = v3_1.set(camera.eye);

        AmpedModel hit = null;
        float nearest = 100000;
        float dist;
        // The candidate query uses the eye ray scaled by 5 and then by 8. The same scaled vector
        // is then the direction for check0.
        AmpedModel[] models = con2.getStage().getModels(eye, v3_3.set(ray).scale(8));
        // The model list may end early with null entries; the loop stops at the first one.
        for (int idx = 0; idx < models.length && models[idx] != null; idx++) {
            AmpedModel model = models[idx];
            model.updateMatrix();
            r_1.set(model.envboxbody).transform(model.mat);

            // A negative distance means the box is missed.
            if ((dist = r_1.check0(eye, v3_3)) < 0) continue;

            if (dist < nearest) {
                hit = model;
                nearest = dist;
            }
        }
        return hit;
    }

    /**
     * Called repeatedly. Each call with steps left starts one move and returns false; when face
     * reaches 0, the player turns to face 3.14 and it returns true.
     */
    public boolean endRollDice() {
        if (face > 0) {
            move();
            return false;
        } else {
            timewait(200);
            con2.getPlayer().setToDir(3.14f);
            return true;
        }
    }

    /**
     * Walks the player with action 22 to the x and z of the next tile. The offset has y 0, so the
     * player's height is kept. Runs under PAINT_LOCK so it does not overlap a paint.
     */
    public void move() {
        Vector3D pos = new Vector3D();
        int p = getPosProgress();
        Rect3D dest = stagep[p].bounds;

        synchronized (KWTManager.PAINT_LOCK) {
            if (player != null) {
                pos = new Vector3D(dest.x - player.pos.x, 0, dest.z - player.pos.z);
                player.processAmpedEvent(PlayerActionEvent.create3(player, 22, 0, player.pos.x + pos.x, player.pos.y + pos.y, player.pos.z + pos.z));
            }
        }
    }

    public void runAnimation() {
        int p = getPosProgress();
        int id = stagep[p].idx;
        // Runs after move for the same tile. It counts face down, which moves getPosProgress one
        // tile on.
        con2.getStage().partsAnime(id, p - 4, p + 4, 20.0f, false);  // Animates the tiles around the current one.
        // In the wrap case getPosProgress rebuilds face from prevposition, so prevposition has to
        // advance too.
        if (position == 0) prevposition++;
        face--;
        playSound(1106);
    }

    // Index of the next tile to step onto.
    private int getPosProgress() {
        // Normal case: with position 10 and face 3, the steps go to 8, 9 and 10 as face drops to 2
        // and 1. After a wrap with 20 spaces and prevposition 17, face is recomputed as 3, then 2,
        // then 1, giving tiles 18, 19 and 20, which becomes 0.
        int p = position - face + 1;
        if (position == 0) {
            face = (data.spaces.length) - prevposition;
            p = (data.spaces.length) - face + 1;
        }
        if (p >= data.spaces.length) p = 0;
        return p;
    }

    /**
     * A null model is ignored; the emotion is applied under PAINT_LOCK.
     */
    public void emotion(PlayerViewModel model, int eid) {
        synchronized (KWTManager.PAINT_LOCK) {
            if (model != null) model.processEmotion(PlayerEmotionEvent.create(model, eid));
        }
    }

    // Stops the running emotion of the given model.
    public void stopEmotion(PlayerViewModel model) {
        emotion(model, -550);
    }

    public void boredEmo() {
        emotion(player, -52);
    }

    // Removes the dice and plays the emotion for the type of the tile landed on.
    public void spaceEffectText() {
        // Each space type from 1 to 8 maps to its own player emotion; any other type plays
        // nothing.
        timewait(300);
        if (dice != null) {
            con2.getStage().removeModel(dice);
            dice = null;
        }
        switch (data.spaces[position].type) {
            case 1:
                emotion(player, -555);
                break;
            case 2:
                emotion(player, -556);
                break;
            case 3:
                emotion(player, -559);
                break;
            case 4:
                emotion(player, -558);
                break;
            case 5: //CARD
                emotion(player, -560);
                break;
            case 6: //BINGO
                emotion(player, -562);
                break;
            case 7:
                emotion(player, -557);
                break;
            case 8:
                emotion(player, -561);
                break;
            default:
                break;
        }
    }

    public int getSpaceEffect() {
        // Lays out three card models at x = -4, -2 and 0, scaled up by 1.5 and held by the "stop"
        // script. It then opens the pick so clicks are matched.
        if (data.spaces[position].type == 5) {   // card
            for (int i = 0; i < cardG.length; i++) {
                cardG[i] = con2.getStage().addItem((i - 2) * 2, 2.2f, -5.5f, 3.14f, "/efx/sugoroku/card/card1.scm", "", 0, 0, 0, 0);
                cardG[i].scale.scale(1.5f);
                cardG[i].startScript("stop");
            }
            cardOK = true;
        }
        return data.spaces[position].type;
    }

    public int getRate() {
        return data.spaces[position].getRate();
    }

    /**
     * Draws a card from the current space's card set and stores its type for getCardEffect. It
     * swaps the chosen card's model to that type and plays "start". Types outside 1 to 5 give an
     * empty label. choice must index a card laid out by getSpaceEffect.
     */
    public String getCardType(int choice) {
        byte cardset = data.spaces[position].getCardSet();
        cardType = data.getCard(cardset);
        cardG[choice].setDataPath("/efx/sugoroku/card/card" + cardType + ".scm");
        cardG[choice].startScript("start");
        switch (cardType) {
            case 1:
                return GameSetting.getSetting().getLocalText("$dicegame.card.move");
            case 2:
                return GameSetting.getSetting().getLocalText("$dicegame.card.weapon");
            case 3:
                return GameSetting.getSetting().getLocalText("$dicegame.card.challenge");
            case 4:
                return GameSetting.getSetting().getLocalText("$dicegame.card.medal");
            case 5:
                return GameSetting.getSetting().getLocalText("$dicegame.card.newmedal");
            default:
                return "";
        }
    }

    /**
     * Shows a random face on a card that was not chosen, without touching cardType. With new_medal
     * set, type 4 becomes 5, so the two medal labels never both appear.
     */
    public String getCardDummy(int choice) {
        int rand = KMath.rndi(4) + 1;
        if (GameSetting.getSetting().new_medal) {
            if (rand == 4) rand = 5;
        }
        cardG[choice].setDataPath("/efx/sugoroku/card/card" + rand + ".scm");
        cardG[choice].startScript("flip");
        switch (rand) {
            case 1:
                return GameSetting.getSetting().getLocalText("$dicegame.card.move");
            case 2:
                return GameSetting.getSetting().getLocalText("$dicegame.card.weapon");
            case 3:
                return GameSetting.getSetting().getLocalText("$dicegame.card.challenge");
            case 4:
                return GameSetting.getSetting().getLocalText("$dicegame.card.medal");
            case 5:
                return GameSetting.getSetting().getLocalText("$dicegame.card.newmedal");
            default:
                return "";
        }
    }

    /**
     * Type from the last getCardType call; 0 before any draw.
     */
    public int getCardEffect() {
        return cardType;
    }

    public void setStageConnector(StageConnector c) {
        con = c;

        // The event scene gets its own clone of the user data. It is taken from the running
        // application when there is one, otherwise from the given connector.
        GetAmped2 ga2 = GetAmped2.getAmped2();
        if (ga2 != null) {
            ud = (UserData) ga2.getUserData().clone();
        } else {
            ud = (UserData) con.getUserData().clone();
        }
        con2 = new StageConnector.EventScene();
        con2.updateUserData(ud);
        con2.setEventScene(452);
        con2.setLoginInfo(ud.info.entryid);
        con2.login();
        canvas = new StageCanvas(con2);
        ((StageCanvas) canvas).bnd.set(0, 0, 700, 700);
        // The camera looks from (-2,12,-20) to (-2,0,0). Aspect 1 matches the square 700 by 700
        // canvas.
        con2.getCamera().set(new Vector3D(-2, 12, -20), new Vector3D(-2, 0, 0));
        con2.getCamera().aspect = 1.0f;
        con2.setCamerawork(new Camerawork.Event());

        int p = position;
        AmpedStageData stagedata = con2.getStage().getStageData();

        /* Map each board space to its stage part by name. */
        for (int i = 0; i < stagep.length; i++) {

            for (int j = 0; j < stagedata.partsnum; j++) {
                String name = data.spaces[i].name;

                // When new_medal is set, bingo spaces use parts prefixed with "bingo_". If several
                // parts match, the last one wins. A space with no matching part stays null and
                // fails later on its bounds, so every space name must have a part.
                if (data.spaces[i].type == 6 && GameSetting.getSetting().new_medal) {
                    name = "bingo_" + name;
                }
                if (name.equals(stagedata.getStageParts(j).getName())) {
                    stagep[i] = stagedata.getStageParts(j);

                }
            }
        }
        // The player stands 0.2 above the starting tile's box and faces 3.14.
        con2.getPlayer().pos.x = stagep[p].bounds.x;
        con2.getPlayer().pos.z = stagep[p].bounds.z;
        con2.getPlayer().pos.y = stagep[p].bounds.y + 0.2f;
        con2.getPlayer().setToDir(3.14f);
        con2.getPlayer().dir = 3.14f;

        add(canvas);
        player = con2.getPlayer();
        // The NPC is the entry model named "OBJ0"; its idle emotion is stopped at once.
        npc = (PlayerViewModel) con2.getStage().getEntryAmpedModel("OBJ0");
        stopEmotion(npc);
        con2.getStage().scene.enablePostEffect(false);
    }

    public StageConnector.EventScene getConnector() {
        return con2;
    }

    /**
     * Sleeps in 50 ms steps until Clock.time() passes the target, so it can overshoot by up to one
     * step. It blocks the calling thread and swallows any exception, including an interrupt.
     */
    public void timewait(int ms) {
        try {
            int t = Clock.time() + ms;
            while (Clock.time() < t) Thread.sleep(50);
        } catch (Exception e) {
        }
    }

    /**
     * Detaches the stage canvas before ending the window.
     */
    void close() {
        remove(canvas);
        end();
    }
}
