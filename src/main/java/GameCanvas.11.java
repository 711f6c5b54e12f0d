import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 主画布类：负责界面绘制、菜单输入与游戏循环
public final class GameCanvas extends Canvas implements Runnable, GameHandler {
    static int frameCounter;
    static short[][] shortData;
    static int scrollX;
    static int mode;              // 游戏模式：1=故事模式, 5=另一模式
    static int lives;
    static int carLevel;
    static int currentLevelImage;
    static int currentProgress;
    static int[][] tileMap2;      // 各模式已解锁的最大赛道
    static Frame menuFrame;
    static Sprite cursorSprite2;
    static Frame animation;
    static Frame dialogLayer;
    static Frame overlayFrame;
    static Sprite cdButton;
    static Sprite cursorSprite;
    static Sprite confirmButton;
    static Frame hudFrame;
    static Font defaultFont;
    static Sprite emblemSprite;
    static Sprite backdrop;
    static Sprite selectSprite;
    static Sprite handSprite;
    static Frame[] soundPlayerList;
    static Sprite[] pageSprites;
    static boolean[] activeFlags;
    static int[] animFrames;
    static boolean firstEntry;
    static int subMenuIndex;
    static int[][] progressTable;
    static final int[] modeLockList;
    static final int[][] modeAvailability;
    static int[] resourceIds;
    static final int[][] baseStats;
    static int[][] currentStats;
    static int[][] savedTable;
    static final int[] rageValues;
    static final int[] maxPower;
    static final int[] purchasedFlags;
    static final int[][] hudOffsets;
    static final int[][] colorTable;
    static final int[] tireList;
    static int[][] backupTable;
    static final int[][] cellTable;
    static final int[] interiorStates;
    static final int[][] warmupTable;
    static Image[] frameImages;
    static Image flashImage;
    static Image bannerImage;
    static Image[] effectImages;
    static Sprite panelSprite;
    static int distanceCounter;
    static Graphics graphics;
    static byte[] keyState;
    static Sprite introSprite;
    static int gameState;
    static int previousState;
    static byte subState;
    static boolean stateChanged;  // 状态切换后需要重新初始化
    static boolean fastForward;
    static int frameDelta;
    static int[] menuSelections;
    static boolean[] bufferFlags;
    static int battleResult;
    static int muteState;         // 1=关闭声音
    static int eventFlags;
    static int loadStep;
    static int camX;
    static int raceTimer;
    static int phaseTime;
    static int phase;
    static boolean busy;
    static Image cachedImage;
    static byte[] saveData;       // 各菜单的当前选项
    static int activeUnit;
    static int unlockedIndex;
    static int newRecordTrack;
    static byte lastMode;
    static boolean boostFlag;
    static final String[][] itemDescriptions;
    static int[] animCounters;
    static boolean lockedNotice;
    static int[] sparkleX;
    static int[] sparkleY;
    static int[] sparkleBaseY;
    static int[] sparkleSpeed;
    static short recordScore;
    static boolean trackSelected;
    static Frame cachedSet1;
    static Frame cachedSet2;
    static int defaultTrack;
    static int currentTrack;
    static final int[] trackMusic;

