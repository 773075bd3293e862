/*
 * Runs the title and menu screen of a Nokia full-screen canvas. It can show an opening image, a
 * logo and a sprite animation, then a six-item menu whose entries open sound settings, help,
 * scrolling credits or an exit page, or hand control back to the MIDlet. A background thread calls
 * repaint about every 50 ms, and paint advances all timed and animated state, so frames move only
 * while that thread runs or a key is pressed. keyPressed changes the shared flags showingIntro,
 * showingLogo, animating and inSubPage plus menuCursor, and paint tests them in that same order to
 * choose what to draw.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class MainCanvas extends FullCanvas implements Runnable {
	Font font;
	int[]lineY;
	Thread thread;
	boolean running;
	MainMidlet midlet;
	boolean inSubPage;
	/**
	 * Index into menuItems, kept in 0..5 by the wrapping arrow keys; while inSubPage is set it
	 * also picks the page that drawSubPage draws and keyPressed handles.
	 */
	byte menuCursor=1;
	/**
	 * Row offset of the sound menu highlight, scaled by font height plus 5 pixels.
	 */
	byte soundRow;
	RecordStore store;
	String[]menuItems={"新的游戏","读取存档","游戏设置","游戏帮助","关于游戏","离开游戏"};
	String[]soundOptions={"音效","开","关"};
	/**
	 * Static so the sound choice outlasts this canvas; the values 1 and 2 index soundOptions, and
	 * toggleSound swaps between them.
	 */
	static byte soundSetting=1;
	static byte soundOffValue=2;
	/**
	 * One entry per scrolling credit line, with empty strings as blank spacer rows; lineY holds
	 * one y position per entry.
	 */
	String[]credits={"发行：青木工作室","www.qingmu.example","远山荣誉出品","","监制","李文华","陈志强","","策划","赵春雨","孙  阳","","程序","钱立新","吴海涛","郑伟东","","美工","林 枫","","音乐","赵春雨","","Fly with your dream","www.yuanshan.example"};

    boolean started;
	boolean animating;
	boolean showingIntro;
	boolean showingLogo;
	/**
	 * Set when the record store has no record 1: the load item is greyed and ignores the select
	 * key. Page 0 also sets it to confirm an overwrite.
	 */
	boolean noSave;
	boolean thanksStarted;
	
	/**
	 * Help page index, kept in 0..4 by keyPressed.
	 */
	byte helpPage;
	byte spriteW=34,spriteH=40;
	Image introImage;
	Image logoImage;
	
	SpriteImage loader;
	Image leftTopImage,rightTopImage,leftBottomImage,bottomImage,rightBottomImage,titleImage;
	
	boolean mainMenu;
	/**
	 * Stage of the opening animation: 0 drops the loader image, 1 drops the title onto the
	 * assembled pieces, 2 lowers the title further and flies the pieces off screen.
	 */
	byte animPhase = 0;
    byte animStep = 10;
    int imageX = 0, imageY = 0;
    int titleY, creditX;
    int leftTopX, leftTopY, rightTopX, rightTopY, leftBottomX, leftBottomY, bottomX, bottomY, rightBottomX, rightBottomY;
    byte scrollSpeed = 2;
    int creditWidth;
    
    int screenW,screenH;

    /**
     * One timer used for the intro and logo durations and later for the delay before exit on the
     * thanks page.
     */
    long startTime;

	/**
	 * Parameter intro selects the splash/logo/intro animation first. Parameter mainMenu false
	 * relabels the first two menu items and routes them back into play.
	 */
	MainCanvas(MainMidlet midlet,boolean intro,boolean mainMenu){
		
		this.mainMenu=mainMenu;
		animating=intro;
		this.midlet=midlet;
		
		screenW=getWidth();
		screenH=getHeight();
		
		font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_LARGE);
		if(animating){
			showingIntro=true;
			showingLogo=true;
			// A failed load is caught and ignored, so the image fields keep their previous null
			// value.
			try{
				introImage=Image.createImage("/l.png");
	        	logoImage=Image.createImage("/logo2.png");
	    	}catch(Exception ignored){
	    	}
			
				
				creditX=-36;

				loader=new SpriteImage();
				loader.loadImage("i.s");

				SpriteImage sheet=new SpriteImage();
            	sheet.loadImage("f.dat");
            	
            	// Six frames are cut from the sheet in index order: the title first, then the five
            	// pieces placed below. The sheet reference is dropped once the frames exist.
            	titleImage=sheet.createFrame(spriteW,spriteH,0);
            	leftTopImage=sheet.createFrame(spriteW,spriteH,1);
				rightTopImage=sheet.createFrame(spriteW,spriteH,2);
    			leftBottomImage=sheet.createFrame(spriteW,spriteH,3);
    			bottomImage=sheet.createFrame(spriteW,spriteH,4);
    			rightBottomImage=sheet.createFrame(spriteW,spriteH,5);
				
    			sheet=null;
				
					
				// The loader image starts centred horizontally and fully above the screen, and the
				// title also starts fully above it, so both can drop in.
				imageX=(screenW-loader.image.getWidth())/2;
				imageY=-loader.image.getHeight();
				titleY=-(titleImage.getHeight());
				
				// The two top pieces meet at the screen centre at y 96, and the three bottom
				// pieces sit side by side one piece height lower. Example: with frame width 34 on
				// a 176-wide screen, the top row sits at x 54 and 88 and the bottom row at 37, 71
				// and 105.
				leftTopX=screenW/2-(leftTopImage.getWidth());
				leftTopY=96;
				rightTopX=screenW/2;
				rightTopY=96;
				leftBottomX=screenW/2-(leftBottomImage.getWidth())-(leftBottomImage.getWidth())/2;
				leftBottomY=96+(leftBottomImage.getHeight());
				bottomX=screenW/2-(bottomImage.getWidth())/2;
				bottomY=96+(leftBottomImage.getHeight());
				rightBottomX=screenW/2+(leftBottomImage.getWidth())/2;
				rightBottomY=96+(leftBottomImage.getHeight());

				
				
	    // Only this path starts the repaint thread; otherwise the menu is redrawn only after key
	    // presses.
	    startThread();			
		}
		if(!mainMenu){
			menuCursor=1;
			menuItems[0]="重玩本关";
			menuItems[1]="回到游戏";
		}
		
				startTime=System.currentTimeMillis();
				
		// A failure while closing the store is swallowed here; a missing save has already set
		// noSave by then.
		try{
			checkRecordStore();
		}catch(Exception e2){
		}
		lineY=new int[credits.length];
		initCreditLines();
		// With no save the cursor starts on item 0; otherwise it starts on item 1, the load or
		// return item.
		if(noSave){
						menuCursor=0;
			}else{
							menuCursor=1;				
			}
	}

	void initCreditLines(){
		// The first line starts 15 pixels below the visible band, which ends at three quarters of
		// the height, and later lines follow one font height apart. Example: height 208 and font
		// height 16 give 171, 187, 203 and so on.
		lineY[0]=3*screenH/4+15;
		for(int i=1;i<lineY.length;i++){
			lineY[i]=lineY[0]+i*font.getHeight();
		}
	}
	
	void startThread(){
		running=true;
		thread=new Thread(this);
		thread.start();
	}
	
	void stopThread(){
		// run leaves its loop at its next check, after the current 50 ms sleep.
		running=false;
		thread=null;
	}
	
	public void run(){
       while(running){
           repaint();   
			try{
				synchronized(this){
				    Thread.sleep(50);
				}
           }catch(Exception e){
			}
       }
    }
	
