/*
 * Models one board slot: in mode 0 a table whose seats carry card colours, streak levels and a
 * seated group, and in modes 1 to 6 a station the player can trigger. For a table, placeGroup lays
 * a group's guests onto the seats, seatGroup scores the seats and starts the state machine, tick
 * drives states 1 through 7 from elapsed time, and performAction moves on the states that wait for
 * the player's two hands in GameScreen. Patience drains per state using columns of the group's row
 * in GameScreen.groupTable, and a group that reaches zero patience goes through groupLeaves.
 * Normal transitions go through setState, but jumps into and out of state 4 assign state directly
 * so stateTimeLeft is kept. Station timers for the show, its cooldown and coffee are static and so
 * shared by every Slot, and paint draws each mode from GameScreen's image and layout tables,
 * adding a key badge when the slot can act.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Slot {
    /**
     * Colour of each seat's card. seatGroup overwrites it with the seated guest's colour, but a
     * seat of colour 6 is never overwritten there and is drawn with the colour-0 card image.
     */
    public byte[] seatColours;
    /**
     * Streak level per seat, parallel to seatColours. seatGroup resets it to 0 on a colour change
     * and raises it by one per seating up to 4, and paint in state 0 shows it as a bar filled to
     * (level-1)/3.
     */
    public byte[] seatStreaks;
    /**
     * 0 for a table with seats; 1 to 6 select the station branches in performAction, paint and
     * tick. Only the second constructor sets a non-zero mode.
     */
    public byte mode;
    /**
     * Table state: 0 until seatGroup runs (a group may already be placed), 1 and 5 timed, 2, 3 and
     * 6 waiting on the player while patience drains, 4 jumped up from 1 or 5, and 7 leaving or
     * waiting to be cleared.
     */
    public byte state;
    /**
     * Only 1 or 5 is stored here, by tick when it sends the table into state 4; it is put back by
     * direct assignment, not through setState.
     */
    public byte savedState;    //    跳出前的状态
    /**
     * Index into GameScreen.slotPositions and keyLabels. For tables it is also the value findTable
     * maps to a table index, and the value recorded in handTables and readyDishes.
     */
    public byte position;
    public byte seatCount;
    /**
     * Guest colour per seat after placeGroup, -1 for an empty seat; seatGroup, paintSeatMarks and
     * paintGuests skip -1 entries.
     */
    public byte[] seatGuests;
    public Piece group;
    /**
     * Filled by setState from stateDuration and counted down only in states 1 and 5, so it stays
     * frozen while the table is in state 4.
     */
    public int stateTimeLeft;  //    当前状态剩余时长（毫秒）
    /**
     * Counts down from column 16 of the group's row while in state 4; performAction compares it
     * with column 16 minus column 15 to decide the quick-drink bonus.
     */
    public int jumpTimer;
    public static int[] bufferSlots = new int[6];
    /**
     * Static, so one show countdown is shared by every Slot. performAction in mode 1 loads it and
     * tick in mode 1 runs it down.
     */
    public static int showTimer;
    /**
     * Static. tick sets it from the level's first stage tier when a show ends, and showTimer is
     * loaded or counted down only while it is 0.
     */
    public static int showCooldown;
    /**
     * Milliseconds left before a leaving group is paid and removed. It is set to 2000 on entering
     * state 7 and counted down in tick case 7.
     */
    public int leaveTimer;
    /**
     * Static and shared by all slots. The table constructor sets it to 0 and the station
     * constructor sets it to the current coffee level's refill delay, so its start value comes
     * from whichever constructor ran last. Only tick in mode 4 counts it down.
     */
    public static int coffeeTimer;
    /**
     * tick counts down only positive values; paintGuests also handles -1 with arrow 2 by animating
     * from the system clock.
     */
    public int effectTimer;    // 特效显示时长，0表示不显示
    /**
     * effectPose overrides the guest pose (values 1, 2 and 3) and effectArrow picks the overlay
     * sprite (1 or 2, 0 for none) while effectTimer is non-zero. All three are set together
     * through setEffect.
     */
    public byte effectPose;
    public byte effectArrow;
    /**
     * Counter pick-up animation time. It starts at 400 when a dish is taken from the queue and is
     * counted down to 0 without going negative.
     */
    public int pickUpTimer;
    /**
     * False while the table still has something to clear in state 7. performAction case 7 sets it,
     * and tick leaves state 7 for state 0 only once it is true and leaveTimer is 0.
     */
    public boolean tableCleared;
    /**
     * Each flag allows one jump roll per visit to state 1 or state 5. seatGroup resets both to
     * false, or to true when jumpChance is 0 so that no roll happens.
     */
    public boolean orderJumpRolled;
    public boolean mealJumpRolled;
    /**
     * Position of the table whose dish this counter holds, or -1 when it holds none. tick fills it
     * from the front of readyDishes and performAction clears it when the dish is picked up.
     */
    public byte readyTable;
    
    //    通用槽位类构造函数
    public Slot(byte position, byte[] seatColours, byte[] seatStreaks) {
        // seatCount comes from the colour array. Both arrays are kept by reference, so seatGroup's
        // writes are seen by whoever passed them in. seatGuests starts as all 0, not -1, until
        // placeGroup runs.
        seatCount = (byte)seatColours.length;
        this.seatColours = seatColours;
        this.seatStreaks = seatStreaks;
        this.position = position;
        mode = 0;
        stateTimeLeft = 0;
        jumpTimer = 0;
        leaveTimer = 0;
        // coffeeTimer is static, so building a table also zeroes the coffee timer for every slot.
        coffeeTimer = 0;
        seatGuests = new byte[seatCount];
        effectTimer = 0;
        readyTable = -1;
    }

    /**
     * Station constructor: the seat arrays stay null and seatCount stays 0, so placeGroup,
     * seatGroup and the mode-0 paths must not run on a slot built this way.
     */
    public Slot(byte slotID, byte mode) {
        position = slotID;
        this.mode = mode;
        // Loads the shared coffee refill delay from the even entry of the current coffee level's
        // pair in coffeeTiers.
        coffeeTimer = LevelData.coffeeTiers[GameScreen.coffeeLevel*2];
        pickUpTimer = 0;
        readyTable = -1;
        }
 
    public final boolean placeGroup(Piece group) {
        // Rejected when the table is not in state 0, the group is null, or the group has more
        // guests than seats. Because only state is checked, a new group can replace one already
        // placed while state is still 0.
        if (state != 0 || group == null || group.guestCount > seatCount) {
            return false;
        }
        else {
            this.group = group;
            // start is the seat that receives the group's first guest.
            byte start = GameScreen.firstSeatIndex(seatCount, this.group.guestCount);
            for (int i = 0; i < seatGuests.length; i++) {
                int index;
                // Seat i gets guest (i - start) mod seatCount; seatCount is added to keep the
                // value non-negative. For example, with 4 seats, start 1 and 2 guests, seats 1 and
                // 2 get guests 0 and 1 and seats 0 and 3 stay -1.
                index = (seatCount - start+i)%seatCount;
                if (index < this.group.guestCount) {
                    seatGuests[i] = this.group.guestColours[index];
                }
                else {
                    seatGuests[i] = -1;
                }
            }
        }
        return true;
    }

    /**
     * Rotates the guests one seat up with wrap-around, so [a,b,c,d] becomes [d,a,b,c]. Seat
     * colours and streaks are not moved.
     */
    public final void rotateGuests() {
        byte last = seatGuests[seatGuests.length-1];
        for (int i = seatGuests.length-1; i > 0; i--) {
            seatGuests[i] = seatGuests[i-1];
        }
        seatGuests[0] = last;        
    }


    // 结算各牌格：同种牌累加充能，否则替换并重置等级；按等级计算得分
    public final void seatGroup() {
        int totalExtraPoints = 0;
        int totalExtraCharge = 0;
        int levelSum = 0;

        // Each seat is scored against its own colour. Points and levelSum use the streak before
        // the increment, so the first seating of a colour earns 0, the next match 100, then 200,
        // 300 and from then on 400.
        for(int i = 0; i < seatCount; i++) {
            // Empty seats and seats of colour 6 are left untouched and add nothing.
            if (seatGuests[i] == -1 || seatColours[i] == 6) {
                continue;
            }
            else {
                // Group types 0 and 10 always restart the streak, even on a matching colour, so
                // they never add charge.
                if (seatColours[i] != seatGuests[i] || group.type ==  0 || group.type == 10) {
                    seatColours[i] = seatGuests[i];
                    seatStreaks[i] = 0;
                }
                else {
                    // Each matched seat adds column 7 of the group's row to the patience charge
                    // that is applied after the loop.
                    totalExtraCharge += GameScreen.groupTable[group.type][7];
                }
                totalExtraPoints += 100*seatStreaks[i];
                levelSum += seatStreaks[i];
                if (seatStreaks[i]<4) {
                    seatStreaks[i]++;
                }
            }
        }

        // The label shows 100 times the summed streaks, which equals totalExtraPoints. No label
        // appears when every counted seat started at streak 0.
        if (levelSum > 0) {
            GameScreen.setLabel(position, Integer.toString( 100*levelSum), StringTable.getString(8) + "x" + Integer.toString(levelSum), (byte)1);
        }
        // The charge is applied even when it is 0; the gain effect is shown only when addPatience
        // returns true.
        if (group.addPatience(totalExtraCharge)) {
            setEffect((byte)2, (byte)1, 500);
        }
        GameScreen.addScore(totalExtraPoints);
        // Entering state 1 through setState loads its duration and the patience timers for this
        // group.
        setState((byte)1);
        if (group.hintId != 0) {
            GameScreen.showMessage((byte)2, (byte)-1, group.hintId);                
        }
        // With jumpChance 0 both flags start true, so tick never rolls. Otherwise one roll each is
        // made at the halfway point of states 1 and 5.
        orderJumpRolled = (GameScreen.jumpChance == 0);
        mealJumpRolled = (GameScreen.jumpChance == 0);
    }

    public final void groupLeaves() {
        int penalty;
        // A -1 in column 5 means the level's default is used: leavePenalties is picked per block
        // of ten levels, so levels 1-10 use index 0 and level 11 uses index 1. Either way the
        // score change is negative.
        if (GameScreen.groupTable[group.type][5] == -1) {
            penalty = -GameScreen.leavePenalties[(GameScreen2.levelNumber-1)/10];
        }
        else {
            penalty = -GameScreen.groupTable[group.type][5];
        }
        GameScreen.addScore(penalty);

        GameScreen.setLabel(position, Integer.toString(penalty), "", (byte)1);
        // A life is lost on every walk-out in challenge mode, and for group type 0 in any mode.
        if (GameScreen.challengeMode || group.type == 0) {
            GameScreen.loseLife();
        }
        
        // A group leaving from state 6 leaves the table for the player to clear. Leaving from any
        // other state counts as already cleared, so tick can free the table after the 2 s.
        tableCleared = (state != 6);
        
        
        setState( (byte)7);
        leaveTimer = 2000;    //    2秒回复时间
        // The first hand tagged with this table is emptied, whatever it holds. Otherwise a dish
        // that is not cooking is pulled from a counter or the ready queue, and one still cooking
        // has its timer zeroed.
        if (GameScreen.handTables[0] == position) {
            GameScreen.emptyHand(0);
        }
        else if (GameScreen.handTables[1] == position) {
            GameScreen.emptyHand(1);
        }
        else {
            if (GameScreen.cookTimers[GameScreen.findTable(position)] == 0) {
                boolean removedFromCounter = false;
                // 将自己从各出牌槽位的待放入牌中移除
                for (int i = 0; i < GameScreen.counters.length; i++) {
                    if (GameScreen.counters[i].readyTable == position) {
                        GameScreen.counters[i].readyTable = -1;
                        removedFromCounter = true;
                        break;
                    }
                }
                // 将自己从queue中移除
                if (!removedFromCounter) {
                    // Queue entries are boxed positions; only the first matching entry is removed.
                    for (int i = 0; i < GameScreen.readyDishes.size; i++) {
                        if (((Integer)GameScreen.readyDishes.get(i)).byteValue() == position) {
                            GameScreen.readyDishes.removeAt(i);
                            break;
                        }
                    }
                }
                
            }
            else {
                GameScreen.cookTimers[GameScreen.findTable(position)] = 0;
            }
        }
        // Table highlights live at index 8 plus the table index in GameScreen.highlighted.
        GameScreen.highlighted[8+GameScreen.findTable(position)] = false;
        System.gc();
    }
    
    public final void setState(byte state) {
        // Every transition through here resets the timer. With no group, as on the return to state
        // 0 after the group has gone, the timer stays 0 and no patience work is done.
        stateTimeLeft = 0;
        if (group != null) {
            // An active quick-service timer grants column 6 of the group's row on each transition,
            // so every state change made while it is positive adds patience.
            if (group.quickServiceTimer > 0) {
                if (group.addPatience(GameScreen.groupTable[group.type][6])) {
                    setEffect((byte)2, (byte)1, 500);
                }
            }
            GameScreen.setPatienceTimers(group, state);
            // The new state's duration depends on the group type; tick only uses it in states 1
            // and 5.
            stateTimeLeft = GameScreen.stateDuration(state, group.type);
        }
        this.state = state;
    }

    /**
     * Returns true when the press was used. Tables react by state and then fall back to serving
     * coffee from either hand; stations react by mode.
     */
    public final boolean performAction() {
        if (mode == 0) {
            switch (state) {
            case 2:
                // The item taken here is code 1 tagged with this table, and it needs a free hand.
                // With both hands full the press falls through to the coffee check.
                if (GameScreen.handItems[0] != 0 && GameScreen.handItems[1] != 0) {
                    break;
                }
                GameScreen.takeInHand((byte)1, position);

                GameScreen.scoreEvent((byte)0);
                setState( (byte)3);
                if (group.hintId != 0) {
                    GameScreen.showMessage((byte)3, GameScreen.stations[0].position, group.hintId);                    
                }
                return true;
            case 3:
                // Only hand item 3 tagged with this same table is accepted; hand 0 is tried before
                // hand 1.
                if (GameScreen.handItems[0] == 3 && GameScreen.handTables[0] == position) {
                    GameScreen.emptyHand(0);
                    GameScreen.scoreEvent((byte)3);
                    setState((byte)5);
                    if (group.hintId != 0) {
                        GameScreen.showMessage((byte)8, (byte)-1, group.hintId);                    
                    }
                    return true;
                }
                else if (GameScreen.handItems[1] == 3 && GameScreen.handTables[1] == position) {
                    GameScreen.emptyHand(1);
                    GameScreen.scoreEvent((byte)3);
                    setState((byte)5);
                    if (group.hintId != 0) {
                        GameScreen.showMessage((byte)8, (byte)-1, group.hintId);                    
                    }
                    return true;
                }
                break;
            case 4:    // 跳出中
                // Serving hand item 2 ends the jump. The saved state is put back directly so its
                // remaining stateTimeLeft resumes, and the shared jumped-up count drops.
                if (GameScreen.handItems[0] == 2) {
                    GameScreen.emptyHand(0);
                    state = savedState;    
                    GameScreen.jumpedUpCount--;
                    // Bonus window: jumpTimer starts at column 16, so the drink counts as quick if
                    // it is served within column-15 milliseconds of the jump. For example, with
                    // column 16 at 5000 and column 15 at 2000, jumpTimer must be at least 3000.
                    if (jumpTimer >= GameScreen.groupTable[group.type][16]-GameScreen.groupTable[group.type][15]) {
                        if (group.addPatience(3)) {
                            setEffect((byte)2, (byte)1, 800);
                        }
                        else {
                            setEffect((byte)2, (byte)0, 800);
                        }
                    }
                    GameScreen.scoreEvent((byte)5);
                    return true;
                }
                else if (GameScreen.handItems[1] == 2) {
                    GameScreen.emptyHand(1);
                    state = savedState;    
                    GameScreen.jumpedUpCount--;
                    if (jumpTimer >= GameScreen.groupTable[group.type][16]-GameScreen.groupTable[group.type][15]) {
                        if (group.addPatience(3)) {
                            setEffect((byte)2, (byte)1, 800);
                        }
                        else {
                            setEffect((byte)2, (byte)0, 800);
                        }
                    }
                    GameScreen.scoreEvent((byte)5);
                    return true;
                }
                break;
            case 6:
                // This works only if takeInHand accepts code 0 with no table. Both branches
                // return, so coffee is never served from state 6.
                if (GameScreen.takeInHand((byte)0, (byte)-1)) {
                    GameScreen.scoreEvent((byte)4);
                    setState( (byte)7);
                    leaveTimer = 2000;    //    2秒回复时间
                    tableCleared = false;
                    if (group.hintId != 0) {
                        GameScreen.showMessage((byte)10, position, group.hintId);                    
                    }
                    return true;
                }
                else {
                    return false;
                }
            case 7:
                // Taking item 4 needs at least one empty hand and happens once per visit, guarded
                // by tableCleared. The table itself returns to state 0 later, in tick.
                if (!tableCleared && (GameScreen.handItems[0] == 0 || GameScreen.handItems[1] == 0)) {
                    GameScreen.takeInHand((byte)4, (byte)-1);
                    GameScreen.scoreEvent((byte)2);
                    tableCleared = true;
                    if (GameScreen.messageTimer != 0) {
                        GameScreen.showMessage((byte)11, GameScreen.stations[3].position, (byte)1);
                    }
                    return true;
                }
                break;
            default:
                break;
            }
            
            // Coffee in either hand goes to any table with a group outside state 0, hand 0 first.
            // This is reached only when the state case above did not return.
            if (GameScreen.handItems[0] == 5) {
                if (group != null && state != 0) {
                    serveCoffee();
                    GameScreen.emptyHand(0);
                    return true;
                }
            }
            else if (GameScreen.handItems[1] == 5) {
                if (group != null && state != 0) {
                    serveCoffee();
                    GameScreen.emptyHand(1);
                    return true;
                }
            }

            return false;
            
        }
        
        // Station behaviour by mode: 1 starts the shared show timer, 2 takes item 2, 3 empties
        // hands, 4 hands out coffee, 5 hands over its waiting dish, and 6 takes in code-1 items
        // for cooking.
        switch (mode) {
        case 1: {
            // Mode 1 always returns true. The timer is loaded only when no cooldown is pending, so
            // a press during a cooldown only sets stageShowActive.
            GameScreen.stageShowActive = true;
            if (showCooldown == 0) {
                showTimer = LevelData.stageTiers[GameScreen.stageLevel*3+1];
            }
        }
            return true;
        case 2:
            return GameScreen.takeInHand((byte)2, (byte)-1);
        case 3:
            // Acts only when coffeeLevel is 0; otherwise the press is still reported as used but
            // does nothing.
            if (GameScreen.coffeeLevel == 0) {
                boolean handEmptied = false;
                for (int i = 0; i < 2; i++) {
                    // Every hand holding something other than codes 0 and 1 is emptied; a code-3
                    // item first restarts cooking for its table.
                    if (GameScreen.handItems[i] != 1 && GameScreen.handItems[i] != 0) {
                        if (GameScreen.handItems[i] == 3) {
                            GameScreen.startCooking(GameScreen.handTables[i]);
                        }
                        GameScreen.emptyHand(i);
                        handEmptied = true;
                        if (GameScreen.messageTimer != 0) {
                            GameScreen.showMessage((byte)12, (byte)0, (byte)1);
                        }
                    }
                }
                if (handEmptied) {
                    GameScreen.animateDishStation();
                }
    
                // 计数减1，为0时关闭
                GameScreen.markerCounts[GameScreen.stations[3].position]--;
                // Clamped so repeated presses cannot push the count below 0. It is decremented
                // even when no hand was emptied.
                if (GameScreen.markerCounts[GameScreen.stations[3].position] <= 0) {
                    GameScreen.markerCounts[GameScreen.stations[3].position] = 0;
                    GameScreen.markerTimers[GameScreen.stations[3].position] = 0;
                }
            }
            return true;
        case 4:
            // Coffee is given only when the shared timer has run out and no hand already holds
            // coffee. The && order keeps takeInHand from running otherwise, and the refill delay
            // restarts only after takeInHand succeeds.
            if (coffeeTimer == 0 && GameScreen.handItems[0] != 5 && GameScreen.handItems[1] != 5 && GameScreen.takeInHand((byte)5, (byte)-1)) {
                GameScreen.scoreEvent((byte)1);
                coffeeTimer = LevelData.coffeeTiers[GameScreen.coffeeLevel*2];
                return true;
            }
            else {
                return false;
            }
        case 5:
            // 有待放入的牌且有空闲的防塔时放入，否则取消其它待放入牌的高亮
            if (readyTable != -1 && (GameScreen.handItems[0] == 0 || GameScreen.handItems[1] == 0)) {
                // The dish is code 3 tagged with the waiting table, which is what performAction
                // case 3 on that table accepts. readyTable is cleared last because the lines above
                // still index with it.
                GameScreen.takeInHand((byte)3, readyTable);
                GameScreen.dishAtCounter[GameScreen.findTable(readyTable)] = false;
                if (GameScreen.tables[GameScreen.findTable(readyTable)].group.hintId != 0) {
                    GameScreen.showMessage((byte)7, readyTable, GameScreen.tables[GameScreen.findTable(readyTable)].group.hintId);                                        
                }
                readyTable = -1;
                return true;
            }
            // With both hands full the press fails, and every counter's waiting-table highlight is
            // switched off.
            if (readyTable != -1) {
                
                for (int i = 0; i < GameScreen.counters.length; i++) {
                    if (GameScreen.counters[i].readyTable != -1) {
                        GameScreen.highlighted[8+GameScreen.findTable(GameScreen.counters[i].readyTable)] = false;
                    }
                }
            }
            return false;
        case 6: {
            boolean orderHandedIn = false;
            // Both hands are checked, so two code-1 items can be handed in with one press.
            // kitchenAnimTimer drives the burst frames painted in mode 6.
            for(int j = 0; j < 2; j++) {
                if (GameScreen.handItems[j] == 1) {
                    GameScreen.startCooking(GameScreen.handTables[j]);
                    GameScreen.emptyHand(j);
                    orderHandedIn = true;
                    GameScreen.kitchenAnimTimer = 1000;
                }                
            }
            return orderHandedIn;
            }
        default:
            return false;
        }
    }

    /**
     * Colour 6 uses the colour-0 variant; filled picks the second card image id instead of the
     * first.
     */
    public final Image seatCardImage(byte type, boolean filled) {
        if (type == 6) {
            type = 0;
        }
        if (filled) {
            return GameScreen.variantImage(GameScreen.cardImageIds[1], GameScreen.cardVariants[type]);
        }
        else {
            return GameScreen.variantImage(GameScreen.cardImageIds[0], GameScreen.cardVariants[type]);
        }
    }

    /**
     * Tables are drawn in layers: seat cards, seat marks, table image and sprite 89, state
     * overlays, guests, patience bar and finally the key badge, so each later layer covers the
     * earlier ones.
     */
    public final void paint(Graphics g) {
        int baseHeight = 0;
        switch (mode) {
        case 0:    // 普通槽位
        {
            switch (seatCount) {
            case 2:
                baseHeight = GameScreen.table2Height;
                break;
            case 4:
                baseHeight = GameScreen.table4Height;
                break;
            case 6:
                baseHeight = GameScreen.table6Height;
                break;
            }
            // startY lifts the top row by (seatCount/2 - 1) card heights, so the bottom row lands
            // at slotY + baseHeight - topMarginY whatever the seat count.
            int startX = GameScreen.slotPositions[position][0]
                    - GameScreen.midMarginY;
            int cardX = startX;
            int startY = GameScreen.slotPositions[position][1] + baseHeight - ((seatCount >> 1) - 1)
                    * GameScreen.cardHeight - GameScreen.topMarginY;
            int cardY = startY;
            int step = 1;
            // 牌格环形排列：左列自上而下索引递减，右列自上而下索引递增
            int visualIndex = seatCount - 2 >> 1;
            for(int i = 0; i < seatCount; i+=2) {
                g.drawImage(seatCardImage(seatColours[visualIndex], false), cardX,
                        cardY, Graphics.TOP | Graphics.RIGHT);
                int rightIndex = visualIndex + step;
                step++;
                GameScreen2.drawImageMirrored(g, seatCardImage(seatColours[rightIndex], false), cardX + (GameScreen.midMarginY << 1),
                        cardY, Graphics.TOP | Graphics.LEFT);
                visualIndex = rightIndex - step;
                step++;
                cardY += GameScreen.cardHeight;
                cardX = GameScreen.slotPositions[position][0] - GameScreen.midMarginY;
            }
            
            startX = GameScreen.slotPositions[position][0];
            startY = GameScreen.slotPositions[position][1] + baseHeight - ((seatCount >> 1) - 1)
                    * GameScreen.cardHeight - GameScreen.topMarginY;
            
            // 绘制底图
            if (group != null) {
                paintSeatMarks(GameScreen.slotPositions[position][0]-(GameScreen.midMarginY+GameScreen.cardWidth), startY, g);
            }
            
            // tableImageIds is indexed by seat pairs, so 2, 4 and 6 seats use entries 0, 1 and 2.
            g.drawImage(GameScreen.packedImage(GameScreen.tableImageIds[seatCount / 2 - 1]), startX,
                    GameScreen.slotPositions[position][1], Graphics.TOP | Graphics.HCENTER);
            int showKeyLabel = 0;
            // The frame index is position-8, so it is non-negative only for positions 8 and above.
            GameScreen.drawSprite(GameScreen.packedImage(89), GameScreen.slotPositions[position][0], GameScreen.slotPositions[position][1]
                    + GameScreen.rowStep + (seatCount >> 1) * (GameScreen.rowStep >> 1),
                    position-8, 6, 3, true, g);

            switch (state) {
            case 0: {
                cardX = GameScreen.slotPositions[position][0]
                        - GameScreen.midMarginY;
                cardY = GameScreen.slotPositions[position][1] + baseHeight - ((seatCount >> 1) - 1)
                        * GameScreen.cardHeight - GameScreen.topMarginY;
                step = 1;
                visualIndex = seatCount - 2 >> 1;

                byte imageFrame;
                int barWidth;
                for(int i = 0; i < seatCount; i+=2) {
                    // Streak bars appear only on tables in state 0 and only from streak 2. The
                    // clip shows (streak-1)/3 of the coloured overlay, so a 30-pixel bar at streak
                    // 3 shows 20 pixels.
                    if (seatStreaks[visualIndex] > 1) {
                        imageFrame = 0;
                        barWidth = GameScreen.packedImage(104).getWidth();
                        // The seat colour picks the overlay frame; colour 0 and any unlisted value
                        // use frame 0.
                        switch (seatColours[visualIndex]) {
                        case 0: imageFrame=0;break;
                        case 1: imageFrame=21; break;
                        case 2: imageFrame=25; break;
                        case 3: imageFrame=23; break;
                        case 4: imageFrame=22; break;
                        case 5: imageFrame=24; break;
                        }
                        g.drawImage(GameScreen.packedImage(104), cardX,
                                cardY, Graphics.TOP | Graphics.RIGHT);
                        // In both columns the clip starts at the bar's left screen edge and widens
                        // with the streak. The full-screen clip is restored right after so later
                        // drawing is not cut.
                        g.setClip(cardX-barWidth,0,barWidth*(seatStreaks[visualIndex]-1)/3,GameScreen2.screenHeight);
                        g.drawImage(GameScreen.variantImage(104,imageFrame), cardX, cardY, Graphics.TOP | Graphics.RIGHT);
                        g.setClip(0,0,GameScreen2.screenWidth,GameScreen2.screenHeight);
                    }
                    // 右侧
                    int rightIndex = visualIndex + step;
                    step++;
                    int rightX = cardX + (GameScreen.midMarginY << 1);
                    if (seatStreaks[rightIndex] > 1) {
                        imageFrame = 0;
                        barWidth = GameScreen.packedImage(104).getWidth();
                        switch (seatColours[rightIndex]) {
                        case 0: imageFrame=0;break;
                        case 1: imageFrame=21; break;
                        case 2: imageFrame=25; break;
                        case 3: imageFrame=23; break;
                        case 4: imageFrame=22; break;
                        case 5: imageFrame=24; break;
                        }
                        GameScreen2.drawImageMirrored(g, GameScreen.packedImage(104), rightX,
                                cardY, Graphics.TOP | Graphics.LEFT);
                        g.setClip(rightX,0,barWidth*(seatStreaks[rightIndex]-1)/3,GameScreen2.screenHeight);
                        GameScreen2.drawImageMirrored(g, GameScreen.variantImage(104,imageFrame), rightX, cardY, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0,0,GameScreen2.screenWidth,GameScreen2.screenHeight);
                    }
                    // 下一轮
                    visualIndex = rightIndex - step;
                    step++;
                    cardY += GameScreen.cardHeight;
                    cardX = GameScreen.slotPositions[position][0]
                            - GameScreen.midMarginY;
                }
                break;
            }
            case 2:
                showKeyLabel = 1;
                break;
            case 3:
                if (GameScreen.handItems[0] == 3 && GameScreen.handTables[0] == position) {
                    showKeyLabel = 1;
                }
                if (GameScreen.handItems[1] == 3 && GameScreen.handTables[1] == position) {
                    showKeyLabel = 1;
                }
                break;
            case 4: {
                // A table that jumped from state 5 keeps drawing the state-5 seat sprites, using
                // the frozen stateTimeLeft.
                if (savedState == 5) {
                    int waitDuration = GameScreen.stateDuration(savedState, group.type);
                    for (int i = 0; i < seatCount; i++) {
                        if (seatGuests[i] != -1) {
                            int x = GameScreen.slotPositions[position][0];
                            // The seat row is (|2i - (seatCount-1)| + 1) >> 1. For 4 seats, i =
                            // 0..3 gives rows 2, 1, 1, 2, matching the ring order of the cards.
                            int y = GameScreen.slotPositions[position][1] + ((GameScreen2.abs((i << 1) - (seatCount - 1)) + 1) >> 1)
                                    * GameScreen.cardHeight;
                            // The shift applies after the subtraction, so the lift is
                            // cardHeight/8, /4 or /2, plus 1, for 2, 4 or 6 seats.
                            y -= (GameScreen.cardHeight >> 4-(seatCount >> 1))+1;
                            if (i < (seatCount >>  1)) {
                                x += -1 * (GameScreen.table2Width >> 1);
                                // The frame advances in thirds of the wait: with a 3000 ms wait
                                // and 1200 ms left, (3000-1200)/1000 gives frame 1.
                                GameScreen.drawSprite(GameScreen.packedImage(95), x, y, (waitDuration-stateTimeLeft)/(waitDuration/3)
                                        , 3, 6, true, g);
                            } else {
                                x += GameScreen.table2Width >> 1;
                                GameScreen.drawSprite(GameScreen.packedImage(95), x, y, (waitDuration-stateTimeLeft)/(waitDuration/3)
                                        , 3, 10, true, g);
                            }
                        }
                    }
                }
                if (GameScreen.handItems[0] == 2 || GameScreen.handItems[1] == 2) {
                    showKeyLabel = 1;
                }
                break;
            }
            case 5: {
                int waitDuration = GameScreen.stateDuration(state, group.type);
                for (int i = 0; i < seatCount; i++) {
                    if (seatGuests[i] != -1) {
                        int x = GameScreen.slotPositions[position][0];
                        int y = GameScreen.slotPositions[position][1] + ((GameScreen2.abs((i << 1) - (seatCount - 1)) + 1) >> 1)
                                * GameScreen.cardHeight;
                        y -= (GameScreen.cardHeight >> 4-(seatCount >> 1))+1;
                        if (i < (seatCount >>  1)) {
                            x += -1 * (GameScreen.table2Width >> 1);
                            GameScreen.drawSprite(GameScreen.packedImage(95), x, y, (waitDuration-stateTimeLeft)/(waitDuration/3)
                                    , 3, 6, true, g);
                        } else {
                            x += GameScreen.table2Width >> 1;
                            GameScreen.drawSprite(GameScreen.packedImage(95), x, y, (waitDuration-stateTimeLeft)/(waitDuration/3)
                                    , 3, 10, true, g);
                        }
                    }
                }
                break;
            }
            case 6: {
                // Image 96 goes on each occupied seat, left-anchored in the left column and
                // right-anchored in the right.
                for (int i = 0; i < seatCount; i++) {
                    if (seatGuests[i] != -1) {
                        int x = GameScreen.slotPositions[position][0];
                        int y = GameScreen.slotPositions[position][1] + ((GameScreen2.abs((i << 1) - (seatCount - 1)) + 1) >> 1)
                                * GameScreen.cardHeight;
                        y -= (GameScreen.cardHeight >> 4-(seatCount >> 1))+1;
                        if (i < (seatCount >>  1)) {
                            x += -1 * (GameScreen.table2Width >> 1);
                            g.drawImage(GameScreen.packedImage(96), x, y,Graphics.VCENTER | Graphics.LEFT);
                        } else {
                            x += GameScreen.table2Width >> 1;
                            g.drawImage(GameScreen.packedImage(96), x, y,Graphics.VCENTER | Graphics.RIGHT);
                        }
                    }
                }
                showKeyLabel = 1;
                break;
            }
            case 7: {
                // Image 91 is drawn once per seat row while the table is not yet cleared; the
                // badge is withheld at script step 12.
                if (!tableCleared) {
                    int y = GameScreen.slotPositions[position][1];
                    for (int i = 0; i < (seatCount >> 1); i++) {
                        g.drawImage(GameScreen.packedImage(91), GameScreen.slotPositions[position][0],
                                y, Graphics.TOP | Graphics.HCENTER);
                        y += GameScreen.cardHeight;
                    }
                    if (GameScreen.scriptStep != 12) {
                        showKeyLabel = 1;
                    }
                }
                break;
            }
            }
            // Coffee in hand adds the badge to tables in any state except 0 and 7.
            if (state != 0 && state != 7 && (GameScreen.handItems[0] == 5 || GameScreen.handItems[1] == 5)) {
                showKeyLabel = 1;
            }
            if (group != null) {
                cardY = GameScreen.slotPositions[position][1] + baseHeight - ((seatCount >> 1) - 1)
                        * GameScreen.cardHeight - GameScreen.topMarginY - 3;
                paintGuests(GameScreen.slotPositions[position][0]-(GameScreen.midMarginY+GameScreen.cardWidth), cardY, g);
            }
            
            // 绘制能量进度条
            if (group != null) {
                // Patience is drawn out of 10, and the clip keeps the rightmost fillWidth pixels.
                // A 40-pixel bar at patience 7 shows 28 pixels, starting 12 pixels in from the
                // left.
                int fillWidth = group.patience*GameScreen.packedImage(90).getWidth()/10;
                cardX = GameScreen.slotPositions[position][0]
                        - (GameScreen.packedImage(90).getWidth()>>1);
                cardY = GameScreen.slotPositions[position][1] + (baseHeight-12);
                g.setClip(cardX+GameScreen.packedImage(90).getWidth()-fillWidth,0,fillWidth,GameScreen2.screenHeight);
                g.drawImage(GameScreen.packedImage(90), cardX,
                        cardY, Graphics.VCENTER | Graphics.LEFT);
                g.setClip(0,0,GameScreen2.screenWidth,GameScreen2.screenHeight);
            }
            // A table gets the badge when it is empty and big enough for the group picked from
            // waitingGroups, or when it is highlighted. This applies only in script steps 0 and 3,
            // or in step 1 on the tutorial table.
            if ((GameScreen.pickedGroup != -1 && group == null && ((Piece) GameScreen.waitingGroups.get(GameScreen.pickedGroup)).guestCount <= seatCount ) || GameScreen.highlighted[8+GameScreen.findTable(position)]) {
                if (GameScreen.scriptStep == 1 && GameScreen.tutorialTable == GameScreen.findTable(position)) {
                    showKeyLabel = 1;
                }
                else if (GameScreen.scriptStep == 0 || GameScreen.scriptStep == 3) {
                    showKeyLabel = 1;
                }
            }
            if (showKeyLabel != 0) {
                paintKeyBadge(g);  
            } 
        }
            break;
        case 1:
            g.drawImage(GameScreen.packedImage(32),
                    GameScreen.slotPositions[position][0],
                    GameScreen.slotPositions[position][1] + 10,
                    Graphics.VCENTER | Graphics.HCENTER);
            if (GameScreen.stageShowActive && showTimer > 0) {
                // The clip window slides up as showTimer runs down. Its top is 14 +
                // showTimer*gaugeHeight/duration - gaugeHeight/2 below the slot, so with half the
                // time left it sits at exactly 14.
                g.setClip(0, GameScreen.slotPositions[position][1] + 14+
                        ( showTimer*GameScreen.gaugeHeight/LevelData.stageTiers[GameScreen.stageLevel*3 + 1] )
                         -(GameScreen.gaugeHeight>>1),
                         GameScreen2.screenWidth,
                        GameScreen.gaugeHeight);
                g.drawImage(GameScreen.packedImage(33), GameScreen.slotPositions[position][0],
                        GameScreen.slotPositions[position][1] + 17, Graphics.VCENTER
                                | Graphics.HCENTER);
                g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            }
            // Image 33 is also drawn whole while showCooldown is within 500 of the level's
            // cooldown value.
            if (showCooldown > LevelData.stageTiers[GameScreen.stageLevel*3 + 0]-500) {
                    g.drawImage(GameScreen.packedImage(33), GameScreen.slotPositions[position][0],
                        GameScreen.slotPositions[position][1] + 17, Graphics.VCENTER
                                | Graphics.HCENTER);
            }

            // The badge shows only when no show is active and no cooldown is pending.
            if (!GameScreen.stageShowActive) {
                if (showCooldown == 0)  {
                    paintKeyBadge(g);
                }
            }
            break;
        case 2:
            g.drawImage(GameScreen.packedImage(GameScreen.barIconId),
                    GameScreen.slotPositions[position][0], 55
                    ,
                    Graphics.BOTTOM | Graphics.HCENTER);
            // The bar is flagged only while some jumped table still lacks a drink. With two jumped
            // tables and one code-2 item in hand, 1 remains, so the badge stays.
            if (GameScreen.jumpedUpCount > 0) {
                byte drinksCarried = 0;
                if (GameScreen.handItems[0] == 2) {
                    drinksCarried++;
                }
                if (GameScreen.handItems[1] == 2) {
                    drinksCarried++;
                }
                if (GameScreen.jumpedUpCount-drinksCarried > 0) {
                    g.drawImage(GameScreen.packedImage(GameScreen.barActiveIconId),
                            GameScreen.slotPositions[position][0], 55,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    paintKeyBadge(g);
                }
            }
            break;
        case 3: {
            byte frame = 0;
            // The station frame comes from dishStationFrame only while dishStationTimer runs; the
            // highlight uses slot 7 of GameScreen.highlighted.
            if (GameScreen.dishStationTimer > 0) {
                frame = GameScreen.dishStationFrame;
            }
            int iconY = 91-GameScreen.packedImage(25).getHeight()/6;
            GameScreen.drawSprite(GameScreen.packedImage(25), GameScreen.dishStationX, iconY,
                    frame, 3, 3, true, g);

            if (GameScreen.highlighted[7])
            {
                g.drawImage(GameScreen.packedImage(26),
                        GameScreen.dishStationX, iconY,
                        Graphics.VCENTER | Graphics.HCENTER);
                paintKeyBadge(g);
            }
            break;
        }
        case 4:
            g.drawImage(GameScreen.packedImage(GameScreen.coffeeMachineIconId), GameScreen.coffeeMachineX, 55
                    , Graphics.BOTTOM | Graphics.HCENTER);
            if (coffeeTimer == 0) {
                g.drawImage(GameScreen.packedImage(GameScreen.coffeeReadyIconId), GameScreen.coffeeMachineX,
                        55-(GameScreen.packedImage(GameScreen.coffeeMachineIconId).getHeight()>>1)-1,
                        Graphics.VCENTER | Graphics.HCENTER);
                paintKeyBadge(g);  
            }
            break;
        case 5: 
            // A counter draws only while it holds a dish: a white box with a black border shows
            // the waiting table's key label.
            if (readyTable != -1) {
                g.drawImage(GameScreen.packedImage(GameScreen.dishIconId), GameScreen.slotPositions[position][0], 55
                        , Graphics.BOTTOM | Graphics.HCENTER);
                int boxX = GameScreen.slotPositions[position][0];
                int boxY = 27;
                g.setColor(16777215);
                g.fillRect(boxX-4, 27, 11, 12);
                g.setColor(0);
                g.drawRect(boxX-4, 27, 11, 12);
                GameScreen.drawNumber(Integer.toString( GameScreen.keyLabels[readyTable]),
                        boxX-1, boxY+2, g);
                // The pick-up frame (400 - pickUpTimer)/133 runs from 0 to 3; for example, 200 ms
                // left gives 200/133 = 1.
                if (pickUpTimer > 0) {
                    GameScreen.drawSprite(GameScreen.packedImage(44), GameScreen.slotPositions[position][0], 55
                    , (400-pickUpTimer)/133, 3, 33, true, g);
                }
                // The badge shows only when a hand is free to take the dish.
                if (GameScreen.handItems[0] == 0 || GameScreen.handItems[1] == 0  ) {
                    paintKeyBadge(g);
                }
            }
            break;
        case 6: {
            byte burstFrame = 0;
            if (GameScreen.kitchenAnimTimer > 0) {
                // kitchenAnimTimer modulo 500, divided by 166, gives frames 0 to 3 repeating every
                // 500 ms; for example, 900 gives 400/166 = 2.
                burstFrame = (byte) (GameScreen.kitchenAnimTimer % 500 / 166);
            }
            int iconY = 55-GameScreen.packedImage(5).getHeight()/6-1;
            GameScreen.drawSprite(GameScreen.packedImage(5), GameScreen.slotPositions[position][0], iconY,
                    burstFrame, 3, 3, true, g);

            // The kitchen highlight uses slot 0 of GameScreen.highlighted.
            if (GameScreen.highlighted[0])
            {
                g.drawImage(GameScreen.packedImage(6),
                        GameScreen.slotPositions[position][0], iconY,
                        Graphics.VCENTER | Graphics.HCENTER);
                paintKeyBadge(g);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Draws image 111 under each occupied seat, mirrored for the right column. x jumps by two card
     * widths plus two margins for seats in the second half, and rows follow the same formula as in
     * paint.
     */
    public final void paintSeatMarks(int startX, int startY, Graphics g) {
        int y = startY-3;
        int x = startX;
        int cardX = 0;
        int cardY = 0;
        for (int i = 0; i < seatCount; i++) {
            cardX = x + i/(seatCount >> 1)*(2*(GameScreen.cardWidth+GameScreen.midMarginY));
            cardY = y + ((GameScreen2.abs((i << 1) - (seatCount - 1)) + 1) >> 1)
                    * GameScreen.cardHeight;
            if (seatGuests[i] != -1) {
                if (i < (seatCount >>  1)) {
                    g.drawImage(GameScreen.variantImage(111, 0), cardX, cardY+3,Graphics.TOP | Graphics.LEFT);
                } else {
                    GameScreen2.drawImageMirrored(g, GameScreen.variantImage(111, 0), cardX, cardY+3,Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
    }

    /**
     * Draws each seated guest with one pose for the whole group, adds image 92, 93 or 94 beside
     * the guest depending on effect and state, and overlays the effect sprite. Left-column guests
     * are drawn normally and right-column guests mirrored.
     */
    public final void paintGuests(int startX, int startY, Graphics g) {
        g.setColor(0xff, 0xff, 0xff);
        for (int i = 0; i < 6; i++) {
            bufferSlots[i] = 0;
        }
        int columnWidth = 2 * (GameScreen.cardWidth + GameScreen.midMarginY);
        int height = GameScreen.cardHeight;

        // pos visits seats in ring order. For 4 seats the order is 1, 0, 2, 3: the left column top
        // to bottom, then the right column top to bottom.
        byte pos = (byte) ((seatCount - 1) >> 1);
        int pose;
        // The pose is a frame index into the guest image, chosen by state. States 2, 4 and 6 share
        // frame 8, and in state 7 the frame separates a group with patience left (9) from one at 0
        // or below (1).
        if (state == 0) {
            pose = 0;
        }
        else if (state == 1) {
            pose = 4;
        }
        else if (state == 2 || state == 6) {
            pose = 8;
        }
        else if (state == 3) {
            pose = 2;
        }
        else if (state == 4) {
            pose = 8;
        }
        else if (state == 5) {
            pose = 5;
            // State 5 cycles frames 5, 6 and 7 every third of a second; the %3 folds the 999 ms
            // edge (999/333 = 3) back to frame 5.
            pose += ((stateTimeLeft%1000)/333)%3;
        }
        else if (state == 7) {
            if (group.patience > 0) {
                pose = 9;
            }
            else {
                pose = 1;
            }
        }
        else {
            pose = 0;
        }
        // 特效叠加图及其帧
        int effectImageId = -1;
        int effectFrame = 0;
        int spriteRows = 1;
        // While an effect runs, effectPose overrides the pose (pose 3 leaves states 1 and 5
        // alone), and effectArrow selects overlay image 97 or 99 with 2 rows.
        if (effectTimer != 0) {
            switch (effectPose) {
            case 1:
                pose = 4;
                break;
            case 2:
                pose = 9;
                break;
            case 3:
                if (state!=1 && state!=5) {
                    pose = 1;
                }
                break;
            }
            switch (effectArrow) {
            case 1:
                effectImageId = 97;
                spriteRows = 2;
                // Frame over a 500 ms effect: 500 left gives 0, 200 gives 1, and 0 would give 2
                // and is pulled back to 1. Longer 800 ms effects start with negative values, which
                // are clamped to 0.
                effectFrame = (500-effectTimer)/250;
                if (effectFrame == 2) {
                    effectFrame--;
                }
                else if (effectFrame < 0) {
                    effectFrame = 0;
                }
                break;
            case 2:
                effectImageId = 99;
                spriteRows = 2;
                // -1 marks an effect with no countdown, animated from the wall clock at 250 ms per
                // frame.
                if (effectTimer == -1) {
                    effectFrame = (int)(System.currentTimeMillis()%500L) / 250;
                }
                else {
                    effectFrame = (500-effectTimer)/250;
                }
                break;
            }
        }
        
        int x0;
        int y0;
        for (int i = 0; i < seatCount; i++) {
            byte guestColour = seatGuests[pos];
            if (guestColour != -1) {
                // The column is pos/(seatCount/2), 0 for the first half and 1 for the second; y0
                // adds one more card height than the row formula.
                x0 = startX + pos / (seatCount >> 1) * columnWidth;
                y0 = startY + (((GameScreen2.abs((pos << 1) - (seatCount - 1)) + 1) >> 1)
                        * height);
                y0 += height;
                
                int variant;
                // Colours 0 and 1 use variant 0; other colours take their variant from
                // group.spriteIds at that colour, while spriteIds[0] is the image id itself.
                if (guestColour != 0 && guestColour != 1) {
                    variant = group.spriteIds[guestColour];
                }
                else {
                    variant = 0;
                }
                // x0 equals startX only in the left column.
                if (x0 == startX) {
                    Image img = GameScreen.variantImage(group.spriteIds[0],
                            variant);
                    if (effectPose == 1) {
                        g.drawImage(GameScreen.packedImage(92), x0+GameScreen.cardWidth,
                                y0-10,
                                Graphics.BOTTOM | Graphics.LEFT);
                    }
                    else if (state == 1) {
                        g.drawImage(GameScreen.packedImage(93), x0+GameScreen.cardWidth-1,
                                y0-14,
                                Graphics.BOTTOM | Graphics.LEFT);
                    }
                    else if (state == 2) {
                        g.drawImage(GameScreen.packedImage(94), x0+GameScreen.cardWidth,
                                y0-14,
                                Graphics.BOTTOM | Graphics.LEFT);
                    }
                    GameScreen.drawSprite(img, x0,
                            y0-7,
                            pose, 10, Graphics.BOTTOM | Graphics.LEFT,
                            true,
                            g);
                    // 叠加显示牌组特效
                    if (effectImageId != -1) {
                        GameScreen.drawSprite(GameScreen.packedImage(effectImageId), x0,
                                y0-45,
                                effectFrame, spriteRows, Graphics.BOTTOM | Graphics.LEFT,
                                true,
                                g);
                    }
                }
                else {
                    Image img = GameScreen.variantImage(group.spriteIds[0],
                            variant);
                    if (effectPose == 1) {
                        GameScreen2.drawImageMirrored(g, GameScreen.packedImage(92), x0-GameScreen.cardWidth,
                                y0-10,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    else if (state == 1) {
                        GameScreen2.drawImageMirrored(g, GameScreen.packedImage(93), x0-GameScreen.cardWidth+1,
                                y0-14,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    else if (state == 2) {
                        GameScreen2.drawImageMirrored(g, GameScreen.packedImage(94), x0-GameScreen.cardWidth,
                                y0-14,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    GameScreen2.drawFrameMirrored(img, x0,
                            y0-7,
                            pose, 10, Graphics.BOTTOM | Graphics.RIGHT,
                            true,
                            g);

                    // 叠加显示牌组特效
                    if (effectImageId != -1) {
                        GameScreen.drawSprite(GameScreen.packedImage(effectImageId), x0,
                                y0-45,
                                effectFrame, spriteRows, Graphics.BOTTOM | Graphics.RIGHT,
                                true,
                                g);
                    }

                }
            }
            // Steps down from (seatCount-1)/2 to 0, jumps to seatCount/2, then climbs. The test
            // pos <= (seatCount-1)>>1 separates the descending left half from the ascending right
            // half.
            if (pos == 0) {
                pos = (byte) (seatCount >> 1);
            }
            else if (pos <= (seatCount - 1) >> 1) {
                pos--;
            }
            else {
                pos++;
            }
        }
        // A jumped table adds sprite 98 and the bar icon above its centre.
        if (state == 4) {
            GameScreen.drawSprite(GameScreen.packedImage(98), GameScreen.slotPositions[position][0],
                    GameScreen.slotPositions[position][1] - 10, 0, 2, 3, true, g);
            g.drawImage(GameScreen.packedImage(GameScreen.barIconId),
                    GameScreen.slotPositions[position][0], GameScreen.slotPositions[position][1] - 10
                    ,
                    Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Effect timers and the low-patience warning are handled before the mode-specific work; every
     * countdown below subtracts time.
     */
    public final void tick(int time) {
    	
        if(effectTimer> 0) {
            // An expiring effect restarts as the patience-1 warning (pose 0, arrow 2) while
            // patience is 1, so the warning repeats until patience changes.
            if(time>=effectTimer) {
                if (group != null && group.patience == 1){
                    setEffect((byte)0, (byte)2, 500);
                }
                else {
                    effectTimer = 0;
                    effectPose = 0;
                    effectArrow = 0;
                }
            }
            else {
                effectTimer -= time;
            }
        }
        // The warning can also start from idle, but only for groups with a non-zero hint id.
        if (group!=null && group.patience == 1 && effectTimer == 0) {
            if (group.hintId != 0) {
                setEffect((byte)0, (byte)2, 500);
            }
        }
        
        if (mode == 0) {
            // 能量消耗按速度档位缩放，计时仍用原始时间
            int scaledTime = time*LevelData.patienceDrain[GameScreen.musicLevel]/100;
            if (scaledTime == 0) {
                scaledTime = 1;
            }
            switch (state) {
            case 0:
            {
                // Before seating, patience drains only while it is above 1, so it can reach 1 but
                // never 0, and the group never leaves from state 0. The timer restarts from column
                // 8.
                if (group != null && group.patience > 1) {
                    group.patienceTimer -= scaledTime;
                    if (group.patienceTimer <= 0) {
                        if (!GameScreen.endlessPatience && group.losePatience(1)) {
                            setEffect((byte)3, (byte)2, 500);
                        }
                        group.patienceTimer = GameScreen.groupTable[group.type][8];
                    }
                }
            }
                break;
            case 1:
            {
                // State 1 counts raw time, and when it ends the table moves to state 2 through
                // setState.
                stateTimeLeft -= time;
                if (stateTimeLeft <= 0) {
                    setState((byte)2);
                    if (group.hintId != 0) {
                        GameScreen.showMessage((byte)4, position, group.hintId);                    
                    }
                }
                else {
                    // Once stateTimeLeft drops below half the state-1 duration, one roll against
                    // jumpChance may send the table to state 4. The state is assigned directly so
                    // stateTimeLeft is kept for the return.
                    if (!orderJumpRolled && stateTimeLeft < (GameScreen.stateDuration((byte)1, group.type)>>1)) {
                        orderJumpRolled = true;
                        if (GameScreen2.randomInt(100) < GameScreen.jumpChance ) {
                            GameScreen.jumpedUpCount++;
                            savedState = 1;
                            jumpTimer = GameScreen.groupTable[group.type][16];
                            state = 4;
                        }
                    }
                }
            }
                break;
            case 2:
            {
                // The quick-service and patience timers drain at scaled speed. Each patience step
                // loses 1 unless endlessPatience is set, the timer restarts from column 10, and a
                // group at 0 patience leaves.
                if (group.quickServiceTimer > 0) {
                    group.quickServiceTimer -= scaledTime;
                }
                group.patienceTimer -= scaledTime;
                if (group.patienceTimer <= 0) {
                    if (!GameScreen.endlessPatience && group.losePatience(1)) {
                        setEffect((byte)3, (byte)2, 500);
                    }
                    group.patienceTimer = GameScreen.groupTable[group.type][10];
                }
                if (group.patience <= 0) {
                    groupLeaves();
                }
            }
                break;
            case 3:
            {
                
                // Same drain as state 2, but the timer restarts from column 12.
                if (group.quickServiceTimer > 0) {
                    group.quickServiceTimer -= scaledTime;
                }
                group.patienceTimer -= scaledTime;
                if (group.patienceTimer <= 0) {
                    if (!GameScreen.endlessPatience && group.losePatience(1)) {
                        setEffect((byte)3, (byte)2, 500);
                    }
                    group.patienceTimer = GameScreen.groupTable[group.type][12];
                }
                
                if (group.patience <= 0) {
                    groupLeaves();
                }
                
            }
                break;
            case 4:
            {
                // Jump time runs at raw speed, and patience does not drain while jumped. On expiry
                // the saved state returns and a single drain step from this tick is applied,
                // restarting from column 10 even when the saved state was 5.
                jumpTimer -= time;
                if (jumpTimer <= 0) {
                    state = savedState;
                    GameScreen.jumpedUpCount--;

                    if (group.quickServiceTimer > 0) {
                        group.quickServiceTimer -= scaledTime;
                    }
                    group.patienceTimer -= scaledTime;
                    if (group.patienceTimer <= 0) {
                        if (!GameScreen.endlessPatience && group.losePatience(1)) {
                            setEffect((byte)3, (byte)2, 500);
                        }
                        group.patienceTimer = GameScreen.groupTable[group.type][10];
                    }
                    
                    if (group.patience <= 0) {
                        groupLeaves();
                    }    
                }

            }
                break;
            case 5: {
                // State 5 ends in state 6 through setState; the meal jump roll works like the
                // state-1 roll, at half the state-5 duration.
                stateTimeLeft -= time;
                if (stateTimeLeft <= 0) {
                    setState((byte)6);
                    if (group.hintId != 0) {
                        GameScreen.showMessage((byte)9, position, group.hintId);                    
                    }
                }
                else {
                    if (!mealJumpRolled && stateTimeLeft < (GameScreen.stateDuration((byte)5, group.type)>>1)) {
                        mealJumpRolled = true;
                        if (GameScreen2.randomInt(100) < GameScreen.jumpChance) {
                            GameScreen.jumpedUpCount++;
                            savedState = 5;
                            jumpTimer = GameScreen.groupTable[group.type][16];
                            state = 4;                            
                        }
                    }
                }
                break;
            }
            case 6: {
                // Same drain as state 2, but the timer restarts from column 14.
                if (group.quickServiceTimer > 0) {
                    group.quickServiceTimer -= scaledTime;
                }
                group.patienceTimer -= scaledTime;
                if (group.patienceTimer <= 0) {
                    if (!GameScreen.endlessPatience && group.losePatience(1)) {
                        setEffect((byte)3, (byte)2, 500);
                    }
                    group.patienceTimer = GameScreen.groupTable[group.type][14];
                }
                if (group.patience <= 0) {
                    groupLeaves();
                }
                break;
            }
            case 7: {
                if (leaveTimer != 0) {
                    if (leaveTimer <= time) {
                        leaveTimer = 0;
                        if (group.patience > 0) {
                            // After 2000 ms the group is paid if its patience is above 0: column 3
                            // plus patience times column 4, for example 50 + 6*10 = 110. Group
                            // types 0 and 10 also give back a life.
                            int earned = GameScreen.groupTable[group.type][3]
                                    + group.patience * GameScreen.groupTable[group.type][4];
                            GameScreen.addScore(earned);

                            GameScreen.setLabel(position, Integer.toString(earned), "", (byte)0);
                            if (group.type == 0 || group.type ==  10) {
                                GameScreen.gainLife();
                            }
                        }
                        // Clearing group stops paint from drawing guests and the patience bar. The
                        // table stays in state 7 until tableCleared lets a later tick call
                        // setState(0).
                        group = null;
                    }
                    else {
                        leaveTimer -= time;
                    }
                }
                else {
                    if (tableCleared) {
                        setState( (byte)0);
                    }
                }
                }
                break;
            default:
                break;
            }
            
        }
        else if (mode == 5) {
            // A free counter takes the oldest ready dish off the queue; while it holds one, only
            // the pick-up animation timer runs.
            if (readyTable == -1) {
                if (GameScreen.readyDishes.size > 0) {
                    readyTable = ((Integer) GameScreen.readyDishes.removeAt(0)).
                        byteValue();
                    pickUpTimer = 400;
                    if (GameScreen.tables[ GameScreen.findTable(readyTable) ].group.hintId != 0) {
                        GameScreen.showMessage((byte)6, position, GameScreen.tables[ GameScreen.findTable(readyTable) ].group.hintId);                                        
                    }
                }
            }
            else if (pickUpTimer > 0) {
                if (pickUpTimer < time) {
                    pickUpTimer = 0;
                }
                else {
                    pickUpTimer -= time;
                }
            }
        }

        else if (mode == 4) {
            // Counts down the shared coffee timer, stopping at 0.
            if (coffeeTimer > 0) {
                if (coffeeTimer <= time) {
                    coffeeTimer = 0;
                }
                else {
                    coffeeTimer -= time;
                }
            }
        }
        else if (mode == 1) {
            // The show runs only while stageShowActive is set and no cooldown is pending. When it
            // expires, the cooldown is set from tier +0 and tier +2 is passed to addQueuePatience.
            if (GameScreen.stageShowActive && showCooldown == 0) {
                showTimer -= time;
                if (showTimer <= 0) {
                    showTimer = 0;
                    showCooldown = LevelData.stageTiers[GameScreen.stageLevel*3 + 0];
                    
                    GameScreen.addQueuePatience(LevelData.stageTiers[GameScreen.stageLevel*3 + 2]);
                }
            }
        }
    }

    /**
     * Adds the odd entry of the current coffee level's pair in coffeeTiers, showing pose 1 with
     * arrow 1 on a gain and arrow 0 (no overlay) otherwise. It needs a non-null group.
     */
    public final void serveCoffee() {
        if (group.addPatience(  LevelData.coffeeTiers[GameScreen.coffeeLevel*2+1] )) {
            setEffect((byte)1, (byte)1, 800);
        }
        else {
            setEffect((byte)1, (byte)0, 800);
        }
    }

    /**
     * Any running effect is replaced outright, and a duration of 0 leaves no effect for
     * paintGuests to draw.
     */
    public final void setEffect(byte pose, byte arrow, int duration) {
        effectPose = pose;
        effectArrow = arrow;
        effectTimer = duration;
    }
    
    /**
     * Draws image 121 with the slot's key number at a mode-dependent spot: below a table, 6 pixels
     * above stations at positions up to 7, or at the slot's own y otherwise. The dish station and
     * the coffee machine use their own x.
     */
    public final void paintKeyBadge(Graphics g) {
        int x = GameScreen.slotPositions[position][0];
        byte keyNumber;
        if (mode == 5) {
            // Counters read their number through counters[position-1], so counter positions are
            // 1-based indexes into GameScreen.counters, and that counter's readyTable must not be
            // -1.
            keyNumber = GameScreen.keyLabels[ GameScreen.counters[position-1].readyTable ];
        }
        else {
            keyNumber = GameScreen.keyLabels[position];
        }
        int y = GameScreen.slotPositions[position][1] 
                + (GameScreen.rowStep + (seatCount >> 1) * (GameScreen.rowStep >> 1));
        if (mode != 0) {
            if (position <= 7) {
                y = GameScreen.slotPositions[position][1] - 6;
            }
            else {
                y = GameScreen.slotPositions[position][1];
            }
        }
        if (mode == 3) {
            x = GameScreen.dishStationX;
        }
        else if (mode == 4) {
            x = GameScreen.coffeeMachineX;
        }
        
        g.drawImage(GameScreen.packedImage(121), x, y, Graphics.VCENTER | Graphics.HCENTER);
        GameScreen2.drawTextAlignedColor(Integer.toString(keyNumber), x, y, GameScreen2.screenWidth, Graphics.VCENTER | Graphics.HCENTER,
                g,false,0
                );
    }
}
