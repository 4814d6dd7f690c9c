/*
 * Holds shared layout rectangles and sizes as interface fields, which MainActivity and
 * GCMIntentService inherit by implementing it. Every field is implicitly public static final and
 * is initialized in textual order, so each derived size must follow the frames it reads. Each
 * RectF is (left, top, right, bottom); the references cannot be reassigned, but the rectangles are
 * mutable and one instance is shared by every reader. The tile frames form a 96×32 grid stepped
 * 100 across and 40 down, numbered down each three-row column, and tileFrame47 spans 200.
 */
package jp.dranobex.rreplay;

import android.graphics.RectF;

import java.util.Date;

/**
 * 画面上のレイアウトを管理してます
 *
 */

public interface LayoutRects {
	
	// ★デバッグモードか否か
	Date launchTime = new Date();
	/**
	 * Neither launchTime nor this boxed Boolean is a compile-time constant, so reading either
	 * initializes the interface, and launchTime records that moment rather than app start.
	 */
	Boolean debugMode = false;
	
	// ロゴ
	RectF
	// ロゴ部分のRect
	logoFrame = new RectF(70, 140, 220, 220);
	
	// メニューボタンrect
	RectF				
	menuButtonFrame = new RectF(-20, 10, 80, 40);
	
	// プレイボタンRect
	RectF 
	playButtonFrame = new RectF(100, 80, 200, 120);
	
	// 戻るボタンRect
	RectF 
	backFrame =  new RectF(-20, 5, 60, 30);
	
	// メニューパネルrect
	RectF 
	panelFrame = new RectF(70, 60, 220, 140);
	
	// 一覧ボタンrect
	RectF 
	iconFrame = new RectF(0, 20, 80, 40);
	
	// メニュー帯rect
	RectF
	headerFrame = new RectF(70, 30, 220, 80);
	
	RectF
	footerFrame = new RectF(0, 10, 60, 30);
	
	RectF 
	bannerFrame = new RectF(70, 200, 220, 280);
	
	RectF
	tabFrame = new RectF(0, 20, 80, 40);
	
	RectF
	dialogFrame = new RectF(70, 110, 220, 150);
	
	RectF
	closeFrame = new RectF(0, 5, 60, 30);
	
	RectF
	cardFrame = new RectF(90, 230, 210, 330);
	
	RectF
	hintFrame =  new RectF(0, 5, 60, 30);
	
	RectF
	windowFrame = new RectF(40, 240, 270, 345);
	
	RectF
	scrollFrame = new RectF(90, 30, 120, 316);
	
	// ■画面全体のゲーム領域
	RectF
	fullScreenFrame = new RectF(153, 33, 873, 993), 
	gameAreaFrame = new RectF(153, 33, 873, 993),
	canvasFrame = new RectF(153, 33, 873, 993);
	
	// ■テーブル上フレーム
	RectF
	tableFrame = new RectF(0, 0, 512, 910);
	
	// タイトル表示領域
	RectF
	titleFrame = new RectF(0, 0, 374, 300);
	
	// サブタイトル表示領域
	RectF
	subtitleFrame = new RectF(0, 304, 408, 382);
	
	// 説明文表示領域
	RectF
	descFrame = new RectF(0, 441, 408, 520);
	
	RectF
	noticeFrame = new RectF(0, 380, 320, 430);
	
	// digit frames
	RectF digit0Frame = new RectF(240, 0, 273, 33);
	/**
	 * Together with digit0Frame these cells run left to right along the top edge, each 31 to 33
	 * wide.
	 */
	RectF digit1Frame = new RectF(272, 0, 305, 33);
	RectF digit2Frame = new RectF(305, 0, 336, 32);
	RectF digit3Frame = new RectF(337, 0, 368, 32);
	RectF digit4Frame = new RectF(368, 0, 400, 32);
	