void releaseImages(){
	// Drops every image reference so the memory can be reclaimed. The animating branch of
	// drawMainScreen needs these images, so keyPressed clears animating right after calling this.
	if(loader!=null){
		loader=null;
	}
    if(leftTopImage!=null){
            leftTopImage=null;
    	}
    if(rightTopImage!=null) 
         rightTopImage=null;
    if(leftBottomImage!=null) 
         leftBottomImage=null;
    if(bottomImage!=null) 
         bottomImage=null;
    if(rightBottomImage!=null) 
         rightBottomImage=null;
    if(titleImage != null)
    	 titleImage=null;
    if(introImage!=null){
		introImage=null;
	}
	logoImage=null;
	}

	public void paint(Graphics g) {
		g.setClip(0,0,screenW,screenH);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenW, screenH);

		g.setFont(font);
	
		if(showingIntro){
			// The intro lasts 3000 ms and then restarts startTime, so the logo gets its own 4000
			// ms.
			if(System.currentTimeMillis()-startTime>3000){
				showingIntro=false;
				startTime=System.currentTimeMillis();
			    } 
			g.drawImage(introImage,0,(getHeight()-introImage.getHeight())>>1,Graphics.LEFT|Graphics.TOP);
	    }else if(showingLogo){
			g.setColor(0xFFFFFF);
			g.setClip(0,0,screenW,screenH);
			g.fillRect(0,0,screenW,screenH);
			// If a key skipped the intro, startTime was not restarted, so this 4000 ms is counted
			// from construction.
			if(System.currentTimeMillis()-startTime>4000){
				showingLogo=false;
			}
			int imgLogoX=(screenW-logoImage.getWidth())/2;
			int imgLogoY=(screenH-logoImage.getHeight())/2;
			g.drawImage(logoImage,imgLogoX,imgLogoY,Graphics.LEFT|Graphics.TOP);
		}else if(!inSubPage){
			drawMainScreen(g);
		}else{
			drawSubPage(g);
		}
	}
	
	// Key codes: -6 left soft key, -7 right soft key, -1 up, -2 down, -3 left, -4 right
	public void keyPressed(int keyCode){
		// A key first skips the intro, then the logo, then the animation; only after those does it
		// act on the menu or the open page.
		if(showingIntro){
			showingIntro=false;
		}else if(showingLogo){
			showingLogo=false;
		}else if(animating){
			releaseImages();
			stopThread();
			animating=false;
			repaint();
		}else if(!inSubPage){
			switch(keyCode){
			// Outside the main menu the right soft key opens page 1, which drawSubPage turns into
			// a return to the game.
			case -7:
				if(!mainMenu){
					menuCursor=1;
					inSubPage=true;
				}
				break;
			}	switch(keyCode){
				case -6:
					if(!inSubPage){
						// While the load item is greyed because noSave is set, selecting it leaves
						// the menu open.
						if(menuCursor==1&&noSave){
							inSubPage=false;
						}else{
							inSubPage=true;	
						}
					}
					break;
				}switch(keyCode){
				// The cursor wraps: down or right from 5 goes to 0, and up or left from 0 goes to
				// 5.
				case -4:
				case -2:
					if(menuCursor==5)
						menuCursor=0;
					else
						menuCursor++;
					break;
				case -3:
				case -1:
					if(menuCursor==0)
						menuCursor=5;
					else
						menuCursor--;
					break;
				}

				}else{
			switch(menuCursor){
			case 0:
				switch(keyCode){
				case -7:
					inSubPage=false;
					break;
				case -6:
					
					// Setting noSave makes the next paint of page 0 take the start branch in
					// drawSubPage instead of showing the overwrite prompt again.
					noSave=true;
					break;
				}
				break;
			case 2:
				toggleSound(keyCode);
				break;
			case 3:
				switch(keyCode){
				case -1:
					if(helpPage!=0)
						helpPage--;
					break;
				case -2:
					if(helpPage!=4)
						helpPage++;
					break;
				case -7:
					helpPage=0;
					inSubPage=false;
					break;
				}	break;
			case 4:
				switch(keyCode){
				case -7:
					// Stopping the thread ends the 50 ms redraws, and resetting lineY makes the
					// next visit scroll again from below the band.
					stopThread();
					initCreditLines();
					inSubPage=false;
					break;

				}	break;}
			}
		repaint();
	}

	void drawSoundMenu(Graphics g){
		g.setFont(font);
		g.setColor(120,200,240);
		// The outer frame surrounds the single option row; the filled rounded bar marks the row
		// chosen by soundRow.
		g.drawRoundRect(screenW/2-40,screenH/2-font.getHeight()-8,80,28,10,10);

		g.drawRoundRect(screenW/2-35,screenH/2-font.getHeight()-3+soundRow*(font.getHeight()+5),70,font.getHeight(),7,10);
		g.fillRoundRect(screenW/2-35,screenH/2-font.getHeight()-3+soundRow*(font.getHeight()+5),70,font.getHeight(),7,10);
		
		g.setColor(0xFFFFFF);
		// soundSetting indexes soundOptions, so 1 shows the "on" label and 2 the "off" label.
		g.drawString(soundOptions[0]+":"+soundOptions[soundSetting],screenW/2-25,screenH/2-font.getHeight()-3,Graphics.LEFT|Graphics.TOP);

		g.drawString("选择",4,screenH-font.getHeight()-5,Graphics.LEFT|Graphics.TOP);
		g.drawString("返回",screenW-30,screenH-font.getHeight()-5,Graphics.LEFT|Graphics.TOP);

	}
	
	void drawHelpPage(Graphics g){
		g.setFont(font);
		g.setColor(0xFFFFFF);
		
		g.drawString("返回",screenW-30,screenH-font.getHeight(),Graphics.LEFT|Graphics.TOP);	
		// Arrows follow the 0..4 range: page 0 shows only a down arrow, pages 1 to 3 show both,
		// and the last page shows only an up arrow.
		if(helpPage==0){
			g.drawString("游戏简介",8,12,Graphics.LEFT|Graphics.TOP);
			g.drawString("扮演曹操征战沙场.",8,30,Graphics.LEFT|Graphics.TOP);
			g.drawString("挑战多场著名战役.",8,48,Graphics.LEFT|Graphics.TOP);
			g.drawString("实现一统天下的壮举.",8,66,Graphics.LEFT|Graphics.TOP);

			g.drawString("规则说明",8,102,Graphics.LEFT|Graphics.TOP);
			g.drawString("控制曹操在地图界面行",8,120,Graphics.LEFT|Graphics.TOP);
			g.drawString("走并找寻敌人.",8,138,Graphics.LEFT|Graphics.TOP);
			g.drawString("调查敌人并调整己方阵",8,156,Graphics.LEFT|Graphics.TOP);
			g.drawString("型后便可与之战斗.",8,174,Graphics.LEFT|Graphics.TOP);
			DirectGraphics dg=DirectUtils.getDirectGraphics(g);
			// A white outline is drawn first and then filled with opaque green in ARGB.
			dg.drawTriangle(screenW/2-5,screenH-10,screenW/2+5,screenH-10,screenW/2,screenH-2,0xFFFFFFFF);
			dg.fillTriangle(screenW/2-5,screenH-10,screenW/2+5,screenH-10,screenW/2,screenH-2,0xFF00FF00);
		}else if(helpPage==1){
			g.drawString("战斗中打对数字便可进",8,12,Graphics.LEFT|Graphics.TOP);
			g.drawString("行攻击.",8,30,Graphics.LEFT|Graphics.TOP);
			g.drawString("敌方全灭则胜利.",8,48,Graphics.LEFT|Graphics.TOP);
			g.drawString("己方全灭则失败.",8,66,Graphics.LEFT|Graphics.TOP);
			g.drawString("战胜武将可获得技能或",8,84,Graphics.LEFT|Graphics.TOP);
			g.drawString("兵力的奖励.",8,102,Graphics.LEFT|Graphics.TOP);
			g.drawString("获得技能后可在战斗中",8,120,Graphics.LEFT|Graphics.TOP);
			g.drawString("使用,威力更强.",8,138,Graphics.LEFT|Graphics.TOP);
			g.drawString("战胜最后敌将则赢得关",8,156,Graphics.LEFT|Graphics.TOP);
			g.drawString("卡胜利.",8,174,Graphics.LEFT|Graphics.TOP);
			DirectGraphics dg=DirectUtils.getDirectGraphics(g);
			dg.drawTriangle(screenW/2-5,screenH-10,screenW/2+5,screenH-10,screenW/2,screenH-2,0xFFFFFFFF);
			dg.fillTriangle(screenW/2-5,screenH-10,screenW/2+5,screenH-10,screenW/2,screenH-2,0xFF00FF00);
			dg.drawTriangle(screenW/2-5,10,screenW/2+5,10,screenW/2,2,0xFFFFFFFF);
			dg.fillTriangle(screenW/2-5,10,screenW/2+5,10,screenW/2,2,0xFF00FF00);
		}else if(helpPage==2){
			g.drawString("地图界面操作介绍",8,12,Graphics.LEFT|Graphics.TOP);
			g.drawString("方向键行走",8,30,Graphics.LEFT|Graphics.TOP);
			g.drawString("左软键调出主菜单",8,48,Graphics.LEFT|Graphics.TOP);
			g.drawString("右软键返回游戏",8,66,Graphics.LEFT|Graphics.TOP);
			g.drawString("*键调出指令菜单",8,84,Graphics.LEFT|Graphics.TOP);
			g.drawString("*键确认指令",8,102,Graphics.LEFT|Graphics.TOP);
			g.drawString("#键取消操作或后退",8,120,Graphics.LEFT|Graphics.TOP);

			g.drawString("战斗界面操作介绍",8,156,Graphics.LEFT|Graphics.TOP);
			g.drawString("数字键消去数字",8,174,Graphics.LEFT|Graphics.TOP);
			DirectGraphics dg=DirectUtils.getDirectGraphics(g);
			dg.drawTriangle(screenW/2-5,screenH-10,screenW/2+5,screenH-10,screenW/2,screenH-2,0xFFFFFFFF);
			dg.fillTriangle(screenW/2-5,screenH-10,screenW/2+5,screenH-10,screenW/2,screenH-2,0xFF00FF00);
			dg.drawTriangle(screenW/2-5,10,screenW/2+5,10,screenW/2,2,0xFFFFFFFF);
			dg.fillTriangle(screenW/2-5,10,screenW/2+5,10,screenW/2,2,0xFF00FF00);
		}else if(helpPage==3){
			g.drawString("*键向左切换技能",8,12,Graphics.LEFT|Graphics.TOP);
			g.drawString("#键向右切换技能",8,30,Graphics.LEFT|Graphics.TOP);

			g.drawString("技能攻击需打三组数",8,48,Graphics.LEFT|Graphics.TOP);



			g.drawString("相克说明",8,84,Graphics.LEFT|Graphics.TOP);
			g.drawString("步兵克弓兵",8,102,Graphics.LEFT|Graphics.TOP);
			g.drawString("弓兵克骑兵",8,120,Graphics.LEFT|Graphics.TOP);
			g.drawString("骑兵克步兵",8,138,Graphics.LEFT|Graphics.TOP);
			g.drawString("风克土,土克水",8,156,Graphics.LEFT|Graphics.TOP);
			g.drawString("水克火,火克风",8,174,Graphics.LEFT|Graphics.TOP);
			DirectGraphics dg=DirectUtils.getDirectGraphics(g);
			dg.drawTriangle(screenW/2-5,10,screenW/2+5,10,screenW/2,2,0xFFFFFFFF);
			dg.fillTriangle(screenW/2-5,10,screenW/2+5,10,screenW/2,2,0xFF00FF00);
			dg.drawTriangle(screenW/2-5,screenH-10,screenW/2+5,screenH-10,screenW/2,screenH-2,0xFFFFFFFF);
			dg.fillTriangle(screenW/2-5,screenH-10,screenW/2+5,screenH-10,screenW/2,screenH-2,0xFF00FF00);
		}else{
			g.drawString("客服电话：",8,12,Graphics.LEFT|Graphics.TOP);
			g.drawString("0000 12345678",8,30,Graphics.LEFT|Graphics.TOP);

			g.drawString("客服Email：",8,66,Graphics.LEFT|Graphics.TOP);
			g.drawString("help@qingmu.example",8,84,Graphics.LEFT|Graphics.TOP);
			DirectGraphics dg=DirectUtils.getDirectGraphics(g);
			
		
			dg.drawTriangle(screenW/2-5,10,screenW/2+5,10,screenW/2,2,0xFFFFFFFF);
			dg.fillTriangle(screenW/2-5,10,screenW/2+5,10,screenW/2,2,0xFF00FF00);
	     }
		}
	
	void drawCredits(Graphics g){
		g.setColor(0x0);
		g.fillRect(0,0,screenW,screenH);
		g.setFont(font);
		g.setColor(120,200,240);
		g.drawRect(0,screenH/4,screenW,screenH/2);
		g.fillRect(0,screenH/4,screenW,screenH/2);
		g.setColor(0xFFFFFF);
		for(int i=0;i<credits.length;i++){
			// Each frame moves every line up by scrollSpeed pixels, so at 2 pixels per 50 ms frame
			// the text climbs 40 pixels a second.
			lineY[i]-=scrollSpeed;
			// The last two lines stop at the middle of the screen, one font height apart, and stay
			// there while the rest scroll away. Example: height 208 and font height 16 pin them at
			// y 88 and 104.
			if(lineY[credits.length-2]<=screenH/2-font.getHeight())
		lineY[credits.length-2]=screenH/2-font.getHeight();
		if(lineY[credits.length-1]<=screenH/2)
	lineY[credits.length-1]=screenH/2;
		
			// Only lines overlapping the middle band are drawn; the black bars painted afterwards
			// hide any part that sticks past the band edges.
			if(lineY[i]>screenH/4-font.getHeight()&&lineY[i]<3*screenH/4){
				creditWidth=font.stringWidth(credits[i]);
				g.drawString(credits[i],(screenW-creditWidth)>>1,lineY[i],Graphics.LEFT|Graphics.TOP);
			}
		}
		
		g.setColor(0x0);
		g.drawRect(0,0,screenW,screenH/4);
		g.fillRect(0,0,screenW,screenH/4);

		g.drawRect(0,3*screenH/4,screenW,screenH/4);
		g.fillRect(0,3*screenH/4,screenW,screenH/4);
		g.setColor(120,200,240);
		g.drawString("返回",screenW-30,screenH-20,Graphics.LEFT|Graphics.TOP);
	}
	
	void clearBackground(Graphics g){
		g.setColor(0x005078);
		g.setClip(0,0,screenW,screenH);
		g.fillRect(0, 0, screenW, screenH);
	}

	void drawMainScreen(Graphics g){
		clearBackground(g); 
		
		if(!animating){
			g.setFont(font);
			g.setColor(120,200,240);
			g.drawRoundRect(screenW/2-44,screenH/2-60,88,120,10,10);
			g.drawRect(4,4,screenW-8,screenH-8);
			g.drawRect(8,8,screenW-16,screenH-16);
			// Item i is drawn at centre height plus (i-3) font heights, so the highlight uses the
			// same formula. Example: cursor 0 puts it three rows above the centre, and cursor 5
			// puts it two rows below.
			g.drawRoundRect(screenW/2-40,screenH/2+(menuCursor-3)*font.getHeight(),80,font.getHeight(),20,13);
			g.fillRoundRect(screenW/2-40,screenH/2+(menuCursor-3)*font.getHeight(),80,font.getHeight(),20,11);
			g.setColor(0xFFFFFF);
			int titleW=font.stringWidth("星海-三国群英传正版");
			g.drawString("星海-三国群英传正版",(screenW-titleW)>>1,20,Graphics.LEFT|Graphics.TOP);
			for(int i=0;i<menuItems.length;i++){
				// With no save, the load item is drawn in a muted colour to show that it is
				// disabled.
				if(i==1&&noSave){
					g.setColor(200,180,180);
				}else{
				g.setColor(0xFFFFFF);	
				}
				g.drawString(menuItems[i],screenW/2-30,screenH/2+(i-3)*font.getHeight(),Graphics.LEFT|Graphics.TOP);
			}
			g.drawString("选择",4,screenH-20,Graphics.LEFT|Graphics.TOP);
			if(!mainMenu){
			g.drawString("返回",screenW-35,screenH-font.getHeight(),Graphics.LEFT|Graphics.TOP);
			}
			}else{
				
		g.setColor(120,200,240);
		g.fillRect(0,0,screenW,screenH);
					switch (animPhase) {
            case 0:
                // Example: a loader image 50 pixels high falls from -50 in steps of 10 and reaches
                // 20 after seven frames, which switches to phase 1.
                if (imageY < 20)
                    imageY += animStep;
                else {
                	animPhase = 1;
                	}
					loader.drawImage(g,imageX,imageY,Graphics.LEFT|Graphics.TOP);
                break;
            case 1:
            	loader.drawImage(g,imageX,imageY,Graphics.LEFT|Graphics.TOP);
				// The title falls until its bottom edge reaches y 96, the top of the assembled
				// pieces.
				if(titleY+titleImage.getHeight()>=96) {
                	animPhase = 2;
                	} else {		
					titleY += animStep;
					g.drawImage(titleImage,(screenW-titleImage.getWidth())/2,titleY,Graphics.LEFT | Graphics.TOP);
					}
					g.drawImage(leftTopImage,leftTopX,leftTopY,Graphics.LEFT | Graphics.TOP);
					g.drawImage(rightTopImage,rightTopX,rightTopY,Graphics.LEFT | Graphics.TOP);
					g.drawImage(leftBottomImage,leftBottomX,leftBottomY,Graphics.LEFT | Graphics.TOP);
					g.drawImage(bottomImage,bottomX,bottomY,Graphics.LEFT | Graphics.TOP);
					g.drawImage(rightBottomImage,rightBottomX,rightBottomY,Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
            	loader.drawImage(g,imageX,imageY,Graphics.LEFT|Graphics.TOP);
            	// The title keeps falling until its bottom edge rests at y 160, clamped so that it
            	// never overshoots.
            	if(titleY + titleImage.getHeight() < 160) {
            		titleY += animStep;
            		if(titleY >= 160 - titleImage.getHeight())
            		titleY = 160 - titleImage.getHeight();
            		} else {
            			int creditW=font.stringWidth("远山软件");
                		// Once the title rests, the text slides in from x -36 in steps of 10, is
                		// clamped at the centred x, and the prompt to continue appears.
                		if(creditX < (screenW - creditW) >> 1) {
                			creditX += animStep;
                			if(creditX >= (screenW - creditW) >> 1)
                			creditX = (screenW - creditW) >> 1;
                   		}
						g.setColor(0xFFFFFF);
						g.drawString("远山软件",creditX,100,Graphics.LEFT|Graphics.TOP);
						g.drawString("按任意键继续...", 40, screenH - 20, Graphics.LEFT | Graphics.TOP);
                             	}
				                     	  	
				g.drawImage(titleImage, (screenW - titleImage.getWidth()) / 2, titleY, Graphics.LEFT | Graphics.TOP); 
					
					// Each piece moves 2 pixels up or down and animStep pixels sideways per frame
					// until it is fully off screen. Phase 2 has no end, so the animation waits
					// here for a key.
					if(leftTopX > -(leftTopImage.getWidth())) {
					leftTopY -= 2;
                	leftTopX -= animStep;
                	}
                	g.drawImage(leftTopImage, leftTopX, leftTopY, Graphics.LEFT | Graphics.TOP);
                	
					if(rightTopX < screenW) { 
					rightTopY -= 2;
                	rightTopX += animStep;
                	}
                	g.drawImage(rightTopImage, rightTopX, rightTopY, Graphics.LEFT | Graphics.TOP);
                	
					if(leftBottomX > -(leftBottomImage.getWidth())) { 
					leftBottomY += 2;
                	leftBottomX -= animStep;
                	}
                	g.drawImage(leftBottomImage, leftBottomX, leftBottomY, Graphics.LEFT | Graphics.TOP);
                	
                 	// The bottom piece moves straight down 8 pixels per frame instead of sideways.
                 	if(bottomY < screenH) {
                 	bottomY += 8;
                 		}
                 	g.drawImage(bottomImage, bottomX, bottomY, Graphics.LEFT | Graphics.TOP);
                 	
                 	if(rightBottomX < screenW) {
                 	rightBottomY += 2;
                 	rightBottomX += animStep;
                 	}
						g.drawImage(rightBottomImage, rightBottomX, rightBottomY, Graphics.LEFT | Graphics.TOP);
					break;
					}
				}
			}       

	
	void drawSubPage(Graphics g){
		clearBackground(g);	
		g.setColor(120,200,240);
		g.drawRect(4,4,screenW-8,screenH-8);
		g.drawRect(8,8,screenW-16,screenH-16);
		if(inSubPage){
		switch(menuCursor){
		case 0:
			// Outside the main menu, page 0 with noSave set hands control back through the MIDlet
			// and skips the rest of this frame.
			if(!mainMenu&&noSave){
				midlet.resumeFromMenu();
				return;
			}
			if(noSave){
			midlet.startGame();
			inSubPage=false;
			}else{
			
			// With a save present, page 0 first asks before overwriting; the left soft key
			// confirms through keyPressed.
			drawOverwritePrompt(g);
			}
			break;
			case 1:
				
				// In the main menu, item 1 calls startNewGame only when a save exists; outside it
				// the item returns to the game.
				if(mainMenu&&!noSave){
					
					midlet.startNewGame();
				}	if(!mainMenu){
					midlet.backToGame();
				}
				break;
			case 2:
				drawSoundMenu(g);
				break;
			case 3:
				drawHelpPage(g);
				break;
			case 4:
				// The credits scroll only while the repaint thread runs, so it is started if it is
				// stopped.
				if(!running){
					startThread();
				}
				drawCredits(g);
				break;
			case 5:
				if(!running){
					startThread();
				}
				// startTime is taken once on entry, so the page stays for 3000 ms and then the
				// MIDlet is destroyed.
				if(!thanksStarted){
					startTime=System.currentTimeMillis();
					thanksStarted=true;
				}drawThanks(g);
				if(System.currentTimeMillis()-startTime>3000){
					releaseImages();
					midlet.notifyDestroyed();
				}
				break;
			}
		}
		}
		void toggleSound(int keyCode){
		// The right soft key closes the sound page; the left one flips soundSetting between 1 and
		// 2.
		switch(keyCode){
			case -7:
				inSubPage=false;
				break;
			case -6:
				if(soundSetting==1){
					soundSetting=2;
				}else{
					soundSetting=1;
				}
				break;
		}	
	}

void drawOverwritePrompt(Graphics g){
	clearBackground(g);
	g.setColor(0xFFFFFF);
	g.drawString("确定要覆盖原有的存档?",2,20,Graphics.LEFT|Graphics.TOP);
	g.drawString("确定",4,screenH-20,Graphics.LEFT|Graphics.TOP);
			g.drawString("取消",screenW-30,screenH-20,Graphics.LEFT|Graphics.TOP);
}

	
void checkRecordStore() throws Exception{
		try{
		// The store is created if absent; getRecord(1) throws when record 1 does not exist, and
		// that marks noSave.
		store = RecordStore.openRecordStore("STORE",true);
		store.getRecord(1);
		}catch(Exception e){
		noSave=true;
		}
		// The store is closed whether or not the read succeeded.
		if(store!=null){
			store.closeRecordStore();
			store=null;
		}
	}
	
	void drawThanks(Graphics g){
		g.setColor(120,200,240);
		g.setClip(0,0,screenW,screenH);
		g.fillRect(0, 0, screenW, screenH); 
		g.setColor(0xFFFFFF);
		int thanksW=font.stringWidth("感谢使用青木产品");
		// Four centred lines start two font heights above the middle, one font height apart.
		g.drawString("感谢使用青木产品",(screenW-thanksW)>>1,screenH/2-2*font.getHeight(),Graphics.LEFT|Graphics.TOP);
		int visitW=font.stringWidth("请访问");
		g.drawString("请访问",(screenW-visitW)>>1,screenH/2-font.getHeight(),Graphics.LEFT|Graphics.TOP);
		int webW=font.stringWidth("www.qingmu.example");
		g.drawString("www.qingmu.example",(screenW-webW)>>1,screenH/2,Graphics.LEFT|Graphics.TOP);
		int moreW=font.stringWidth("获得更多娱乐！");
		g.drawString("获得更多娱乐！",(screenW-moreW)>>1,screenH/2+font.getHeight(),Graphics.LEFT|Graphics.TOP);
	}
}
