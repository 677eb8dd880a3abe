/*
 * Runs the game's menu screens as a state machine: the int `state` picks the screen and
 * `targetState` the screen being moved to, while the boolean `transitioning` is set during the
 * out- and in-animations that play between them. The constructor reads application properties to
 * set demo mode and the buy options, then `loadMenu` loads the sprite sheet, the animators and
 * every localized text. Each `tick` first counts the current frame's `itemN` rectangles and then
 * either advances a transition or handles input through `handleSelect`, `handleScrolling` and
 * `handleBack`, which call `transitionTo`. `render` draws the same state and recomputes
 * `maxLineOffset`, which the next tick uses to limit scrolling.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** 
 * Menu Screen - Handle user-menu interactions
 */
public final class MenuScreen extends Engine
{

/**
 * Base name for every resource this screen loads: the `.csa3` sprite sheet and the `.cxt` text
 * files, including the `help`, `story`, `tut`, `about` and `demo` variants.
 */
String	menuName;

/**
 * Current screen id. The negative values are start-up and exit stages: -2 means the splash was
 * requested, -100 means the splash image is showing, -3 is the intro animation, -4 follows the
 * intro, and -1 is the exit target that sets `quitRequested`.
 */
int state = 0;
/**
 * Screen the current transition leads to; `tick` copies it into `state` once the out-animation has
 * finished.
 */
int targetState = 0;
/**
 * True while out- or in-animations are playing; `tick` handles no keys while it is set.
 */
boolean transitioning = false;

/**
 * On ordinary menus this is the 1-based highlighted row. In level select (state 11) it is an
 * offset instead: row i shows `levelNames[i + selectedItem]`, starting from -3.
 */
int selectedItem = 1;	//Starts at 1
/**
 * Page index into the two-row help, about, tutorial and story tables; it is also advanced when
 * leaving story screens 20, 22 and 23.
 */
int optionIndex = 0;	//For hsahelp
/**
 * Number of text lines the text box is scrolled up; each rendered page is drawn `lineOffset * font
 * height` pixels higher.
 */
int lineOffset = 0;
/**
 * Set during each render to the wrapped line count minus the lines that fit in the box;
 * `handleScrolling` will not scroll past it.
 */
int maxLineOffset = 0;

/**
 * Recounted on every tick from the `item1`, `item2`, ... rectangles of the current animation
 * frame, less one on the main menu when the buy item is hidden.
 */
int itemCount = 0;

/** Group of texts used for the current state */
int textGroup = 0;

/**
 * Set when a transition to state -1 finishes.
 */
boolean quitRequested = false;
/**
 * Set when the in-game help screen (state 15) is confirmed.
 */
boolean restartRequested = false;
/**
 * Set when the score count is confirmed, so that the exit render (state -1) draws `texts[24][0]`.
 */
boolean showEndMessage = false;

/**
 * The one sprite sheet that all animators draw from; its named rectangles lay out every widget.
 */
SpriteSheet sheet = null;
/**
 * Main screen animation; its current animation and frame choose which layout rectangles `getRect`
 * returns.
 */
AnimatedSprite animator = null;

/**
 * Selection highlight drawn under the chosen item.
 */
AnimatedSprite buttonAnimator = null;

/**
 * Each arrow animator is started and then stopped in `loadMenu`, so it keeps showing a single
 * frame.
 */
AnimatedSprite	leftArrow = null;
AnimatedSprite	rightArrow = null;
AnimatedSprite	upArrow = null;
AnimatedSprite	downArrow = null;

/**
 * `texts[g]` holds text group g of the menu `.cxt` file. Rows 0 to 18 follow the screen ids
 * through `textGroup`. Row 19 holds titles, 20 questions, 21 and 22 the left and right soft-key
 * labels, 23 the sound off/on suffixes, and 24 the end message.
 */
StringBuffer texts[][] 			= new StringBuffer[25][11];
/**
 * Demo-only strings. Index 0 replaces the title, 1 replaces the buy item, 2 is the text for states
 * 18/26 when buying is off, and 3 replaces the last help page.
 */
StringBuffer demoTexts[]		= new StringBuffer[4];
/**
 * Row 0 holds the page bodies and row 1 the page headings; the story, tutorial and about tables
 * below use the same layout.
 */
StringBuffer helpTexts[][] 		= new StringBuffer[2][3];
StringBuffer storyTexts[][] 	= new StringBuffer[2][5];
StringBuffer tutorialTexts[][] 	= new StringBuffer[2][5];
StringBuffer aboutTexts[][] 	= new StringBuffer[2][4];

/**
 * Shared scratch buffer that draw methods clear and refill, so that no new buffer is allocated for
 * each string.
 */
StringBuffer textBuffer = new StringBuffer();

/**
 * Number of name slots shown and scanned during name entry.
 */
public short nameLength = 6;
/**
 * Entered name as character codes; 0 marks an empty slot, and `hasName` and the name-entry drawing
 * rely on that.
 */
public byte[] nameChars = new byte[] {0, 0, 0, 0, 0, 0, 0};

/**
 * Horizontal pixel step between name-entry slots.
 */
private int charSpacing = 12;

/**
 * Language menu row i shows entry i-1. The order matches the language index that `loadLanguage`
 * switches on.
 */
private String languageNames[] = new String[] {"english", "fran\u00e7ais", "italiano", "deutsch", "espa\u00f1ol"};

/**
 * Flipped on every name-entry tick; the underscore at the cursor slot is only drawn on ticks when
 * this is true.
 */
private boolean cursorVisible = false;
/** which position the cursor is in */
private short cursorPos = 0;

/** time at which the splash screen was drawn */
long splashStartTime = 0;

/** the amount to add to the score */
long pointsToAdd;
/** the score before the points are added */
long scoreBase;
/** bonus multiplier score */
short multiplier;

/** Version number of application */
private String appVersion;

//The stored clip region
int clipX, clipY, clipWidth, clipHeight;

/**
 * Sets up demo mode and the buy options from application properties, loads the menu resources, and
 * starts a transition to `targetState`, optionally by way of the splash.
 */
MenuScreen(String menuName, int targetState, boolean showSplash)
{	
	//Check if purchase flag is set in properties, if not or not true, then it's the demo
    buyEnabled = true;
    // Bit-style sum of the buy placements that `HO-BuySetup` lists: 1 adds a buy item to the main
    // menu, 2 adds buy at exit, and 3 means both.
    buySetup = 0;

    String temp;
    // A missing or empty `HO-Demo` property leaves the game in demo mode.
    temp = ((MIDlet)midlet).getAppProperty("HO-Demo");
    if ((temp == null) || (temp.length() == 0))
    {	
        demoMode = true;
    }
  	else
  	{
  		// Only an exact match of the trimmed value turns demo mode off; any other value keeps it
  		// on.
  		if (temp.trim().compareTo("DEADBEEFED") == 0)
  			demoMode = false;
  		else
  			demoMode = true;
    }

    // Demo builds can only list the demo levels.
    if (demoMode)
    	levelNames = demoLevelList; //Set levels to be limited demo list

    // A missing or empty `HO-BuySetup` property turns buying off and leaves `buySetup` at 0.
    temp = midlet.getAppProperty("HO-BuySetup");
    if ((temp == null) || (temp.length() == 0))
    {   
        buyEnabled = false;
    }    
    else
    {
    	// Scans every start position that leaves room for four characters, ignoring case. Each
    	// `menu` adds 1 and each `exit` adds 2, so `menu,exit` gives 3; a repeated word adds
    	// again.
    	for (int i = 0; i < (temp.trim().length() - 3); i++)
    		if (temp.trim().regionMatches(true, i, "menu", 0, 4))
    			buySetup+=1;
    		else if (temp.trim().regionMatches(true, i, "exit", 0, 4))
    			buySetup+=2;
    }
    
	// With the splash, `tick` first loads the splash image (-2 to -100); without it, the intro
	// animation stage (-3) starts at once.
	if (showSplash)
    	state = -2;
    else 
    	state = -3;
	
	// This must come before the transition begins, because `tick` and `transitionTo` use the
	// animators it creates.
	this.loadMenu(menuName);	
	
	// `tick` handles the splash and intro stages first and only then calls
	// `transitionTo(targetState)`.
	this.targetState = targetState;
	transitioning =true;
}

/**
 * Creates an instance with no sheet, animators or texts loaded; `loadMenu` is not called.
 */
MenuScreen()
{
}

/**
 * Loads the sprite sheet, the texts for the current language and all animators, then resets the
 * selection and the saved clip region.
 */
private void loadMenu(String menuName)
{
	collectGarbage();
	
	// This must be set before `loadLanguage`, which builds its text file paths from it.
	this.menuName = menuName;

	try
	{
		try
		{
			sheet = new SpriteSheet("/"+menuName+".csa3");
		}
		catch(OutOfMemoryError err)
		{
			// After an out-of-memory error, the code collects garbage twice around a yield and
			// sleeps 100 ms, then makes a single retry; a second failure goes to the outer catch.
			System.gc();
			Thread.yield();
			System.gc();
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			sheet = new SpriteSheet("/"+menuName+".csa3");
		}
	}
	catch(Exception e)
	{
		// A failed load is only printed, so `sheet` keeps its previous value, which is null on the
		// first load.
		System.out.println(
				"Error Loading menu "+menuName +"\n"+e);
	}
	collectGarbage();
	loadLanguage(language);
	try
	{
		// The main animator gets the same single retry after an out-of-memory error; a second
		// error is not caught here.
		animator = new AnimatedSprite(sheet);
	}
	catch(OutOfMemoryError err)
	{
		System.out.println("OOM Error, retrying");
		
		System.gc();
		Thread.yield();
		System.gc();
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		animator = new AnimatedSprite(sheet);
		System.out.println("succeded");
	}
	

	//Also create sprite animators for arrows
	leftArrow = new AnimatedSprite(sheet);
	rightArrow = new AnimatedSprite(sheet);
	upArrow = new AnimatedSprite(sheet);
	downArrow = new AnimatedSprite(sheet);
	
	// Playing and then stopping leaves each arrow fixed on one frame of its named animation.
	leftArrow.play("leftarrow");
	leftArrow.stop();
	
	rightArrow.play("rightarrow");
	rightArrow.stop();
	
	upArrow.play("uparrow");
	upArrow.stop();
	
	downArrow.play("downarrow");
	downArrow.stop();

	//Sprite animator for the selection indicator
	buttonAnimator = new AnimatedSprite(sheet);
	buttonAnimator.play("button");
	buttonAnimator.stop();
	
	// Setup default selection
	selectedItem = 1;
	
	// Whole-screen clip that `clipArea` restores after each temporary clip.
	setClipRegion(screenX,screenY,screenWidth,screenHeight);
	
	System.out.println("Loading Done");
}

/**
 * Draws the current state. The splash and intro stages draw only an image or the animation;
 * screens with state 0 and above draw the layers in a fixed order so that text and soft keys end
 * up on top.
 */
final void render(Graphics g, int xOffset, int yOffset)
{	
	// Splash stage: only the loaded splash image is drawn.
	if (state == -100)
	{
		//show the splash screen
		if (backgroundImage != null)
			g.drawImage(backgroundImage, screenX,screenY, 0);
	}
	if (state == -3)
	{
		animator.draw(g,xOffset,yOffset);	
	}

	// Exit stage: the background image, plus the end message raised one menu-font line once the
	// score has been confirmed.
	if (state == -1)
	{
		if (backgroundImage != null)
		{
			g.drawImage(backgroundImage, screenX, screenY, 0);
		}
		if (showEndMessage)
		{
			textBuffer.setLength(0);
			textBuffer.append(texts[24][0]);
			drawText(g, textBuffer, xOffset, yOffset - menuFont.getHeight(), 3, menuFont, menuShadowFont,true);
		}
	}
	else if (state >= 0)
	{			
		short[] dim = new short[]{0,0,0,0};
		sheet.getRect(animator.animation, animator.frame, "fullscreenpic", dim);
		
		//Draw the background image, (if loaded) for select cases only
		drawBackground(g,xOffset,yOffset);
		
		//Clipping for textboxes and anim
		sheet.getRect(animator.animation, animator.frame, "clip", dim);
		// Limits the animation to the frame's `clip` rectangle; the call after the draw restores
		// the whole screen.
		clipArea(g, xOffset + dim[0], yOffset + dim[1], dim[2], dim[3], clipX, clipY, clipWidth, clipHeight);
		
		animator.draw(g,xOffset,yOffset);		 
		
		//Unclip
		clipArea(g, screenX, screenY, screenWidth, screenHeight, clipX, clipY, clipWidth, clipHeight);
			
		// The score and multiplier are drawn only on the level-complete screen, under the title
		// and text layers.
		if (state == 25) //Final score
			drawScore(g,xOffset, yOffset);
		
		// This must run before the title, text-box and soft-key draws, which all index texts by
		// `textGroup`.
		mapTextGroup();
		
		drawLogo(g,xOffset, yOffset);
		drawTitle(g,xOffset, yOffset);
		
		//Draw animated box (text)
		drawTextBox(g,xOffset, yOffset);
		
		drawItems(g, xOffset, yOffset);	
		// Looks up the `sparklebox` rectangle and ignores the result.
		checkSparkleBox();
		
		// Soft keys are drawn last so they overlay the animation.
		drawSoftKeys(g);
	}
}

/**
 * Map which group of texts are used, in the case of an in-game menu for score/nextlevel
 */
private void mapTextGroup()
{
	// Most screens use the text group with the same number as their state. The cases below share
	// groups: 19 uses the options-help group 3, the story screens and the score screen (20 to 25)
	// use group 14, 26 uses 18, and 27 uses 2.
	textGroup = state;
	
	switch(state)
	{
	case 19:
		textGroup = 3;
		break;
	case 20:
	case 21:
	case 22:
	case 23:
	case 24:
	case 25:
		textGroup = 14;
		break;
	case 26:
		textGroup = 18;
		break;
	case 27:
		textGroup = 2;
		break;
	}
}

private void drawLogo(Graphics g, int xOffset, int yOffset)
{
	short[] tempDim = null;
	
	// Centres frame 0 of sheet animation 3 in the `logo` rectangle. For a rectangle at x 10 with
	// width 100 and a frame 40 wide, x = 10 + 50 - 20 = 40.
	if ((tempDim = sheet.getRect(animator.animation, animator.frame, "logo", null)) != null)
	{
		// Help, pause, tutorial and in-game help screens show no logo even when the frame has a
		// logo rectangle.
		if (state != 19 && state != 8 && state != 9 && state != 15 && state != 14)
			sheet.drawFrame(g,3,0, xOffset + tempDim[0] + (tempDim[2]>>1) - (sheet.frameWidth(3, 0) >>1), yOffset + tempDim[1] + (tempDim[3]>>1) - (sheet.frameHeight(3, 0)>>1));
	}	
}

/**
 * Draws the content of the frame's `textbox` rectangle for the current state, sets `maxLineOffset`
 * for scrolling, and adds page and scroll arrows. If the frame has no textbox rectangle, nothing
 * is drawn.
 */
private void drawTextBox(Graphics g, int xOffset, int yOffset)
{
	short[] tempDim = null;						
	
	// Last page index for the arrow test below. It stays 0 for states that do not set it, so those
	// states never show a right arrow.
	int maxOption = 0;
	
	if ((tempDim = sheet.getRect(animator.animation, animator.frame, "textbox", null)) != null)
	{
		switch(state)
		{
		case 2:
		case 27:
        {
			// High-score table. The arrays are ascending, so rows are drawn from the end
			// downwards. With 10 entries, `lineOffset` 0 and 4 visible lines, rows 9, 8, 7 and 6
			// are drawn.
			int lines = tempDim[3] / textFont.getHeight();
			int yOff = 0;
			
			for (int i = highScoreNames.length - lineOffset - 1; i >= highScoreNames.length-lineOffset-lines; i--)
			{
				textBuffer.setLength(0);
				textBuffer.append(highScores[i]);
				textFont.drawString(g,highScoreNames[i], xOffset+tempDim[0], yOffset+tempDim[1]+yOff, 0);
				// The score is right-aligned by subtracting its width from the box's right edge.
				textFont.drawString(g,textBuffer, xOffset+tempDim[0] +tempDim[2] - textFont.stringWidth(textBuffer), yOffset+tempDim[1]+yOff, 0);
				yOff += (textFont.getHeight()+1);
			}
			
			// Assumes a ten-entry table. A 60 px box with a 12 px font shows 5 lines, so the table
			// can scroll 5 rows.
			maxLineOffset = 10 - tempDim[3]/ textFont.getHeight();
			
			break;
        }							
		case 3:	//FALLTHRU
		case 19:
        {
			// Page heading centred on the top edge of the box; the body is drawn starting at the
			// same edge.
			textFont.drawString(g,helpTexts[1][optionIndex], xOffset+tempDim[0]+(tempDim[2]>>1)-(textFont.stringWidth(helpTexts[1][optionIndex])>>1), yOffset+tempDim[1],0);

			int lines = tempDim[3] / textFont.getHeight();
			
			//Clip for text
			clipArea(g, screenX, yOffset+tempDim[1], screenWidth, tempDim[3], clipX, clipY, clipWidth, clipHeight);
			
			// `drawWrapped` centres the text on the box midline; its result minus the visible
			// lines becomes the scroll limit, for example 9 - 5 = 4.
			maxLineOffset = textFont.drawWrapped(g,helpTexts[0][optionIndex], xOffset+tempDim[0]+(tempDim[2]>>1), (yOffset+tempDim[1]) - lineOffset*textFont.getHeight(), tempDim[2],1) - lines;
			
			// The last help page can only be reached when the main menu shows the buy item
			// (`buySetup` 1 or 3).
			if (buyEnabled && (buySetup == 1 || buySetup == 3))
				maxOption = helpTexts[0].length - 1;
			else
				maxOption = helpTexts[0].length - 2;
			
			//Unclip
			clipArea(g, screenX, screenY, screenWidth, screenHeight, clipX, clipY, clipWidth, clipHeight);
			
			break;
        }
		case 4:
			textFont.drawString(g,aboutTexts[1][optionIndex], xOffset+tempDim[0]+(tempDim[2]>>1)-(textFont.stringWidth(aboutTexts[1][optionIndex])>>1), yOffset+tempDim[1],0);
						
			int lines = tempDim[3] / textFont.getHeight();
			
			//Clip for text
			clipArea(g, screenX, yOffset+tempDim[1], screenWidth, tempDim[3], clipX, clipY, clipWidth, clipHeight);
			
			maxLineOffset = textFont.drawWrapped(g,aboutTexts[0][optionIndex], xOffset+tempDim[0]+(tempDim[2]>>1), (yOffset+tempDim[1]) - lineOffset*textFont.getHeight(), tempDim[2],1) - lines;
			
			maxOption = aboutTexts[0].length - 1;
			
			//Unclip
			clipArea(g, screenX, screenY, screenWidth, screenHeight, clipX, clipY, clipWidth, clipHeight);
			
			break;
		case 12:	//In name entry screen			
			// The prompt comes from group 20, indexed by the state number 12.
			textFont.drawString(g,texts[20][state], xOffset+tempDim[0]+(tempDim[2]>>1)-(textFont.stringWidth(texts[20][state])>>1), yOffset+tempDim[1],0);
			
			// The slots start `(nameLength/2) * charSpacing` left of centre; with 6 slots and
			// spacing 12 they sit at -36, -24, ... +24 px. The cursor slot loses its underscore on
			// alternate ticks, which makes it blink.
			for (int i = 0; i < nameLength; i++)
			{
				if ((i != cursorPos) || cursorVisible)
					entryFont.drawChar(g, '_', xOffset + tempDim[0] + (tempDim[2]>>1) - (nameLength/2) * charSpacing + i*charSpacing, 
							yOffset + tempDim[1] + textFont.getHeight() /*ypos*/);
				// Typed letters are drawn over the underscores at the same position.
				if (nameChars[i] != 0)
				{
					textBuffer.setLength(0);
					textBuffer.append((char)nameChars[i]);
					entryFont.drawString(g, textBuffer, xOffset + tempDim[0] + (tempDim[2]>>1) - (nameLength/2) * charSpacing + i*charSpacing, 
							yOffset + tempDim[1] + textFont.getHeight() /*ypos*/,0);
				}
			}
			break;
		case 14:	
			textFont.drawString(g,tutorialTexts[1][optionIndex], xOffset+tempDim[0]+(tempDim[2]>>1)-(textFont.stringWidth(tutorialTexts[1][optionIndex])>>1), yOffset+tempDim[1],0);
			
			lines = tempDim[3] / textFont.getHeight();
			
			//Clip for text
			clipArea(g, screenX, yOffset+tempDim[1], screenWidth, tempDim[3], clipX, clipY, clipWidth, clipHeight);
			
			maxLineOffset = textFont.drawWrapped(g,tutorialTexts[0][optionIndex], xOffset+tempDim[0]+(tempDim[2]>>1), (yOffset+tempDim[1]) - lineOffset*textFont.getHeight(), tempDim[2],1) - lines;
			
			maxOption = tutorialTexts[0].length - 1;
			
			//Unclip
			clipArea(g, screenX, screenY, screenWidth, screenHeight, clipX, clipY, clipWidth, clipHeight);
			
			break;
		case 15:
			textBuffer.setLength(0);
			textBuffer.append(texts[20][textGroup]);
			// Appends the number `3 - restarts` to the group text.
			textBuffer.append(3-restarts);
			
			// When the text is exactly one line longer than the box, the clip is widened to the
			// whole screen and one more line is counted. A 3-line box with 4 lines of text then
			// gets `maxLineOffset` 0 and needs no scrolling.
			if ((lines = tempDim[3] /textFont.getHeight()) == textFont.countLines(textBuffer, tempDim[2])-1)
			{
				clipArea(g, screenX, screenY, screenWidth, screenHeight, clipX, clipY, clipWidth, clipHeight);
				lines++;
			}
			else
			{	
				//Clip for text
				clipArea(g, screenX, yOffset+tempDim[1], screenWidth, tempDim[3], clipX, clipY, clipWidth, clipHeight);				
			}
			
			maxLineOffset = textFont.drawWrapped(g,textBuffer, xOffset+tempDim[0]+(tempDim[2]>>1), (yOffset+tempDim[1]) - lineOffset*textFont.getHeight(), tempDim[2],1) - lines;
			
			maxOption = 0;
			// This screen has a single page, so the page index is forced back to 0 on every draw.
			optionIndex = 0;
			
			//Unclip
			clipArea(g, screenX, screenY, screenWidth, screenHeight, clipX, clipY, clipWidth, clipHeight);
			
			break;
		case 18:
		case 26:
			lines = tempDim[3] /textFont.getHeight();
			
			//Clip for text
			clipArea(g, screenX, yOffset+tempDim[1], screenWidth, tempDim[3], clipX, clipY, clipWidth, clipHeight);
			
			textBuffer.setLength(0);
			textBuffer.append(texts[20][textGroup]);
			
			// Without buying, states 18 and 26 show the demo text; with buying on, they show their
			// group question text.
			StringBuffer sb = demoTexts[2];
			
			if (buyEnabled)
				sb = textBuffer;
			
			maxLineOffset = textFont.drawWrapped(g,sb, xOffset+tempDim[0]+(tempDim[2]>>1), (yOffset+tempDim[1]) - lineOffset*textFont.getHeight(), tempDim[2],1) - lines;
			
			maxOption = 0;
			
			//Unclip
			clipArea(g, screenX, screenY, screenWidth, screenHeight, clipX, clipY, clipWidth, clipHeight);
			
			break;
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
			// Story pages share one table indexed by `optionIndex`, which `tick` advances as the
			// screens move on.
			textFont.drawString(g,storyTexts[1][optionIndex], xOffset+tempDim[0]+(tempDim[2]>>1)-(textFont.stringWidth(storyTexts[1][optionIndex])>>1), yOffset+tempDim[1],0);						
			lines = tempDim[3] / textFont.getHeight();
			//Clip for text
			clipArea(g, screenX, yOffset+tempDim[1], screenWidth, tempDim[3], clipX, clipY, clipWidth, clipHeight);
			maxLineOffset = textFont.drawWrapped(g,storyTexts[0][optionIndex], xOffset+tempDim[0]+(tempDim[2]>>1), (yOffset+tempDim[1]) - lineOffset*textFont.getHeight(), tempDim[2],1) - lines;
			maxOption = storyTexts[0].length - 1;
			//Unclip
			clipArea(g, screenX, screenY, screenWidth, screenHeight, clipX, clipY, clipWidth, clipHeight);
			break;
		}
		
		//Draw scroll arrows	
		if (state != 12) //Not on the name entry screen
		{
			//Draw the scroll arrows			
			g.setColor(0xff0000);
			
			//Special case these
			if ((state == 14)||(state == 20)||(state == 21)||(state == 22)||(state == 23)||(state == 24))
			{
				//No side arrows for these states
			}
			else
			{
			
				// A left arrow appears once there is an earlier page; it sits its own clip width
				// to the left of the box.
				if (optionIndex > 0)
				{
					//Draw an arrow to the left of the text box
					short[] adim = new short[]{0,0,0,0};
					sheet.getRect(leftArrow.animation, leftArrow.frame, "clip", adim);
					
					leftArrow.draw(g, xOffset + tempDim[0] - adim[2], yOffset + tempDim[1]);
				}
				
				if (optionIndex < maxOption)
				{
					//Draw an arrow to the right of the text box
					short[] adim = new short[]{0,0,0,0};
					sheet.getRect(rightArrow.animation, rightArrow.frame, "clip", adim);
					
					// The right arrow starts at the box's right edge.
					rightArrow.draw(g, xOffset + tempDim[0] + tempDim[2], yOffset + tempDim[1]);
				}
			}
		
			// A down arrow is centred under the box while more lines lie below; the up arrow below
			// is centred above the box while `lineOffset` is above 0.
			if (lineOffset < maxLineOffset)
			{
				short[] adim = new short[]{0,0,0,0};
				sheet.getRect(downArrow.animation, downArrow.frame, "clip", adim);
				
				downArrow.draw(g, xOffset + tempDim[0] + (tempDim[2]>>1) - (adim[2]>>1), yOffset + tempDim[1] + tempDim[3]);
			}
	
			if (lineOffset > 0)
			{
				short[] adim = new short[]{0,0,0,0};
				sheet.getRect(upArrow.animation, upArrow.frame, "clip", adim);
				
				upArrow.draw(g, xOffset + tempDim[0] + (tempDim[2]>>1) - (adim[2]>>1), yOffset + tempDim[1] - adim[3] - 0);
			}	
		}
			

	}	
}

private void drawTitle(Graphics g, int xOffset, int yOffset)
{
	short[] tempDim = null;
	
	// The title is centred using the `textFont` width, whichever font draws it; state 17 draws it
	// with the menu font.
	if ((tempDim = sheet.getRect(animator.animation, animator.frame, "title", null)) != null)
	{
		if (state == 17)
			menuFont.drawString(g,texts[19][textGroup], xOffset+tempDim[0]+(tempDim[2]>>1)-(textFont.stringWidth(texts[19][textGroup])>>1), yOffset+tempDim[1],0);
		else
			textFont.drawString(g,texts[19][textGroup], xOffset+tempDim[0]+(tempDim[2]>>1)-(textFont.stringWidth(texts[19][textGroup])>>1), yOffset+tempDim[1],0);
	}						
	
	if ((tempDim = sheet.getRect(animator.animation, animator.frame, "question", null)) != null)
	{	
		// The question rectangle is drawn 2 px above its stored position.
		tempDim[1] -=2;
		
		// States 18 and 26 show their question text inside the text box instead of here.
		if (state == 18)
		{
			return;
		}
		
		if (state == 26)
		{
			return;
		}
		
		if (state == 17)
		{
			menuFont.drawWrapped(g,texts[20][textGroup], xOffset+tempDim[0]+(tempDim[2]>>1), yOffset+tempDim[1],tempDim[2],1);
		}
		else
		{
			textFont.drawWrapped(g,texts[20][textGroup], xOffset+tempDim[0]+(tempDim[2]>>1), yOffset+tempDim[1],tempDim[2],1);
		}
	}
}

/**
 * Draws the selection button, then the label of each `itemN` rectangle. Labels can be language
 * names, sound toggles with on/off suffixes, a scrolling window of level names, or plain menu
 * texts.
 */
private void drawItems(Graphics g, int xOffset, int yOffset)
{
	int listSize;
	
	// In the full game only unlocked levels are listed; demo builds list the whole demo list.
	if (!demoMode)
		listSize = unlockedLevels;
	else
		listSize = demoLevelList.length;
	
	short[] tempDim = null;
	
	short[] adim = new short[]{0,0,0,0};
	
	//Place button under selected icon or image item
	for (int i = 1; i <= itemCount; i++)
	{
		if ((tempDim = sheet.getRect(animator.animation, animator.frame, "item"+i, null)) != null)
		{	
			//Special case for short name list
			if ((i == selectedItem && state != 11) || (state == 11 && i == (itemCount>>1) + 1))
			{
				sheet.getRect(buttonAnimator.animation, buttonAnimator.frame, "clip", adim);
										
				// Clips to the button animation's `clip` rectangle. The button is placed so that
				// sheet image 0 is centred on the item rectangle.
				clipArea(g,
					xOffset + tempDim[0] + (tempDim[2]>>1) - (sheet.getWidth(0)>>1) + adim[0], 
					yOffset + tempDim[1] + (tempDim[3]>>1) - (sheet.getHeight(0)>>1) + adim[1], 
					adim[2], 
					adim[3], 
					clipX, clipY, clipWidth, clipHeight);
				
				buttonAnimator.draw(g,xOffset + tempDim[0] + (tempDim[2]>>1) - (sheet.getWidth(0)>>1), 
						yOffset + tempDim[1] + (tempDim[3]>>1) - (sheet.getHeight(0)>>1));
				
				//Unclip
				clipArea(g, screenX, screenY, screenWidth, screenHeight, clipX, clipY, clipWidth, clipHeight);
			}		
		}
	}
	
	//Draw Text or Level Name depending on state
	for (int i = 1; i <= itemCount; i++)
	{
		tempDim = sheet.getRect(animator.animation, animator.frame, "item"+i, null);

		// Language rows; the selected row swaps the main and shadow fonts so that it is shown in
		// full colour.
		if ((state == 10) && (tempDim != null))
		{
			textBuffer.setLength(0);
			//add Language name
			textBuffer.append(languageNames[i-1]);
			
			//Full colour if selected
			if (selectedItem == i)
				drawText(g,textBuffer, xOffset+tempDim[0]+(tempDim[2]>>1)-(menuFont.stringWidth(textBuffer)>>1), yOffset+tempDim[1]+(tempDim[3]>>1)-(menuFont.getHeight()>>1),0,menuFont,menuShadowFont,true);
			else
				drawText(g,textBuffer, xOffset+tempDim[0]+(tempDim[2]>>1)-(menuFont.stringWidth(textBuffer)>>1), yOffset+tempDim[1]+(tempDim[3]>>1)-(menuFont.getHeight()>>1),0,menuShadowFont,menuFont,true);
		}
		else if (((state == 1 && i == 1) || (state == 8 && i == 2)) && (tempDim != null))
		{
			textBuffer.setLength(0);
			//add menu item
			textBuffer.append(texts[state][i-1]);
			textBuffer.append(" ");
			if (music.volume == 0)
			{
				textBuffer.append(texts[23][0]);
			}
			else
			{
				textBuffer.append(texts[23][1]);
			}
			
			//Full colour if selected
			if (selectedItem == i)
				drawText(g,textBuffer, xOffset+tempDim[0]+(tempDim[2]>>1)-(menuFont.stringWidth(textBuffer)>>1), yOffset+tempDim[1]+(tempDim[3]>>1)-(menuFont.getHeight()>>1),0,menuFont,menuShadowFont,true);
			else
				drawText(g,textBuffer, xOffset+tempDim[0]+(tempDim[2]>>1)-(menuFont.stringWidth(textBuffer)>>1), yOffset+tempDim[1]+(tempDim[3]>>1)-(menuFont.getHeight()>>1),0,menuShadowFont,menuFont,true);
		}
		else if (state == 11 && (tempDim != null))
		{
			// Row i shows level `i + selectedItem`, and rows outside 0..listSize-1 are skipped.
			// With `selectedItem` -3, rows 1 and 2 stay empty and row 3 shows level 0.
			if ((i + selectedItem < 0) || (i + selectedItem >= listSize))
				continue;
		
			textBuffer.setLength(0);
			
			//Prefix the level name according to its type letter
			if (levelNames[i+selectedItem].charAt(0) == 't')
			{
				Localization.getInstance();
				textBuffer.append(Localization.getString(45)+levelNames[i+selectedItem].substring(1));
			}
			else if (levelNames[i+selectedItem].charAt(0) == 's')
			{
				textBuffer.append(levelTypeNames[2] + levelNames[i+selectedItem].substring(1));					
			}
			else if (levelNames[i+selectedItem].charAt(0) == 'e')
			{
				textBuffer.append(levelTypeNames[3] + levelNames[i+selectedItem].substring(1));					
			}
			else
			{
				textBuffer.append(levelTypeNames[1] + levelNames[i+selectedItem]);
			}
			
			//Highlight the middle option
			if (i == 3)
				drawText(g,textBuffer, xOffset+tempDim[0]+(tempDim[2]>>1)-(menuFont.stringWidth(textBuffer)>>1), yOffset+tempDim[1]+(tempDim[3]>>1)-(menuFont.getHeight()>>1),0,menuFont,menuShadowFont,true);
			else
				drawText(g,textBuffer, xOffset+tempDim[0]+(tempDim[2]>>1)-(menuFont.stringWidth(textBuffer)>>1), yOffset+tempDim[1]+(tempDim[3]>>1)-(menuFont.getHeight()>>1),0,menuShadowFont,menuFont,true);
			
			//Draw the scroll arrows			
			g.setColor(0xff0000);
			
			short[]	anchor = new short[] {0,0,0,0};
			
			// Arrows are drawn only once, on the middle row. With `selectedItem` -3 the sum there
			// is 0, so neither the left nor the up arrow shows; with 3 levels, 0 < 2 still shows
			// the down arrow.
			if (((selectedItem + i) > 2) && (i == (itemCount>>1) + 1))
			{	
				sheet.getRect(leftArrow.animation, leftArrow.frame, "clip", adim);
				
				leftArrow.draw(g, xOffset + tempDim[0], yOffset + tempDim[1] + (tempDim[3]>>1) - (adim[3]>>1));
			}				
			
			if (((selectedItem + i) < (listSize-3)) && (i == (itemCount>>1) + 1))
			{
				sheet.getRect(rightArrow.animation, rightArrow.frame, "clip", adim);
				
				rightArrow.draw(g, xOffset + tempDim[0] + tempDim[2] - adim[2], yOffset + tempDim[1] + (tempDim[3]>>1) - (adim[3]>>1));
			}			
			
			// The up arrow is anchored above `item1` and the down arrow below the last item, not
			// beside the middle row.
			if (((selectedItem + i) > 0) && (i == (itemCount>>1) + 1))
			{	
				sheet.getRect(animator.animation, animator.frame, "item"+1, anchor);
				
				sheet.getRect(upArrow.animation, upArrow.frame, "clip", adim);
				
				upArrow.draw(g, xOffset + anchor[0] + (anchor[2]>>1) - (adim[2]>>1), yOffset + anchor[1] - adim[3]);
			}				
			
			if (((selectedItem + i) < (listSize-1)) && (i == (itemCount>>1) + 1))
			{
				sheet.getRect(animator.animation, animator.frame, "item" + itemCount, anchor);
				
				sheet.getRect(downArrow.animation, downArrow.frame, "clip", adim);

				downArrow.draw(g, xOffset + anchor[0] + (anchor[2]>>1) - (adim[2]>>1), yOffset + anchor[1] + anchor[3]);
			}
		}
		else if ((buyEnabled) && (buySetup == 1|| buySetup == 3) || (state != 0) || i <= 3)
		{	
			if (tempDim != null)
			{
				//Full colour if selected
				if (selectedItem == i)
						drawText(g,texts[state][i-1], xOffset+tempDim[0]+(tempDim[2]>>1)-(menuFont.stringWidth(texts[state][i-1])>>1), yOffset+tempDim[1]+(tempDim[3]>>1)-(menuFont.getHeight()>>1),0,menuFont,menuShadowFont,true);
					else
						drawText(g,texts[state][i-1], xOffset+tempDim[0]+(tempDim[2]>>1)-(menuFont.stringWidth(texts[state][i-1])>>1), yOffset+tempDim[1]+(tempDim[3]>>1)-(menuFont.getHeight()>>1),0,menuShadowFont,menuFont,true);				
			}
		}
		else 
		{
			if (selectedItem == i)
				drawText(g,texts[state][i], xOffset+tempDim[0]+(tempDim[2]>>1)-(menuFont.stringWidth(texts[state][i])>>1), yOffset+tempDim[1]+(tempDim[3]>>1)-(menuFont.getHeight()>>1),0,menuFont,menuShadowFont,true);
			else
				drawText(g,texts[state][i], xOffset+tempDim[0]+(tempDim[2]>>1)-(menuFont.stringWidth(texts[state][i])>>1), yOffset+tempDim[1]+(tempDim[3]>>1)-(menuFont.getHeight()>>1),0,menuShadowFont,menuFont,true);
		}
	}
}

/**
 * Draws the bottom soft-key labels, left and right, for the current screen; no labels are drawn
 * during a transition.
 */
private void drawSoftKeys(Graphics g)
{
	if (state == 10)
	{
		//Draw the language hint
		Localization.getInstance();
		// On the language screen, a localized hint for the highlighted language replaces both soft
		// keys.
		drawText(g,new StringBuffer(Localization.getString(0,selectedItem - 1)), screenX+5, screenY+screenHeight-(menuFont.getHeight()>>1)-6, 0,menuFont,labelFont,true);
		return;
	}
	
	if (!transitioning)
	{
		// Both labels show on ordinary screens. Name entry shows both only once a letter has been
		// typed, and state 17 only when buy at exit is set up (`buySetup` 2 or 3) and enabled
		// outside demo mode.
		if (((state != 12 || hasName()) && (state != 17) && (state != 26) && (state != 27)) || (state == 17) && ((buySetup==2)||(buySetup==3)) && (buyEnabled) && (!demoMode))
		{
			drawText(g,texts[21][textGroup], screenX+5, screenY+screenHeight-(menuFont.getHeight()>>1)-6, 0,menuFont,labelFont,true);
			drawText(g,texts[22][textGroup], screenX+screenWidth-menuFont.stringWidth(texts[22][textGroup])-5, screenY+screenHeight-(menuFont.getHeight()>>1)-6, 0,menuFont,labelFont,true);
		}
		else if (state == 12)//in name entry screen
		{
			drawText(g,texts[22][textGroup], screenX+screenWidth-menuFont.stringWidth(texts[22][textGroup])-5, screenY+screenHeight-(menuFont.getHeight()>>1)-6, 0,menuFont,labelFont,true);
		}
		else if (state == 26)
		{
			if (buyEnabled)
				drawText(g,texts[21][textGroup], screenX+5, screenY+screenHeight-(menuFont.getHeight()>>1)-6, 0,menuFont,labelFont,true);
			
			// State 26 draws its right label from group 17 rather than from its own mapped group
			// 18.
			drawText(g,texts[22][textGroup-1], screenX+screenWidth-menuFont.stringWidth(texts[22][textGroup-1])-5, screenY+screenHeight-(menuFont.getHeight()>>1)-6, 0,menuFont,labelFont,true);
		}
		else if (state == 27)
		{
			// State 27 takes its labels from group 3, not from its mapped text group 2.
			drawText(g,texts[21][3], screenX+5, screenY+screenHeight-(menuFont.getHeight()>>1)-6, 0,menuFont,labelFont,true);
			drawText(g,texts[22][3], screenX+screenWidth-menuFont.stringWidth(texts[22][3])-5, screenY+screenHeight-(menuFont.getHeight()>>1)-6, 0,menuFont,labelFont,true);		
		}
	}
}

private void drawScore(Graphics g, int xOffset, int yOffset)
{
	short[] tempDim = null;
	
	
	if ((tempDim = sheet.getRect(animator.animation, animator.frame, "multiplier", null)) != null)		
	{
		// Multipliers 2 to 4 show frame `multiplier - 1` of sheet animation 4, so a multiplier of
		// 3 shows frame 2; other values show nothing.
		if ((multiplier > 1) && (multiplier < 5))
		{
			sheet.drawFrame(g,4,multiplier-1, xOffset + tempDim[0], yOffset + tempDim[1]);
		}
	}
	
	tempDim = null;
	
	if ((tempDim = sheet.getRect(animator.animation, animator.frame, "score", null)) != null)
	{
		textBuffer.setLength(0);
		// `score` is the running value that `countScore` increases, so the number counts up on
		// screen.
		textBuffer.append(score);
		drawText(g,textBuffer, xOffset +tempDim[0]+(tempDim[2]>>1)-(menuFont.stringWidth(textBuffer)>>1), 
				yOffset +tempDim[1]+(tempDim[3]>>1)-(menuFont.getHeight()>>1), 0,menuFont,labelFont,true);
	}
	tempDim = null;
	
	if ((tempDim = sheet.getRect(animator.animation, animator.frame, "welldone", null)) != null)		
	{
		//display logo here
		if (language == 0)
			sheet.drawFrame(g,4,0, xOffset + tempDim[0], yOffset + tempDim[1]);
		else
		{
			textBuffer.setLength(0);
			textBuffer.append(resultTexts[1]);
			drawText(g,textBuffer, xOffset +tempDim[0]+(tempDim[2]>>1)-(menuFont.stringWidth(textBuffer)>>1), 
					yOffset +tempDim[1]+(tempDim[3]>>1)-(menuFont.getHeight()>>1), 0,menuFont,labelFont,true);
		}
	}
}

private void drawBackground(Graphics g, int xOffset, int yOffset)
{

	
	// Story screen 20 fills its picture area with a colour picked by page; any other page keeps
	// whatever colour `g` last had.
	if (state == 20)
	{
		short[] tempDim = null;
		
		if ((tempDim = sheet.getRect(animator.animation, animator.frame, "fullscreenpic", null)) != null)
		{
			switch (optionIndex)
			{
			case 1:
				g.setColor(0xfad1ff);
				break;
			case 4:
				g.setColor(0xffefbf);
				break;
			case 7:
				g.setColor(0xfeeebb);
				break;
			case 10:
				g.setColor(0xffedbb);
				break;
			}
			g.fillRect(xOffset + tempDim[0], yOffset + tempDim[1], tempDim[2], tempDim[3]);
		}
	}
	
	// These screens draw the background image inside the `fullscreenpic` rectangle when one is
	// loaded.
	if (state == 8 || state == 14 || state == 19 || state == 9 || state == 25 || state == 15)
	{
		short[] tempDim = null;
		
		if ((tempDim = sheet.getRect(animator.animation, animator.frame, "fullscreenpic", null)) != null)
		{
			if (backgroundImage != null)
				g.drawImage(backgroundImage, xOffset + tempDim[0], yOffset + tempDim[1], 0);
		}
	}
}

private void checkSparkleBox()
{
	
	//Only looks up the sparkle box, nothing is drawn for it
	sheet.getRect(animator.animation, animator.frame, "sparklebox", null);
}

/**
 * Runs once per frame. It counts the menu rows, then either moves the start-up and transition
 * stages forward or handles input, and finally counts the score and advances both animators.
 */
final void tick()
{	
	itemCount = 0;
	
	//Work out how many menu items this menu has
	
	int i = 1;
	
	// Probes `item1`, `item2`, ... until a name is missing; a frame with `item1` to `item4` gives
	// 4.
	while (sheet.getRect(animator.animation, animator.frame, "item"+i, null) != null)
	{	
		itemCount = i++;
	}	
	
	//Remove one option if there is no buy option on the main menu
	if ((!buyEnabled || buySetup == 0 || buySetup == 2) && ((state == 0)||(state==-4)))
		itemCount--;
	
	int listSize;
	
	// This must match the `listSize` in `drawItems`, because level-select navigation keeps
	// `selectedItem` inside the range that is drawn.
	if (!demoMode)
		listSize = unlockedLevels;
	else
		listSize = demoLevelList.length;
	
	if (transitioning)
	{	
		if (state==-2)
		{
			// The splash image is loaded only once, and load failures are ignored, so the splash
			// stage can show nothing.
			state = -100;
			
			try
			{
				backgroundImage = Image.createImage("/osplash.png");
			}
			catch (Exception e){}
			
			splashStartTime = System.currentTimeMillis();
		}
		//Splash screen should be on screen for a while
		else if (state == -100)
		{
			// The splash stays up for more than 1000 ms, then the intro plays over the menu
			// background.
			if ((System.currentTimeMillis() - splashStartTime) > 1*1000)
			{
				animator.play("splash");
				
				try
				{
					backgroundImage = Image.createImage("/menuscreen.png");
				}
				catch (Exception e){}
				
				state = -3;
			}
		}
		else if ((state == -3) && animator.isFinished())
		{
			state = -4;
			// The intro has ended, so the transition to the requested screen begins from stage -4.
			transitionTo(targetState);
		}
		else if (animator.isFinished() && state != targetState)
		{
			// This branch runs once per screen change, when the out-animation finishes, and sets
			// up the new screen before its in-animation plays.
			selectedItem = 1;
			
			//Free memory before the next screen
			System.gc();
			Thread.yield();
			System.gc();
			
			//Advance the story page after the story screens
			if ((state == 20)|(state == 22)|(state == 23))
			{
				optionIndex+=1;					
			}
			
			state = targetState;
			
			//Need to set the spriteSheets animator to some anim
			switch (targetState)
			{
			case 0:	//main menu
				// On return to the main menu, sheet images 0 and 2 are dropped to free memory.
				if (sheet.images[0] != null)
				{
					sheet.images[0] = null;
				}
				if (sheet.images[2] != null)
				{
					sheet.images[2] = null;
				}
				animator.play("mainin");
				break;
			case 1:	//options menu
				animator.play("optionsin");
				break;
			case 2:	//help
			case 3:	//options help
			case 4:	//about
			case 14: //tutorial
			case 19: //Pause option help
			case 15: //Pause help
			case 18:
			case 26:
			case 27: //Option Help Min dialog
				lineOffset = 0;
				animator.play("hsahelpin");
				break;
			case 5:	//l_done
				if (backgroundImage==null)
				{
					try
					{
						backgroundImage = Image.createImage("/menuscreen.png");
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				animator.play("simplemenuin"); 
				break;
			case 6:	//restart
			case 7:	//n_gamecomplete
			case 9:	//s_end
			case 13: //s_playerout
			case 16: //demo progress switch menu
				animator.play("simplemenuin");
				break;
			case 8:	//Pause
				animator.play("pausemenuin");
				break;
			case 10:	//languages
				if (backgroundImage==null)
				{
					try
					{
						backgroundImage = Image.createImage("/menuscreen.png");
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				animator.play("languagein");
				break;
			case 11:	//levels
				// Level select starts at offset -3, so the highlighted middle row shows the first
				// level.
				selectedItem = -3;
				animator.play("levelselectin");
				break;
			case 12:
				animator.play("nameentryin");
				break;
			case 17:
				// The final screen silences the music and swaps the background for the
				// `operator.png` image, freeing the old one first.
				music.setVolume(0);
				music.stop();
				
				try
				{
					backgroundImage = null;
					System.gc();
					Thread.yield();
					System.gc();
					backgroundImage = Image.createImage("/operator.png");
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				
				animator.play("endsplashin");
				break;
			case 20: //How to open the door
				lineOffset = 0;
				backgroundImage = null;
				System.gc();
				Thread.yield();
				System.gc();
				animator.play("doorin");
				break;
			case 21: //Summon the  genie
				lineOffset = 0;
				animator.play("geniein");
				break;
			case 22: //Solve the puzzles
				lineOffset = 0;
				animator.play("puzzlerin");
				break;
			case 23: //Acquire the ingredients
				lineOffset = 0;
				animator.play("geniepuzzlerin");
				break;
			case 24: //Go to the next realm
				lineOffset = 0;
				animator.play("geniebeachin");
				break;	
			case 25: //Level complete
				animator.play("welldone");
				break;
			}
		}
		else if (animator.isFinished() && state == targetState)
		{
			//Start another animation						
			switch (targetState)
			{
			case -1:
				quitRequested = true;
				break;
			case 0:	//main menu
				animator.loop("main");
				break;
			case 1:	//options menu
				animator.loop("options");
				break;
			case 2:	//help
			case 3:	//options help
			case 4:	//about
			case 14:
			case 19: //Pause option help
			case 15: //Pause help
			case 18:
			case 26:
			case 27: //Option Help Min dialog
				animator.loop("hsahelp");
				break;
			case 5:	//l_done
			case 9:	//s_end
			case 6:	//restart
			case 7:	//n_gamecomplete
			case 13: //s_playerout
			case 16: //demo progress menu
				animator.loop("simplemenu");
				break;
			case 8:	//Pause
				animator.loop("pausemenu");
				break;		
			case 10:	//languages
				animator.loop("language");
				break;
			case 11:	//levels
				animator.loop("levelselect");
				break;
			case 12: //Name Entry
				// Runs the top-ten check with the current name buffer when the name-entry screen
				// opens.
				checkTopTenScores(nameChars, false);
				animator.loop("nameentry");
				break;
			case 17:
				// State 17 plays once instead of looping, so `tick` can exit when it finishes.
				animator.play("endsplash");
				break;	
			case 20: //How to open the door
				animator.loop("door");
				break;	
			case 21: //Summon the genie
				animator.loop("genie");
				break;	
			case 22: //Solve the puzzles
				animator.loop("puzzler");
				break;	
			case 23: //Aquire the ingredients
				animator.loop("geniepuzzler");
				break;	
			case 24: //Go to next realm
				animator.loop("geniebeach");
				break;	
			}			
			//Animation has completed					
			transitioning = false;		
		}
	}
	else
	{
		switch (state)
		{
		case 0:
		case 1:
		case 8:
		case 10:
			// Key code 2 moves the highlight towards row 1 and code 64 towards the last row,
			// clamped to 1..itemCount.
			if (keyPressed(2))
			{
				if (selectedItem > 1)
				{
					selectedItem--;
					buttonAnimator.play("buttonup");			
				}
			}
			else if (keyPressed(64))
			{
				if (selectedItem < itemCount)
				{
					selectedItem++;
					buttonAnimator.play("buttondown");
				}				
			}
			break;
		case 11:
			// Codes 2 and 64 step one level inside -3..listSize-4, the range where the middle row
			// stays on a real level.
			if (keyPressed(2))
			{
				if (selectedItem > -3)
				{
					selectedItem-=1;
					buttonAnimator.play("button");
				}	
			}
			else if (keyPressed(64))
			{
				if (selectedItem < (listSize - 4))
				{
					selectedItem+=1;
					buttonAnimator.play("button");
				}	
			}
			
			// Codes 4 and 32 jump ten levels, or clamp to an end. With 20 levels, offset 2 jumps
			// to 12, and 12 then clamps to 16, the last offset; code 4 from 5 goes back to -3.
			if (keyPressed(4))
			{
				if (selectedItem > 7)
				{
					selectedItem-=10;
					buttonAnimator.play("button");
				}
				else
				{
					if (selectedItem >= 0 )
					{
						selectedItem=-3;
					}					
				}
			}
			else if (keyPressed(32))
			{
				if (selectedItem < (listSize - 13))
				{
					selectedItem += 10;
					buttonAnimator.play("button");
				}
				else
				{
					if (selectedItem <= (listSize - 7))
					{
						selectedItem = listSize - 4;
					}
				}					
			}
			break;
		case 12://name entry					
			//Get the id
			int id;
			
			//Cursor stays on the current letter while its key can still cycle
			if ((currentTime - entryKeyTime) <= entryKeyDelay && entryKey != -1)
				cursorPos = entryPosition;
			else
				cursorPos = (short)(entryPosition + 1);
			
			//Blink the cursor
			cursorVisible = !cursorVisible;
			
			// The pending character code minus 48 gives the digit; only digits 1 to 9 type
			// letters, and the keys are cleared so the same press is not handled twice.
			if (((id = canvas.pendingKey - 48) > 0) && (id <= 9))
			{
				enterDigit(id);
				clearKeys();
			}
			else
			{
				if (keyPressed(4))
				{
					deleteLetter();
				}
			}
			break;
		}
		
		// Selection runs before scrolling and back, and a transition started here makes the next
		// tick skip input.
		handleSelect();
		
		handleScrolling();
		
		handleBack();
		
		// After the final screen's one-shot animation ends, the application saves and exits.
		if (state == 17)	//Operator splash end, wait for anim
		{
			if (animator.isFinished())
				exitToOperator();
		}
	}
	// The score keeps counting even while a transition plays.
	if (state == 25)
	{
		countScore();
	}
	
	// Both animators move forward only after all state changes, so a newly started animation
	// begins at its first frame.
	buttonAnimator.advance();
	animator.advance();
}

/**
 * Raises `score` towards `scoreBase + pointsToAdd` in steps of `pointsToAdd/40 + 1`, which takes
 * about 40 ticks. For 1000 points the step is 26; the 39th tick reaches 1014 and is clamped back
 * to 1000.
 */
private void countScore()
{
	if (score < scoreBase + pointsToAdd)
	{
		score += (pointsToAdd / 40) + 1;
	}
	if (score > scoreBase + pointsToAdd)
	{
		score = scoreBase + pointsToAdd;
	}	
}

/**
 * Records the points to award, for example 500 × 3 = 1500, and the score before counting. Only
 * state 25 opens the score screen; the parameter hides the field of the same name.
 */
final void showLevelScore(int state, int points, short multiplier)
{
	pointsToAdd = points * multiplier;
	scoreBase = score;
	this.multiplier = multiplier;
	if (state == 25)
		transitionTo(state);
}

/**
 * Plays the out-animation of the screen being left (the current `state`) and records the
 * destination. `tick` switches screens once that animation finishes.
 */
final void transitionTo(int state)
{
	// Stopping first means that screens with no out-animation (25, 13, 17) leave the animator
	// stopped.
	animator.stop();
	
	//Reset the indicator
	buttonAnimator.play("button");
	buttonAnimator.stop();
	
	switch(this.state)
	{
		case 0:
			animator.play("mainout");
			break;
		case 1:	//options menu
			animator.play("optionsout");
			break;
		case 2:	//help
		case 3:	//options help
		case 4:	//about
		case 14://Tutorial
		case 19: //Pause option help
		case 15: //Pause help
		case 18:
		case 26:
		case 27: //Option Help Min dialog
			animator.play("hsahelpout");
			break;
		case 5:	//l_done
		case 9:	//s_end
		case 16:
		case 7:	//n_gamecomplete
		case 6:	//restart
			animator.play("simplemenuout");
			break;
		case 8:	//Pause
			animator.play("pausemenuout");
			break;
		case 10:	//languages
			animator.play("languageout");
			break;	
		case 12:
			animator.play("nameentryout");
			break;	
		//select level
		case 11:	//levels
			animator.play("levelselectout");
			break;
		case 20: //Door exploded
			animator.play("doorout");
			break;
		case 21: //summon the genie
			animator.play("genieout");
			break;
		case 22: //solve the puzzles
			animator.play("puzzlerout");
			break;
		case 23: //aquire the ingredients
			animator.play("geniepuzzlerout");
			break;
		case 24: //go to the next realm
			animator.play("geniebeachout");
			break;
		case 25: //completed
			animator.stop();
			break;
		case 13:
		case 17:
			//NO TRANSITION
			break;
	}
	
	this.targetState = state;
	transitioning = true;
	
	// The in-game options help always opens on its first page.
	if (state == 19)
	{
		optionIndex = 0;
	}

}

/**
 * Changes pages with codes 4 and 32 on paged help screens, and scrolls text lines with codes 2 and
 * 64 on every text screen while they are held, within the limit from the last render.
 */
private void handleScrolling()
{
	int maxOption;
	
	// This must agree with the page limit in `drawTextBox`, or the page index could move past the
	// last arrow shown.
	if (buyEnabled && (buySetup == 1|| buySetup == 3))
		maxOption = helpTexts[0].length - 1;
	else
		maxOption = helpTexts[0].length - 2;
	
	if (state == 4)
		maxOption = aboutTexts[0].length - 1;
	
	if ((state == 26)||(state == 18))
		maxOption = 0;
	
	if ((state == 2)||(state == 27)||(state == 15))
		maxOption = 0;
	
	//Work out stuff for help page options (up and down)
	switch (state)
	{
	case 2:	//help
	case 3:	//options help
	case 4:	//about
	case 19: //Pause option help
	case 27: //Option Help Min dialog
		// Changing page resets the scroll so that the new page starts at its top.
		if (keyPressed(4) && optionIndex > 0)
		{
			optionIndex--;
			lineOffset = 0;
		}
		else if (keyPressed(32) && optionIndex < maxOption)
		{
			optionIndex++;
			lineOffset = 0;
		}
		//FALLTHRU
	case 18:
	case 26:
	case 14: //Tutorial
	case 15: //Pause help
	case 20:
	case 21:
	case 22:
	case 23:
	case 24:
		//Now see if we need to move the text in the box
		if (isKeyDown(2) && lineOffset > 0)
		{
			lineOffset--;
		}
		else if (isKeyDown(64) && lineOffset < maxLineOffset)
		{
			lineOffset++;
		}

		break;
	}
}

/**
 * Acts on the confirm codes (256 or 65536) for the current screen and row, usually by starting a
 * transition.
 */
private void handleSelect()
{
	switch (state)
	{
	case 0:	//Main menu
		if (keyPressed(256) | keyPressed(65536))
		{
			switch (selectedItem)
			{
			case 1:
					transitionTo(11);	//Level Select
				break;
			case 2:
					transitionTo(1);	//Options Menu
				break;
			case 3:
					transitionTo(27);	//Options Help page
				break;
			// With the buy item shown, row 4 is buy: demo builds go to screen 18, full builds to
			// 16. Without it, row 4 is help and row 5 is about.
			case 4:
				//If auto-buy launch
				if (buyEnabled && (buySetup == 1|| buySetup == 3))
				{
					if (demoMode)
						transitionTo(18);
					else
						transitionTo(16);		//Demo prog
				}
				else
					transitionTo(3);	//Help section
				break;
			case 5:
				//If auto-buy launch
				if (buyEnabled && (buySetup == 1|| buySetup == 3))
				{
					transitionTo(3);	//Help for demo
				}
				else
					transitionTo(4);//About
				break;
			case 6:
				//If auto-buy launch
				if (buyEnabled && (buySetup == 1|| buySetup == 3))
				{
					transitionTo(4); //Last option is 'about'
				}
				break;
			}
		}
		break;
	case 1: //options menu
		switch (selectedItem)
		{
		case 1:
			//Sound toggle
			if ((keyPressed(256) | keyPressed(65536)) |
				(keyPressed(4) | keyPressed(32)))
			{
				// `(volume + 1) % 2` switches between 0 and 1; the music is then restarted at the
				// new volume.
				music.setVolume((music.volume + 1) % 2);
				music.play(0,-1);
			}
			break;
		case 2:	//ok						
			if (keyPressed(256) | keyPressed(65536))
			{
					transitionTo(6);													
				break;
			}			
			break;
		}
		break;
	case 2: //help
		if (keyPressed(256) | keyPressed(65536))
		{
			// Both branches return to the main menu.
			if (optionIndex == 4 || optionIndex == 3)
				transitionTo(0);
			else
			{
				transitionTo(0);
			}
		}
		break;
	case 5: //level complete
		if (keyPressed(256) | keyPressed(65536))
		{
			music.setVolume(1);
			music.play(0,-1);
			transitionTo(0); //main menu
		}
		break;
	case 6: //restart
		if (keyPressed(256) | keyPressed(65536))
		{
			// Resets the high scores and unlocked levels before the player-out screen.
			resetProgress();
			
			transitionTo(13);
		}
		break;
	case 7: //level complete, demo
		if (keyPressed(256) | keyPressed(65536))
		{
			// When buy at exit is set up, demo builds show the buy prompt (26) first; all other
			// cases go to the final screen (17).
			if (demoMode && (buySetup == 2|| buySetup == 3))
			{
				transitionTo(26);
				break;
			}
			transitionTo(17);//buy and end
		}
		break;
	case 8: //pause
		switch (selectedItem)
		{
		case 1:
			if (keyPressed(256) | keyPressed(65536))
			{
				transitionTo(-1);//leave the menu
			}
			break;
		case 2: //sound
			if ((keyPressed(256) | keyPressed(65536) ) |
				(keyPressed(4) | keyPressed(32)))//Turn Sound on / off
			{
				music.setVolume((music.volume + 1) % 2);
			}
			break;
		case 3: //ok (help)
			if ((keyPressed(256) | keyPressed(65536)))//Game Help
			{
				transitionTo(19);
			}
			break;
		case 4:
			if ((keyPressed(256) | keyPressed(65536)))
			{
				transitionTo(9);
			}
			break;
		}
		break;
	case 9: //end level (died or complete)
		if (keyPressed(256) | keyPressed(65536))
		{
			// The table is ascending, so beating index 0, the lowest entry, earns name entry.
			if (score > highScores[0])//Name entry
			{
				gameThread.showMenu((byte)12);
			}
			else
			{
				gameThread.showMenu((byte)0);			
			}
		}
		break;		
	case 10: //language select				
		if (keyPressed(256) | keyPressed(65536))
		{
			// The language index is the highlighted row minus one, matching the order of
			// `languageNames`.
			loadLanguage(selectedItem - 1) ;				
			
			languageSelected = true;
			
			transitionTo(5);
		}
		break;	
	case 11: //level select
		if (keyPressed(256) | keyPressed(65536))
		{
			//Load selected level
			gameThread.openScreen(selectedItem + 4);
		}
		
		break;		
	case 12://name entry
		// Confirming requires at least one typed letter; code 256 counts only when the pending key
		// is neither 53 nor 0.
		if (((keyPressed(256) && canvas.pendingKey!=53 && canvas.pendingKey!=0) | keyPressed(65536)) && hasName())//[5]
		{
			cursorPos = 0;					
											
			// The score is stored before the transition to the high-score table (state 2), so the
			// table shows the new entry.
			insertHighScore();
			
			transitionTo(2);
		}
		break;
	case 13://s_playerout
		if (keyPressed(256) | keyPressed(65536))
		{
			transitionTo(1);
		}
		
		break;
	case 14://Tutorial
	case 21: //Summon the Genie
	case 24: //Go to the next realm
		if (keyPressed(256) | keyPressed(65536))
		{
			transitionTo(-1);
		}
		break;
	case 15://In-game help (red)
		if (keyPressed(256) | keyPressed(65536))
		{
			lineOffset = 0;
			optionIndex = 0;
			
			restartRequested = true;
			transitionTo(-1);
		}
		break;
	case 16://progression onwards
	case 18:
	case 26:
					if (keyPressed(256) | keyPressed(65536))//Special
					{
						// Screen 26 ignores confirm when buying is off.
						if ((state == 26)&&(!buyEnabled))
						{
							
						}
						else
						{
							
							try
							{
								// The flag is set before the platform request, and the application
								// exits whether or not the request throws.
								platformRequestPending = true;
								
								midlet.platformRequest(buyUrl);
						        
								exitToOperator();
							}
							catch (Exception e)
							{
								exitToOperator();
							}
						}
					}
		break;
	case 17:
			if (keyPressed(256) | keyPressed(65536))
			{
				// The final screen opens the buy link only when buy at exit is set up and enabled
				// outside demo mode; otherwise confirm does nothing.
				if ((buySetup == 2|| buySetup == 3)&&(buyEnabled)&& (!demoMode))
				{
					
				}
				else
				{				
					return;
				}				
				
				try
				{
					platformRequestPending = true;
					midlet.platformRequest(buyUrl);
					exitToOperator();
				}
				catch (Exception e)
				{
					exitToOperator();
				}
			}
		break;
	case 20: //What to do see the magic door
		if (keyPressed(256) | keyPressed(65536))//Go to next thing depending on option
		{
			// The story screens form a chain: 20 goes to 23 on page 10 and to 22 otherwise, 22
			// goes to 21, and 23 goes to 24.
			if (optionIndex == 10)
			{
				transitionTo(23);
			}
			else
			{
				transitionTo(22);
			}
		}
		break;
	case 22:
		if (keyPressed(256) | keyPressed(65536))
		{
				transitionTo(21);
		}
		break;
	case 23:
		if (keyPressed(256) | keyPressed(65536))
		{
				transitionTo(24);
		}
		break;
	case 25: //Score count
		if (keyPressed(256) | keyPressed(65536))
		{
			// The first confirm jumps the count to its total; only a confirm after the total is
			// reached shows the end message and leaves the menu.
			if (score == scoreBase + pointsToAdd)
			{
				showEndMessage = true;
				transitionTo(-1);
			}
			else
				score = scoreBase + pointsToAdd; //faster
		}
		break;
	}
}

/**
 * Handles back (code 131072), mostly by returning to the parent screen and clearing the page and
 * scroll position of text screens.
 */
private void handleBack()
{
	if (keyPressed(131072))
	{
		switch(this.state)
		{
			case 0:	//main menu
						// Back on the main menu opens the game-complete screen rather than
						// quitting.
						transitionTo(7);//Complete Game
				break;
			case 1:	//options menu
			case 7: //comp game
			case 11:
			case 12:
			case 16://progression onwards
			case 18:
			case 27: //Sub page help
				//Back to main menu
				transitionTo(0);
				break;
			case 3: //Sub page help
			case 4: //About sub sub page
				lineOffset = 0;
				optionIndex = 0;
				
				transitionTo(0);
				break;
			case 5: //l_done
				// Leaving the post-language screen mutes the music.
				music.setVolume(0);
				transitionTo(0);
				break;
			case 6:
				transitionTo(1);
				break;
			case 9: //end/starhelp
			case 19: //Pause sub page help
				lineOffset = 0;
				optionIndex = 0;
								
				//Back to pause menu
				transitionTo(8);
				break;	
			case 15:	
				lineOffset = 0;
				optionIndex = 0;
				
				transitionTo(-1);
				break;		
			case 17://End game options
				// On the final screen, back exits only when buy at exit is set up and enabled
				// outside demo mode; otherwise it does nothing.
				if ((buySetup != 2 && buySetup != 3)||(!buyEnabled) || demoMode)
					return;
				exitToOperator();
				break;		
			case 26:
					transitionTo(17);
				break;		
		}
	}
}

/**
 * check if user has entered at least one letter
 */
private boolean hasName()
{
	// Scans only the first `nameLength` slots; any non-zero code counts as a letter.
	boolean found = false;
	for (int i = 0; i < nameLength; i++)
	{
		if (nameChars[i] != 0)
			found = true;
	}
	
	return found;
}

/** letters of the keys 1..9 for multi-tap name entry */
private static final String[] keyLetters = {" ", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

/**
 * types the first letter of a digit key at the next position; the same key again
 * within entryKeyDelay cycles the letter it typed
 */
private void enterDigit(int digit)
{
	// Row `digit - 1` of `keyLetters`, so key 1 gives a space and key 2 gives `ABC`.
	String letters = keyLetters[digit - 1];
	// Pressing the same key within `entryKeyDelay` replaces the last letter with the next one in
	// its row, wrapping round: `B` becomes `C`, and `C` becomes `A`. `entryPosition` is the slot
	// of the last typed letter, or -1 when none.
	if (digit == entryKey && (currentTime - entryKeyTime) <= entryKeyDelay && entryPosition >= 0)
	{
		int i = letters.indexOf((char)nameChars[entryPosition]);
		nameChars[entryPosition] = (byte)letters.charAt((i + 1) % letters.length());
	}
	else if (entryPosition < nameLength - 1)
	{
		entryPosition++;
		nameChars[entryPosition] = (byte)letters.charAt(0);
	}
	else
		return;
	// The key and time recorded here decide whether the next press cycles the letter or starts a
	// new one.
	entryKey = digit;
	entryKeyTime = currentTime;
}

/**
 * deletes the last letter typed
 */
private void deleteLetter()
{
	// Clears the last typed slot and steps back; with no letters it only resets the key.
	if (entryPosition >= 0)
		nameChars[entryPosition--] = 0;
	// With no remembered key, the next digit starts a new letter instead of cycling one.
	entryKey = -1;
}

/**
 * check if the user has entered a new highscore and
 * if so, shift the others down one
 */
private void insertHighScore()
{
		// The table is ascending, with the lowest score at index 0. Entries below the new score
		// shift down one place, dropping index 0, and the name goes just below the first entry
		// that is not lower. Example: from 10000..100000, a score of 35000 shifts 20000 and 30000
		// down and lands at index 2. A score that beats the top goes to the last slot; a score not
		// above index 0 changes nothing.
		for (int i = 0; i < highScores.length; i++)
		{
			
			if (highScores[i] < score && i > 0)
			{
				highScores[i-1] = highScores[i];
				highScoreNames[i-1].setLength(0);
				highScoreNames[i-1].append(highScoreNames[i]);
				if (i == highScores.length-1)
				{
					highScores[i] = score;
					highScoreNames[i].setLength(0);
					for (int  j = 0; j < nameLength; j++)
					{
						highScoreNames[i].append((char)nameChars[j]);
					}
					// Setting `i` to the table length ends the loop after writing the new entry.
					i = highScores.length;
				}
			}
			
			else if (highScores[i] >= score && i > 0)
			{
				highScores[i-1] = score;
				highScoreNames[i-1].setLength(0);
				for (int  j = 0; j < nameLength; j++)
				{
					highScoreNames[i-1].append((char)nameChars[j]);
				}
				i = highScores.length;
				
			}
			
			else if (highScores[i] >= score && i == 0)
			{
				i = highScores.length;
			}
		}
}

/**
 *Convert all \u1234 escape sequences into unicode chars on the input string.
 *@param str String to unescape.
 *@return 16 bit unicode Java String
 */
private static String unescape ( String str )
{
	int i = 0, len = str.length();
	char c;
	StringBuffer b = new StringBuffer();
	while ( i <len )
	{
		// Is this the start of the 6 char escape sequence?
		if ( (c=str.charAt(i))=='\\' && (i+6 <= len) && str.charAt(i+1)=='u' )
		{
			// yes: The escaped character for 16 bit Char in Hex
			b.append((char)Integer.parseInt(str.substring(i+2,i+6), 16));
			i += 6;
		}
		else
		{
			b.append(c);
			i++;
		}
	}
	return b.toString();
}

/**
 * Loads every text table for language `lang` from the menu's `.cxt` files, patches in the version,
 * the demo and buy texts, and sets the buy link and label from the language's properties.
 */
private void loadLanguage(int lang)
{
	language = (byte)lang;
	Localization.getInstance();

	
	Localization.load("/lang", null, lang);	
	
	for (int i = 0; i < texts.length; i++)
	{
		// Loads the 25 groups of the menu text file into `texts`.
		texts[i] = loadTexts("/"+menuName+".cxt", i);
		
		for (int j = 0; j < texts[i].length; j++)
		{
			System.out.println (i+" "+j+" "+texts[i][j] );
		}
		
	}
	
	for (int i = 0; i < demoTexts.length; i++)
	{
		demoTexts[i] = new StringBuffer(loadText("/"+menuName+"demo"+".cxt", i));
	}
	
	levelTypeNames = loadTexts("/leveltypes.cxt", 0);
	
	for (int i = 0; i < helpTexts.length; i++)
	{
		helpTexts[i] = loadTexts("/"+menuName+"help"+".cxt", i);
	}
	
	for (int i = 0; i < storyTexts.length; i++)
	{
		storyTexts[i] = loadTexts("/"+menuName+"story"+".cxt", i);
	}
	
	for (int i = 0; i < tutorialTexts.length; i++)
	{
		tutorialTexts[i] = loadTexts("/"+menuName+"tut"+".cxt", i);
	}
	
	for (int i = 0; i < aboutTexts.length; i++)
	{
		aboutTexts[i] = loadTexts("/"+menuName+"about"+".cxt", i);
	}
	
	metaTexts = loadTexts("/m", 2);
	loadTexts("/m", 4);
	
	//stick version number in about string
	
	appVersion = midlet.getAppProperty("MIDlet-Version");
	
		// Replaces the backslash-`v` marker in the first about page with the application's version
		// property.
		String temp = aboutTexts[0][0].toString();
		aboutTexts[0][0].setLength(0);
		aboutTexts[0][0].append(substituteMarker(temp,'v',appVersion));
	
	//Demo texts replace the title, the buy item and the last help page
	if (demoMode)
	{
		// Demo builds replace the title, the buy row text and the last help page with demo
		// strings.
		texts[19][0].setLength(0);
		texts[19][0].append(demoTexts[0]);
		
		texts[0][3].setLength(0);
		texts[0][3].append(demoTexts[1]);
		
		helpTexts[0][helpTexts[0].length - 1].setLength(0);
		helpTexts[0][helpTexts[0].length - 1].append(demoTexts[3]);
				
	}
	
	switch (language)
	{
	case 0: //en-GB
        {	
        	// Each language reads its own URL and label properties. A missing URL turns buying
        	// off; since nothing here turns it back on, it stays off on later language loads.
        	// Languages without a case keep the earlier `buyUrl`.
        	String temp2 = midlet.getAppProperty("HO-URL-en-GB");
        	
        	if ((temp2 == null) || (temp2.length() == 0))
        	{
        		buyEnabled = false;
        	}
        	else
        	{
            	buyUrl = unescape(temp2.trim());	
        	}
        	
        	temp2 = midlet.getAppProperty("HO-Label-en-GB");
        	
        	if ((temp2 == null) || (temp2.length() == 0))
        	{
        	}
        	else
        	{	     		
        		texts[0][3].setLength(0);
        		String label = unescape(temp2.trim());
        		// The label replaces the buy row text and is cut to 16 characters, so a
        		// 20-character label keeps its first 16.
        		texts[0][3].append(label.length() > 16 ? label.substring(0,16) : label);
        	}
        	break;
        }
	case 1: //fr-FR
        {            
        	String temp2 = midlet.getAppProperty("HO-URL-fr-FR");
        	
        	if ((temp2 == null) || (temp2.length() == 0))
        	{
        		buyEnabled = false;
        	}
        	else
        	{
            	buyUrl = unescape(temp2.trim());	
        	}
        	
        	temp2 = midlet.getAppProperty("HO-Label-fr-FR");
        	
        	if ((temp2 == null) || (temp2.length() == 0))
        	{
        	}
        	else
        	{	     		
        		texts[0][3].setLength(0);
        		String label = unescape(temp2.trim());
        		texts[0][3].append(label.length() > 16 ? label.substring(0,16) : label);
        	}
        	break;
        }
	case 2: //it-IT
        {            
        	String temp2 = midlet.getAppProperty("HO-URL-it-IT");
        	
        	if ((temp2 == null) || (temp2.length() == 0))
        	{
        		buyEnabled = false;
        	}
        	else
        	{
            	buyUrl = unescape(temp2.trim());	
        	}
        	
        	temp2 = midlet.getAppProperty("HO-Label-it-IT");
        	
        	if ((temp2 == null) || (temp2.length() == 0))
        	{
        	}
        	else
        	{	     		
        		texts[0][3].setLength(0);
        		String label = unescape(temp2.trim());
        		texts[0][3].append(label.length() > 16 ? label.substring(0,16) : label);
        	}
        	break;
        }
	case 3: //de-DE
        {            
        	String temp2 = midlet.getAppProperty("HO-URL-de-DE");
        	
        	if ((temp2 == null) || (temp2.length() == 0))
        	{   
        		buyEnabled = false;
        	}
        	else
        	{
            	buyUrl = unescape(temp2.trim());	
        	}
        	
        	temp2 = midlet.getAppProperty("HO-Label-de-DE");
        	
        	if ((temp2 == null) || (temp2.length() == 0))
        	{
        	}
        	else
        	{	     		
        		texts[0][3].setLength(0);
        		String label = unescape(temp2.trim());
        		texts[0][3].append(label.length() > 16 ? label.substring(0,16) : label);
        	}
        	break;
        }
	case 4: //es-ES
        {            
        	String temp2 = midlet.getAppProperty("HO-URL-es-ES");
        	
        	if ((temp2 == null) || (temp2.length() == 0))
        	{        		
        		buyEnabled = false;
        	}
        	else
        	{
            	buyUrl = unescape(temp2.trim());	
        	}
        	
        	temp2 = midlet.getAppProperty("HO-Label-es-ES");
        	
        	if ((temp2 == null) || (temp2.length() == 0))
        	{
        	}
        	else
        	{	     		
        		texts[0][3].setLength(0);
        		String label = unescape(temp2.trim());
        		texts[0][3].append(label.length() > 16 ? label.substring(0,16) : label);
        	}
        	break;
        }
	default:
        break;
	}	
	
	System.out.println("parseinsert");
	System.out.println(helpTexts[0][helpTexts[0].length - 1]);
	//Insert the buy label into the last help page
	String helpText = helpTexts[0][helpTexts[0].length - 1].toString();
	helpTexts[0][helpTexts[0].length - 1].setLength(0);
	// Fills the backslash-`m` marker in the last help page with the final buy row label. This runs
	// after the demo and property overrides, so the page names the label actually shown.
	helpTexts[0][helpTexts[0].length - 1].append(substituteMarker(helpText,'m',texts[0][3].toString()));
	System.out.println(helpTexts[0][helpTexts[0].length - 1]);
	
	System.out.println("done");
	
	//Set top ten message
	topTenMessage.setLength(0);
	// The top-ten message reuses the end message text of group 24.
	topTenMessage.append(texts[24][0]);
	
	resultTexts = loadTexts("/m", 5);
}

/**
 * Replaces each backslash followed by the token character with a space and the inserted string
 * @param stringToParse string containing the markers
 * @param token marker character following the backslash
 * @param toInsert string to insert
 * @return the string with all markers replaced
 */
private static String substituteMarker(String stringToParse, char token, String toInsert)
{
	// Each backslash followed by `token` becomes a space plus `toInsert`; `Ver\v` with `1.0` gives
	// `Ver 1.0`. The `i+2 <= len` check keeps `charAt(i+1)` inside the string.
	int i = 0, len = stringToParse.length();
	char c;
	StringBuffer b = new StringBuffer();
	while ( i <len )
	{
		// Is this the start of the escape sequence?
		if ( (c=stringToParse.charAt(i))=='\\'
				&& (i+2 <= len) && stringToParse.charAt(i+1)==token)
		{
			System.out.println("inserting "+toInsert);
			
			b.append(' ').append(toInsert);
			i += 2;
		}
		else
		{
			b.append(c);
			i++;
		}
	}
	return b.toString();	
}

/**
 * Saves, stops the sound and quits the application
 */
private static void exitToOperator()
{
	// Settings are saved and the music stopped before the application exits.
	Engine.saveSettings();
	Engine.music.stop();
	
	midlet.exitApp();
}


//Stores the clip region that is restored after each temporary clip
private void setClipRegion(int aClipX, int aClipY, int aClipWidth, int aClipHeight)
{
	// Saved region that `clipArea` calls restore after temporary clips.
	clipX = aClipX;
	clipY = aClipY;
	clipWidth = aClipWidth;
	clipHeight = aClipHeight;
}

/**
 * Restores the default ascending high-score table and level progress; in the full game it also
 * resets the unlocked levels, the level list and the purchase flags.
 */
private static void resetProgress()
{
	//Reset top ten scores to 10000, 20000, 30000 ...
	for (int i = 0; i < highScores.length; i++)
	{
		// Entry i gets `10000 × (i + 1)`, from 10000 at index 0 up to 100000 at index 9.
		highScores[i] = 10000 + (10000 * i);
	}
		
	//set names to something
	highScoreNames[0] = new StringBuffer("AAA");
	highScoreNames[1] = new StringBuffer("BBB");
	highScoreNames[2] = new StringBuffer("CCC");
	highScoreNames[3] = new StringBuffer("DDD");
	highScoreNames[4] = new StringBuffer("EEE");
	highScoreNames[5] = new StringBuffer("FFF");
	highScoreNames[6] = new StringBuffer("GGG");
	highScoreNames[7] = new StringBuffer("HHH");
	highScoreNames[8] = new StringBuffer("JJJ");
	highScoreNames[9] = new StringBuffer("KKK");
	
	// Full builds restart with three levels unlocked; demo builds keep their level count.
	if (!demoMode)
		unlockedLevels = 3;
	level = 0;
	
	if (!demoMode)
		levelNames = fullLevelList;
	
	if (!demoMode)
	{
		for (int i = 0; i < levelPurchasable.length; i++)
		{
			levelPurchasable[i] = true;
		}
	}

	
	// Every level is marked available again, in both demo and full builds.
	for (int i = 0; i < levelAvailable.length; i++)
		levelAvailable[i] = true;
	
	//Reset number of bought levels also
	boughtLevels = 0;
}
}