	/**
	 * A 720-wide sheet: wideBannerFrame is 720×200, and the five option cells are 240×80 in
	 * columns at x 0, 240 and 480. wideBannerFrame, smallIconFrame and optionAFrame drive the
	 * sizes below.
	 */
	RectF
wideBannerFrame = new RectF(0, 80, 720, 280),
smallIconFrame = new RectF(0, 0, 240, 80),
optionAFrame = new RectF(0, 280, 240, 360),
optionBFrame = new RectF(0, 360, 240, 440),
optionCFrame = new RectF(240, 280, 480, 360),
optionDFrame = new RectF(240, 360, 480, 440),
optionEFrame = new RectF(480, 280, 720, 360),
rankFrame = new RectF(416, 0, 576, 78);
	
	/**
	 * Each Alt frame copies the coordinates of the frame before it as a separate object, so
	 * editing one leaves its pair unchanged.
	 */
	RectF
	leftPanelFrame = new RectF(0, 0, 253, 920);
	
	RectF
	leftPanelAltFrame = new RectF(0, 0, 253, 920);
	
	RectF
	rightPanelFrame = new RectF(260, 0, 474, 920);
	
	RectF
	rightPanelAltFrame = new RectF(260, 0, 474, 920);
	
	RectF
	sidePanelFrame = new RectF(490, 0, 743, 920);
	
	RectF
	sidePanelAltFrame = new RectF(490, 0, 743, 920);
	
	RectF
	footerBarFrame = new RectF(0, 940, 720, 980);
	
	//バナー
	float bannerWidth = wideBannerFrame.width() * 900f / wideBannerFrame.width();
	/**
	 * The sizes below scale by 900/720 = 1.25; bannerWidth comes out at 900 because the width
	 * cancels, and bannerHeight at 200 × 1.25 = 250.
	 */
	float bannerHeight = wideBannerFrame.height() * 900f / wideBannerFrame.width();

	/**
	 * The frame dimension cancels here too: width is 1.25 × 1024, about 1280, and height is 1.25 ×
	 * 256, about 320, before truncation to int.
	 */
	int bannerPixelWidth = (int) (wideBannerFrame.width() * 1.25f * (1024f / wideBannerFrame.width()));
	int bannerPixelHeight = (int) (wideBannerFrame.height() * 1.25f * (256f / wideBannerFrame.height()));
	
	
	/**
	 * The 240×80 icon frame at 1.25 gives 300 × 100.
	 */
	float iconWidth = smallIconFrame.width() * 900f / wideBannerFrame.width();
	float iconHeight = smallIconFrame.height() * 900f / wideBannerFrame.width();
	
	float choicesWidth = optionAFrame.width() * 900f / wideBannerFrame.width();
	float choicesHeight = optionAFrame.height() * 900f / wideBannerFrame.width();
	
	/**
	 * choicesWidth and choicesHeight are 300 and 100, since optionAFrame is also 240×80; the
	 * ratios 256/240 and 128/80 make about 320 × 160 before truncation.
	 */
	int choicePixelWidth = (int) (choicesWidth * (256f / optionAFrame.width()));
	int choicePixelHeight = (int) (choicesHeight * (128f / optionAFrame.height()));
	
	//メインバナー
	RectF
	mainBgFrame = new RectF(0, 0, 512, 768),
	versionFrame = new RectF(0, 1006, 512, 1020),
	copyrightFrame = new RectF(150, 970, 390, 990);
			