    private static void updatePhase(){
        // Phase 1 waits for a key press, so its time is not accumulated. Sprite ticks still run in
        // every phase.
        if(phase != 1)phaseTime += frameDelta;        
        Sprite.tick(frameDelta);
        int i1 = 0; 
        int iSpeed = 0;
        switch(phase){
            case 0: {
                camX = 750;
                // 缓出曲线：随时间减小额外的镜头距离
                int remaining = 4096 - (phaseTime<<12)/6144;
                // Fixed point with 4096 as 1.0: remaining falls from 4096 to 0 over 6144 time
                // units and is squared, so the extra distance eases out. At phaseTime 0 camX is
                // 750+800=1550, at 3072 it is 750+200=950, and at 6144 it is 750. The max below
                // keeps any overshoot from going under 750.
                camX += ( ( 800*(remaining * remaining >> 12)) >> 12) ;
                camX = Math.max(750, camX);
                introSprite.frameSet = 0;
                if(phaseTime > 6144){
                    phase++;
                }
                else if(phaseTime > 6144)
                    phase += 2;
                break;
            }
            case 1:
                camX = 750;
                phaseTime = 0;
                break;
            case 2:
                camX = 750;
                if(phaseTime > 6144){
                    phaseTime = 0;
                    phase++;
                }
                break;
            case 3:
                camX = 750;
                if(phaseTime > 2457){    
                    phaseTime = 0;
                    phase++;
                }
                break;
            case 4:
                camX = 750;
                if(phaseTime > 2457){
                    phaseTime = 0;
                    phase++;
                }
                break;
            case 5:
                camX = 750;
                // Phase 5 also waits for the cdButton animation to finish, so it can take longer
                // than 2457.
                if(phaseTime > 2457 && cdButton.finished){
                    phaseTime = 0;
                    phase++;
                }
                break;
            case 6:
                introSprite.frameSet = 1;
                if(phaseTime > 2457){
                    phaseTime = 0;
                    phase++;
                }
                break;
            case 7:
                introSprite.value = 0;
                Sprite.resetAll();
                setState(35);
                // Leaving the intro sets the same 262144 bit as a downward threshold crossing.
                eventFlags |= 262144;
                break;
            default: break;
        }
        resetScreen();
        paintFrame();
        int i2 = 0;  
        if (phase == 1) {
            drawSpriteLayers(confirmButton, 180, 180, 16, 14, 7);
            graphics.setClip(0, 0, 360, 360);
            if(boostFlag){
                    for(int i = 0; i < 4; i++)
                    drawTextRun(graphics, 336+i,180,151+i*15 ,0x63,3);
            }
            else{
                drawTextRun(graphics, 298, 180,170,0x63,3);
                drawTextRun(graphics, 301, 180,205,0x63,3);
                if(!boostFlag)
                    emblemSprite.drawFrame(graphics, 180, 180, 57);
            }
            if(isKeyPressed(13) || isKeyPressed(5))
                phase++;
            drawSideArrows(-1, 5);
        }
        if(phase > 1){
            resetClip();
            cdButton.step();
            cdButton.draw(graphics);
            if(35 == gameState)animation.advance();
        }
        int previousValue = introSprite.value;
        int threshold = introSprite.params[1];
        // 无按键时数值回落到0，按键时逐渐逼近阈值的150%
        if(keyState[5] <= 0 && keyState[1] <= 0){
            // Exponential decay toward 0. Each call removes min(max(frameDelta*3,0),4096)/4096 of
            // the value. For example, frameDelta 100 removes 300/4096 (about 7%). A frameDelta of
            // 1366 or more clamps the factor to 4096 and zeroes the value at once.
            introSprite.value = introSprite.value + (Math.min(Math.max(frameDelta * 3, 0), 4096) * - introSprite.value>>12);
        }
        else{
            // The effect starts only when a key state is exactly 1, not on every frame it is held.
            if(keyState[5] == 1 || keyState[1] == 1)
                Sprite.startEffect(14, 4096, false, 10);
            introSprite.update(frameDelta);
            // Same easing, but toward threshold*150/100. A threshold of 1000 gives a target of
            // 1500, so a held key always ends up above the threshold.
            introSprite.value = introSprite.value + (Math.min(Math.max(frameDelta *3, 0), 4096) * (threshold *150 /100 - introSprite.value) >> 12);
        }
        // The flags are set only on the frame where the value crosses the threshold: 131072 on the
        // way up, 262144 on the way down. Staying on one side sets nothing.
        if(previousValue < threshold && introSprite.value >= threshold){
            eventFlags |= 131072;
            return;
        }
        else if(previousValue >= threshold && introSprite.value < threshold){
            eventFlags |= 262144;
            return;
        }
        else return;
    }
    private static void drawStartMenu(){        
        if(stateChanged){
            resetScreen();
            paintFrame();
            // The selection restarts at the first entry each time this state is entered.
            menuSelections[1] = 0;
            bufferFlags[1] = true;
            stateChanged = false;
        }
        cursorSprite.drawFrame(graphics, 180, 180, 17);
        bufferFlags[1] = false;
        int i;
        // A negative result or key 13 means the current option was confirmed.
        if((i = isSelectionChanged(13, 2, 3, 4, 5)) < 0 || isKeyPressed(13))
            switch(saveData[13]){
                case 0: 
                    setState(28);
                    break;     
                case 1:
                switch(saveData[12]){
                    case 1: 
                        setState(26);
                        break;
                    case 4: 
                        setState(27);
                        loadStep = 0;
                        break;
                    case 5:
                        setState(59);
                        break;
                    default: break;
                }
                break;
                default: break;    
        }
        // Icon x is 195 for option 0 and 115 for option 1.
        drawIcon(195 - saveData[13] *80, 180);
        drawSideArrows(-1, 5);
    }
    private static void drawContinueMenu(){
        cursorSprite.drawFrame(graphics, 180, 180, 17);
        bufferFlags[1] = false;
        int i;
        if((i = isSelectionChanged(13, 2, 3, 4, 5)) < 0 || isKeyPressed(13))
            switch(saveData[13]){
                case 0: 
                    setState(41);
                    break;
                case 1:
                    handleMenuAction(8, 26);
                    break;
                default: break;
        }
        drawIcon(195 - saveData[13] *80, 180);
        drawSideArrows(-1, 5);
    }
    private static void drawMainMenu(){
        if(stateChanged){
            resetScreen();
            paintFrame();
            menuSelections[0] = 0;
            bufferFlags[0] = true;
            stateChanged = false;
            scrollX = 0;
            stateChanged = false;

            stopMusic();
        }
        setClip(0, 0, 360,360);
        drawSpriteLayers(confirmButton, 180, 190, 19, 18, -1);
        emblemSprite.drawFrame(graphics, 180, 180, 49);
        if(muteState == 1)emblemSprite.drawFrame(graphics, 180, 180, 56);
        else emblemSprite.drawFrame(graphics, 180, 180, 53);
		setClip(0, 0, 360, 360);
		int i1;
		if((i1 = isSelectionChanged(12, 6, 2, 1, 5)) < 0 || isKeyPressed(13))
			switch(saveData[12]){     
				case 0:{
                    resumeState();
                    clearKeyStates();
                    // In modes 1 and 5, tracks above 7 are shifted down by 7 before indexing
                    // trackMusic. For example, track 9 uses entry 2. Other modes use defaultTrack.
                    int index = (mode == 1 || mode ==5)?(currentTrack > 7 ? currentTrack - 7 : currentTrack):defaultTrack;
                        
                    updateTimer();
                    playMidi(trackMusic[index],-1);
					break;
				}
				case 1: 
					setState(29);
					break;
				case 2: 
					// Toggles between 0 and 1 only.
					muteState = (muteState + 1) % 2;
					if (muteState == 1) stopMusic();
					break;
				case 3:{
					loadSpriteSheet(0);
					menuFrame=new Frame();
					menuFrame.load("/dj");
					menuFrame.loadRange(0, 4);
					cursorSprite2 = new Sprite(-1,-1,21,0,menuFrame,true);
                    // Saved so the item info screen can return here through goBackState. The frame
                    // and sprite created above are released when that screen is left.
                    previousState = gameState;
					setState(15);
					break;
				}
				case 4: 
					setState(29);
					break;
				case 5: 
					setState(29);
					break;
				default: break;
			}
		// Icon y steps 20 per option, starting at 148.
		drawIcon(120, 148 + saveData[12] *20);
		drawSideArrows(-1, 5);	
		drawFrame(255, 235);
    }
    private static void drawTrackList(){
        if(stateChanged){
            scrollX = 0;
            if(fastForward) menuSelections[0] = 0;
            bufferFlags[0] = true;
            stateChanged = false;
            setClip(0, 0, 360, 360);
        }
        drawTiledBackground();
        setClip(0, 0, 360, 360);drawTextRun(graphics,43,180,45,0x63,3);
        for(int i =0;i<9;i++){
            // Each page shows up to 9 runs starting at 44+scrollX*8, capped at run 53. Page 0
            // shows 44..52 and page 1 shows 52..53.
            if(scrollX * 8 + 44 +i <=53)
                drawTextRun(graphics,44+ scrollX*8 +i, 180,45+i*15 ,0x63,3);
        }
        drawSideArrows(39,-1);
        if(isKeyPressed(14)){
            loadSpriteSheet(2);
            setState(12);
        }
    }
    private static void drawItemInfo(){
        if(stateChanged){
            scrollX = 0;
            if(fastForward) menuSelections[0] = 0;
            bufferFlags[0] = true;
            stateChanged = false;
            setClip(0, 0, 360, 360);
        }
        drawTiledBackground();
		graphics.setClip(0, 0, 360, 360);
        graphics.setColor(16738539);
        graphics.setFont(defaultFont);
        if(scrollX == 0)
            for(int i =12;i<=22;i++){
                if(scrollX * 8 +i <=22)
                    drawTextRun(graphics,i, 180,45+(i-12)*15,0x63,3);
            }
        else if(scrollX == 1)
            for(int i =0;i<=10;i++){
                if(23 +i <=32)
                    drawTextRun(graphics,23+ i, 180,47+i*15 + 30,0x63,3);
            }
        else if(scrollX == 1)
            for(int i =0;i<=10;i++){
                if(23 +i <=32)
                    drawTextRun(graphics,23+ i, 180,35+i*15 + 30,0x63,3);
            }
        else if(scrollX ==2)
            for(int i =0;i<=10;i++){
                if(33 +i <=42)
                    drawTextRun(graphics,33+ i, 180,47+i*15 + 30,0x63,3);
            }
        else{
            // 道具说明页：每页显示两件道具
            int i =(scrollX-3) << 1;
            graphics.setColor(0xf00000);
            graphics.drawString("道具说明：", 180, 70, 17);
            for(int j =0;j<itemDescriptions[0].length;j++){
                if(j == 0) graphics.setColor(0xf000);
                else graphics.setColor(16771584);
                cursorSprite2.drawFrame(graphics, 60, 135,1+i);
				setClip(0, 0, 360, 360);
				graphics.drawString(itemDescriptions[i][j], 130, 101+j*30, 0);
                if(i<=itemDescriptions.length){
                    cursorSprite2.drawFrame(graphics, 60, 247,1+i + 1);
                    setClip(0, 0, 360, 360);
                    graphics.drawString(itemDescriptions[i + 1][j], 130, 213+j*30, 0);
                }
            }
        }

        cursorSprite2.drawFrame(graphics, 180, 325, 7+scrollX);
        drawSideArrows(39,7);
        if(isKeyPressed(14)){
            if(null != menuFrame){menuFrame.dispose();menuFrame = null;}
            if(null != cursorSprite2){cursorSprite2.release();cursorSprite2 = null;}
            // Coming from state 12, its sprite sheet is reloaded before returning.
            if(previousState == 12)loadSpriteSheet(2);
            goBackState();
        }
        if(isKeyPressed(13) || isKeyPressed(5) || isKeyPressed(5))
            scrollX = (scrollX > 4) ? 0 : ++scrollX;
    }
	private static void drawModeMenu(){
        graphics.setClip(0, 0, 360, 360);
        drawTiledBackground();
        drawButton(180, 180, 0);
        drawSideArrows(39,5);
        byte temp;
        temp = saveData[11];
		int i1 = isSelectionChanged(11, 2, 3, 4, 5);
        // Moving the selection marks the state as changed so it is redrawn.
        if(temp != saveData[11])
            stateChanged = true;
        selectSprite.drawFrame(graphics,180,180,12+saveData[11]);
		if(i1 < 0 || isKeyPressed(13)){
            switch(saveData[11]){
                case 0:
                    muteState = 0;
                    playMusic(0);
                    loadSpriteSheet(2);
                    setState(12); 
			    break;
                case 1:
                    muteState = 1;
				    stopMusic();
                    loadSpriteSheet(2);
                    setState(12);
			    break;
                default: break;
			}
        }
        // Backing out returns to state 12 without changing the sound setting.
        if(isKeyPressed(14)){
			loadSpriteSheet(2);
			setState(12);
        }
    }
	private static void drawSlotMenu(){
        // On entry, a selection left at 2 or more from another menu is reset to 0.
        if(stateChanged && menuSelections[1] >= 2)menuSelections[1] = 0;
		drawTiledBackground();
        drawButton(180, 180, 0);
        drawSideArrows(39,5);
		byte temp;
        temp = saveData[9];
		int i1 = isSelectionChanged(9, 2, 4, 3, 5);
        if(temp != saveData[9])
            stateChanged = true;
        selectSprite.drawFrame(graphics,180,180,11-saveData[9]);
		// Without a confirm, only the back key leaves this menu.
		if(i1 >= 0 && !isKeyPressed(13)){
            if(isKeyPressed(14)){
				loadSpriteSheet(2);
				setState(12);
			} 
			return;
		}
		if(saveData[9] == 1){
            loadSpriteSheet(3);
            setState(21);
            return;
        }
	    loadSpriteSheet(2);
		setState(12);
	}
    private static void advanceAnimFrames(){
		for(int i = 0;i < animCounters.length;i++){
			animCounters[i]++;
			// Counters cycle through 7 frames, 0..6.
			if(animCounters[i] > 6){
				animCounters[i] = 0;
			}
		}
	} 
    private static void rewindAnimFrames(){
        for(int i = 0;i < animCounters.length;i++){
            animCounters[i]--;
            if(animCounters[i] < 0){
                animCounters[i] = 6;
            }
        }
    }
	private static void drawHandCursor(){
        setClip(0, 0, 360, 360);
        // The slot icons are drawn only once the hand animation has finished. Until then only the
        // hand is drawn.
        if(handSprite.finished){
            selectSprite.drawFrame(graphics, slotPositions[3][0], 42 + slotPositions[3][1], 21);
			selectSprite.drawFrame(graphics, slotPositions[3][0], 42 + slotPositions[3][1], 1+animCounters[animCounters.length - 1]);
			selectSprite.drawFrame(graphics, slotPositions[0][0], 42 + slotPositions[0][1], 23);
			selectSprite.drawFrame(graphics, slotPositions[0][0], 42 + slotPositions[0][1],14 + animCounters[0]);
			selectSprite.drawFrame(graphics, slotPositions[1][0], 42 + slotPositions[1][1], 21);
			selectSprite.drawFrame(graphics, slotPositions[1][0], 42 + slotPositions[1][1], 1+animCounters[1]);
			selectSprite.drawFrame(graphics, slotPositions[2][0], 42 + slotPositions[2][1], 21);
			selectSprite.drawFrame(graphics, slotPositions[2][0], 42 + slotPositions[2][1], 1+animCounters[2]);
        }
		else{
			placeAndDraw(handSprite, 180, 180, false);
        }
    }
    private static void moveHandCursor(){
        if(isKeyPressed(2) || isKeyPressed(4)){
            // The counters and saveData[10] both wrap within 0..6, so they step together in either
            // direction.
            advanceAnimFrames();
            if(saveData[10] == 6)saveData[10]=0;
            else saveData[10]++;
            // A new hand action starts only after the current one finishes, so rapid presses move
            // the selection without restarting the animation.
            if(handSprite.finished){
                 handSprite.setAction(2+animCounters[animCounters.length - 1]);
            }
        }
        else if(isKeyPressed(1) || isKeyPressed(3)){
            rewindAnimFrames();
            if(saveData[10] == 0)saveData[10] = 6;
            else saveData[10]--;
            if(handSprite.finished){
                handSprite.setAction(13-animCounters[0]);
            }
        }
    }
    private static void handleStoryMenu(){
        drawSideArrows(-1,5);
        if(stateChanged){
            initMenu(0);
            stateChanged = false;
            subState = 0;
        }
        moveHandCursor();
		drawHandCursor();
        if(isKeyPressed(13) || isKeyPressed(5)){
            switch(saveData[10]){
                case 0: 
                    cachedImage = null;
                    mode = 1; 
                    capAnimLevels();
                    try {
                        openResource("/story");
                        byte[] buf =  readResource(0);
                        flashImage = Image.createImage(buf, 0, buf.length);
                        closeResource();
                    }
                    catch(Exception e){}
                    loadSpriteSheet(0);
                    confirmButton.setAction(2);
                    setState(5);
                    if(boostFlag){
                        activeUnit = 1;
                        currentLevelImage = 0;
                        handleMenuAction(9, 26);}
					break;
                case 1:
                    cachedImage = null; 
                    // With boostFlag set, this option always goes to state 53.
                    if(boostFlag){
                        previousState = gameState;
                        setState(53);
                        break;
                    }else{
                        mode = 5;  
                        // Mode 5 opens only after story progress on slot saveData[0] reaches track
                        // 3. Otherwise the locked notice is shown in state 53.
                        if(tileMap2[1][saveData[0]] < 3){
                            lockedNotice = true;
                            tileMap2[mode][saveData[23]] = 4;
                            previousState = gameState;
                            setState(53);
                            break;
                        }
                    }
					capAnimLevels();
                    try {
                        openResource("/story");
                        byte[] buf =  readResource(1);
                        flashImage = Image.createImage(buf,0,buf.length);
                        closeResource();
                    }
                    catch(Exception e){}
                    loadSpriteSheet(0);
                    confirmButton.setAction(2); 
                    setState(5);
					break;
                case 2: 
                    setState(3);
					break;
                case 3: 
                    loadSpriteSheet(0);
                    setState(14);
					break;
                case 4: 
                    loadSpriteSheet(0);
                    menuFrame = new Frame();
                    menuFrame.load("/dj");
                    menuFrame.loadRange(0, 4);
                    cursorSprite2 = new Sprite(-1,-1,21,0,menuFrame,true);
                    previousState = gameState;
                    setState(15);
                    break;
                case 5:
                    loadSpriteSheet(0);
                    setState(16);
                    break;
                case 6: 
                    loadSpriteSheet(0);
                    setState(13);
                    break;
                default:
                    break;
            }
        }
    }
    private static void updateSparkles(){
        setClip(0, 0, 360, 360);
        for(int i =0; i<sparkleX.length;i++){
            // Sparkles cycle through effectImages by index, so there may be more sparkles than
            // images.
            int j =i% effectImages.length;
            boolean left = randomRange(0, 100)<50;
            int speed = randomRange(5, 10);
            // 移出屏幕顶部后重新随机水平位置与速度
            sparkleX[i] = sparkleBaseY[i] >360+(effectImages[j].getHeight()>>1)?left?
                    180-randomRange(0, 180-(effectImages[j].getHeight()>>1))
                :180+randomRange(0, 180-(effectImages[j].getHeight()>>1)):sparkleX[i];
            sparkleY[i] =360-sparkleBaseY[i];
            graphics.drawImage(effectImages[j],sparkleX[i],sparkleY[i], 3);
            sparkleSpeed[i]= sparkleBaseY[i]>360+(effectImages[j].getHeight()>>1)?speed:sparkleSpeed[i];
            sparkleBaseY[i]=sparkleBaseY[i]>360+(effectImages[j].getHeight()>>1)
                    ?(-(effectImages[j].getHeight()>>1)):(sparkleBaseY[i]+=sparkleSpeed[i]);
        }
    }
    private static void drawConfirmMenu(){
        if (stateChanged) {
            stateChanged = false;
            menuSelections[0] = 0;
        }
        fillColorRect(0,0,0,360,360);
        cursorSprite.drawFrame(graphics,180,180,43);
		drawIcon(80,menuSelections[0] == 0?162:210);
		drawIcon(160,menuSelections[0] == 0?162:210);
		bufferFlags[0] = false;  
		// cycleIndex returns 2 on confirm.
		if(cycleIndex(0, 2, 1, 2, true) == 2){
			// Selection 0 or 1 becomes muteState directly, where 1 means sound off.
			muteState = menuSelections[0];
			setState(8);
			prepareStage(7);
			playMidi(7,-1);
		}
    } 
    private static void openTitle(){
        stepPhase();
    }
    private static void drawPanel( int j){
		fillColorRect(21406,0,0,360,360);
        drawFrameAt(loadStep, j);
    }
	private static void drawBackdrop(){
		graphics.setClip(0, 0, 360, 360);
		graphics.setColor(-16755810);
		graphics.fillRect(0, 0, 360, 360);
		// Mode 1 uses images 0..2. Other modes use 3..5, which matches the track numbering in
		// handleTrackSelect.
		int i=0;i=mode == 1?saveData[7]:saveData[7] + 3;
        drawTiledBackground();
		panelSprite.drawFrame(graphics,180,180,88);
		graphics.setColor(0xff0000);
        graphics.setClip(0, 0, 360, 360);
		graphics.drawImage(frameImages[i], 180, 55, 17|Graphics.TOP);
	}
    private static void drawStoryPanel(){
		drawBackdrop();
		drawSpriteLayers(confirmButton, 180, 264, 16, 14, 5);
		int i=0;i=mode == 1?saveData[7]:saveData[7] + 3;
		panelSprite.drawFrame(graphics,180,247,66+i);
		if(trackSelected){
			placeAndDraw(cursorSprite, 180, 190, false);
			drawSideArrows(39,5);
        }
        graphics.setClip(0, 0, 360, 360);
        // Each of the six panels has two consecutive text runs. For example, i=4 uses 399 and 400.
        drawTextRun(graphics,i*2 +391,180 ,258,-1,17);
		drawTextRun(graphics,i*2 +392,180 ,278,-1,17);
	}
    private static void releaseSpriteSets(){
        for(int i = 0;i<soundPlayerList.length;i++){
            if(soundPlayerList[i] != null){
                soundPlayerList[i].dispose();
                // Data is dropped along with each set, and the matching page sprite slot is
                // cleared, so this array and pageSprites must have the same length.
                soundPlayerList[i].data = null;        
                soundPlayerList[i] = null;
                pageSprites[i] = null;
            }
        }
        // 只保留当前赛道对应的两张图片
        for(int i = 0;i<frameImages.length;i++){
            // Keeps frameImages[currentTrack] and frameImages[currentTrack+6] only. For example,
            // track 2 keeps indices 2 and 8.
            if (i != currentTrack + 0 && i!= currentTrack + 6 && frameImages[i] != null)
                frameImages[i] = null;
        }
		trackSelected = false;
    }
    private static void handleTrackSelect(){
        // A new record on track 1, 2, 4 or 5 in the same mode as lastMode diverts to state 53
        // before any track input is handled.
        if(newRecordTrack != 0 && newRecordTrack != 3 && newRecordTrack <= 5 && (byte)mode == lastMode){
            previousState = gameState; 
            setState(53);
        }
        byte temp;
        temp = saveData[7];
		if(trackSelected){
            // Keeps saveData[7] in 0..2. The cursor action stays at 4 plus the slot.
            if(isKeyPressed(4) && saveData[7] < 2){
                saveData[7]++;
                cursorSprite.setAction(4+saveData[7]);
            }
            else if(isKeyPressed(3) && saveData[7] > 0){
                saveData[7]--;
                cursorSprite.setAction(4+saveData[7]);
            }
		}
		if(saveData[7] != temp)
            stateChanged = true;
		if(isKeyPressed(13) || isKeyPressed(5)){
			System.out.println("s_curMaxTrack[MODE_STORY][s_MenuSlot[0]] = "+ tileMap2[1][saveData[0]]);
            // Mode 5 tracks are numbered from 3, so the slot index 0 to 2 is shifted before
            // comparing it with the unlocked maximum of this mode and slot column.
            int temp1 = mode == 5?saveData[7] + 3:saveData[7];
			if(temp1 <= tileMap2[mode][saveData[23]]){      
                if(mode == 1)currentTrack = saveData[7];
                else currentTrack = saveData[7] + 3;
                if(gameState == 54 && trackSelected){
                    releaseSpriteSets(); 
					trackSelected = false;
                }
                else if(trackSelected)releaseSpriteSets();
				cursorSprite.setAction(1);
                setState(26);
				trackSelected = true;
			}
            else{
                previousState = gameState;
                setState(53);
            }
		}
		else if(isKeyPressed(14) && trackSelected){
			loadStep = 0;
            stateChanged = true;
            trackSelected = true;
			resetPageSprites();
			if (gameState == 54) {
                setState(55);
            }
			else{
                if(mode == 1){
                    cursorSprite.setAction(0);
                    setState(5);
                }
                else if(mode == 5)setState(44);
			}
		}
    }
    private static void resetPageSprites(){
        activeUnit = -1;
        for(int i = 0;i <pageSprites.length;i++){
            pageSprites[i].setAction(0);
        }
    }
    private static void freeCachedSets(){
        if(null != cachedSet1){
            cachedSet1.dispose();
            cachedSet1.data = null;
            cachedSet1 = null;
        }
        if(null != cachedSet2){
            cachedSet2.dispose();
            cachedSet2.data = null;
            cachedSet2 = null;
        }
        // Both references are cleared before the collection request, so the sets can actually be
        // reclaimed.
        System.gc();
    } 
    private static void finishTrack(){
        if(busy) raceTimer = 0;
        // Only a track beyond the stored maximum raises the unlock level and is marked as a new
        // record. Replaying earlier tracks leaves both unchanged.
        if(currentTrack > tileMap2[mode][saveData[23]]){
            tileMap2[mode][saveData[23]] = currentTrack;
            newRecordTrack = currentTrack;
        }
        // 故事模式获胜时记录下一赛道的解锁位
        if(currentTrack < 4 && saveData[23] == 0 && mode == 1 && battleResult == 1){
            if ((recordScore & 1<<(currentTrack + 1)) == 0) unlockedIndex = currentTrack +1;
            recordScore |= 1<<(currentTrack + 1);
        }
        // Persist only after the unlock level and record bits above are updated.
        persistRecord(true);
    }
    private static void drawIcon(int i1, int i2){
		// Any earlier narrower clip is reset so the icon is never cut off.
		graphics.setClip(0, 0, 360, 360);
		cursorSprite.drawFrame(graphics,i1,i2,47);
    }
    private static void drawFrame(int i1, int i2){
        graphics.setClip(0, 0, 360, 360);
        placeAndDraw(cursorSprite,i1,i2,false);
    }
}
