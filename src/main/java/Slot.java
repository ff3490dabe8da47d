import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Slot {
    public byte[] types;
    public byte[] levels;
    public byte mode;
    public byte state;
    public byte savedState;    //    跳出前的状态
    public byte position;
    public byte slotCount;
    public byte[] targets;
    public Unit unit;
    public int stateProgress;  //    当前状态剩余时长（毫秒）
    public int jumpTimer;
    public static int[] bufferSlots = new int[6];
    public static int chargeTimer;
    public static int flashTimer;
    public int recoverTimer;
    public static int actionDelay;
    public int effectTimer;    // 特效显示时长，0表示不显示
    public byte effectType;
    public byte effectLevel;
    public int selectTimer;
    public boolean inactive;
    public boolean canMove;
    public boolean canAttack;
    public byte pendingUnit;
    
    //    通用槽位类构造函数
    public Slot(byte position, byte[] cards, byte[] levels) {
        slotCount = (byte)cards.length;
        types = cards;
        this.levels = levels;
        this.position = position;
        mode = 0;
        stateProgress = 0;
        jumpTimer = 0;
        recoverTimer = 0;
        actionDelay = 0;
        targets = new byte[slotCount];
        effectTimer = 0;
        pendingUnit = -1;
    }

    public Slot(byte slotID, byte mode) {
        position = slotID;
        this.mode = mode;
        actionDelay = Tuning.towerSettings[Board.hasTowerA*2];
        selectTimer = 0;
        pendingUnit = -1;
        }
 
    public final boolean assignUnit(Unit unit) {
        if (state != 0 || unit == null || unit.dataLength > slotCount) {
            return false;
        }
        else {
            this.unit = unit;
            byte start = Board.placementOffset(slotCount, this.unit.dataLength);
            for (int i = 0; i < targets.length; i++) {
                int index;
                index = (slotCount - start+i)%slotCount;
                if (index < this.unit.dataLength) {
                    targets[i] = this.unit.data[index];
                }
                else {
                    targets[i] = -1;
                }
            }
        }
        return true;
    }

    public final void rotateTargets() {
        byte last = targets[targets.length-1];
        for (int i = targets.length-1; i > 0; i--) {
            targets[i] = targets[i-1];
        }
        targets[0] = last;        
    }


    // 结算各牌格：同种牌累加充能，否则替换并重置等级；按等级计算得分
    public final void commitTurn() {
        int totalExtraPoints = 0;
        int totalExtraCharge = 0;
        int levelSum = 0;

        for(int i = 0; i < slotCount; i++) {
            if (targets[i] == -1 || types[i] == 6) {
                continue;
            }
            else {
                if (types[i] != targets[i] || unit.type ==  0 || unit.type == 10) {
                    types[i] = targets[i];
                    levels[i] = 0;
                }
                else {
                    totalExtraCharge += Board.unitStats[unit.type][7];
                }
                totalExtraPoints += 100*levels[i];
                levelSum += levels[i];
                if (levels[i]<4) {
                    levels[i]++;
                }
            }
        }

        if (levelSum > 0) {
            String points = Integer.toString( 100*levelSum);
            String power = Texts.get(8) + "x" + Integer.toString(levelSum);
            Board.showScorePopup(position, points, power, (byte)1);
        }
        if (unit.addCharge(totalExtraCharge)) {
            setEffect((byte)2, (byte)1, 500);
        }
        Board.addScore(totalExtraPoints);
        setState((byte)1);
        if (unit.disabled != 0) {
            Board.notifyEvent((byte)2, (byte)-1, unit.disabled);                
        }
        canMove = (Board.jumpChance == 0);
        canAttack = (Board.jumpChance == 0);
    }

    public final void removeUnit() {
        int damage;
        if (Board.unitStats[unit.type][5] == -1) {
            damage = -Board.levelPenalties[(GameScreen.levelNumber-1)/10];
        }
        else {
            damage = -Board.unitStats[unit.type][5];
        }
        Board.addScore(damage);
        String points = Integer.toString(damage);

        Board.showScorePopup(position, points, "", (byte)1);
        if (Board.reportAllLosses || unit.type == 0) {
            Board.onUnitLost();
        }
        
        inactive = (state != 6);
        
        
        setState( (byte)7);
        recoverTimer = 2000;    //    2秒回复时间
        if (Board.towerTargets[0] == position) {
            Board.releaseTower(0);
        }
        else if (Board.towerTargets[1] == position) {
            Board.releaseTower(1);
        }
        else {
            if (Board.queueFlags[Board.slotIndex(position)] == 0) {
                boolean cardReleased = false;
                // 将自己从各出牌槽位的待放入牌中移除
                for (int i = 0; i < Board.queueSlots.length; i++) {
                    if (Board.queueSlots[i].pendingUnit == position) {
                        Board.queueSlots[i].pendingUnit = -1;
                        cardReleased = true;
                        break;
                    }
                }
                // 将自己从queue中移除
                if (!cardReleased) {
                    for (int i = 0; i < Board.pendingQueue.size; i++) {
                        if (((Integer)Board.pendingQueue.elementAt(i)).byteValue() == position) {
                            Board.pendingQueue.removeAt(i);
                            break;
                        }
                    }
                }
                
            }
            else {
                Board.queueFlags[Board.slotIndex(position)] = 0;
            }
        }
        Board.highlights[8+Board.slotIndex(position)] = false;
        System.gc();
    }
    
    public final void setState(byte state) {
        stateProgress = 0;
        if (unit != null) {
            if (unit.extra > 0) {
                if (unit.addCharge(Board.unitStats[unit.type][6])) {
                    setEffect((byte)2, (byte)1, 500);
                }
            }
            Board.onStateChange(unit, state);
            stateProgress = Board.stateDuration(state, unit.type);
        }
        this.state = state;
    }

    public final boolean performAction() {
        if (mode == 0) {
            switch (state) {
            case 2:
                if (Board.towerStates[0] != 0 && Board.towerStates[1] != 0) {
                    break;
                }
                Board.tryAction((byte)1, position);

                Board.playSound((byte)0);
                setState( (byte)3);
                if (unit.disabled != 0) {
                    Board.notifyEvent((byte)3, Board.helperSlots[0].position, unit.disabled);                    
                }
                return true;
            case 3:
                if (Board.towerStates[0] == 3 && Board.towerTargets[0] == position) {
                    Board.releaseTower(0);
                    Board.playSound((byte)3);
                    setState((byte)5);
                    if (unit.disabled != 0) {
                        Board.notifyEvent((byte)8, (byte)-1, unit.disabled);                    
                    }
                    return true;
                }
                else if (Board.towerStates[1] == 3 && Board.towerTargets[1] == position) {
                    Board.releaseTower(1);
                    Board.playSound((byte)3);
                    setState((byte)5);
                    if (unit.disabled != 0) {
                        Board.notifyEvent((byte)8, (byte)-1, unit.disabled);                    
                    }
                    return true;
                }
                break;
            case 4:    // 跳出中
                if (Board.towerStates[0] == 2) {
                    Board.releaseTower(0);
                    state = savedState;    
                    Board.jumpCount--;
                    if (jumpTimer >= Board.unitStats[unit.type][16]-Board.unitStats[unit.type][15]) {
                        if (unit.addCharge(3)) {
                            setEffect((byte)2, (byte)1, 800);
                        }
                        else {
                            setEffect((byte)2, (byte)0, 800);
                        }
                    }
                    Board.playSound((byte)5);
                    return true;
                }
                else if (Board.towerStates[1] == 2) {
                    Board.releaseTower(1);
                    state = savedState;    
                    Board.jumpCount--;
                    if (unit.addCharge(3)) {
                        setEffect((byte)2, (byte)1, 800);
                    }
                    else {
                        setEffect((byte)2, (byte)0, 800);
                    }
                    Board.playSound((byte)5);
                    return true;
                }
                break;
            case 6:
                if (Board.tryAction((byte)0, (byte)-1)) {
                    Board.playSound((byte)4);
                    setState( (byte)7);
                    recoverTimer = 2000;    //    2秒回复时间
                    inactive = false;
                    if (unit.disabled != 0) {
                        Board.notifyEvent((byte)10, position, unit.disabled);                    
                    }
                    return true;
                }
                else {
                    return false;
                }
            case 7:
                if (!inactive && (Board.towerStates[0] == 0 || Board.towerStates[1] == 0)) {
                    Board.tryAction((byte)4, (byte)-1);
                    Board.playSound((byte)2);
                    inactive = true;
                    if (Board.eventMode != 0) {
                        Board.notifyEvent((byte)11, Board.helperSlots[3].position, (byte)1);
                    }
                    return true;
                }
                break;
            default:
                break;
            }
            
            if (Board.towerStates[0] == 5) {
                if (unit != null && state != 0) {
                    startAttack();
                    Board.releaseTower(0);
                    return true;
                }
            }
            else if (Board.towerStates[1] == 5) {
                if (unit != null && state != 0) {
                    startAttack();
                    Board.releaseTower(1);
                    return true;
                }
            }

            return false;
            
        }
        
        switch (mode) {
        case 1: {
            Board.chargeActive = true;
            if (flashTimer == 0) {
                chargeTimer = Tuning.chargeSettings[Board.chargeTier*3+1];
            }
        }
            return true;
        case 2:
            return Board.tryAction((byte)2, (byte)-1);
        case 3:
            if (Board.hasTowerA == 0) {
                boolean hasNewTower = false;
                for (int i = 0; i < 2; i++) {
                    if (Board.towerStates[i] != 1 && Board.towerStates[i] != 0) {
                        if (Board.towerStates[i] == 3) {
                            Board.cancelAim(Board.towerTargets[i]);
                        }
                        Board.releaseTower(i);
                        hasNewTower = true;
                        if (Board.eventMode != 0) {
                            Board.notifyEvent((byte)12, (byte)0, (byte)1);
                        }
                    }
                }
                if (hasNewTower) {
                    Board.refreshTargets();
                }
    
                // 计数减1，为0时关闭
                Board.effectCounters[Board.helperSlots[3].position]--;
                if (Board.effectCounters[Board.helperSlots[3].position] <= 0) {
                    Board.effectCounters[Board.helperSlots[3].position] = 0;
                    Board.effectFlags[Board.helperSlots[3].position] = 0;
                }
            }
            return true;
        case 4:
            if (actionDelay == 0 && Board.towerStates[0] != 5 && Board.towerStates[1] != 5 && Board.tryAction((byte)5, (byte)-1)) {
                Board.playSound((byte)1);
                actionDelay = Tuning.towerSettings[Board.hasTowerA*2];
                return true;
            }
            else {
                return false;
            }
        case 5:
            // 有待放入的牌且有空闲的防塔时放入，否则取消其它待放入牌的高亮
            if (pendingUnit != -1 && (Board.towerStates[0] == 0 || Board.towerStates[1] == 0)) {
                Board.tryAction((byte)3, pendingUnit);
                Board.unitWaiting[Board.slotIndex(pendingUnit)] = false;
                if (Board.slots[Board.slotIndex(pendingUnit)].unit.disabled != 0) {
                    Board.notifyEvent((byte)7, pendingUnit, Board.slots[Board.slotIndex(pendingUnit)].unit.disabled);                                        
                }
                pendingUnit = -1;
                return true;
            }
            if (pendingUnit != -1) {
                
                for (int i = 0; i < Board.queueSlots.length; i++) {
                    if (Board.queueSlots[i].pendingUnit != -1) {
                        Board.highlights[8+Board.slotIndex(Board.queueSlots[i].pendingUnit)] = false;
                    }
                }
            }
            return false;
        case 6: {
            boolean propertyActivate = false;
            for(int j = 0; j < 2; j++) {
                if (Board.towerStates[j] == 1) {
                    Board.cancelAim(Board.towerTargets[j]);
                    Board.releaseTower(j);
                    propertyActivate = true;
                    Board.burstTimer = 1000;
                }                
            }
            return propertyActivate;
            }
        default:
            return false;
        }
    }

    public final Image getImage(byte type, boolean filled) {
        if (type == 6) {
            type = 0;
        }
        if (filled) {
            return Board.getImagePart(Board.cardImageIds[1], Board.cardFrames[type]);
        }
        else {
            return Board.getImagePart(Board.cardImageIds[0], Board.cardFrames[type]);
        }
    }

    public final void paint(Graphics g) {
        int arg1 = 0;
        switch (mode) {
        case 0:    // 普通槽位
        {
            switch (slotCount) {
            case 2:
                arg1 = Board.yOffsetFor2;
                break;
            case 4:
                arg1 = Board.yOffsetFor4;
                break;
            case 6:
                arg1 = Board.yOffsetFor6;
                break;
            }
            int startX = Board.slotPositions[position][0]
                    - Board.cardHalfWidth;
            int cardX = startX;
            int startY = Board.slotPositions[position][1] + arg1 - ((slotCount >> 1) - 1)
                    * Board.rowHeight - Board.topMargin;
            int cardY = startY;
            int step = 1;
            // 牌格环形排列：左列自上而下索引递减，右列自上而下索引递增
            int visualIndex = slotCount - 2 >> 1;
            for(int i = 0; i < slotCount; i+=2) {
                g.drawImage(getImage(types[visualIndex], false), cardX,
                        cardY, Graphics.TOP | Graphics.RIGHT);
                int rightIndex = visualIndex + step;
                step++;
                GameScreen.drawImageAt(g, getImage(types[rightIndex], false), cardX + (Board.cardHalfWidth << 1),
                        cardY, Graphics.TOP | Graphics.LEFT);
                visualIndex = rightIndex - step;
                step++;
                cardY += Board.rowHeight;
                cardX = Board.slotPositions[position][0] - Board.cardHalfWidth;
            }
            
            startX = Board.slotPositions[position][0];
            startY = Board.slotPositions[position][1] + arg1 - ((slotCount >> 1) - 1)
                    * Board.rowHeight - Board.topMargin;
            
            // 绘制底图
            if (unit != null) {
                paintTargetMarks(Board.slotPositions[position][0]-(Board.cardHalfWidth+Board.unitOffset), startY, g);
            }
            
            g.drawImage(Board.getImage(Board.baseImageIds[slotCount / 2 - 1]), startX,
                    Board.slotPositions[position][1], Graphics.TOP | Graphics.HCENTER);
            int ignoreExtra = 0;
            Board.drawFrame(Board.getImage(89), Board.slotPositions[position][0], Board.slotPositions[position][1]
                    + Board.barOffset + (slotCount >> 1) * (Board.barOffset >> 1),
                    position-8, 6, 3, true, g);

            switch (state) {
            case 0: {
                cardX = Board.slotPositions[position][0]
                        - Board.cardHalfWidth;
                cardY = Board.slotPositions[position][1] + arg1 - ((slotCount >> 1) - 1)
                        * Board.rowHeight - Board.topMargin;
                step = 1;
                visualIndex = slotCount - 2 >> 1;

                byte imageFrame;
                int wLength;
                for(int i = 0; i < slotCount; i+=2) {
                    if (levels[visualIndex] > 1) {
                        imageFrame = 0;
                        wLength = Board.getImage(104).getWidth();
                        switch (types[visualIndex]) {
                        case 0: imageFrame=0;break;
                        case 1: imageFrame=21; break;
                        case 2: imageFrame=25; break;
                        case 3: imageFrame=23; break;
                        case 4: imageFrame=22; break;
                        case 5: imageFrame=24; break;
                        }
                        g.drawImage(Board.getImage(104), cardX,
                                cardY, Graphics.TOP | Graphics.RIGHT);
                        g.setClip(cardX-wLength,0,wLength*(levels[visualIndex]-1)/3,GameScreen.screenHeight);
                        g.drawImage(Board.getImagePart(104,imageFrame), cardX, cardY, Graphics.TOP | Graphics.RIGHT);
                        g.setClip(0,0,GameScreen.screenWidth,GameScreen.screenHeight);
                    }
                    // 右侧
                    int rightIndex = visualIndex + step;
                    step++;
                    int rightX = cardX + (Board.cardHalfWidth << 1);
                    if (levels[rightIndex] > 1) {
                        imageFrame = 0;
                        wLength = Board.getImage(104).getWidth();
                        switch (types[rightIndex]) {
                        case 0: imageFrame=0;break;
                        case 1: imageFrame=21; break;
                        case 2: imageFrame=25; break;
                        case 3: imageFrame=23; break;
                        case 4: imageFrame=22; break;
                        case 5: imageFrame=24; break;
                        }
                        GameScreen.drawImageAt(g, Board.getImage(104), rightX,
                                cardY, Graphics.TOP | Graphics.LEFT);
                        g.setClip(rightX,0,wLength*(levels[rightIndex]-1)/3,GameScreen.screenHeight);
                        GameScreen.drawImageAt(g, Board.getImagePart(104,imageFrame), rightX, cardY, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0,0,GameScreen.screenWidth,GameScreen.screenHeight);
                    }
                    // 下一轮
                    visualIndex = rightIndex - step;
                    step++;
                    cardY += Board.rowHeight;
                    cardX = Board.slotPositions[position][0]
                            - Board.cardHalfWidth;
                }
                break;
            }
            case 2:
                ignoreExtra = 1;
                break;
            case 3:
                if (Board.towerStates[0] == 3 && Board.towerTargets[0] == position) {
                    ignoreExtra = 1;
                }
                if (Board.towerStates[1] == 3 && Board.towerTargets[1] == position) {
                    ignoreExtra = 1;
                }
                break;
            case 4: {
                if (savedState == 5) {
                    int waitDuration = Board.stateDuration(savedState, unit.type);
                    for (int i = 0; i < slotCount; i++) {
                        if (targets[i] != -1) {
                            int x = Board.slotPositions[position][0];
                            int y = Board.slotPositions[position][1] + ((GameScreen.abs((i << 1) - (slotCount - 1)) + 1) >> 1)
                                    * Board.rowHeight;
                            y -= (Board.rowHeight >> 4-(slotCount >> 1))+1;
                            if (i < (slotCount >>  1)) {
                                x += -1 * (Board.markSpacing >> 1);
                                Board.drawFrame(Board.getImage(95), x, y, (waitDuration-stateProgress)/(waitDuration/3)
                                        , 3, 6, true, g);
                            } else {
                                x += Board.markSpacing >> 1;
                                Board.drawFrame(Board.getImage(95), x, y, (waitDuration-stateProgress)/(waitDuration/3)
                                        , 3, 10, true, g);
                            }
                        }
                    }
                }
                if (Board.towerStates[0] == 2 || Board.towerStates[1] == 2) {
                    ignoreExtra = 1;
                }
                break;
            }
            case 5: {
                int waitDuration = Board.stateDuration(state, unit.type);
                for (int i = 0; i < slotCount; i++) {
                    if (targets[i] != -1) {
                        int x = Board.slotPositions[position][0];
                        int y = Board.slotPositions[position][1] + ((GameScreen.abs((i << 1) - (slotCount - 1)) + 1) >> 1)
                                * Board.rowHeight;
                        y -= (Board.rowHeight >> 4-(slotCount >> 1))+1;
                        if (i < (slotCount >>  1)) {
                            x += -1 * (Board.markSpacing >> 1);
                            Board.drawFrame(Board.getImage(95), x, y, (waitDuration-stateProgress)/(waitDuration/3)
                                    , 3, 6, true, g);
                        } else {
                            x += Board.markSpacing >> 1;
                            Board.drawFrame(Board.getImage(95), x, y, (waitDuration-stateProgress)/(waitDuration/3)
                                    , 3, 10, true, g);
                        }
                    }
                }
                break;
            }
            case 6: {
                for (int i = 0; i < slotCount; i++) {
                    if (targets[i] != -1) {
                        int x = Board.slotPositions[position][0];
                        int y = Board.slotPositions[position][1] + ((GameScreen.abs((i << 1) - (slotCount - 1)) + 1) >> 1)
                                * Board.rowHeight;
                        y -= (Board.rowHeight >> 4-(slotCount >> 1))+1;
                        if (i < (slotCount >>  1)) {
                            x += -1 * (Board.markSpacing >> 1);
                            g.drawImage(Board.getImage(96), x, y,Graphics.VCENTER | Graphics.LEFT);
                        } else {
                            x += Board.markSpacing >> 1;
                            g.drawImage(Board.getImage(96), x, y,Graphics.VCENTER | Graphics.RIGHT);
                        }
                    }
                }
                ignoreExtra = 1;
                break;
            }
            case 7: {
                if (!inactive) {
                    int y = Board.slotPositions[position][1];
                    for (int i = 0; i < (slotCount >> 1); i++) {
                        g.drawImage(Board.getImage(91), Board.slotPositions[position][0],
                                y, Graphics.TOP | Graphics.HCENTER);
                        y += Board.rowHeight;
                    }
                    if (Board.guideStep != 12) {
                        ignoreExtra = 1;
                    }
                }
                break;
            }
            }
            if (state != 0 && state != 7 && (Board.towerStates[0] == 5 || Board.towerStates[1] == 5)) {
                ignoreExtra = 1;
            }
            if (unit != null) {
                cardY = Board.slotPositions[position][1] + arg1 - ((slotCount >> 1) - 1)
                        * Board.rowHeight - Board.topMargin - 3;
                paintUnits(Board.slotPositions[position][0]-(Board.cardHalfWidth+Board.unitOffset), cardY, g);
            }
            
            // 绘制能量进度条
            if (unit != null) {
                int wLength = unit.charge*Board.getImage(90).getWidth();
                int de1 = wLength/10;
                cardX = Board.slotPositions[position][0]+(0
                        - (Board.getImage(90).getWidth()>>1));
                cardY = Board.slotPositions[position][1] + (arg1-12);
                g.setClip(cardX+Board.getImage(90).getWidth()-de1,0,de1,GameScreen.screenHeight);
                g.drawImage(Board.getImage(90), cardX,
                        cardY, Graphics.VCENTER | Graphics.LEFT);
                g.setClip(0,0,GameScreen.screenWidth,GameScreen.screenHeight);
            }
            if ((Board.selectedUnit != -1 && unit == null && ((Unit) Board.unitPool.elementAt(Board.selectedUnit)).dataLength <= slotCount ) || Board.highlights[8+Board.slotIndex(position)]) {
                if (Board.guideStep == 1 && Board.selectedSlot == Board.slotIndex(position)) {
                    ignoreExtra = 1;
                }
                else if (Board.guideStep == 0 || Board.guideStep == 3) {
                    ignoreExtra = 1;
                }
            }
            if (ignoreExtra != 0) {
                paintLabel(g);  
            } 
        }
            break;
        case 1:
            g.drawImage(Board.getImage(32),
                    Board.slotPositions[position][0],
                    Board.slotPositions[position][1] + 10,
                    Graphics.VCENTER | Graphics.HCENTER);
            if (Board.chargeActive && chargeTimer > 0) {
                g.setClip(0, Board.slotPositions[position][1] + 14+
                        ( chargeTimer*Board.gaugeHeight/Tuning.chargeSettings[Board.chargeTier*3 + 1] )
                         -(Board.gaugeHeight>>1),
                         GameScreen.screenWidth,
                        Board.gaugeHeight);
                g.drawImage(Board.getImage(33), Board.slotPositions[position][0],
                        Board.slotPositions[position][1] + 17, Graphics.VCENTER
                                | Graphics.HCENTER);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
            if (flashTimer > Tuning.chargeSettings[Board.chargeTier*3 + 0]-500) {
                    g.drawImage(Board.getImage(33), Board.slotPositions[position][0],
                        Board.slotPositions[position][1] + 17, Graphics.VCENTER
                                | Graphics.HCENTER);
            }

            if (!Board.chargeActive) {
                if (flashTimer == 0)  {
                    paintLabel(g);
                }
            }
            break;
        case 2:
            g.drawImage(Board.getImage(Board.jumpIconId),
                    Board.slotPositions[position][0], 55
                    ,
                    Graphics.BOTTOM | Graphics.HCENTER);
            if (Board.jumpCount > 0) {
                byte cnt = 0;
                if (Board.towerStates[0] == 2) {
                    cnt++;
                }
                if (Board.towerStates[1] == 2) {
                    cnt++;
                }
                if (Board.jumpCount-cnt > 0) {
                    g.drawImage(Board.getImage(Board.jumpActiveIconId),
                            Board.slotPositions[position][0], 55,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    paintLabel(g);
                }
            }
            break;
        case 3: {
            byte direction = 0;
            if (Board.aimTimer > 0) {
                direction = Board.aimFrame;
            }
            int iconY = 91-Board.getImage(25).getHeight()/6;
            Board.drawFrame(Board.getImage(25), Board.aimX, iconY,
                    direction, 3, 3, true, g);

            if (Board.highlights[7])
            {
                g.drawImage(Board.getImage(26),
                        Board.aimX, iconY,
                        Graphics.VCENTER | Graphics.HCENTER);
                paintLabel(g);
            }
            break;
        }
        case 4:
            g.drawImage(Board.getImage(Board.ammoImageId), Board.ammoX, 55
                    , Graphics.BOTTOM | Graphics.HCENTER);
            if (actionDelay == 0) {
                g.drawImage(Board.getImage(Board.ammoReadyImageId), Board.ammoX,
                        55-(Board.getImage(Board.ammoImageId).getHeight()>>1)-1,
                        Graphics.VCENTER | Graphics.HCENTER);
                paintLabel(g);  
            }
            break;
        case 5: 
            if (pendingUnit != -1) {
                g.drawImage(Board.getImage(Board.supplyImageId), Board.slotPositions[position][0], 55
                        , Graphics.BOTTOM | Graphics.HCENTER);
                int cardX = Board.slotPositions[position][0];
                int cardY = 27;
                g.setColor(16777215);
                g.fillRect(cardX-4, 27, 11, 12);
                g.setColor(0);
                g.drawRect(cardX-4, 27, 11, 12);
                Board.drawNumber(Integer.toString( Board.slotLabels[pendingUnit]),
                        cardX-1, cardY+2, g);
                if (selectTimer > 0) {
                    Board.drawFrame(Board.getImage(44), Board.slotPositions[position][0], 55
                    , (400-selectTimer)/133, 3, 33, true, g);
                }
                if (Board.towerStates[0] == 0 || Board.towerStates[1] == 0  ) {
                    paintLabel(g);
                }
            }
            break;
        case 6: {
            byte burstFrame = 0;
            if (Board.burstTimer > 0) {
                burstFrame = (byte) (Board.burstTimer % 500 / 166);
            }
            int iconY = 55-Board.getImage(5).getHeight()/6-1;
            Board.drawFrame(Board.getImage(5), Board.slotPositions[position][0], iconY,
                    burstFrame, 3, 3, true, g);

            if (Board.highlights[0])
            {
                g.drawImage(Board.getImage(6),
                        Board.slotPositions[position][0], iconY,
                        Graphics.VCENTER | Graphics.HCENTER);
                paintLabel(g);
            }
            break;
        }
        default:
            break;
        }
    }

    public final void paintTargetMarks(int startX, int startY, Graphics g) {
        int y = startY-3;
        int x = startX;
        int cardX = 0;
        int cardY = 0;
        for (int i = 0; i < slotCount; i++) {
            cardX = x + i/(slotCount >> 1)*(2*(Board.unitOffset+Board.cardHalfWidth));
            cardY = y + ((GameScreen.abs((i << 1) - (slotCount - 1)) + 1) >> 1)
                    * Board.rowHeight;
            if (targets[i] != -1) {
                if (i < (slotCount >>  1)) {
                    g.drawImage(Board.getImagePart(111, 0), cardX, cardY+3,Graphics.TOP | Graphics.LEFT);
                } else {
                    GameScreen.drawImageAt(g, Board.getImagePart(111, 0), cardX, cardY+3,Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
    }

    public final void paintUnits(int startX, int startY, Graphics g) {
        g.setColor(0xff, 0xff, 0xff);
        for (int i = 0; i < 6; i++) {
            bufferSlots[i] = 0;
        }
        int columnWidth = 2 * (Board.unitOffset + Board.cardHalfWidth);
        int height = Board.rowHeight;

        byte pos = (byte) ((slotCount - 1) >> 1);
        int direction;
        if (state == 0) {
            direction = 0;
        }
        else if (state == 1) {
            direction = 4;
        }
        else if (state == 2 || state == 6) {
            direction = 8;
        }
        else if (state == 3) {
            direction = 2;
        }
        else if (state == 4) {
            direction = 8;
        }
        else if (state == 5) {
            direction = 5;
            direction += ((stateProgress%1000)/333)%3;
        }
        else if (state == 7) {
            if (unit.charge > 0) {
                direction = 9;
            }
            else {
                direction = 1;
            }
        }
        else {
            direction = 0;
        }
        // 特效叠加图及其帧
        int graphicIndex = -1;
        int effectFrame = 0;
        int spriteRows = 1;
        if (effectTimer != 0) {
            switch (effectType) {
            case 1:
                direction = 4;
                break;
            case 2:
                direction = 9;
                break;
            case 3:
                if (state!=1 && state!=5) {
                    direction = 1;
                }
                break;
            }
            switch (effectLevel) {
            case 1:
                graphicIndex = 97;
                spriteRows = 2;
                effectFrame = (500-effectTimer)/250;
                if (effectFrame == 2) {
                    effectFrame--;
                }
                break;
            case 2:
                graphicIndex = 99;
                spriteRows = 2;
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
        for (int i = 0; i < slotCount; i++) {
            byte drawnUnit = targets[pos];
            if (drawnUnit != -1) {
                x0 = startX + pos / (slotCount >> 1) * columnWidth;
                y0 = startY + (((GameScreen.abs((pos << 1) - (slotCount - 1)) + 1) >> 1)
                        * height);
                y0 += height;
                
                int imageIndex;
                if (drawnUnit != 0 && drawnUnit != 1) {
                    imageIndex = unit.animFrames[drawnUnit];
                }
                else {
                    imageIndex = 0;
                }
                if (x0 == startX) {
                    Image img = Board.getImagePart(unit.animFrames[0],
                            imageIndex);
                    if (effectType == 1) {
                        g.drawImage(Board.getImage(92), x0+Board.unitOffset,
                                y0-10,
                                Graphics.BOTTOM | Graphics.LEFT);
                    }
                    else if (state == 1) {
                        g.drawImage(Board.getImage(93), x0+Board.unitOffset-1,
                                y0-14,
                                Graphics.BOTTOM | Graphics.LEFT);
                    }
                    else if (state == 2) {
                        g.drawImage(Board.getImage(94), x0+Board.unitOffset,
                                y0-14,
                                Graphics.BOTTOM | Graphics.LEFT);
                    }
                    Board.drawFrame(img, x0,
                            y0-7,
                            direction, 10, Graphics.BOTTOM | Graphics.LEFT,
                            true,
                            g);
                    // 叠加显示牌组特效
                    if (graphicIndex != -1) {
                        Board.drawFrame(Board.getImage(graphicIndex), x0,
                                y0-45,
                                effectFrame, spriteRows, Graphics.BOTTOM | Graphics.LEFT,
                                true,
                                g);
                    }
                }
                else {
                    Image img = Board.getImagePart(unit.animFrames[0],
                            imageIndex);
                    if (effectType == 1) {
                        GameScreen.drawImageAt(g, Board.getImage(92), x0-Board.unitOffset,
                                y0-10,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    else if (state == 1) {
                        GameScreen.drawImageAt(g, Board.getImage(93), x0-Board.unitOffset+1,
                                y0-14,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    else if (state == 2) {
                        GameScreen.drawImageAt(g, Board.getImage(94), x0-Board.unitOffset,
                                y0-14,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    GameScreen.drawImageFrame(img, x0,
                            y0-7,
                            direction, 10, Graphics.BOTTOM | Graphics.RIGHT,
                            true,
                            g);

                    // 叠加显示牌组特效
                    if (graphicIndex != -1) {
                        Board.drawFrame(Board.getImage(graphicIndex), x0,
                                y0-45,
                                effectFrame, spriteRows, Graphics.BOTTOM | Graphics.RIGHT,
                                true,
                                g);
                    }

                }
            }
            if (pos == 0) {
                pos = (byte) (slotCount >> 1);
            }
            else if (pos <= (slotCount - 1) >> 1) {
                pos--;
            }
            else {
                pos++;
            }
        }
        if (state == 4) {
            Board.drawFrame(Board.getImage(98), Board.slotPositions[position][0],
                    Board.slotPositions[position][1] - 10, 0, 2, 3, true, g);
            g.drawImage(Board.getImage(Board.jumpIconId),
                    Board.slotPositions[position][0], Board.slotPositions[position][1] - 10
                    ,
                    Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public final void tick(int time) {
    	
        if(effectTimer> 0) {
            if(time>=effectTimer) {
                if (unit != null && unit.charge == 1){
                    setEffect((byte)0, (byte)2, 500);
                }
                else {
                    effectTimer = 0;
                    effectType = 0;
                    effectLevel = 0;
                }
            }
            else {
                effectTimer -= time;
            }
        }
        if (unit!=null && unit.charge == 1 && effectTimer == 0) {
            if (unit.disabled != 0) {
                setEffect((byte)0, (byte)2, 500);
            }
        }
        
        if (mode == 0) {
            // 能量消耗按速度档位缩放，计时仍用原始时间
            int scaledTime = time*Tuning.speedPercents[Board.speedLevel]/100;
            if (scaledTime == 0) {
                scaledTime = 1;
            }
            switch (state) {
            case 0:
            {
                if (unit != null && unit.charge > 1) {
                    unit.cost -= scaledTime;
                    if (unit.cost <= 0) {
                        if (!Board.chargeLocked && unit.consumeCharge(1)) {
                            setEffect((byte)3, (byte)2, 500);
                        }
                        unit.cost = Board.unitStats[unit.type][8];
                    }
                }
            }
                break;
            case 1:
            {
                stateProgress -= time;
                if (stateProgress <= 0) {
                    setState((byte)2);
                    if (unit.disabled != 0) {
                        Board.notifyEvent((byte)4, position, unit.disabled);                    
                    }
                }
                else {
                    if (!canMove && stateProgress < (Board.stateDuration((byte)1, unit.type)>>1)) {
                        canMove = true;
                        if (GameScreen.randomInt(100) < Board.jumpChance ) {
                            Board.jumpCount++;
                            savedState = 1;
                            jumpTimer = Board.unitStats[unit.type][16];
                            state = 4;
                        }
                    }
                }
            }
                break;
            case 2:
            {
                if (unit.extra > 0) {
                    unit.extra -= scaledTime;
                }
                unit.cost -= scaledTime;
                if (unit.cost <= 0) {
                    if (!Board.chargeLocked && unit.consumeCharge(1)) {
                        setEffect((byte)3, (byte)2, 500);
                    }
                    unit.cost = Board.unitStats[unit.type][10];
                }
                if (unit.charge <= 0) {
                    removeUnit();
                }
            }
                break;
            case 3:
            {
                
                if (unit.extra > 0) {
                    unit.extra -= scaledTime;
                }
                unit.cost -= scaledTime;
                if (unit.cost <= 0) {
                    if (!Board.chargeLocked && unit.consumeCharge(1)) {
                        setEffect((byte)3, (byte)2, 500);
                    }
                    unit.cost = Board.unitStats[unit.type][12];
                }
                
                if (unit.charge <= 0) {
                    removeUnit();
                }
                
            }
                break;
            case 4:
            {
                jumpTimer -= time;
                if (jumpTimer <= 0) {
                    state = savedState;
                    Board.jumpCount--;

                    if (unit.extra > 0) {
                        unit.extra -= scaledTime;
                    }
                    unit.cost -= scaledTime;
                    if (unit.cost <= 0) {
                        if (!Board.chargeLocked && unit.consumeCharge(1)) {
                            setEffect((byte)3, (byte)2, 500);
                        }
                        unit.cost = Board.unitStats[unit.type][10];
                    }
                    
                    if (unit.charge <= 0) {
                        removeUnit();
                    }    
                }

            }
                break;
            case 5: {
                stateProgress -= time;
                if (stateProgress <= 0) {
                    setState((byte)6);
                    if (unit.disabled != 0) {
                        Board.notifyEvent((byte)9, position, unit.disabled);                    
                    }
                }
                else {
                    if (!canAttack && stateProgress < (Board.stateDuration((byte)5, unit.type)>>1)) {
                        canAttack = true;
                        if (GameScreen.randomInt(100) < Board.jumpChance) {
                            Board.jumpCount++;
                            savedState = 5;
                            jumpTimer = Board.unitStats[unit.type][16];
                            state = 4;                            
                        }
                    }
                }
                break;
            }
            case 6: {
                if (unit.extra > 0) {
                    unit.extra -= scaledTime;
                }
                unit.cost -= scaledTime;
                if (unit.cost <= 0) {
                    if (!Board.chargeLocked && unit.consumeCharge(1)) {
                        setEffect((byte)3, (byte)2, 500);
                    }
                    unit.cost = Board.unitStats[unit.type][14];
                }
                if (unit.charge <= 0) {
                    removeUnit();
                }
                break;
            }
            case 7: {
                if (recoverTimer != 0) {
                    if (recoverTimer <= time) {
                        recoverTimer = 0;
                        if (unit.charge > 0) {
                            int totalExtraPoints = Board.unitStats[unit.type][3]
                                    + unit.charge * Board.unitStats[unit.type][4];
                            Board.addScore(totalExtraPoints);
                            String points = Integer.toString(totalExtraPoints);

                            Board.showScorePopup(position, points, "", (byte)0);
                            if (unit.type == 0 || unit.type ==  10) {
                                Board.onUnitReturned();
                            }
                        }
                        unit = null;
                    }
                    else {
                        recoverTimer -= time;
                    }
                }
                else {
                    if (inactive) {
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
            if (pendingUnit == -1) {
                if (Board.pendingQueue.size > 0) {
                    pendingUnit = ((Integer) Board.pendingQueue.removeAt(0)).
                        byteValue();
                    selectTimer = 400;
                    if (Board.slots[ Board.slotIndex(pendingUnit) ].unit.disabled != 0) {
                        Board.notifyEvent((byte)6, position, Board.slots[ Board.slotIndex(pendingUnit) ].unit.disabled);                                        
                    }
                }
            }
            else if (selectTimer > 0) {
                if (selectTimer < time) {
                    selectTimer = 0;
                }
                else {
                    selectTimer -= time;
                }
            }
        }

        else if (mode == 4) {
            if (actionDelay > 0) {
                if (actionDelay <= time) {
                    actionDelay = 0;
                }
                else {
                    actionDelay -= time;
                }
            }
        }
        else if (mode == 1) {
            if (Board.chargeActive && flashTimer == 0) {
                chargeTimer -= time;
                if (chargeTimer <= 0) {
                    chargeTimer = 0;
                    flashTimer = Tuning.chargeSettings[Board.chargeTier*3 + 0];
                    
                    Board.applyChargeBonus(Tuning.chargeSettings[Board.chargeTier*3 + 2]);
                }
            }
        }
    }

    public final void startAttack() {
        if (unit.addCharge(  Tuning.towerSettings[Board.hasTowerA*2+1] )) {
            setEffect((byte)1, (byte)1, 800);
        }
        else {
            setEffect((byte)1, (byte)0, 800);
        }
    }

    public final void setEffect(byte type, byte level, int duration) {
        effectType = type;
        effectLevel = level;
        effectTimer = duration;
    }
    
    public final void paintLabel(Graphics g) {
        int x = Board.slotPositions[position][0];
        byte type;
        if (mode == 5) {
            type = Board.slotLabels[ Board.queueSlots[position-1].pendingUnit ];
        }
        else {
            type = Board.slotLabels[position];
        }
        int y = Board.slotPositions[position][1] 
                + (Board.barOffset + (slotCount >> 1) * (Board.barOffset >> 1));
        if (mode != 0) {
            if (position <= 7) {
                y = Board.slotPositions[position][1] - 6;
            }
            else {
                y = Board.slotPositions[position][1];
            }
        }
        if (mode == 3) {
            x = Board.aimX;
        }
        else if (mode == 4) {
            x = Board.ammoX;
        }
        
        g.drawImage(Board.getImage(121), x, y, Graphics.VCENTER | Graphics.HCENTER);
        String name = Integer.toString(type);
        GameScreen.drawTextAlignedColor(name, x, y, GameScreen.screenWidth, Graphics.VCENTER | Graphics.HCENTER,
                g,false,0
                );
    }
}