	//タイル配置position
	RectF 
	tileFrame1 = new RectF(0, 0, 96, 32),
	tileFrame2 = new RectF(0, 40, 96, 72),
	tileFrame3 = new RectF(0, 80, 96, 112),
	tileFrame4 = new RectF(100, 0, 196, 32),
	tileFrame5 = new RectF(100, 40, 196, 72),
	tileFrame6 = new RectF(100, 80, 196, 112),
	tileFrame7 = new RectF(200, 0, 296, 32),
	tileFrame8 = new RectF(200, 40, 296, 72),
	tileFrame9 = new RectF(200, 80, 296, 112), 
	tileFrame10 = new RectF(300, 0, 396, 32),
	tileFrame11 = new RectF(300, 40, 396, 72),
	tileFrame12 = new RectF(300, 80, 396, 112), 
	tileFrame13 = new RectF(400, 0, 496, 32),
	tileFrame14 = new RectF(400, 40, 496, 72),
	tileFrame15 = new RectF(400, 80, 496, 112), 
	tileFrame16 = new RectF(500, 0, 596, 32),
	tileFrame17 = new RectF(500, 40, 596, 72),
	tileFrame18 = new RectF(500, 80, 596, 112), 
	tileFrame19 = new RectF(600, 0, 696, 32),
	tileFrame20 = new RectF(600, 40, 696, 72),
	tileFrame21 = new RectF(600, 80, 696, 112), 
	tileFrame22 = new RectF(0, 120, 96, 152),
	tileFrame23 = new RectF(0, 160, 96, 192),
	tileFrame24 = new RectF(0, 200, 96, 232),
	tileFrame25 = new RectF(100, 120, 196, 152),
	tileFrame26 = new RectF(100, 160, 196, 192),
	tileFrame27 = new RectF(100, 200, 196, 232),
	tileFrame28 = new RectF(200, 120, 296, 152),
	tileFrame29 = new RectF(200, 160, 296, 192),
	tileFrame30 = new RectF(200, 200, 296, 232), 
	tileFrame31 = new RectF(300, 120, 396, 152),
	tileFrame32 = new RectF(300, 160, 396, 192),
	tileFrame33 = new RectF(300, 200, 396, 232), 
	tileFrame34 = new RectF(400, 120, 496, 152),
	tileFrame35 = new RectF(400, 160, 496, 192),
	tileFrame36 = new RectF(400, 200, 496, 232), 
	tileFrame37 = new RectF(500, 120, 596, 152),
	tileFrame38 = new RectF(500, 160, 596, 192),
	tileFrame39 = new RectF(500, 200, 596, 232), 
	tileFrame40 = new RectF(600, 120, 696, 152),
	tileFrame41 = new RectF(600, 160, 696, 192),
	tileFrame42 = new RectF(600, 200, 696, 232),
	tileFrame43 = new RectF(100, 240, 196, 272),
	tileFrame44 = new RectF(0, 240, 96, 272),
	tileFrame45 = new RectF(200, 240, 296, 272),
	tileFrame46 = new RectF(300, 240, 396, 272),
	tileFrame47 = new RectF(400, 240, 600, 272);

	//各方向ボタン位置
	RectF
	arrowLeftFrame = new RectF(608, 248, 624, 264),
	arrowRightFrame = new RectF(640, 248, 656, 264);
	
	/**
	 * This is the same 720×960 area at offset (153, 33) as fullScreenFrame, gameAreaFrame and
	 * canvasFrame, but a separate instance.
	 */
	RectF
	gameAltAreaFrame = new RectF(153, 33, 873, 993);
	
	RectF
	portraitFrame = new RectF(0, 0, 360, 960),
	squareFrame =new RectF(0, 0, 512, 512),
	
	popupFrame = new RectF(480, 364, 920, 440);	
	
	/**
	 * Casts truncate the floats above to 100 tall and 300 or 600 wide, because the cast binds
	 * before the doubling. richHScrollBannerHeight is 250 + 100 = 350 and richHScrollIconHeight is
	 * 350 + 100 = 450.
	 */
	int
	richBannerHeight = (int) choicesHeight,
	richBannerWidth = (int) choicesWidth,
	richBannerMediumHeight = (int) choicesHeight,
	richBannerMediumWidth = (int) choicesWidth * 2,
	richHScrollHeight = (int) choicesHeight,
	richHScrollBannerHeight = (int)(bannerHeight + richBannerHeight),
	richHScrollIconHeight = (int)(richHScrollBannerHeight + iconHeight);
	
}
